/*
 * Turns the Master System emulation into a Game Gear: it swaps in a Game Gear video chip, adds the
 * extra I/O registers at ports 0x00–0x06, and sends addresses below 0x400 to a BIOS while one is
 * enabled. In SMS compatibility mode, most port traffic and the pause button fall back to
 * MasterSystem behaviour; port 0x02 is the exception and is handled here in both modes.
 * createEmuliciousBIOS builds a BIOS cartridge in memory and caches it, and isEmuliciousBIOS
 * checks whether the loaded BIOS is that cached instance.
 */
package system;

import components.cartridge.SMSCartridge;
import components.video.GGVDP;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

public class GameGear extends MasterSystem {
	/**
	 * Current values of ports 0x00–0x06, indexed by port number. Reads of port 0x00 ignore entry 0
	 * and compute the value from region and the Start button.
	 */
	private final int[] regs = {0xC0,0x7F,0xFF,0x00,0xFF,0x00,0xFF};
	private final int region;
	private final boolean smsMode;

	/**
	 * Empty, so this system reports no error codes.
	 */
	private static final int[] ERROR_CODES = new int[0];
	
	public GameGear(SMSDisplayWindow screen, SMSSoundOutput audio, int region, boolean smsMode) {
		super(screen, audio, false);
		
		this.region = region;
		this.smsMode = smsMode;
		((GGVDP)vdp).setSMSmode(smsMode);
	}
	
	/**
	 * Static, so every GameGear instance shares one BIOS object, and isEmuliciousBIOS can
	 * recognise it by identity.
	 */
	private static SMSCartridge emuliciousBIOSgg;
	
	/**
	 * Built once and then reused. The result is a 0x400-entry image that is zero everywhere except
	 * four fixed byte runs copied in at offsets 0x000, 0x00D, 0x048, 0x0E4 and 0x3E9.
	 */
	public static SMSCartridge createEmuliciousBIOS() {
		if(emuliciousBIOSgg != null) {
			return emuliciousBIOSgg;
		}
		// 1 KiB image; every byte not set below stays 0x00.
		int[] rom = new int[0x400];
		rom[0x000] = 0xF3;
		System.arraycopy(new int[] {
				0x21,0x00,0xC0,0x11,0x01,0xC0,0x01,0xEF,
				0x1F,0x75,0xED,0xB0,0x31,0xF0,0xDF
		}, 0, rom, 0x00D, 15);
		System.arraycopy(new int[] {
				0x21,0xE9,0x03,0x01,0xBF,0x16,0xED,0xB3
		}, 0, rom, 0x048, 8);
		System.arraycopy(new int[] {
				0x21,0xF2,0x00,0x11,0x00,0xC8,0x01,0x08,
				0x00,0xED,0xB0,0xC3,0x00,0xC8,0x3E,0xA8,
				0x32,0x00,0xC0,0xD3,0x3E,0xC7
		}, 0, rom, 0x0E4, 22);
		System.arraycopy(new int[] {
				0x16,0x80,0xA0,0x81,0xFF,0x82,0xFF,0x83,
				0xFF,0x84,0xFF,0x85,0xFF,0x86,0x00,0x87,
				0x00,0x88,0x00,0x89,0xFF,0x8A
		}, 0, rom, 0x3E9, 22);
		return emuliciousBIOSgg = new SMSCartridge(rom) {
			
			@Override
			public int readByte(int addr, int cycles) {
				// An address at or beyond the image length reads as 0xFF rather than wrapping or
				// throwing.
				if(addr < getRom().length) {
					return super.readByte(addr, cycles);
				}
				return 0xFF;
			}
			
			// Writes are ignored, so nothing the program writes can change the BIOS image or its
			// banking.
			@Override
			public void processWrite(int adr, int val, int cycles) {
			}
		};
	}
	
	@Override
	protected boolean isEmuliciousBIOS() {
		if(bios == emuliciousBIOSgg) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void init(SMSDisplayWindow screen, SMSSoundOutput audio, int region, boolean smsMode) {
		vdp = new GGVDP();
		super.init(screen, audio, region, false);
	}
	
	@Override
	protected boolean isPauseButtonPressed() {
		if(smsMode) {
			return super.isPauseButtonPressed();
		} else {
			return false;
		}
	}

	@Override
	public boolean isCartridgeEnabled() {
		// The cartridge counts as enabled exactly when the BIOS is not, instead of reading the
		// inherited flag.
		return !isBiosEnabled();
	}
	
	@Override
	public void reset() {
		super.reset();
		// Forced to true after the superclass reset, whatever that reset left the flag at.
		cartridgeEnabled = true;
	}
	
	@Override
	public boolean isROMaddress(int addr) {
		// While the BIOS is enabled, addresses below 0x400 belong to the BIOS, so they are not
		// reported as cartridge ROM.
		if(isBiosEnabled()) {
			if(addr >= 0x400) {
				if(super.isROMaddress(addr)) {
					return true; //Address in Cartridge ROM.
				}
				return false;
			}
			return false;
		} else {
			return super.isROMaddress(addr);
		}
	}
	
	@Override
	public int readByte(int addr, int cycles) {
		if(isBiosEnabled()) {
			// Selects the source for this one read: addr 0x0100 sets biosEnabled true and
			// cartridgeEnabled false, while addr 0x8000 sets the reverse. After the read, both
			// flags are set back to true, so the next read goes through this branch again.
			biosEnabled = (addr < 0x400)? true : false;
			cartridgeEnabled = (addr < 0x400)? false : true;
			int val = super.readByte(addr, cycles);
			cartridgeEnabled = true;
			biosEnabled = true;
			return val;
		} else {
			return super.readByte(addr, cycles);
		}
	}
	
	@Override
	public int readPort(int portNumber, int cycles) {
		if(!smsMode) {
			// In Game Gear mode, a read from any port 0x01–0x3F is logged to standard output.
			if(portNumber > 0x00 && portNumber < 0x40) {
				System.out.println("Read from port "+Integer.toHexString(portNumber));
			}
			// Ports 0x01–0x06 report their stored register value. Port 0x00 is reported separately
			// below because its value is computed.
			if(portNumber > 0x00 && portNumber <= 0x06) {
				firePortRead(portNumber, regs[portNumber], cycles);
			}
			switch(portNumber) {
			case 0x00:
				// Bit 7 is clear only while Start is held. For example, with region 0x40 the read
				// returns 0xC0 when Start is released and 0x40 when it is pressed.
				firePortRead(portNumber, region | (buttons.isStartButtonPressed() ? 0x00 : 0x80), cycles);
				return region | (buttons.isStartButtonPressed() ? 0x00 : 0x80); // Bit 7 set while Start is not pressed.
			case 0x01: return regs[0x01];
			case 0x02: return regs[0x02];
			case 0x03: return regs[0x03];
			case 0x04: return regs[0x04];
			case 0x05: return regs[0x05];
			case 0x06: return regs[0x06];
			}
		}
		return super.readPort(portNumber, cycles);
	}
	
	@Override
	public void writePort(int portNumber, int portValue, int cycles) {
		// Port 0x02 takes the Game Gear path even in SMS mode. Every other port goes straight to
		// MasterSystem in that mode.
		if(!smsMode || portNumber == 0x02) {
			if(portNumber <= 0x06) {
				firePortWritten(portNumber, portValue, cycles);
			}
			switch(portNumber) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
				regs[portNumber] = portValue;
				System.out.println(Integer.toHexString(portValue)+"\t-->\t"+Integer.toHexString(portNumber));
				break;
			// Port 0x06 is stored like the others and is also passed on to the sound chip.
			case 0x06: regs[portNumber] = portValue; psg.processInput(portNumber, portValue, cycles); break;
			default: super.writePort(portNumber, portValue, cycles);
			}
		} else {
			super.writePort(portNumber, portValue, cycles);
		}
		// Runs after every port write, in either mode.
		cartridgeEnabled = true;
	}
	
	@Override
	public String palAddressToString(int addr) {
		// Groups of 32 bytes make one palette. For example, addr 0x25 formats as "PAL1:05".
		return String.format("PAL%X:%02X", (addr/32), (addr & 0x1F));
	}
	
	@Override
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}
}
