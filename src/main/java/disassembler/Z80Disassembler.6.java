package disassembler;

import assembler.HexStrings;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;

import disassembler.dialects.AssemblerDialect;
import java.util.BitSet;
import java.util.List;

import msx.MSXDisk;

import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.map.HashIntMap;
import util.map.Map;

public class Z80Disassembler {

	private static final int[] ENTRY_POINTS;

	private static String FORMAT_DATA_LABEL;
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;
	private static String FORMAT_PORT_LABEL;

	private static final State DUMMY_STATE;

	protected static Z80Disassembler instance;

	private static HashIntMap dataSeenPartial;
	private static BitSet overridingRet;

	private static int[] slots;

	protected static boolean msx_2;
	private static int[] msxEntryPoints;

	private static Cartridge dummyCartridge;

	protected static AssemblerDialect dialect;

	private static String injectWordSymbol(int pc, String operandAssembled, int addr,
			RamRomMap ramRomMap, Map<List<Symbols.Symbol>> systemSymbols, BitSet dataSeenRom,
			BitSet dataSeenRam, BitSet dataSeenData, Map<String> portLabels) {
		int adr;
		State dsState = DUMMY_STATE;
		// The shared state takes the bank and SRAM settings in force at pc, so ROM/SRAM tests
		// match that point.
		dsState.setBank0(getBank0(pc));
		dsState.setBank1(getBank1(pc));
		if (instance.hasBank2()) {
			dsState.setBank2(getBank2(pc));
		}
		dsState.setSRAMenabled(isSRAMenabled(pc));
		dsState.setSRAMbank(getSRAMbank(pc));
		{
			Value bank;
			if (instance.isROMaddress(addr, dsState)) {
				bank = Value.newUnknownValue(0xFF);
				if (instance.isROMaddress(addr, isSRAMenabled(pc))) {
					if (addr >= 0x8000) {
						// Without a third bank register, addresses from 0x8000 up are left
						// unchanged.
						if (!instance.hasBank2()) {
							return operandAssembled;
						}
						bank = getBank2(pc);
					} else if (addr >= 0x4000) {
						bank = getBank1(pc);
					} else {
						bank = getBank0(pc);
					}
				}
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				// A known nonzero bank turns addr into a linear ROM offset, e.g. bank 3 with addr
				// 0x8123 gives 0xC123. Bank 0 or an unset bank leaves addr as it is.
				adr = bank.getMin() != 0 ? bank.getMin() * 0x4000 + (addr & 0x3FFF) : addr;
				int floorKey;
				int floorValue;
				// The search starts 3 bytes below adr so that a label up to 3 bytes earlier can
				// still be found. floorKey then moves on to the last seen address at or below adr.
				int i = dataSeenRom.nextSetBit(Math.max(0, adr - 3));
				if (i >= 0) {
					floorValue = floorKey(dataSeenRom, i, adr);
					if (floorValue <= adr && !isCode(floorValue)) {
						// The offset is taken within the 16K window. A label in the previous
						// window gives a negative value and is skipped, e.g. adr 0x4001 with a
						// label at 0x3FFF.
						int offset = (adr & 0x3FFF) - (floorValue & 0x3FFF);
						if (offset >= 0) {
							Symbols.Symbol symbol = bank.getMin() != 0 ? Symbols.findSymbol(addr - offset, bank.getMin(), systemSymbols)
									: Symbols.findSymbol(addr - offset, systemSymbols);
							if (offset == 0) {
								return replace(operandAssembled, hexAddr, symbol.getLabel())
										+ "	; " + symbol.getLabel() + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							} else {
								return replace(operandAssembled, hexAddr, symbol.getLabel() + " + " + offset)
										+ "	; " + symbol.getLabel() + " + " + offset + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							}
						}
					}
					// a missing next bit (-1) becomes a huge value and fails the range check below
					if (i > adr) {
						floorValue = i;
					} else {
						floorValue = dataSeenRom.nextSetBit(adr + 1);
						floorValue &= Integer.MAX_VALUE;
					}
					// A label up to 3 bytes after the address is written as "label - offset".
					if (floorValue <= adr + 3 && !isCode(floorValue)) {
						int offset = floorValue - adr;
						Symbols.Symbol symbol = bank.getMin() != 0 ? Symbols.findSymbol(addr + offset, bank.getMin(), systemSymbols)
								: Symbols.findSymbol(addr + offset, systemSymbols);
						return replace(operandAssembled, hexAddr, symbol.getLabel() + " - " + offset)
								+ "	; " + symbol.getLabel() + " - " + offset + " ="
								+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
					}
				}
				i = dataSeenData.nextSetBit(Math.max(0, adr - 2));
				if (i >= 0) {
					if (i >= adr) {
						floorValue = i;
					} else {
						floorValue = dataSeenData.nextSetBit(adr);
						// As above, a missing bit (-1) is masked to Integer.MAX_VALUE so the range
						// check fails.
						floorValue &= Integer.MAX_VALUE;
					}
					if (floorValue <= adr + 3) {
						int offset = (floorValue & 0x3FFF) - (adr & 0x3FFF);
						if (offset >= 0) {
							if (instance.isROMaddress(addr + offset, dsState)
									&& isDataSeen(addr + offset, ramRomMap, dsState, pc)) {
								if (offset == 0) {
									return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL,
											adr));
								} else {
									return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL + " - " + offset,
											RESOLVE_ADDRESS(addr + offset, ramRomMap, dsState)));
								}
							}
						}
					}
					// If i is already at or above adr, floorKey returns i unchanged and the check
					// below fails.
					floorKey = floorKey(dataSeenData, i, adr - 1);
					if (floorKey < adr) {
						int offset = adr - floorKey;
						if (instance.isROMaddress(addr - offset, dsState)
								&& isDataSeen(addr - offset, ramRomMap, dsState, pc)) {
							return replace(operandAssembled, hexAddr, String.format(FORMAT_DATA_LABEL + " + " + offset,
									RESOLVE_ADDRESS(addr - offset, ramRomMap, dsState)));
						}
					}
				}
				if (isSeen(addr, ramRomMap, dsState, pc)) {
					return replace(operandAssembled, hexAddr, getLabel(RESOLVE_ADDRESS(addr, ramRomMap, dsState), bank.getMin(),
							systemSymbols))
							+ (overridingRet.get(pc) ? "	; Overriding return address"
							: ramRomMap.toRamAddress(RESOLVE_ADDRESS(addr, ramRomMap, dsState)) != Integer.MIN_VALUE
							&& hasLabel(RESOLVE_ADDRESS(addr, ramRomMap, dsState)) ? "	; Loading Code into RAM"
							: "");
				}
			} else {
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				if (instance.isRAMaddress(addr)) {
					int i = dataSeenRam.nextSetBit(Math.max(0, addr - 3));
					if (i >= 0) {
						int floorValue = floorKey(dataSeenRam, i, addr);
						if (floorValue <= addr) {
							Symbols.Symbol symbol = Symbols.findRAMSymbol(floorValue, systemSymbols);
							if (floorValue == addr) {
								return replace(operandAssembled, hexAddr, symbol.getLabel()) + "	; " + symbol.getLabel() + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							} else {
								int offset = addr - floorValue;
								return replace(operandAssembled, hexAddr, symbol.getLabel() + " + " + offset)
										+ "	; " + symbol.getLabel() + " + " + offset + " ="
										+ HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] + HexStrings.HEX_STRINGS[addr & 0xFF];
							}
						}
					}
					if (isRAMseen(addr, pc)) {
						return replace(operandAssembled, hexAddr, String.format(FORMAT_RAM_LABEL, addr));
					} else if (instance.isRAMaddress(addr - 1) && isRAMseen(addr - 1, pc)) {
						// An access to the second byte of a seen RAM location is written as that
						// location's label + 1.
						return replace(operandAssembled, hexAddr, String.format(FORMAT_RAM_LABEL, addr - 1)) + " + 1";
					}
					return operandAssembled;
				}
				if (instance.isSRAMaddress(addr, dsState) && isSRAMseen(addr, dsState, pc)) {
					return replace(operandAssembled, hexAddr, String.format(FORMAT_SRAM_LABEL, instance.mapSRAMaddress(addr, getSRAMbank(pc).getMin())));
				}
				if ((instance.isSRAMaddress(addr - 1, dsState)) && (isSRAMseen(addr - 1, dsState, pc))) {
					return replace(operandAssembled, hexAddr, String.format(FORMAT_SRAM_LABEL, instance.mapSRAMaddress(addr - 1, getSRAMbank(pc).getMin()))) + " + 1";
				}
			}
		}
		if (operandAssembled.contains(HexStrings.PREFIXED_HEX_STRINGS[addr & 0xFF].substring(2)) && isPortSeen(addr & 0xFF, pc)) {
			{
				String hexAddr = HexStrings.PREFIXED_HEX_STRINGS[addr >> 8].substring(1)
						+ HexStrings.HEX_STRINGS[addr & 0xFF];
				int portByte = addr & 0xFF;
				// read ports are stored under the negated port number
				String portLabel = isPortRead(portByte, pc) ? portLabels.get(-portByte) : portLabels.get(portByte);
				if (portLabel != null) {
					// The high byte is kept and the port label fills the low byte, giving
					// "<high>00 | label".
					return replace(operandAssembled, hexAddr, HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] +
							"00 | " + portLabel);
				} else {
					return replace(operandAssembled, hexAddr, HexStrings.PREFIXED_HEX_STRINGS[addr >> 8] +
							"00 | " + String.format(FORMAT_PORT_LABEL, portByte));
				}
			}
		}
		return operandAssembled;
	}

	// Walks forward from a set bit to the last set bit that is not above value.
	private static int floorKey(BitSet set, int index, int value) {
		int i = index;
		int j;
		while ((j = set.nextSetBit(i + 1)) >= 0 && j <= value) {
			i = j;
		}
		return i;
	}

	protected String injectByteSymbol(int pc, Z80Instruction instruction, String operandAssembled,
			int port, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> systemSymbols, Map<String> portLabels) {
		if (isPortSeen(port, pc)) {
			// read ports are stored under the negated port number
			String portLabel = isPortRead(port, pc) ? portLabels.get(-port) : portLabels.get(port);
			if (portLabel != null) {
				return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1), portLabel);
			} else {
				return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1), String.format(FORMAT_PORT_LABEL, port));
			}
		}
		// Integer.MIN_VALUE means no other instruction supplies the other byte of this address.
		int adr = dataSeenPartial.get(pc);
		if (adr != Integer.MIN_VALUE) {
			Z80Instruction other = getInstruction(adr);
			if (other != null) {
				// The instruction with the larger displacement supplies the high byte, e.g. port
				// 0x12 with other arg 0x34 gives 0x1234.
				if (instruction.getDisplacement() > other.getDisplacement()) {
					adr = port << 8 | other.getArg();
				} else {
					adr = other.getArg() << 8 | port;
				}
				int bank = 0;
				if (instance.isROMaddress(adr, isSRAMenabled(pc))) {
					if (adr >= 0x8000) {
						if (!instance.hasBank2()) {
							return operandAssembled;
						}
						bank = getBank2(pc).getMin();
					} else if (adr >= 0x4000) {
						bank = getBank1(pc).getMin();
					} else {
						bank = getBank0(pc).getMin();
					}
				}
				// This shared state is overwritten here before each use, and the bank loop below
				// changes it again.
				State state = DUMMY_STATE;
				state.setBank0(getBank0(pc));
				state.setBank1(getBank1(pc));
				if (instance.hasBank2()) {
					state.setBank2(getBank2(pc));
				}
				state.setSRAMenabled(isSRAMenabled(pc));
				state.setSRAMbank(getSRAMbank(pc));
				ArrayIntDeque banksSeen = new ArrayIntDeque();
				if (instance.isROMaddress(adr, state)) {
					// Every slot index is tried as the bank for the window holding adr. A bank is
					// kept if adr, or one of the 3 bytes after it, was seen.
					for (int k = 0; k < slots.length; k++) {
						if (adr >= 0x8000) {
							state.setBank2(new Value(k));
						} else if (adr >= 0x4000) {
							state.setBank1(new Value(k));
						} else {
							state.setBank0(new Value(k));
						}
						if (isSeen(adr, ramRomMap, state, pc) ||
								isDataSeen(adr, ramRomMap, state, pc) ||
								instance.isROMaddress(adr + 1, state) &&
										(isDataSeen(adr + 1, ramRomMap, state, pc) ||
												instance.isROMaddress(adr + 2, state) &&
														(isDataSeen(adr + 2, ramRomMap, state, pc) ||
																instance.isROMaddress(adr + 3, state) &&
																		isDataSeen(adr + 3, ramRomMap, state, pc)))) {
							banksSeen.add(k);
						}
					}
					// The bank taken from the bank registers wins if it is among the seen ones.
					// Otherwise the first seen bank is used.
					if (!banksSeen.isEmpty() && !banksSeen.contains(bank)) {
						bank = banksSeen.getFirst();
					}
				}
				if (adr >= 0x8000) {
					state.setBank2(new Value(bank));
				} else if (adr >= 0x4000) {
					state.setBank1(new Value(bank));
				} else {
					state.setBank0(new Value(bank));
				}
				{
					Symbols.Symbol symbol = null;
					// No symbol is looked up for code that sits in its home bank (adr / 0x4000 ==
					// bank).
					if (adr / 0x4000 != bank || !isCode(adr)) {
						symbol = Symbols.findSymbol(adr, bank, systemSymbols);
					}
					// When the high and low bytes are equal, the value is treated as the low byte.
					boolean lowByte = port == (adr & 0xFF);
					if (symbol != null) {
						String symbolPart = lowByte ? dialect.getLowByte(symbol.getLabel()) : dialect.getHighByte(symbol.getLabel());
						return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1),
								symbolPart) + "	; " + symbolPart + " =" + HexStrings.PREFIXED_HEX_STRINGS[port];
					} else if (instance.isROMaddress(adr, state) && isDataSeen(adr, ramRomMap, state, pc)) {
						String label = lowByte ? dialect.getLowByte(FORMAT_DATA_LABEL) :
								dialect.getHighByte(FORMAT_DATA_LABEL);
						return replace(operandAssembled, HexStrings.PREFIXED_HEX_STRINGS[port].substring(1),
								String.format(label,
										RESOLVE_ADDRESS(adr, ramRomMap, state)));
					}
				}
			}
		}
		return operandAssembled;
	}

	/**
	 * Only the first occurrence is replaced. If s is absent, target is returned unchanged.
	 */
	protected static String replace(String target, String s, String replacement) {
		int i = target.indexOf(s);
		if (i < 0) {
			return target;
		}
		return target.substring(0, i) + replacement + target.substring(i + s.length());
	}

	protected int[] getEntryPoints() {
		if (msx_2) {
			return msxEntryPoints;
		} else {
			return ENTRY_POINTS;
		}
	}

	protected int getMaxEntryPoint() {
		if (msx_2) {
			// With no MSX entry points this returns -1.
			return getEntryPoints().length > 0 ? getEntryPoints()[0] : -1;
		} else {
			return ENTRY_POINTS[2];
		}
	}

	protected boolean allowRST0H() {
		return false;
	}

	protected boolean allowRST38H() {
		return false;
	}

	protected boolean hasBank2() {
		// Only the non-MSX mapping has a third bank register, for 0x8000 to 0xBFFF.
		return !msx_2;
	}

	protected int getDefaultSlot() {
		return 2;
	}

	protected int mapRAMaddress(int address) {
		if (msx_2) {
			// 0xC123 maps to 0x0123 and 0xE000 to 0x2000.
			return address ^ 0xC000;
		} else {
			// Addresses mirror every 8K, e.g. 0xE123 maps to 0x0123.
			return address & 0x1FFF;
		}
	}

	protected int mapSRAMaddress(int address, State state) {
		return mapSRAMaddress(address, state.getSRAMbank().getMin());
	}

	protected int mapSRAMaddress(int address, int sramBank) {
		// Bank 2 with address 0xA010 gives 0x8010.
		return sramBank * 0x4000 | address & 0x3FFF;
	}

	protected int mapPortAddress(int address) {
		return address;
	}

	protected boolean isROMaddress(int address, boolean sramEnable) {
		// The shared dummy cartridge takes the SRAM flag first, because its ROM test depends on
		// it. Negative addresses are never ROM.
		dummyCartridge.setSRAMenabled(sramEnable);
		return address >= 0 && dummyCartridge.isROMaddress(address);
	}

	protected boolean isROMaddress(int address, State state) {
		return isROMaddress(address, state.isSRAMenabled());
	}

	private boolean isROMaddress(Value address, State state) {
		return isROMaddress(address.getMin(), state);
	}

	protected boolean isRAMaddress(int address) {
		// For an MSX disk every address counts as RAM.
		if (msx_2 && dummyCartridge instanceof MSXDisk) {
			return true;
		} else if (address >= 0xC000) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isRAMaddress(Value address) {
		if (address instanceof Address) {
			return isRAMaddress((Address) address);
		} else {
			return isRAMaddress(address.getMin());
		}
	}

	private static boolean isRAMaddress(Address address) {
		return address.isRamAddress();
	}

	protected boolean isSRAMaddress(int address, boolean sramEnable) {
		dummyCartridge.setSRAMenabled(sramEnable);
		return dummyCartridge.isSRAMaddress(address);
	}

	protected boolean isSRAMaddress(int address, State state) {
		return isSRAMaddress(address, state.isSRAMenabled());
	}

	private boolean isSRAMaddress(Value address, State state) {
		return isSRAMaddress(address.getMin(), state);
	}

	protected boolean isPortAddress(int address) {
		return false;
	}

	private boolean isPortAddress(Value address) {
		return isPortAddress(address.getMin());
	}

	private boolean isBiosAddress(int address, State state) {
		if (!msx_2) {
			return false;
		}
		if (dummyCartridge instanceof MSXDisk) {
			// For an MSX disk only addresses below 0x100 count as BIOS. Otherwise it is anything
			// below 0x4000 that is neither RAM nor ROM.
			if (address < 0x100) {
				return true;
			}
			return false;
		}
		if (msx_2 && !isRAMaddress(address) && !isROMaddress(address, state) && address < 0x4000) {
			return true;
		}
		return false;
	}
}
