/*
 * Emulates an MSX computer built around a Z80. Memory accesses go through the primary slot
 * register at port 0xA8 to one of four slot devices, such as a BIOS, the cartridge or SCC,
 * MSX-DOS2, an expanded slot or the RAM mapper, while I/O ports are dispatched to the VDP, the
 * sound chips, the RTC, the keyboard PPI and the mapper registers. execute() runs the CPU in
 * slices bounded by the VDP timer and then advances each chip by the cycles spent; listeners set
 * up in init() turn chip events into display, audio and debugger notifications. Some ROM routines,
 * including disk BIOS entry points, are caught when the CPU fetches them and done in Java instead.
 * The keyboard must be plugged in before its ports are used, and a cartridge must be inserted
 * (which resets the machine) before running, since until then every slot holds the empty device.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.FrameInputDevice;
import components.input.InputDevice;
import components.sound.AY38910;
import components.sound.MSXAudioMidiInterface;
import components.sound.MSXAudioMixer;
import components.sound.SCC;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;
import components.video.V9938;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import msx.ExpandedSlot;
import msx.MSXDOS2;
import msx.MSXDevice;
import msx.MSXDisk;
import msx.MSXFmPac;
import msx.MSXKeyboard;
import msx.MSXRTC;
import msx.MSXZ80Info;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.Emulicious;

import util.io.IOUtilities;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;

/**
 * Serves the CPU as both its memory map and its port map, and answers the debugger's queries about
 * registers, memory and chips.
 */
public class MSX implements DebuggableSystem, PortMap {
	/**
	 * Snapshot of the RAM array together with the cartridge, CPU and sound and video chip states,
	 * as restored by setState.
	 */
	public interface State extends EmulatableSystem.State {
		public int[] getRam();

		public MSXCartridge.State getCartridgeState();

		public Z80.State getCPUstate();

		public TMS9918A.State getVDPstate();

		public AY38910.State getPSGstate();

		public SN76489.State getPSGSNstate();

		public YM2413.State getFMstate();
	}

	/**
	 * Independent copy of a State: RAM is copied into a new array and each component state is
	 * cloned, so later emulation does not change it.
	 */
	private static class StateClone implements State {
		private final int[] ram;

		private final MSXCartridge.State cartridge;

		private final Z80.State cpu;

		private final TMS9918A.State vdp;

		private final AY38910.State psg;

		private final SN76489.State psgSN;

		private final YM2413.State fm;

		/**
		 * The new RAM array takes the source's length, so the whole source array is copied.
		 */
		public StateClone(final State state) {
			this.ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			this.cartridge = state.getCartridgeState().clone();
			this.cpu = state.getCPUstate().clone();
			this.vdp = state.getVDPstate().clone();
			this.psg = state.getPSGstate().clone();
			this.psgSN = state.getPSGSNstate().clone();
			this.fm = state.getFMstate().clone();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int[] getRam() {
			return ram;
		}

		@Override
		public MSXCartridge.State getCartridgeState() {
			return cartridge;
		}

		@Override
		public Z80.State getCPUstate() {
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate() {
			return vdp;
		}

		@Override
		public AY38910.State getPSGstate() {
			return psg;
		}

		@Override
		public SN76489.State getPSGSNstate() {
			return psgSN;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}
	}

	/**
	 * Clock rate handed to every sound chip and reported by getCyclesPerSecond.
	 */
	public static final int CYCLES_PER_SECOND = 3579545;

	public static final int ERROR_INVALID_VDP_ACCESS = 0;

	private static final int[] ERROR_CODES = new int[] {};

	/**
	 * Extra memory views offered to the debugger; their indexes are the ones
	 * getAdditionalMemoryLocationName accepts.
	 */
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = new String[] { "VDP", "PSG", "FM" };

	/**
	 * Names for additional register indexes 4 to 7; indexes 0 to 3 take their names from CPU
	 * registers 8 to 11.
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = new String[] {
			"R", "I", "VA", "Line"
	};

	/**
	 * Set by setBIOS; insertCartridge falls back to the default C-BIOS image in the home directory
	 * when it is unset or missing.
	 */
	private File biosFile;

	private DiskRom diskROM;

	/**
	 * 2 MiB of mapped RAM, 128 pages of 16 KiB, shared with ramMapper. Its length is a power of
	 * two, so masking with length - 1 wraps any offset into range.
	 */
	private final int[] ram = new int[0x200000];

	/**
	 * Replaced by setupMSX2 with a CPU that uses different cycle timings; it starts with this
	 * object as its memory and port map.
	 */
	private Z80 cpu = new Z80(MSXZ80Info.getInstance_2(), this, this);

	/** The memory map the CPU reads through: this system or the debugger attached to it */
	private DebuggableSystem debugger = this;

	private final MSXRTC rtc = new MSXRTC();

	private MSXCartridge cartridge;

	protected V9938 vdp;

	protected SN76489 psgSN;

	protected AY38910 psg;

	protected SCC scc;

	protected YM2413 fm;

	private int ppiRegisterC;

	private MSXKeyboard keyboard;

	private MSXAudioMidiInterface msxAudio;

	private int primarySlotRegister;

	private final RamMapper ramMapper = new RamMapper(ram);

	/**
	 * One device per primary slot, picked by two bits of primarySlotRegister for each 16 KiB page.
	 */
	private final MSXDevice[] devices = new MSXDevice[] { ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY };

	/**
	 * Set when code first runs from the cartridge slot, or by the disk and MSX2 BIOS hooks;
	 * reset() clears it.
	 */
	private boolean cartridgeEnabled;

	/**
	 * Disk byte offset to attach to the next RAM byte written, or -1 for none; RamMapper.writeByte
	 * reads it and then clears it.
	 */
	private int ramSource;

	/**
	 * Links mapped RAM offsets to the disk byte offsets their data was loaded from.
	 */
	private final IntBiMap ramSources = new HashIntBiMap();

	/**
	 * Maps VRAM addresses to the disk byte offsets of the data written there by OTIR.
	 */
	private final IntMap vramSources = new HashIntMap();

	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<>();

	/**
	 * Array copy of systemEventListenerList that the fire methods loop over; add and remove
	 * replace it rather than changing it.
	 */
	private SystemEventListener[] systemEventListeners = new SystemEventListener[0];

	private final LinkedList<OutputListener> portListenerList = new LinkedList<>();

	private OutputListener[] portListeners = new OutputListener[0];

	/**
	 * Needs vdp to exist already, since the window and a listener are attached to it; the
	 * constructor creates it before calling here.
	 */
	protected void init(final MSXDisplayWindow window, final MSXSoundOutput soundOutput) {

		this.psg = new AY38910(MSX.CYCLES_PER_SECOND, 60);
		this.psgSN = new SN76489(MSX.CYCLES_PER_SECOND, 60, 0);
		this.fm = new YM2413(MSX.CYCLES_PER_SECOND, 60);
		this.scc = new SCC(MSX.CYCLES_PER_SECOND, 60);

		window.setVDP(vdp);
		soundOutput.setPSGay(psg);
		soundOutput.setSCC(scc);
		soundOutput.setAudioMixer(new MSXAudioMixer(psgSN, fm));

		// Each VDP event packs an address and extra fields into value; the cases below split it
		// and pass it on to the window or to system event listeners.
		vdp.addOutputListener(new OutputListener() {
			// The state object is fetched once and then read on each register write to give the
			// register's current value.
			private final TMS9918A.State state = vdp.getState();

			@Override
			public void outputAvailable(final int event, final int value, final int data) {
				switch (event) {
					// color changed
					case TMS9918A.CRAM_WRITTEN:
						window.updateColor(value & 0x0f, data, (value & 0x10) != 0);
						break;
					// CRAM write
					case TMS9918A.CRAM_WRITE:
						// value & 31 is the reported address, value & 15 picks the CRAM entry
						// whose data is sent, and value >> 8 is the index.
						MSX.this.fireCRAMwrite(value & 31, vdp.getCRAM()[value & 15], value >> 8);
						break;
					// display mode changed
					case TMS9918A.SET_MODE:
						window.setMode(value);
						break;
					// display line finished
					case TMS9918A.RENDER_LINE:
						// Fires once per frame, on the scanline two before the last, so a
						// frame-based keyboard can advance its input.
						if (value == vdp.getScanlines() - 2 && keyboard instanceof FrameInputDevice) {
							((FrameInputDevice) keyboard).frameFinished();
						}
						window.renderLine();
						break;
					// invalid VDP access
					case TMS9918A.INVALID_VDP_ACCESS:
						MSX.this.fireErrorOccurred(MSX.ERROR_INVALID_VDP_ACCESS, value);
						break;
					// interrupt line changed
					case TMS9918A.INTERRUPT:
						cpu.setInterruptLine(1, value > 0);
						break;
					// VRAM write
					case TMS9918A.VRAM_WRITE:
						// Bit 14 marks a pattern write; the 14-bit address divided by 4 is the
						// pattern handed to the window.
						if ((value & 0x4000) != 0) {
							window.makePatternDirty((value & 0x3fff) >> 2);
						}
						// The low 14 bits give the VRAM address, and bits 15 to 23 shifted right
						// by 16 become the index.
						MSX.this.fireVRAMwrite(value & 0x3fff, vdp.getVRAM()[value & 0x3fff], (value & 0xff8000) >> 16);
						MSX.this.handleVRAMwrite(value & 0x3fff);
						break;
					// prepare sprites
					case TMS9918A.PREPARE_SPRITES:
						window.prepareSprites();
						break;
					// VRAM read
					case TMS9918A.VRAM_READ:
						MSX.this.fireVRAMread(value & 0x3fff, vdp.getVRAM()[value & 0x3fff]);
						break;
					// VRAM address written
					case TMS9918A.ADDRESS_WRITE:
						MSX.this.fireVRAMaddressWritten();
						break;
					// VDP register write
					case TMS9918A.REGISTER_WRITE:
						// The low 4 bits give the register number and the remaining bits, shifted
						// down by 4, the index.
						MSX.this.fireVdpRegisterWrite(value & 15, state.getReg(value & 15), value >> 4);
						break;
				}
			}

		});

		// The PSG is the only chip whose negative audio value ends the sound frame; the other
		// chips' listeners skip negative values.
		this.psg.addOutputListener(new OutputListener() {
			private final AY38910.State state = psg.getState();

			@Override
			public void outputAvailable(final int event, final int value, final int data) {
				switch (event) {
					// register write
					case 0x440000:
						int register = value & 15;
						MSX.this.firePsgRegisterWrite(register, state.getReg(register), value >> 8);
						break;
					// audio output; a negative value ends the frame
					case 0x44007f:
						if (value < 0) {
							soundOutput.finishFrame();
						} else {
							soundOutput.updateBuffer(value);
						}
						break;
				}
			}
		});

		this.psgSN.addOutputListener(new OutputListener() {
			private final SN76489.State state = psgSN.getState();

			@Override
			public void outputAvailable(final int event, final int value, final int data) {
				switch (event) {
					// register write
					case 0x220000:
						// value keeps the channel in bits 1 to 6, a volume flag in bit 0 and a
						// tone-byte selector in bit 7. For example 0x83 gives channel 1, volume,
						// index 5, and 0x02 gives channel 1, bit 7 clear, index 4.
						int channel = (value & 0x7f) >> 1;
						int index;
						// On channel 3 a set bit 0 gives index 10; otherwise 0x86 gives 9 + 0 = 9
						// and 0x06 gives 9 + 1 = 10.
						if (channel == 3 && (value & 1) != 0) {
							index = channel * 3 + 1;
						} else {
							index = channel * 3 + ((value & 1) != 0 ? 2 : (((value & 0x80) >> 7) ^ 1));
						}
						MSX.this.firePsgSnRegisterWrite(index, getOldValue(index), value >> 8);
						break;
					// audio output
					case 0x22007f:
						if (value >= 0) {
							soundOutput.updateBuffer(value);
						}
						break;
				}
			}

			// Reverses the index scheme of the register-write case: on channels 0 to 2, index % 3
			// gives 0 or 1 for a tone and 2 for volume; on channel 3, index 9 is the noise
			// register and index 10 the volume.
			private int getOldValue(final int index) {
				int channel = index / 3;
				if (channel == 3) {
					if (index % 3 == 0) {
						return state.getRegNoise();
					} else {
						return state.getRegVolume(channel);
					}
				} else {
					if (index % 3 == 2) {
						return state.getRegVolume(channel);
					} else {
						// A remainder of 0 returns the tone unshifted and 1 returns it shifted
						// right by 8.
						return state.getRegTone(channel) >> (8 * (index % 3));
					}
				}
			}
		});

		this.scc.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int event, final int value, final int data) {
				switch (event) {
					// audio output
					case 0x55007f:
						if (value >= 0) {
							soundOutput.updateBuffer(value);
						}
						break;
				}
			}
		});

		this.fm.addOutputListener(new OutputListener() {
			private final YM2413.State state = fm.getState();

			@Override
			public void outputAvailable(final int event, final int value, final int data) {
				switch (event) {
					// register write
					case 0x330000:
						// The low 6 bits give the FM register and the remaining bits, shifted down
						// by 6, the index.
						MSX.this.fireFmRegisterWrite(value & 63, state.getReg(value & 63), value >> 6);
						break;
					// audio output
					case 0x33007f:
						if (value >= 0) {
							soundOutput.updateBuffer(value);
						}
						break;
				}
			}

		});

	}

	/**
	 * vdpFlag is passed to the V9938; the VDP has to exist before init wires the display and
	 * listeners to it.
	 */
	public MSX(final boolean vdpFlag, final MSXDisplayWindow window, final MSXSoundOutput output) {
		this.vdp = new V9938(vdpFlag);
		init(window, output);
	}

	/**
	 * Port listeners see each read after it completes, with the value it returned.
	 */
	@Override
	public int readPort(final int port, final int extra) {
		int value = doReadPort(port, extra);
		firePortRead(port, value, extra);
		return value;
	}

	private int doReadPort(final int port, final int extra) {
		switch (port) {
			case 0x98:
			case 0x99:
				return vdp.readByte(port & 0x01, extra);
			case 0xa2:
				return 0xff;
			case 0xa8:
				return primarySlotRegister;
			case 0xa9:
				// Needs a keyboard from plugInInputDevice; the row is the one last chosen through
				// port 0xAA.
				return keyboard.readData(extra);
			case 0xaa:
				return 0xff;
			case 0xb4:
			case 0xb5:
				return rtc.readByte(port & 0x01);
			case 0xba:
				return 0xff;
			case 0xc0:
			case 0xc1:
				if (msxAudio != null) {
					return msxAudio.readByte(port & 0x01);
				}
				// without MSX-AUDIO this falls through to the memory mapper registers
			case 0xfc:
			case 0xfd:
			case 0xfe:
			case 0xff:
				// Ports 0xFC to 0xFF give indexes 0 to 3. For the fall-through ports the index is
				// negative, and the mapper's & 3 turns -60 into 0 for 0xC0 and -59 into 1 for
				// 0xC1.
				return ramMapper.readMemoryMapperRegister(port - 0xfc);
			default:
				// Ports not handled read as 0xFF and are logged to the console.
				System.out.println(Integer.toHexString(port) + " --> " + Integer.toHexString(0xff));
				return 0xff;
		}
	}

	@Override
	public void writePort(final int port, final int value, final int extra) {
		// Listeners are told of a write before it takes effect, so a listener that reads chip
		// state still sees the old values.
		firePortWritten(port, value, extra);
		switch (port) {
			case 0x3c:
			case 0x3f:
				psgSN.processInput(port & 0x01, value, extra);
				break;
			// Port 0x06 feeds input 6 of the SN76489 only while slot 2 holds MSX-DOS2; otherwise
			// the write is dropped.
			case 0x06:
				if (devices[2] instanceof MSXDOS2) {
					psgSN.processInput(6, value, extra);
				}
				break;
			case 0x7c:
			case 0x7d:
				fm.processInput(port & 0x01, value, extra);
				break;
			case 0x90:
				break;
			case 0xa0:
			case 0xa1:
				psg.processInput(port & 0x01, value, extra);
				break;
			case 0x98:
			case 0x99:
			case 0x9a:
			case 0x9b:
				vdp.processInput(port & 0x03, value, extra);
				break;
			case 0xa8:
				primarySlotRegister = value;
				break;
			case 0xaa:
				// The low nibble picks the keyboard row for reads on port 0xA9; the whole byte is
				// kept for the bit set/reset port.
				keyboard.setSelectedLine(value & 0x0f);
				ppiRegisterC = value;
				break;
			case 0xab:
				// Bits 1 to 3 pick a PPI port C bit and bit 0 gives its new value; for example
				// 0x0F sets bit 7.
				setRegisterCbitValue((value >> 1) & 0x07, value & 0x01, extra);
				break;
			case 0xb4:
			case 0xb5:
				rtc.writeByte(port & 0x01, value);
				break;
			case 0xc0:
			case 0xc1:
				if (msxAudio != null) {
					msxAudio.processInput(port & 0x01, value, extra);
					return;
				}
				// without MSX-AUDIO this falls through to the memory mapper registers
			case 0xfc:
			case 0xfd:
			case 0xfe:
			case 0xff:
				ramMapper.writeMemoryMapperRegister(port - 0xfc, value);
				break;
			default:
				System.out.println(Integer.toHexString(port) + " <-- " + Integer.toHexString(value));
		}
	}

	/**
	 * Goes through writePort(0xAA) so that the keyboard row is updated and port listeners also see
	 * the rebuilt byte.
	 */
	private void setRegisterCbitValue(final int bit, final int bitValue, final int extra) {
		writePort(0xaa, (((ppiRegisterC & ~(1 << bit)) | (bitValue << bit))), extra);
	}

	/**
	 * A null filename picks cbios_msx1.rom in the MSX folder under the emulator's home directory.
	 */
	public void setBIOS(String filename) {
		if (filename == null) {
			filename = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx1.rom").getAbsolutePath();
		}
		biosFile = new File(filename);
	}

	/**
	 * If the ROM cannot be read, the exception is printed and the previous diskROM stays as it
	 * was.
	 */
	public void setDiskROM(final String filename) {
		try {
			diskROM = filename != null ? new DiskRom(new File(filename), null) : null;
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getMemoryLength() {
		return 0x10000;
	}

	/**
	 * Every CPU read, opcode fetches included, comes here and goes to the device of the slot
	 * mapped at that page.
	 */
	@Override
	public int readByte(final int address, final int extra) {
		final MSXDevice device = getDevice(address);
		// On the first fetch of an instruction from a cartridge slot, with prev PC equal to the
		// address, the PC is moved back by 1 for DI (0xF3), 3 for LD SP,nn (0x31) or 2 for LD A,n
		// (0x3E); the flag is then set so this happens once per reset.
		if (!cartridgeEnabled && device instanceof MSXCartridge && address == getPrevPC()) {
			int opcode = getByte(address);
			if (opcode == 0xf3) {
				cpu.setRegValue(7, cpu.getPC() - 1);
			} else if (opcode == 0x31) {
				cpu.setRegValue(7, cpu.getPC() - 3);
			} else if (opcode == 0x3e) {
				cpu.setRegValue(7, cpu.getPC() - 2);
			}
			cartridgeEnabled = true;
		}
		return device.readByte(address, extra);
	}

	@Override
	public void writeByte(final int address, final int value, final int extra) {
		getDevice(address).writeByte(address, value, extra);
	}

	/**
	 * Each page has a 2-bit field in the slot register. For example, with the register at 0xF0,
	 * pages 0 and 1 use slot 0 and pages 2 and 3 use slot 3.
	 */
	private int getSlot(final int page) {
		return (primarySlotRegister >> page * 2) & 0x03;
	}

	/**
	 * address >> 14 gives the 16 KiB page; for example 0x9ABC is page 2, read from bits 4 and 5.
	 */
	private MSXDevice getDevice(final int address) {
		return devices[getSlot(address >> 14)];
	}

	public void setMSXAudio(final MSXAudioMidiInterface msxAudio) {
		this.msxAudio = msxAudio;
	}

	/**
	 * Only an MSXKeyboard is accepted; the port number is not used and any other device throws.
	 */
	@Override
	public void plugInInputDevice(final int port, final InputDevice device) {
		if (device instanceof MSXKeyboard) {
			keyboard = (MSXKeyboard) device;
		} else {
			throw new IllegalArgumentException(device + " is not compatible with " + getClass().getSimpleName());
		}
	}

	/**
	 * The cartridge is stored before setupMSX2 runs, because MSX2 setup reads its ROM header. Disk
	 * images build a machine around the disk BIOS, and other ROMs use slot 0 for the BIOS, slot 1
	 * for the cartridge and slot 3 for the RAM mapper.
	 */
	@Override
	public void insertCartridge(final Cartridge rom) {
		if (biosFile == null || !biosFile.exists()) {
			biosFile = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_msx1.rom");
		}
		cartridge = (MSXCartridge) rom;
		// When a disk ROM has been loaded, the disk goes into drive 0; an MSX2 parent folder
		// chooses the MSX2 setup, and without one the MSX1 setup is used.
		if (rom instanceof MSXDisk) {
			if (diskROM != null) {
				diskROM.insertDisk(0, (MSXDisk) rom);
			}
			try {
				File msx2parent = ((MSXDisk) rom).getMSX2parent();
				if (msx2parent != null) {
					setupMSX2(msx2parent);
				} else {
					setupMSX1();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Slot 2 is left as it was on this path; ejectCartridge fills it with the empty
			// device.
			cartridge.setSCC(scc);
			try {
				devices[0] = new Bios(biosFile);
				devices[1] = cartridge;
				devices[3] = ramMapper;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The reset also sets the slot register to 0, so execution starts from the BIOS in slot 0.
		reset();
	}

	/**
	 * A null path empties the drive; without a loaded disk ROM the call does nothing.
	 */
	public void insertDisk(final int drive, final String path) {
		if (diskROM != null) {
			try {
				diskROM.insertDisk(drive, path != null ? new MSXDisk(new File(path)) : null);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The MSX1 disk setup uses the BIOS with 40-column text patches and puts the disk ROM and RAM
	 * mapper behind an expanded slot 3.
	 */
	private void setupMSX1() throws IOException {
		devices[0] = new PatchedBios(biosFile);
		devices[3] = new ExpandedSlot(null, diskROM, ramMapper, null);
	}

	/**
	 * Replaces the CPU, builds patched main and extended BIOS devices from the folder's ROM files,
	 * maps the SCC to slot 1, adds MSX-DOS2 and FM-PAC when their files exist, and puts the
	 * extended BIOS, disk ROM, mapper and FM-PAC behind expanded slot 3.
	 */
	private void setupMSX2(final File msx2Dir) throws IOException {
		this.cpu = new Z80(new MSXZ80Info() {
			@Override
			public int getMinCycles(int opcode, final int prefix) {
				if (prefix == 0x00) {
					if (opcode == 0x76) {
						// In this CPU info, HALT reports 100 times its normal minimum. JP, JP cc, JR
						// and RST 38h report their normal minimum (a taken JR cc or DJNZ still costs
						// its extra 5), so a loop always takes time; every other opcode reports zero.
						return 100 * super.getMinCycles(opcode, prefix);
					} else if ((opcode & 0xc7) == 0xc2 || opcode == 0xc3 || opcode == 0x18) {
						return super.getMinCycles(opcode, prefix);
					} else if (opcode == 0xff) {
						return super.getMinCycles(opcode, prefix);
					}
				}
				return 0;
			}
		}, this, this);
		// the new CPU reads memory through the attached debugger, as the one it replaces did
		cpu.setMemoryMap(debugger);
		// main BIOS with a few routines replaced or skipped
		devices[0] = new Bios(new File(msx2Dir, "MSX2.rom")) {
			@Override
			public int readByte(final int address, final int extra) {
				cartridgeEnabled = true;
				// When a CALL is at 0x0D6E, that byte reads as HALT (0x76). The two operand bytes
				// read as the bytes at 0x0B51 and 0x0B52, and each operand read also loads A from
				// the byte at 0xFCAF.
				if ((address == 0x0d6e || address == 0x0d6f || address == 0x0d70) && super.readByte(0x0d6e, extra) == 0xcd) {
					if (address == 0x0d6e) {
						return 0x76;
					} else {
						int low = MSX.this.readByte(0xfcaf, extra);
						int value = cpu.getRegisterValue(3);
						cpu.setRegValue(3, (low << 8) | (value & 0xff));
						return super.readByte(0x0b51 + address - 0x0d6f, extra);
					}
				} else if ((address == 0x7bc4 || address == 0x7bc5) && super.readByte(0x7bc4, extra) == 0x20) {
					return 0;
				} else if ((address == 0x7ff8 || address == 0x7ff9) && super.readByte(0x7ff8, extra) == 0x30) {
					return 0;
				}
				return super.readByte(address, extra);
			}
		};
		// Slot 1 is given straight to the SCC for reads and writes; it has no state of its own to
		// reset.
		devices[1] = new MSXDevice() {
			@Override
			public int readByte(final int address, final int extra) {
				return scc.readByte(address, extra);
			}

			@Override
			public void writeByte(final int address, final int value, final int extra) {
				scc.writeByte(address, value, extra);
			}

			@Override
			public int getByte(final int address) {
				return readByte(address, 0);
			}

			@Override
			public void reset() {
			}
		};
		// MSX-DOS2 is loaded unless the disk's data has at least 5 bytes with 'M' and 'B' at
		// offsets 3 and 4.
		File msxDos2File = new File(msx2Dir, "MSXDOS2.ROM");
		if (msxDos2File.exists()
				&& (cartridge.getRom().length < 5 || cartridge.getRom()[3] != 'M' || cartridge.getRom()[4] != 'B')) {
			devices[2] = new MSXDOS2(msxDos2File);
		}

		// extended BIOS with a few routines replaced or skipped
		Bios extBios = new Bios(new File(msx2Dir, "MSX2EXT.rom"), 0, 0x4000) {
			@Override
			public int readByte(int address, final int extra) {
				// A JR NZ at 0x2ABE, or at 0x041D together with the next three bytes, is read as
				// zeros, which become NOPs.
				if ((address == 0x2abe || address == 0x2abf) && super.readByte(0x2abe, extra) == 0x20) {
					return 0;
				} else if (address == 0x0977 && super.readByte(0x0978, extra) == 0xcd && super.readByte(0x0979, extra) == 0xe3
						&& super.readByte(0x097a, extra) == 0x08) {
					int hl = cpu.getRegisterValue(2);
					int bc = cpu.getRegisterValue(0);
					int a = cpu.getRegisterValue(3) >> 8;
					Arrays.fill(MSX.this.getVRAM(), hl, hl + bc, a);
					return 0xc9;
				} else if ((address == 0x041d || address == 0x041e || address == 0x041f || address == 0x0420)
						&& super.readByte(0x041d, extra) == 0x20) {
					return 0;
				} else if (super.readByte(0x1036, extra) == 0xcd && super.readByte(0x1037, extra) == 0x8b
						&& super.readByte(0x1038, extra) == 0x29) {
					if (address == 0x1039) {
						++address;
						--address;
					}
					// With CALL 0x298B at 0x1036, the bytes at 0x103B and 0x103C read as NOPs. If
					// Z is clear, the first one also moves the VDP ahead by 228 cycles for each
					// line left up to 313.
					if (address == 0x103b || address == 0x103c) {
						if (address == 0x103b && !isFlagSet(6)) {
							vdp.update((313 - vdp.getLine()) * 228);
						}
						return 0;
					} else if (address == 0x1044 || address == 0x1045) {
						if (address == 0x1044 && isFlagSet(6)) {
							vdp.update((192 - vdp.getLine()) * 228);
						}
						return 0;
					}
				}
				return super.readByte(address, extra);
			}
		};
		// The FM-PAC is built on the shared YM2413 only when FMPAC.ROM exists; otherwise the
		// expanded slot gets null for it.
		File fmPacFile = new File(msx2Dir, "FMPAC.ROM");
		MSXFmPac pac = fmPacFile.exists() ? new MSXFmPac(fmPacFile, fm) : null;
		devices[3] = new ExpandedSlot(extBios, diskROM, ramMapper, pac);
	}

	/**
	 * All four slots go back to the empty device, so a machine needs a new insertCartridge before
	 * it can run again.
	 */
	@Override
	public void ejectCartridge() {
		if (cartridge != null) {
			cartridge.eject();
		}
		Arrays.fill(devices, ExpandedSlot.EMPTY);
		cartridge = null;
	}

	@Override
	public void shutdown() {
		ejectCartridge();
	}

	@Override
	public boolean isCartridgeEnabled() {
		return cartridgeEnabled;
	}

	@Override
	public boolean isBiosEnabled() {
		return true;
	}

	/**
	 * Chips are reset before the slot devices. The source-tracking maps are cleared, and a slot
	 * register of 0 maps every page to slot 0.
	 */
	@Override
	public void reset() {
		ppiRegisterC = 0;
		cpu.reset();
		vdp.reset();
		psg.reset();
		psgSN.reset();
		fm.reset();
		cartridgeEnabled = false;
		if (cartridge != null) {
			cartridge.reset();
		}
		for (final MSXDevice device : devices) {
			device.reset();
		}
		ramSource = -1;
		ramSources.clear();
		vramSources.clear();
		primarySlotRegister = 0;
	}

	/**
	 * Runs at least one CPU slice even when cycles is zero or negative.
	 */
	@Override
	public int execute(int cycles) {
		do {
			// A slice stops at the VDP's next timer event, so line and interrupt events happen at
			// the right cycle; each chip is then moved on by exactly the cycles executed.
			int executed = cpu.execute(Math.min(cycles, vdp.getTimer()));
			cycles -= executed;
			vdp.update(executed);
			psg.update(executed);
			psgSN.update(executed);
			scc.update(executed);
			fm.update(executed);
		} while (cycles > 0);
		// Returns the remainder: zero, or a negative overshoot when the last instruction went past
		// the budget.
		return cycles;
	}

	@Override
	public int getCyclesPerSecond() {
		return MSX.CYCLES_PER_SECOND;
	}

	@Override
	public int getCyclesPerFrame() {
		return vdp.getCyclesPerFrame();
	}

	/**
	 * Values outside 0 to 255 fill RAM with random bytes; anything else fills every byte with that
	 * value.
	 */
	@Override
	public void uninitializeMemory(final int value) {
		if (value < 0 || value >= 256) {
			final Random random = new Random();
			for (int i = 0; i < ram.length; ++i) {
				ram[i] = random.nextInt(256);
			}
		} else {
			Arrays.fill(ram, value);
		}
	}

	@Override
	public int[] getRAM() {
		return ram;
	}

	@Override
	public int[] getSRAM() {
		return cartridge != null ? cartridge.getSRAM() : new int[0];
	}

	@Override
	public int[] getVRAM() {
		return vdp.getVRAM();
	}

	/**
	 * Two bytes are used when the palette can hold 256 or more colours. For example, a maximum
	 * intensity of 7 gives 8 * 8 * 8 = 512, so 2 bytes; a maximum of 3 gives 64, so 1 byte.
	 */
	private int calcNumberOfBytesPerPaletteEntry() {
		int intensities = vdp.getColorMaxIntensity() + 1;
		return intensities * intensities * intensities >= 256 ? 2 : 1;
	}

	@Override
	public int getNumberOfPaletteBytes() {
		return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
	}

	@Override
	public int getNumberOfPaletteEntries() {
		return vdp.getCRAM().length;
	}

	@Override
	public int getPaletteByte(final int i) {
		int calcNumberOfBytesPerPaletteEntry = calcNumberOfBytesPerPaletteEntry();
		// Byte i comes from entry i / n, shifted by 8 * (i % n); with n = 2, byte 5 is the high
		// byte of entry 2.
		return (vdp.getCRAM()[i / calcNumberOfBytesPerPaletteEntry] >> (i % calcNumberOfBytesPerPaletteEntry) * 8) & 0xff;
	}

	@Override
	public void setPaletteByte(final int i, final int byteValue) {
		int calcNumberOfBytesPerPaletteEntry = calcNumberOfBytesPerPaletteEntry();
		// Only the byte of the entry chosen by i % n is replaced; the entry's other byte stays as
		// it was.
		int mask = 0xff << ((i % calcNumberOfBytesPerPaletteEntry) * 8);
		vdp.getCRAM()[i / calcNumberOfBytesPerPaletteEntry] = (vdp.getCRAM()[i / calcNumberOfBytesPerPaletteEntry] & ~mask)
				| (byteValue << ((i % calcNumberOfBytesPerPaletteEntry) * 8));
	}

	@Override
	public String getPaletteName(final int paletteIndex) {
		return null;
	}

	/**
	 * For a cartridge, the 16 KiB bank holding the ROM address is switched into the given page and
	 * the PC is placed in that page's window. For example 0x1A123 on page 2 selects bank 6 and
	 * sets PC to 0xA123.
	 */
	@Override
	public void setAddress(final int address, final int page) {
		// For a disk image, the address is turned into a RAM address through the RAM/ROM map and
		// bits 14 and 15 are flipped to get the PC.
		if (cartridge instanceof MSXDisk) {
			setRegValue(7, getRamRomMap().toRamAddress(address) ^ 0xc000);
		} else {
			if (page == 3) {
				setRegValue(7, address);
			} else if (page == 2) {
				cartridge.setBank2(address / 16384);
				setRegValue(7, 0x8000 | (address & 0x3fff));
			} else if (page == 1) {
				cartridge.setBank1(address / 16384);
				setRegValue(7, 0x4000 | (address & 0x3fff));
			} else if (page == 0) {
				setRegValue(7, (address & 0x3fff));
			}
		}
	}

	@Override
	public int getPrevPC() {
		return cpu.getPrevPC();
	}

	@Override
	public int getPC() {
		return cpu.getPC();
	}

	@Override
	public int getSP() {
		return cpu.getSP();
	}

	/**
	 * Scans up to 16 bytes from SP within its 16 KiB page, reading each little-endian word
	 * straight from the RAM array, and returns the ROM offset of the first word that looks like a
	 * return address; -1 when none does.
	 */
	@Override
	public int getReturnAddress() {
		for (int i = getSP() & 0x3fff; (i + 1) < ram.length && (i & 0x3fff) >= (getSP() & 0x3fff)
				             && i - (getSP() & 0x3fff) < 16; i++) {
			int value = (ram[i + 1] << 8) | ram[i];
			// Only values below 0xC000 are checked against the cartridge.
			if (value < 0xc000) {
				int pc = cartridge.mapAddress(value);
				// A word counts as a return address when the byte before it is an RST other than
				// RST 38h, or the byte three before it is CALL (0xCD) or a conditional CALL (&
				// 0xC7 == 0xC4).
				if (pc >= 1 && pc < cartridge.getRom().length && (cartridge.readByte(value - 1, 0) & 0xc7) == 0xc7
						             && cartridge.readByte(value - 1, 0) != 0xff) {
					return pc;
				} else if (pc >= 3 && pc < cartridge.getRom().length && (cartridge.readByte(value - 3, 0) == 0xcd
						             || (cartridge.readByte(value - 3, 0) & 0xc7) == 0xc4)) {
					return pc;
				}
			}
		}
		return -1;
	}

	@Override
	public int getROMsize() {
		return cartridge.getRom().length;
	}

	@Override
	public int getByte(final int address) {
		return getDevice(address).getByte(address);
	}

	@Override
	public void setByte(final int address, final int value) {
		getDevice(address).writeByte(address, value, 0);
	}

	/**
	 * Addresses on 16-byte boundaries are labelled with their page number, address >> 14; for
	 * example 0x8010 gives "Slot 2" and 0x8011 gives null.
	 */
	@Override
	public String getMemoryName(final int address) {
		if ((address & 0x0f) == 0) {
			return "Slot " + (address >> 14);
		}
		return null;
	}

	/**
	 * The start is wrapped into the RAM array and the copy stops at its end, so bytes that would
	 * go past the end are dropped.
	 */
	@Override
	public void setMemoryAt(final int address, final int[] bytes) {
		System.arraycopy(bytes, 0, ram, address & (ram.length - 1), Math.min(ram.length - (address & (ram.length - 1)), bytes.length));
	}

	@Override
	public String[] getRegisterNames() {
		return cpu.getRegisterNames();
	}

	@Override
	public int indexOfPC() {
		return cpu.indexOfPC();
	}

	@Override
	public int getRegisterValue(final int index) {
		return cpu.getRegisterValue(index);
	}

	@Override
	public int getVRAMaddress() {
		return vdp.getAddress();
	}

	@Override
	public boolean isAdditionalRegister(final int index) {
		return cpu.isAdditionalRegister(index);
	}

	/**
	 * Indexes 0 to 3 reuse CPU register names 8 to 11; 4 to 7 use the local names, and higher
	 * indexes return null.
	 */
	@Override
	public String getAdditionalRegisterName(int index) {
		if (index < 4) {
			return cpu.getRegisterNames()[8 + index];
		}
		index -= 4;
		return index < ADDITIONAL_REGISTER_NAMES.length ? ADDITIONAL_REGISTER_NAMES[index] : null;
	}

	/**
	 * After the four CPU registers, indexes 4 and 5 read CPU registers 12 and 13 (R and I), 6 the
	 * VDP address and 7 the current scanline.
	 */
	@Override
	public int getAdditionalRegisterValue(int index) {
		if (index < 4) {
			return cpu.getRegisterValue(8 + index);
		}
		index -= 4;
		switch (index) {
			case 0:
				return cpu.getRegisterValue(12);
			case 1:
				return cpu.getRegisterValue(13);
			case 2:
				return getVRAMaddress();
			case 3:
				return vdp.getLine();
			default:
				return 0;
		}
	}

	/**
	 * Sizes in bytes for the same indexes: 2 for registers 8 to 11, 1 for R and I, 2 for the VDP
	 * address, 0 for the line, and -1 past the end.
	 */
	@Override
	public int getAdditionalRegisterSize(int index) {
		if (index < 4) {
			return 2;
		}
		index -= 4;
		switch (index) {
			case 0:
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 0;
			default:
				return -1;
		}
	}

	@Override
	public String getAdditionalRegisterDescription(final int index) {
		return null;
	}

	@Override
	public String[] getFlagNames() {
		return cpu.getFlagNames();
	}

	@Override
	public boolean hasSRAM() {
		if (cartridge != null && cartridge.hasSRAM()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isROMaddress(final int address) {
		if (cartridge instanceof MSXDisk) {
			return false;
		}
		if (getDevice(address) == cartridge && cartridge.isROMaddress(address)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isRAMaddress(final int address) {
		return isRAMaddress(getDevice(address), address);
	}

	/**
	 * RAM is either the mapper itself or, through an expanded slot, whatever that slot reports for
	 * the address.
	 */
	private static boolean isRAMaddress(final MSXDevice device, final int address) {
		if (device instanceof ExpandedSlot) {
			return ((ExpandedSlot) device).isRAMaddress(address);
		}
		return device instanceof RamMapper;
	}

	@Override
	public boolean isSRAMaddress(final int address) {
		return cartridge.isSRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(final int address) {
		return false;
	}

	/**
	 * RAM is checked before ROM; addresses that are neither are returned unchanged.
	 */
	@Override
	public int mapAddress(final int address) {
		if (isRAMaddress(address)) {
			return ramMapper.mapAddress(address);
		}
		if (isROMaddress(address)) {
			return cartridge.mapAddress(address);
		}
		return address;
	}

	@Override
	public int mapAddress(final int address, final int page) {
		if (isRAMaddress(address)) {
			return ramMapper.mapAddress(address, page);
		}
		if (isROMaddress(address)) {
			return cartridge.mapAddress(address, page);
		}
		return address;
	}

	@Override
	public void setRegValue(final int index, final int value) {
		cpu.setRegValue(index, value);
	}

	@Override
	public void setAdditionalRegValue(int index, final int value) {
		if (index < 4) {
			cpu.setRegValue(8 + index, value);
		} else {
			index -= 4;
			switch (index) {
				case 0:
					cpu.setRegValue(12, value);
					break;
				case 1:
					cpu.setRegValue(13, value);
					break;
			}
		}
	}

	@Override
	public boolean isFlagSet(final int index) {
		return cpu.isFlagSet(index);
	}

	/**
	 * Flags are the bits of the low byte of register 3; index 0 is carry and index 6 is zero,
	 * matching isConditionMet.
	 */
	@Override
	public void setFlagSet(final int index, final boolean set) {
		int value = cpu.getRegisterValue(3);
		if (!set) {
			value &= ~(1 << index);
		} else {
			value |= 1 << index;
		}
		cpu.setRegValue(3, value);
	}

	@Override
	public int getNumberOfPorts() {
		return 256;
	}

	@Override
	public int getPortExtension() {
		return 0;
	}

	@Override
	public int getRAMlength() {
		return ram.length;
	}

	/**
	 * Rounds SP down to its 16 KiB page and maps it. For example SP 0xF3A0 gives 0xC000, which the
	 * mapper then resolves.
	 */
	@Override
	public int getStackStart() {
		return mapAddress(getSP() & ~(getStackLength() - 1));
	}

	@Override
	public int getStackLength() {
		return 0x4000;
	}

	@Override
	public int getRAMvalue(final int address) {
		return ram[address & (ram.length - 1)];
	}

	@Override
	public int getBank0() {
		return cartridge.getBank0();
	}

	@Override
	public int getBank1() {
		return cartridge.getBank1();
	}

	@Override
	public int getBank2() {
		return cartridge.getBank2();
	}

	@Override
	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	@Override
	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}

	@Override
	public int getScanline() {
		return vdp.getLine();
	}

	@Override
	public boolean isHalted() {
		return cpu.isHalted();
	}

	@Override
	public boolean isVBlank() {
		if (vdp.getLine() >= vdp.getScreenHeight()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
	}

	@Override
	public boolean isInterruptAddress(final int address) {
		if (address == 0x38) {
			return true;
		}
		return false;
	}

	/**
	 * Indexes 0 to 7 test NZ, Z, NC, C, PO, PE, P and M against the flag bits 0x40, 0x01, 0x04 and
	 * 0x80.
	 */
	@Override
	public boolean isConditionMet(final int index) {
		int f = cpu.getRegisterValue(3);
		switch (index) {
			case 0:
				if ((f & 0x40) == 0) {
					return true;
				}
				return false;
			case 1:
				if ((f & 0x40) != 0) {
					return true;
				}
				return false;
			case 2:
				if ((f & 0x01) == 0) {
					return true;
				}
				return false;
			case 3:
				if ((f & 0x01) != 0) {
					return true;
				}
				return false;
			case 4:
				if ((f & 0x04) == 0) {
					return true;
				}
				return false;
			case 5:
				if ((f & 0x04) != 0) {
					return true;
				}
				return false;
			case 6:
				if ((f & 0x80) == 0) {
					return true;
				}
				return false;
			case 7:
				if ((f & 0x80) != 0) {
					return true;
				}
				return false;
			// True when B, the high byte of register 0, is above 1.
			case 8:
				if ((cpu.getRegisterValue(0) >> 8) > 1) {
					return true;
				}
				return false;
		}
		return false;
	}

	/**
	 * Step-over is refused for JR, JP, RET, JP (HL) and the ED-prefixed RETN/RETI group, since
	 * none of them returns to the following instruction.
	 */
	@Override
	public boolean canStepOver() {
		int opcode = getByte(getPC());
		if (opcode == 0x18 || opcode == 0xc3 || opcode == 0xc9 || opcode == 0xe9
				|| (opcode == 0xed && (getByte(getPC() + 1) & 0xc7) == 0x45)) {
			return false;
		}
		return true;
	}

	@Override
	public RamRomMap getRamRomMap() {
		return ramRomMap;
	}

	@Override
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}

	@Override
	public int getNumberOfAdditionalMemoryLocations() {
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}

	@Override
	public String getAdditionalMemoryLocationName(final int index) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
	}

	@Override
	public String cpuAddressToString(final int address) {
		return String.format("%04X", address);
	}

	@Override
	public String romAddressToString(final int address) {
		return String.format(cartridge.getRom().length > 64 * 1024 ? "%05X" : "%04X", address);
	}

	@Override
	public String ramAddressToString(final int address) {
		// Shows the 16 KiB page before the full offset; for example 0x8123 gives "02:8123".
		return String.format("%02X:%04X", address / (16 * 1024), address);
	}

	@Override
	public String vramAddressToString(final int address) {
		return String.format("%04X", address);
	}

	@Override
	public String sramAddressToString(final int address) {
		// SRAM up to 16 KiB shows a plain offset; larger SRAM shows bank:offset, for example
		// 0x4123 as "1:0123".
		return getSRAM().length <= 16 * 1024 ? String.format("%04X", address) : String.format("%X:%04X", address / (16 * 1024), address & 0x3fff);
	}

	@Override
	public String palAddressToString(final int address) {
		return "PAL" + address;
	}

	/**
	 * The flag is set by each write through the RAM mapper and cleared on reset; the address must
	 * already be a mapped RAM offset.
	 */
	@Override
	public boolean isRamInitialized(final int address) {
		return ramMapper.ramInitialized[address];
	}

	@Override
	public boolean isVramInitialized(final int address) {
		return true;
	}

	@Override
	public boolean isSramInitialized(final int address) {
		return true;
	}

	/**
	 * Only RAM can report uninitialised memory, since the VRAM and SRAM checks always return true.
	 */
	@Override
	public boolean isCpuMemoryInitialized(final int address) {
		if (isRAMaddress(address)) {
			return isRamInitialized(mapAddress(address));
		} else if (isVRAMaddress(address)) {
			return isVramInitialized(mapAddress(address));
		} else if (isSRAMaddress(address)) {
			return isSramInitialized(mapAddress(address));
		} else {
			return true;
		}
	}

	@Override
	public boolean isPaletteInitialized(final int paletteIndex) {
		return true;
	}

	/**
	 * null restores this system as the CPU's memory map; the choice is kept so that a CPU built
	 * later by setupMSX2 gets the same map.
	 */
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		if (debugger == null) {
			debugger = this;
		}
		this.debugger = debugger;
		cpu.setMemoryMap(debugger);
	}

	public void setVdpReg(final int reg, final int value) {
		vdp.setReg(reg, value);
	}

	public void setPsgSnReg(final int reg, final int value) {
		psgSN.setReg(reg, value);
	}

	public void setFmReg(final int reg, final int value) {
		fm.writeReg(reg, value);
	}

	/**
	 * Runs after each VRAM write. When the instruction just run was OTIR (ED B3), a positive disk
	 * offset recorded for the RAM byte at HL is attached to the current VDP address.
	 */
	private void handleVRAMwrite(final int address) {
		if (getByte(cpu.getPrevPC()) == 0xed && getByte(cpu.getPrevPC() + 1) == 0xb3) {
			int source = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
			if (source > 0) {
				vramSources.put(vdp.getAddress(), source);
			}
		}
	}

	private void fireMemoryChanged(final int address) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryChanged(address);
		}
	}

	void fireErrorOccurred(final int code, final int data) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.errorOccurred(code, data);
		}
	}

	private void fireVRAMread(final int address, final int data) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.vramRead(address, data);
		}
	}

	private void fireVRAMwrite(final int address, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.vramWrite(address, data, index);
		}
	}

	private void fireCRAMwrite(final int address, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("palettes", address, data, index);
		}
	}

	private void fireVRAMaddressWritten() {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.vramAddressWritten();
		}
	}

	private void fireVdpRegisterWrite(final int reg, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("vdp", reg, data, index);
		}
	}

	private void firePsgRegisterWrite(final int reg, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("psg", reg, data, index);
		}
	}

	private void firePsgSnRegisterWrite(final int reg, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("sn", reg, data, index);
		}
	}

	private void fireFmRegisterWrite(final int reg, final int data, final int index) {
		for (final SystemEventListener listener : systemEventListeners) {
			listener.memoryLocationWrite("fm", reg, data, index);
		}
	}

	/**
	 * A listener is added once, at the front, so the newest is told first. The array is rebuilt so
	 * that fire loops keep going over a stable copy.
	 */
	@Override
	public void addSystemEventListener(final SystemEventListener listener) {
		if (!systemEventListenerList.contains(listener)) {
			systemEventListenerList.addFirst(listener);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	@Override
	public void removeSystemEventListener(final SystemEventListener listener) {
		if (systemEventListenerList.remove(listener)) {
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	private void firePortWritten(final int number, final int data, final int size) {
		for (final OutputListener listener : portListeners) {
			listener.outputAvailable(number, data, size);
		}
	}

	/**
	 * Bit 31 is set in the value so listeners can tell reads from writes on the same port.
	 */
	private void firePortRead(final int number, final int data, final int size) {
		for (final OutputListener listener : portListeners) {
			listener.outputAvailable(number, 0x80000000 | data, size);
		}
	}

	@Override
	public void addPortListener(final OutputListener listener) {
		if (!portListenerList.contains(listener)) {
			portListenerList.addFirst(listener);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	@Override
	public void removePortListener(final OutputListener listener) {
		if (portListenerList.remove(listener)) {
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	/**
	 * The listener is attached to the VDP, PSG, SN76489 and FM chips, though not to the SCC.
	 */
	public void addOutputListener(final OutputListener listener) {
		vdp.addOutputListener(listener);
		psg.addOutputListener(listener);
		psgSN.addOutputListener(listener);
		fm.addOutputListener(listener);
	}

	public void removeOutputListener(final OutputListener listener) {
		vdp.removeOutputListener(listener);
		psg.removeOutputListener(listener);
		psgSN.removeOutputListener(listener);
		fm.removeOutputListener(listener);
	}

	/**
	 * The RAM returned by this state is the live array, so its contents change as emulation goes
	 * on until clone() copies it.
	 */
	@Override
	public State getState() {
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final MSXCartridge.State cartridgeState = cartridge != null ? cartridge.getState() : null;
		final AY38910.State psgState = psg.getState();
		final SN76489.State psgSNstate = psgSN.getState();
		final YM2413.State fmState = fm.getState();
		// The component states are the ones fetched above, taken when getState was called.
		return new State() {
			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int[] getRam() {
				return ram;
			}

			@Override
			public MSXCartridge.State getCartridgeState() {
				return cartridgeState;
			}

			@Override
			public Z80.State getCPUstate() {
				return cpuState;
			}

			@Override
			public TMS9918A.State getVDPstate() {
				return vdpState;
			}

			@Override
			public AY38910.State getPSGstate() {
				return psgState;
			}

			@Override
			public SN76489.State getPSGSNstate() {
				return psgSNstate;
			}

			@Override
			public YM2413.State getFMstate() {
				return fmState;
			}

		};
	}

	/**
	 * Anything that is not an MSX State is ignored; keepSRAM is passed to the cartridge so it can
	 * keep its current SRAM.
	 */
	@Override
	public void setState(final EmulatableSystem.State state, final boolean keepSRAM) {
		if (state instanceof State) {
			final State msxState = (State) state;
			System.arraycopy(msxState.getRam(), 0, ram, 0, Math.min(ram.length, msxState.getRam().length));
			cartridge.setState(msxState.getCartridgeState(), keepSRAM);
			cpu.setState(msxState.getCPUstate());
			vdp.setState(msxState.getVDPstate());
			psg.setState(msxState.getPSGstate());
			psgSN.setState(msxState.getPSGSNstate());
			fm.setState(msxState.getFMstate());
		}
	}

	/**
	 * BIOS with two routines done in Java for text screens of 40 or more columns; every other byte
	 * reads straight from the ROM.
	 */
	private class PatchedBios extends Bios {
		private static final int LINL40 = 0xf3ae;

		private static final int LINLEN = 0xf3b0;

		private static final int CGPBAS = 0xf924;

		private static final int SETTXT = 0x78;

		/**
		 * Reads the 16-bit little-endian operand after the byte at 0x78. Subclass field
		 * initialisers run after the Bios constructor, so the ROM is already loaded.
		 */
		private final int addrSETTXT = readWord(SETTXT + 1);

		public PatchedBios(File file) throws IOException {
			super(file);
		}

		@Override
		public int readByte(int address, int extra) {
			if (hook(address, this.addrSETTXT)) {
				// With a line width of 40 or more, the routine is replaced by a VDP setup: the
				// word at 0xF924 set to 0x1000, bit 2 of register 0 set, registers 3 and 4
				// written, and VRAM 0 to 0x7FF filled with 32 and 0x800 to 0xFFF with 0; then RET
				// is returned.
				if (getByte(0xf3ae) >= 40) {
					setWord(0xf924, 0x1000);

					vdp.setReg(0, vdp.getState().getReg(0) | 0x04);
					vdp.setReg(3, 0x20);
					vdp.setReg(4, 0x02);
					Arrays.fill(vdp.getVRAM(), 0, 0x800, 32);
					Arrays.fill(vdp.getVRAM(), 0x800, 0x1000, 0);

					return 0xc9;
				}
			} else if (hook(address, 0xbf2)) {
				if (getNumberOfColumns() >= 40) {
					int hl = getHL();
					// H holds a column and L a row, both starting at 1, and HL becomes a linear
					// offset. For example H = 5, L = 3 with 40 columns gives 2 * 40 + 4 = 84.
					setHL(((hl & 0xff) - 1) * getNumberOfColumns() + (hl >> 8) - 1);
					return 0xc9;
				}
			}
			return super.readByte(address, extra);
		}

		private int getNumberOfColumns() {
			return getByte(0xf3b0);
		}

		/**
		 * Matches only the opcode fetch at the hooked address (prev PC equal to it), so data reads
		 * of the same byte are left alone.
		 */
		private boolean hook(int address, int originalAddress) {
			if (address == originalAddress && cpu.getPrevPC() == originalAddress) {
				return true;
			}
			return false;
		}

		private int readWord(int address) {
			return (super.readByte(address + 1, 0) << 8) | super.readByte(address, 0);
		}

		/**
		 * Reads go through the full memory map, so system variables in RAM are seen through the
		 * current slot layout.
		 */
		@Override
		public int getByte(final int address) {
			return MSX.this.readByte(address, 0);
		}

		private void setWord(final int address, final int word) {
			setByte(address, word & 0xff);
			setByte(address + 1, word >> 8);
		}

		private void setByte(final int address, final int value) {
			MSX.this.writeByte(address, value, 0);
		}

		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setHL(int hl) {
			cpu.setRegValue(2, hl);
		}

	}

	/**
	 * Read-only ROM image mapped as offset + (address & mask); writes and reset do nothing.
	 */
	private class Bios implements MSXDevice {
		private final byte[] rom;

		private final int offset;

		private final int mask;

		public Bios(final File file) throws IOException {
			this(file, 0, 0);
		}

		/**
		 * A length of zero or less means the whole file. Wrapping is correct only for power-of-two
		 * lengths; for example a 32 KiB file gives mask 0x7FFF, so 0x8000 reads offset 0.
		 */
		public Bios(final File file, final int offset, int length) throws IOException {
			this.rom = IOUtilities.toByteArray(new FileInputStream(file));
			if (length <= 0) {
				length = rom.length;
			}
			this.offset = offset;
			this.mask = length - 1;
		}

		@Override
		public int readByte(final int address, final int extra) {
			return rom[offset + (address & mask)] & 0xff;
		}

		@Override
		public int getByte(final int address) {
			return readByte(address, 0);
		}

		@Override
		public void writeByte(final int address, final int value, final int extra) {
		}

		@Override
		public void reset() {
		}
	}

	/**
	 * Maps each 16 KiB CPU page to a RAM page through four registers that ports 0xFC to 0xFF
	 * write, and keeps a written flag for every RAM byte.
	 */
	public class RamMapper implements MSXDevice {
		private final int[] ram;

		private final boolean[] ramInitialized;

		/**
		 * Starts with pages 0 to 3 mapped to RAM pages 3, 2, 1 and 0; reset restores this.
		 */
		private final int[] memoryMapperRegisters = new int[] { 3, 2, 1, 0 };

		public RamMapper(final int[] ram) {
			this.ram = ram;
			ramInitialized = new boolean[ram.length];
		}

		/**
		 * Reads a byte through the page mapping and reports an error with code -1 to system event
		 * listeners when the byte has not been written since reset.
		 */
		@Override
		public int readByte(final int address, final int extra) {
			int mappedAddress = mapAddress(address);
			if (mappedAddress < 0) {
				return 0xff;
			}
			if (!this.ramInitialized[mappedAddress]) {
				fireErrorOccurred(-1, address);
			}
			return ram[mappedAddress];
		}

		@Override
		public int getByte(final int address) {
			int mappedAddress = mapAddress(address);
			if (mappedAddress < 0) {
				return 0xff;
			}
			return ram[mappedAddress];
		}

		public void printMemoryRegisters() {
			System.out.println("RAM mapper registers: " + memoryMapperRegisters[0] + " " + memoryMapperRegisters[1] + " " + memoryMapperRegisters[2]
					+ " "
					+ memoryMapperRegisters[3]);
		}

		@Override
		public void writeByte(final int address, final int value, final int extra) {
			int mappedAddress = mapAddress(address);
			if (mappedAddress >= 0) {
				this.ramInitialized[mappedAddress] = true;
				ram[mappedAddress] = value;
				// track where the written data came from for block transfers (LDIR, INIR)
				if (getByte(cpu.getPrevPC()) == 0xed) {
					// For LDIR (ED B0) the source tag is taken from the RAM byte at HL; for INIR
					// (ED B2) it is taken from the VRAM byte just read, at the VDP address minus
					// 1.
					if (getByte(cpu.getPrevPC() + 1) == 0xb0 && isRAMaddress(cpu.getRegisterValue(2))) {
						ramSource = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
					} else if (getByte(cpu.getPrevPC() + 1) == 0xb2) {
						ramSource = vramSources.get(vdp.getAddress() - 1);
					}
				}
				// A write with no source erases any old tag, so a byte keeps a disk origin only
				// while its data is a copy of it.
				if (ramSource >= 0) {
					ramSources.put(mappedAddress, ramSource);
				} else {
					ramSources.remove(mappedAddress);
				}
				// The tag is used for one byte only; the next write must set ramSource again.
				ramSource = -1;
			}
		}

		public int mapAddress(final int address) {
			return mapAddress(address, memoryMapperRegisters[address >> 14]);
		}

		/**
		 * The page number becomes bits 14 and up; for example page 2 and address 0x4123 give
		 * 0x8123.
		 */
		public int mapAddress(final int address, final int page) {
			return (page << 14) | (address & 0x3fff);
		}

		public void writeMemoryMapperRegister(final int index, final int page) {
			// Page numbers are capped at the last RAM page, (0x200000 - 1) / 16384 = 127.
			memoryMapperRegisters[index & 3] = Math.min((ram.length - 1) / 16384, page);
		}

		public int readMemoryMapperRegister(final int index) {
			return memoryMapperRegisters[index & 3];
		}

		@Override
		public void reset() {
			Arrays.fill(ramInitialized, false);
			for (int i = 0; i < memoryMapperRegisters.length; ++i) {
				memoryMapperRegisters[i] = 3 - i;
			}
		}
	}

	/**
	 * Disk controller ROM, visible at 0x4000 to 0x7FFF, whose BIOS entry points are done in Java
	 * against the MSXDisk images in two drives.
	 */
	private class DiskRom implements MSXDevice {
		private final boolean DEBUG = false;

		private final byte[] rom;

		private final MSXDisk[] disks = new MSXDisk[2];

		public DiskRom(final File file, MSXDisk initialDisk) throws IOException {
			this.rom = IOUtilities.toByteArray(new FileInputStream(file));
		}

		public void insertDisk(final int disk, final MSXDisk msxDisk) {
			this.disks[disk] = msxDisk;
		}

		@Override
		public int readByte(final int address, final int extra) {
			// disk BIOS entry points are handled here instead of executing the ROM code
			if (address >= 0x4010 && address < 0x4022) {
				// The entry is caught only when the CPU fetches it as an instruction. Each handler
				// returns RET (0xC9) so the caller goes straight back with the registers set here.
				if (cpu.getPrevPC() == address) {
					cartridgeEnabled = true;
					switch (address) {
						// PHYDIO
						case 0x4010:
							int status = handlePHYDIO(getA(), isCarrySet(), getB(), getC(), getDE(), getHL(), extra);
							// Status bits 0 to 6 go into A and bit 7 into carry, with the other
							// flags cleared; bits 8 to 15 go into B and C is cleared. For example
							// 0x0282 gives A = 2, carry set, BC = 0x0200.
							cpu.setRegValue(3, ((status & 0x7f) << 8) | ((status & 0x80) >> 7));
							cpu.setRegValue(0, status & 0xff00);
							return 0xc9;
						// DSKCHG
						case 0x4013:
							status = handleDSKCHG(getA(), getB(), getC(), getHL(), extra);
							cpu.setRegValue(3, ((status & 0x7f) << 8) | ((status & 0x80) >> 7));
							cpu.setRegValue(0, status & 0xff00);
							return 0xc9;
						// GETDPB
						case 0x4016:
							status = handleGETDBP(getA(), getB(), getC(), getHL(), extra);
							cpu.setRegValue(3, ((status & 0x7f) << 8) | ((status & 0x80) >> 7));
							cpu.setRegValue(0, status & 0xff00);
							return 0xc9;
						// CHOICE
						case 0x4019:
							return 0xc9;
						// DSKFMT
						case 0x401c:
							return 0xc9;
						// MTOFF
						case 0x401f:
							return 0xc9;
					}
				}
			}
			// Reads of any address whose low 14 bits are 0x3FF8 return 0.
			if ((address & 0x3fff) == 0x3ff8) {
				return 0;
			}
			if (address >= 0x4000 && address < 0x8000) {
				return rom[address - 0x4000] & 0xff;
			} else {
				return 0xff;
			}
		}

		@Override
		public void writeByte(final int address, final int value, final int extra) {
			// Writes to 0xBF00 and 0xFE00 are dropped quietly; other writes are ignored and
			// logged.
			if (address == 0xbf00 || address == 0xfe00) {
				return;
			}
			System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
		}

		/**
		 * The arguments are A (drive), carry (write), B (sector count), C, DE (first sector) and
		 * HL (RAM address). The result has the sectors not transferred in bits 8 to 15 and an
		 * error code, with bit 7 set, in the low byte.
		 */
		private int handlePHYDIO(final int drive, final boolean write, int sectors, final int mediaDescriptor, int start, int dest, final int extra) {
			// A missing drive or disk reports 0x82, with every sector counted as not transferred.
			if (drive >= disks.length || disks[drive] == null) {
				return (sectors << 8) | 0x82;
			}
			// the transfer stops at the end of the address space; the status reports the sectors left over
			int count = sectors;
			// For example HL = 0xF000 with 10 sectors transfers (0x10000 - 0xF000) / 512 = 8, and
			// 2 are reported as left.
			if (dest + (count * 512) > 0x10000) {
				count = (0x10000 - dest) / 512;
			}
			// The current page 1 slot is saved, and the slot whose number is stored at 0xF342 is
			// switched in while RAM is accessed; every exit path switches the saved slot back.
			int slt = getSlt();
			enaSlt(getByte(0xf342), 0x4000);
			if (write) {
				try {
					int sector = start;
					while (count > 0) {
						for (int i = 0; i < 512; ++i) {
							disks[drive].writeFilesystem(sector * 512 + i, getByte(dest++));
							if (drive == 0) {
								// The disk byte written to no longer holds what RAM was loaded
								// from, so the RAM bytes mapped to it are dropped and listeners
								// are told the disk byte changed.
								ramSources.removeValue(sector * 512 + i);
								fireMemoryChanged(sector * 512 + i);
							}
						}
						// sectors counts down with each sector done, so on failure the status
						// holds the sectors still to transfer.
						--sectors;
						--count;
						++sector;
					}
				} catch (Exception e) {
					e.printStackTrace();
					enaSlt(slt, 0x4000);
					// Write failures report 0x8A and read failures 0x84, each with the remaining
					// sectors in the high byte.
					return (sectors << 8) | 0x8a;
				}
			} else {
				try {
					int sector = start;
					while (count > 0) {
						for (int i = 0; i < 512; ++i) {
							// Only drive 0 bytes are tagged with their disk offset;
							// RamMapper.writeByte stores the tag and clears it.
							ramSource = drive == 0 ? sector * 512 + i : -1;
							setByte(dest++, disks[drive].readFilesystem(sector * 512 + i));
							ramSource = -1;
						}
						--sectors;
						--count;
						++sector;
					}
				} catch (Exception e) {
					ramSource = -1;
					e.printStackTrace();
					enaSlt(slt, 0x4000);
					return (sectors << 8) | 0x84;
				}
			}
			enaSlt(slt, 0x4000);
			return sectors << 8;
		}

		private int handleDSKCHG(final int drive, final int mediaDescriptor, final int sectorCount, final int bufferAddress, final int extra) {
			if (drive >= disks.length || disks[drive] == null) {
				return 0x82;
			}
			// The disk's answer is moved into bits 8 to 15, so it ends up in B with A and carry
			// cleared.
			return disks[drive].handleDSKCHG(drive, mediaDescriptor, sectorCount, bufferAddress, extra) << 8;
		}

		private int handleGETDBP(final int drive, final int mediaDescriptor, final int sectorCount, final int bufferAddress, final int extra) {
			if (drive >= disks.length || disks[drive] == null) {
				return 0x82;
			}
			try {
				// Any exception from the disk becomes error 0x84; success returns 0.
				disks[drive].handleGETDBP(MSX.this, drive, mediaDescriptor, sectorCount, bufferAddress, extra);
				return 0;
			} catch (Exception e) {
				return 0x84;
			}
		}

		@Override
		public int getByte(final int address) {
			return MSX.this.readByte(address, 0);
		}

		private void setByte(final int address, final int value) {
			MSX.this.writeByte(address, value & 0xff, 0);
		}

		private int getA() {
			return cpu.getRegisterValue(3) >> 8;
		}

		private boolean isCarrySet() {
			return cpu.isFlagSet(0);
		}

		private int getB() {
			return cpu.getRegisterValue(0) >> 8;
		}

		private int getC() {
			return cpu.getRegisterValue(0) & 0xff;
		}

		private int getDE() {
			return cpu.getRegisterValue(1);
		}

		private int getHL() {
			return cpu.getRegisterValue(2);
		}

		private void setA(final int acc) {
			cpu.setRegValue(3, ((acc & 0xff) << 8) | (cpu.getRegisterValue(3) & 0xff));
		}

		private void setHL(int hl) {
			cpu.setRegValue(2, hl);
		}

		private int getSP() {
			return cpu.getRegisterValue(6);
		}

		private void decSP() {
			cpu.setRegValue(6, getSP() - 1);
		}

		/**
		 * Runs the routine at 0x402D and returns the slot it leaves in A.
		 */
		private int getSlt() {
			call(0x402d);
			return getA();
		}

		/**
		 * Calls the BIOS routine at 0x24 with A set to the slot and HL to an address in the page
		 * to switch.
		 */
		private void enaSlt(final int slt, final int address) {
			setA(slt);
			setHL(address);
			call(0x24);
		}

		// runs the routine at callAddress until it returns, then restores the PC
		private void call(final int callAddress) {
			// Lowering SP by 2 stands in for pushing a return address; the loop stops once the
			// routine's RET has brought SP back to its starting value.
			int topStack = getSP();
			decSP();
			decSP();
			int value = cpu.getPC();
			cpu.setRegValue(7, callAddress);
			while (cpu.getSP() < topStack) {
				cpu.execute(0);
			}
			cpu.setRegValue(7, value);
		}

		@Override
		public void reset() {
		}

	}
}
