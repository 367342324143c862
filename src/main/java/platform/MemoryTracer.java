/*
 * Tracks where emulated memory contents came from by wrapping a debuggable system and intercepting
 * its CPU reads and writes. When readByte sees getPrevPC change, it may push a mapped register
 * dump onto a 50-entry trace, if the subclass's shouldTrace accepts the instruction. That trace is
 * set aside for a fresh one when an interrupt address is read, and restored on EI or RETI/RETN.
 * Each write to RAM or SRAM stores the packed source from the subclass's traceMemory and notifies
 * output listeners. Sources are longs: the writing instruction's flagged address in the upper 32
 * bits and the data's flagged address in the lower 32. One static instance, replaced by the create
 * factories and gated by a static enabled flag, serves every static query and formatting method.
 */
package platform;

import assembler.Z80Instruction;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

public abstract class MemoryTracer extends DebuggableSystemDecorator {
	
	// These should fit paired with (at least) 16-bit address
	protected static final int SOURCE_RAM_FLAG = 0b01 << 22;
	protected static final int SOURCE_ROM_FLAG = 0b10 << 22;
	protected static final int SOURCE_VRAM_FLAG = 0b01 << 24;
	protected static final int SOURCE_SRAM_FLAG = 0b10 << 24;
	/**
	 * Strips the region flags and keeps the low 22 bits (0x3FFFFF). For example, 0x800000|0x1234
	 * masks back to 0x1234, while address&~SOURCE_MASK yields 0x800000, the ROM flag.
	 */
	protected static final int SOURCE_MASK = 0xFFFFFF >> 2;
	/**
	 * Data type tags are stored in the low byte of dataTypes, ramDataTypes and sramDataTypes
	 * entries; 0 means untyped.
	 */
	protected static final int DATA_TYPE_PALETTE = 1;
	protected static final int DATA_TYPE_TILE = 2;
	protected static final int DATA_TYPE_TILEMAP = 3;
	protected static final int DATA_TYPE_SPRITE = 4;
	protected static final int DATA_TYPE_SOUND = 16;
	
	/**
	 * Number of register dumps kept in trace; clearTrace pads the list to this size, and
	 * updateTrace keeps it there by removing one entry for each one it adds.
	 */
	private static final int TRACE_LENGTH = 50;
	
	/**
	 * Registration order with the newest first; listeners is an array snapshot rebuilt on every
	 * change, so fireOutputAvailable iterates without touching the list.
	 */
	private static LinkedList<OutputListener> listenerList = new LinkedList<>();
	private static OutputListener[] listeners = new OutputListener[0];
	
	protected final Cartridge cartridge;
	
	/**
	 * One packed source per RAM byte, holding the last write that changed the recorded source; 0
	 * means nothing recorded.
	 */
	protected final long[] ramSources;
	/**
	 * Starts empty and is resized to the current SRAM length by writeByte on an SRAM write, so
	 * readers must bounds-check it.
	 */
	protected long[] sramSources = new long[0];
	
	/**
	 * One packed source per palette entry, sized from the system's palette count.
	 */
	protected final long[] colorSources;
	
	protected final long[] vramSources;
	
	/**
	 * Each entry packs the writing instruction's address shifted left by 8 with a DATA_TYPE in the
	 * low byte; zero means untyped. Allocated lazily by setEnabled, or at construction while tracing
	 * is enabled, so it is null until tracing is first enabled.
	 */
	protected int[] dataTypes; // To track ROMs
	/**
	 * Same packing as dataTypes, one entry per RAM byte; writeByte resets an entry to 0 when a
	 * write changes that byte's value.
	 */
	protected final int[] ramDataTypes;
	protected int[] sramDataTypes = new int[0];
	
	// TODO: Support reg pairs?
	protected final int[][] regSources = new int[getRegisterNames().length*2][];
	/**
	 * Register dumps with the newest first; every entry is either null padding from clearTrace or
	 * an array of flagged addresses.
	 */
	protected LinkedList<int[]> trace = new LinkedList<>();
	/**
	 * Holds the interrupted code's trace while an interrupt handler runs, and is null otherwise;
	 * readByte uses it to tell whether it is inside a handler.
	 */
	protected LinkedList<int[]> exTrace;
	
	/**
	 * The getPrevPC value seen by the last readByte; -1 after clearTrace, so the next read always
	 * counts as a new instruction.
	 */
	protected int prevPrevPC;
	
	/**
	 * Shared by all instances and by the static API; every static query returns a neutral value
	 * while it is false.
	 */
	protected static boolean enabled;
	private static boolean displayFileOffsetsForROM;
	/**
	 * The single active tracer read by the static methods; the create factories replace it.
	 */
	protected static MemoryTracer instance;
	
	public MemoryTracer(DebuggableSystem system, Cartridge cartridge) {
		super(system);
		
		ramSources = new long[system.getRAM().length];
		ramDataTypes = new int[ramSources.length];
		vramSources = new long[system.getVRAM().length];
		colorSources = new long[system.getNumberOfPaletteEntries()];
		
		this.cartridge = cartridge;
		// ROM tags are only allocated while tracing is on; setEnabled allocates them later if
		// tracing is switched on afterwards.
		if (enabled) dataTypes = new int[cartridge.getRom().length];
	}
	
	protected void clearTrace() {
		boolean prevEnabled = enabled;
		// Tracing is switched off while the list is rebuilt and then restored to its prior value,
		// not forced on.
		enabled = false;
		prevPrevPC = -1;
		synchronized (trace) {
			trace.clear();
			// Refills with TRACE_LENGTH nulls so updateTrace's removeLast/addFirst always finds an
			// entry to drop and keeps the length fixed.
			for (int i = 0; i < TRACE_LENGTH; i++) {
				trace.add(null);
			}
		}
		enabled = prevEnabled;
	}
	
	protected abstract boolean shouldTrace(Z80Instruction inst);
	
	private void updateTrace() {
		// getPC()-1 is treated as the instruction being traced, matching the PC decrement in
		// updateTrace(int, Z80Instruction).
		int address = toMappedAddress(getPC()-1);
		Z80Instruction inst = disassemble(address);
		if (shouldTrace(inst)) {
			updateTrace(address, inst);
		}
	}
	
	protected void updateTrace(int address, Z80Instruction inst) {
		// Add regdump to the trace to keep track of all address spaces
		// but not bank registers on their own (no data comes from them anyway)
		synchronized (trace) {
			// Drops the oldest dump before adding the newest, keeping the list at TRACE_LENGTH.
			trace.removeLast();
			int[] regs = getRegValues();
			// Make sure we say this instruction's PC, not the next
			int indexOfPC = getIndexOfPC();
			regs[indexOfPC]--;
			for (int i = 0; i < regs.length; i++) {
				// Each register value is replaced by its flagged mapped address, so a later bank
				// switch does not change what the dump points at.
				regs[i] = toMappedAddress(regs[i]);
			}
			trace.addFirst(regs);
		}
	}
	
	protected abstract int getIndexOfPC();
	
	protected int toMappedAddress(int address) {
		// convert to correct bank. we know this will (ultimately) be a static map here, unless
		// the CPU/bank mechanism can write to multiple banks at the same time, or the bank
		// was altered as we were evaluating the trace
		if (isROMaddress(address)) return SOURCE_ROM_FLAG|mapAddress(address);
		else if (isSRAMaddress(address)) return SOURCE_SRAM_FLAG|mapAddress(address);
		else if (isRAMaddress(address)) return SOURCE_RAM_FLAG|mapAddress(address);
		else if (isVRAMaddress(address)) return SOURCE_VRAM_FLAG|mapAddress(address);
		else return address;
	}
	
	/**
	 * Names the region from the flag bits alone; an address with no region flag, as
	 * toMappedAddress returns for unmapped CPU addresses, reads as "CPU".
	 */
	protected String locationToString(int address) {
		switch (address&~SOURCE_MASK) {
		case SOURCE_ROM_FLAG: return "ROM";
		case SOURCE_SRAM_FLAG: return "SRAM";
		case SOURCE_RAM_FLAG: return "RAM";
		case SOURCE_VRAM_FLAG: return "VRAM";
		}
		return "CPU";
	}
	
	protected String addressToString(int address) {
		int addressType = address&~SOURCE_MASK;
		address &= SOURCE_MASK;
		switch (addressType) {
		case SOURCE_ROM_FLAG:
			// With file offsets on, a ROM offset of 0x1a2b prints as "$1A2B"; otherwise the
			// subclass formats it.
			return displayFileOffsetsForROM ? ("$"+Integer.toHexString(address).toUpperCase()) : romAddressToString(address);
		case SOURCE_SRAM_FLAG:
			return sramAddressToString(address);
		case SOURCE_RAM_FLAG:
			return ramAddressToString(address);
		case SOURCE_VRAM_FLAG:
			return vramAddressToString(address);
		}
		return cpuAddressToString(address).trim();
	}
	
	protected abstract void setListenersEnabled(boolean enabled);
	
	/** Source of the current write: instruction location in the upper 32 bits, data source in the lower 32 bits; negative if there is nothing to record */
	protected abstract long traceMemory();
	
	protected abstract Z80Instruction disassemble(int address);
	
	/**
	 * Maps the previous PC through the current banking, so it carries a region flag when it falls
	 * in ROM, SRAM, RAM or VRAM.
	 */
	protected int getPrevMappedPC() {
		return toMappedAddress(getPrevPC());
	}
	
	/**
	 * Returns -1 when the previous instruction cannot be disassembled.
	 */
	protected int getPrevOpcode() {
		Z80Instruction prevInstr = disassemble(getPrevMappedPC());
		if (prevInstr != null) return prevInstr.getOpCode();
		return -1;
	}
	
	/**
	 * Tags the direct source with type, then follows an SRAM or RAM source one step back and tags
	 * its origin too, unless that origin's low half is 0, 1 or 2. The passed array is overwritten
	 * with the origin during this.
	 */
	protected void updateDataTypes(int[] trace, int type) {
		updateDataType(trace, type);
		// SRAM is bounds-checked because sramSources only grows when SRAM is written.
		if ((trace[1]&SOURCE_SRAM_FLAG) != 0) {
			long srcTrace = ((trace[1]&SOURCE_MASK) < sramSources.length) ? sramSources[trace[1]&SOURCE_MASK] : 0;
			if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) {
				trace[0] = (int) (srcTrace >> 32);
				trace[1] = (int) srcTrace;
				updateDataType(trace, type);
			}
		}
		else if ((trace[1]&SOURCE_RAM_FLAG) != 0) {
			long srcTrace = ramSources[trace[1]&SOURCE_MASK];
			if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) {
				trace[0] = (int) (srcTrace >> 32);
				trace[1] = (int) srcTrace;
				updateDataType(trace, type);
			}
		}
	}
	
	/**
	 * Packs the masked instruction address above the type byte: an instruction at ROM offset 0x150
	 * tagging tile data stores (0x150<<8)|2 = 0x15002. Values with no ROM, SRAM or RAM flag are
	 * ignored.
	 */
	private void updateDataType(int[] trace, int type) {
		int pc = trace[0];
		if ((trace[1]&SOURCE_ROM_FLAG) != 0) dataTypes[trace[1]&SOURCE_MASK] = ((pc&SOURCE_MASK)<<8)|type;
		else if ((trace[1]&SOURCE_SRAM_FLAG) != 0) {
			if ((trace[1]&SOURCE_MASK) < sramDataTypes.length) {
				sramDataTypes[trace[1]&SOURCE_MASK] = ((pc&SOURCE_MASK)<<8)|type;
			}
		}
		else if ((trace[1]&SOURCE_RAM_FLAG) != 0) ramDataTypes[trace[1]&SOURCE_MASK] = ((pc&SOURCE_MASK)<<8)|type;
	}
	
	/**
	 * Runs the trace bookkeeping before the real read; a failure there is printed and clears the
	 * trace, but the read itself still goes through.
	 */
	@Override
	public int readByte(int address, int cyclesEarly) {
		try {
			// getPrevPC differing from the last seen value marks the first read of a new
			// instruction; later reads within the same instruction skip tracing.
			if (prevPrevPC != getPrevPC()) {
				if (exTrace != null) {
					Z80Instruction inst = disassemble(toMappedAddress(address));
					// The 0xFFC7 mask ignores bits 3 to 5, so ED45, ED4D and the other ED x5
					// opcodes all match; for example 0xED4D & 0xFFC7 = 0xED45.
					if (inst != null && (inst.getOpCode() == 0xFB || (inst.getOpCode()&0xFFC7) == 0xED45)) {
						// EI or RETI/RETN leaves the interrupt handler: restore the saved trace
						synchronized (trace) {
							trace = exTrace;
							exTrace = null;
						}
					}
				} else if (isInterruptAddress(address)) {
					// The trace is swapped before clearTrace, so clearTrace pads the handler's new
					// list and the saved one stays intact.
					synchronized (trace) {
						exTrace = trace;
						trace = new LinkedList<int[]>();
					}
					clearTrace();
				}
				updateTrace();
			}
			prevPrevPC = getPrevPC();
		} catch (Exception ex) {
			ex.printStackTrace();
			clearTrace();
		}
		return super.readByte(address, cyclesEarly);
	}
	
	/**
	 * ROM writes pass straight through untraced.
	 */
	@Override
	public void writeByte(int address, int data, int cyclesEarly) {
		if (isROMaddress(address)) {
			super.writeByte(address, data, cyclesEarly);
		}
		else {
			// The old value is read before the write so a changed byte can be told apart from a
			// rewrite of the same value.
			int prevData = super.getByte(address);
			super.writeByte(address, data, cyclesEarly);
			if (!isCartridgeEnabled()) return;
			try {
				// A RAM address that the system maps elsewhere (the Game Boy's HRAM) is traced by
				// the subclass alone.
				if ((toMappedAddress(address) & ~SOURCE_MASK) == SOURCE_RAM_FLAG) {
					int internalAddress = mapAddress(address);
					// A different value invalidates the byte's old data type; writing the same
					// value keeps it.
					if (data != prevData) ramDataTypes[internalAddress] = 0;
					long ramSource = traceMemory();
					// A negative source means the subclass has nothing to record; listeners are
					// only told when the stored source actually changes.
					if (ramSource >= 0 && ramSources[internalAddress] != ramSource) {
						ramSources[internalAddress] = ramSource;
						fireOutputAvailable(0, internalAddress);
					}
				}
				else if (isSRAMaddress(address)) {
					// Arrays.copyOf keeps existing entries and zero-fills new ones when the SRAM
					// size has changed.
					if (sramSources.length != getSRAM().length) {
						sramSources = Arrays.copyOf(sramSources, getSRAM().length);
						sramDataTypes = Arrays.copyOf(sramDataTypes, getSRAM().length);
					}
					int internalAddress = mapAddress(address);
					if (data != prevData) sramDataTypes[internalAddress] = 0;
					long ramSource = traceMemory();
					if (ramSource >= 0 && sramSources[internalAddress] != ramSource) {
						sramSources[internalAddress] = ramSource;
						fireOutputAvailable(0, internalAddress);
					}
					// TODO: Send to SRAM viewer instead if we have one
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				clearTrace();
			}
		}
	}
	
	@Override
	public void setState(EmulatableSystem.State state, boolean keepSRAM) {
		if (instance != null) instance.setListenersEnabled(false); // Otherwise we might still receive notifications from an old version
		super.setState(state, keepSRAM);
		instance.setListenersEnabled(enabled);
		// The trace is cleared because the loaded state no longer matches the recorded register
		// history.
		clearTrace();
	}
	
	/**
	 * Each factory first silences the old instance's listeners, then installs a system-specific
	 * tracer, applies the current enabled flag and lets the tracer window refresh; the other two
	 * factories follow the same order.
	 */
	public static void create(MSX system, MSXCartridge cartridge) {
		if (instance != null) instance.setListenersEnabled(false);
		instance = new MSXMemoryTracer(system, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}
	
	public static void create(MasterSystem system, SMSCartridge cartridge) {
		if (instance != null) instance.setListenersEnabled(false);
		instance = new SMSMemoryTracer(system, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}
	
	public static void create(GameBoy system, GBCartridge cartridge) {
		if (instance != null) instance.setListenersEnabled(false);
		instance = new GBMemoryTracer(system, cartridge);
		instance.setListenersEnabled(enabled);
		MemoryTracerWindow.systemUpdated();
	}
	
	public static void setDisplayFileOffsetsForROM(boolean display) {
		displayFileOffsetsForROM = display;
	}
	
	public static void setEnabled(boolean bEnable) {
		enabled = bEnable;
		if (instance != null) instance.setListenersEnabled(bEnable);
		Emulicious.setMemoryTracerEnabled(instance, bEnable);
		if (bEnable && instance != null) {
			// Allocates the ROM tags on first enable and clears the trace so no stale dumps from
			// before the switch remain.
			if (instance.dataTypes == null) instance.dataTypes = new int[instance.cartridge.getRom().length];
			instance.clearTrace();
		}
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Takes a ROM file offset and returns its tag's low byte, or 0 when tracing is off or the
	 * offset is out of range.
	 */
	private static int getDataType(int file) {
		if (!isEnabled() || file < 0 || file >= instance.dataTypes.length) return 0;
		return instance.dataTypes[file]&0xFF;
	}
	
	public static boolean isPaletteData(int file) {
		if (getDataType(file) == DATA_TYPE_PALETTE) return true;
		return false;
	}
	
	public static boolean isTileData(int file) {
		if (getDataType(file) == DATA_TYPE_TILE) return true;
		return false;
	}
	
	public static boolean isTilemapData(int file) {
		if (getDataType(file) == DATA_TYPE_TILEMAP) return true;
		return false;
	}
	
	public static boolean isSpriteData(int file) {
		if (getDataType(file) == DATA_TYPE_SPRITE) return true;
		return false;
	}
	
	public static boolean isSoundData(int file) {
		if (getDataType(file) == DATA_TYPE_SOUND) return true;
		return false;
	}
	
	/**
	 * RAM lookups are not bounds-checked, so callers must pass an index inside the system's RAM.
	 */
	public static boolean isPaletteDataInRAM(int zeroBasedAddress) {
		if (!isEnabled() || (instance.ramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_PALETTE) return false;
		return true;
	}
	
	public static boolean isTileDataInRAM(int zeroBasedAddress) {
		if (!isEnabled() || (instance.ramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_TILE) return false;
		return true;
	}
	
	public static boolean isTilemapDataInRAM(int zeroBasedAddress) {
		if (!isEnabled() || (instance.ramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_TILEMAP) return false;
		return true;
	}
	
	public static boolean isSpriteDataInRAM(int zeroBasedAddress) {
		if (!isEnabled() || (instance.ramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_SPRITE) return false;
		return true;
	}
	
	public static boolean isSoundDataInRAM(int zeroBasedAddress) {
		if (!isEnabled() || (instance.ramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_SOUND) return false;
		return true;
	}
	
	/**
	 * SRAM lookups check the upper bound because sramDataTypes may be shorter than SRAM until SRAM
	 * is written.
	 */
	public static boolean isPaletteDataInSRAM(int zeroBasedAddress) {
		if (!isEnabled() || zeroBasedAddress >= instance.sramDataTypes.length
				|| (instance.sramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_PALETTE) return false;
		return true;
	}
	
	public static boolean isTileDataInSRAM(int zeroBasedAddress) {
		if (!isEnabled() || zeroBasedAddress >= instance.sramDataTypes.length
				|| (instance.sramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_TILE) return false;
		return true;
	}
	
	public static boolean isTilemapDataInSRAM(int zeroBasedAddress) {
		if (!isEnabled() || zeroBasedAddress >= instance.sramDataTypes.length
				|| (instance.sramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_TILEMAP) return false;
		return true;
	}
	
	public static boolean isSpriteDataInSRAM(int zeroBasedAddress) {
		if (!isEnabled() || zeroBasedAddress >= instance.sramDataTypes.length
				|| (instance.sramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_SPRITE) return false;
		return true;
	}
	
	public static boolean isSoundDataInSRAM(int zeroBasedAddress) {
		if (!isEnabled() || zeroBasedAddress >= instance.sramDataTypes.length
				|| (instance.sramDataTypes[zeroBasedAddress]&0xFF) != DATA_TYPE_SOUND) return false;
		return true;
	}
	
	public static void printROMmap() {
		printROMMap(System.out);
	}
	
	public static void printROMMap(File file) throws FileNotFoundException {
		PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
		printROMMap(out);
		out.close();
	}
	
	/**
	 * Prints one line per run of same-typed ROM bytes as start, end and the instruction address
	 * stored with the run's first byte. A run bridges up to two untyped bytes: the third untyped
	 * byte closes it, and end stays on the last typed byte. For example, tile tags at 0x10-0x1F
	 * and 0x22-0x2F with two zeros between print as "$10 - $2f", while three zeros split them. A
	 * different non-zero type closes a run at once.
	 */
	private static void printROMMap(PrintStream out) {
		int start = 0;
		int type = 0;
		int ambiguityThreshold = 0;
		int end = 0;
		for (int i = 0; i < instance.dataTypes.length; i++) {
			if ((instance.dataTypes[i]&0xFF) == DATA_TYPE_PALETTE || (instance.dataTypes[i]&0xFF) == DATA_TYPE_SPRITE) {
				ambiguityThreshold = 3;
			}
			if ((instance.dataTypes[i]&0xFF) > 0) {
				ambiguityThreshold = 0;
			}
			if ((instance.dataTypes[i]&0xFF) != type && ((instance.dataTypes[i]&0xFF) > 0 || type > 0 && ++ambiguityThreshold > 2)) {
				switch (type) {
				case DATA_TYPE_PALETTE:
					out.println("Palette Data: $" + Integer.toHexString(start)+" - $"+Integer.toHexString(end)
					+" by $"+Integer.toHexString(instance.dataTypes[start]>>8));
					break;
				case DATA_TYPE_TILE:
					out.println("Tile Data: $" + Integer.toHexString(start)+" - $"+Integer.toHexString(end)
					+" by $"+Integer.toHexString(instance.dataTypes[start]>>8));
					break;
				case DATA_TYPE_TILEMAP:
					out.println("Tilemap Data: $" + Integer.toHexString(start)+" - $"+Integer.toHexString(end)
					+" by $"+Integer.toHexString(instance.dataTypes[start]>>8));
					break;
				case DATA_TYPE_SPRITE:
					out.println("Sprite Data: $" + Integer.toHexString(start)+" - $"+Integer.toHexString(end)
					+" by $"+Integer.toHexString(instance.dataTypes[start]>>8));
					break;
				case DATA_TYPE_SOUND:
					out.println("Sound Data: $" + Integer.toHexString(start)+" - $"+Integer.toHexString(end)
					+" by $"+Integer.toHexString(instance.dataTypes[start]>>8));
					break;
				}
				start = i;
				type = instance.dataTypes[i]&0xFF;
				ambiguityThreshold = 0;
			}
			if ((instance.dataTypes[i]&0xFF) > 0) end = i;
		}
	}
	
	/**
	 * Queries return 0, or null for arrays, when no tracer exists or tracing is off; array getters
	 * hand out copies.
	 */
	public static long getRAMsource(int zeroBasedAddress) {
		if (instance == null || !enabled) return 0;
		return instance.ramSources[zeroBasedAddress];
	}
	
	public static long[] getRAMSources() {
		if (instance == null || !enabled) return null;
		return instance.ramSources.clone();
	}
	
	public static long getSRAMsource(int zeroBasedAddress) {
		if (instance == null || !enabled || zeroBasedAddress >= instance.sramSources.length) return 0;
		return instance.sramSources[zeroBasedAddress];
	}
	
	public static long[] getSRAMSources() {
		if (instance == null || !enabled) return null;
		return instance.sramSources.clone();
	}
	
	public static long getColorSource(int entry) {
		if (instance == null || !enabled || entry >= instance.colorSources.length) return 0;
		return instance.colorSources[entry];
	}
	
	/**
	 * Reuses out when its length matches, avoiding an allocation per call; otherwise returns a
	 * fresh copy.
	 */
	public static long[] getColorSources(long[] out) {
		if (instance == null || !enabled) return null;
		if (out == null || out.length != instance.colorSources.length) return instance.colorSources.clone();
		System.arraycopy(instance.colorSources, 0, out, 0, out.length);
		return out;
	}
	
	public static long getVRAMsource(int address) {
		if (instance == null || !enabled) return 0;
		return instance.vramSources[address];
	}
	
	public static long[] getVRAMSources(long[] out) {
		if (instance == null || !enabled) return null;
		if (out == null || out.length != instance.vramSources.length) return instance.vramSources.clone();
		System.arraycopy(instance.vramSources, 0, out, 0, out.length);
		return out;
	}
	
	protected abstract long[] getInstanceSpriteSources(long[] out);
	
	public static long[] getSpriteSources(long[] out) {
		if (instance == null || !enabled) return null;
		return instance.getInstanceSpriteSources(out);
	}
	
	/**
	 * Every listener receives type, index and a third argument of 0; writeByte passes 0 as the
	 * type for both RAM and SRAM writes.
	 */
	protected static final void fireOutputAvailable(int type, int i) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(type, i, 0);
		}
	}

	/**
	 * A duplicate registration is ignored; new listeners go first and so are notified first.
	 */
	public static final void addOutputListener(OutputListener l) {
		if (!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}
	
	public static final void removeOutputListener(OutputListener l) {
		if (listenerList.remove(l)) listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
	
	/**
	 * Appends " <- " and the origin when the data came from RAM or SRAM whose own source is known,
	 * i.e. whose low half is not 0, 1 or 2.
	 */
	public static String traceToString(long trace) {
		if (!enabled) return "Memory Tracer is disabled";
		String output = toString(trace);
		if (trace != 0) {
			int[] source = new int[] { (int) (trace >> 32), (int) trace };
			if ((source[1]&SOURCE_SRAM_FLAG) != 0) {
				long srcTrace = instance.sramSources[source[1]&SOURCE_MASK];
				if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) {
					output += " <- " + toString(srcTrace);
				}
			}
			else if (source[1] > 2 && (source[1]&SOURCE_RAM_FLAG) != 0) {
				long srcTrace = instance.ramSources[source[1]&SOURCE_MASK];
				if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) {
					output += " <- " + toString(srcTrace);
				}
			}
		}
		return output;
	}
	
	/** Describes the source after following a RAM or SRAM source one step back to where its data came from */
	public static String sourceToString(long trace) {
		if (!enabled) return "Memory Tracer is disabled";
		return toString(resolveTrace(trace));
	}
	
	/**
	 * Follows an SRAM or RAM source one step back; returns the trace unchanged when the source is
	 * elsewhere or its origin is 0, 1 or 2.
	 */
	public static long resolveTrace(long trace) {
		if (trace != 0) {
			int[] source = new int[] { (int) (trace >> 32), (int) trace };
			if ((source[1]&SOURCE_SRAM_FLAG) != 0) {
				long srcTrace = instance.sramSources[source[1]&SOURCE_MASK];
				if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) return srcTrace;
			}
			else if ((source[1]&SOURCE_RAM_FLAG) != 0) {
				long srcTrace = instance.ramSources[source[1]&SOURCE_MASK];
				if ((int) srcTrace != 0 && (int) srcTrace != 1 && (int) srcTrace != 2) return srcTrace;
			}
		}
		return trace;
	}
	
	/**
	 * These checks test flag bits in the low 32 bits, the data source; isRomInstruction checks the
	 * high half instead.
	 */
	public static boolean isRomSource(long trace) {
		if ((trace&SOURCE_ROM_FLAG) != 0) return true;
		return false;
	}
	
	public static boolean isRamSource(long trace) {
		if ((trace&SOURCE_RAM_FLAG) != 0) return true;
		return false;
	}
	
	public static boolean isSramSource(long trace) {
		if ((trace&SOURCE_SRAM_FLAG) != 0) return true;
		return false;
	}
	
	public static boolean isVramSource(long trace) {
		if ((trace&SOURCE_VRAM_FLAG) != 0) return true;
		return false;
	}
	
	/** Call isRomSource(long) first */
	public static int getSourceAddress(long trace) {
		return (int) (trace&SOURCE_MASK);
	}
	
	/**
	 * Shifts the instruction half down before testing the ROM flag.
	 */
	public static boolean isRomInstruction(long trace) {
		if (((trace>>32)&SOURCE_ROM_FLAG) != 0) return true;
		return false;
	}
	
	public static int getInstructionAddress(long trace) {
		return ((int) (trace>>32))&SOURCE_MASK;
	}
	
	/**
	 * The low half 0 or 2 reads as "Unknown" and 1 as "None"; any non-zero high half adds a "(see
	 * ...)" part naming the instruction. For example, (0x800150L<<32)|0x401234 prints the RAM
	 * location 0x1234 followed by "(see ROM ...)" for offset 0x150.
	 */
	public static String toString(long trace) {
		if (!enabled) return "Memory Tracer is disabled";
		String output;
		int prevAddress = (int) trace;
		if (prevAddress == 0 || prevAddress == 2) output = "Unknown";
		else if (prevAddress == 1) output = "None";
		else output = instance.locationToString(prevAddress)+" "+instance.addressToString(prevAddress);
		int prevPrevAddress = (int) (trace>>32);
		if (prevPrevAddress != 0) output += " (see "+instance.locationToString(prevPrevAddress)+" "+instance.addressToString(prevPrevAddress)+")";
		return output;
	}
}
