package disassembler;
import assembler.Z80Instruction;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;
import util.map.HashMap;
import util.set.IntHashSet;

public class Z80Disassembler {

	private static HashMap<IntHashSet> seen;
	private static HashMap<IntHashSet> dataSeen;
	private static HashMap<IntHashSet> sramSeen;

	public static class Reference implements Comparable<Reference> {

		protected final int address;

		protected Reference(int address) {
			this.address = address;
		}

		public int getAddress() {
			return address;
		}

		public boolean isCode() {
			return Z80Disassembler.isCode(address);
		}

		public int getLabelAddress() {
			int address = this.address;
			while (address >= 0) {
				// Walks backwards to the nearest code label that is not referenced only by this
				// address, or to any data label. If nothing matches, the loop runs past 0 and
				// returns -1.
				if ((Z80Disassembler.hasLabel(address) && (Z80Disassembler.seen.get(address) == null || Z80Disassembler.seen.get(address).size() != 1 || !Z80Disassembler.seen.get(address).contains(this.address)))
						|| Z80Disassembler.hasDataLabel(address)) {
					break;
				}
				address--;
			}
			return address;
		}

		public Collection<Reference> getChildren() {
			TreeSet<Reference> children = new TreeSet<Reference>();
			IntHashSet seenSet;
			// Code references come from seen, data references from dataSeen; with no entry, the
			// enclosing label's set is used.
			if (isCode()) {
				seenSet = seen.get(address);
				if (seenSet == null) {
					int labelAddress = getLabelAddress();
					if (labelAddress < 0)
						seenSet = null;
					else {
						seenSet = seen.get(labelAddress);
					}
				}
			}
			else {
				seenSet = dataSeen.get(address);
				if (seenSet == null) {
					int labelAddress = getLabelAddress();
					if (labelAddress < 0)
						seenSet = null;
					else {
						seenSet = dataSeen.get(labelAddress);
					}
				}
			}
			if(seenSet != null) {
				for(int a : seenSet.keys()) {
					children.add(new Reference(a));
				}
			}
			// Sorted by address through compareTo, and read-only for callers.
			return Collections.unmodifiableSet(children);
		}

		@Override
		public int compareTo(Reference reference) {
			return Integer.compare(address, reference.address);
		}
	}

	protected static class Register {

		private Value value;

		public Register() {
			this.value = Value.newUnknownValue(255);
		}

		public void setValue(Value value) {
			if (value == null)
				throw new IllegalArgumentException("value must not be null");

			this.value = value;
		}

		public Value getValue() {
			return value;
		}

		public Register(Register reg) {
			this.value = reg.value;
		}

		void ld(Value other) {
			setValue(other);
		}
		void ld(Register other) {
			value = other.value;
			// A reversed range (max below min) is widened to the full byte.
			if (value.max < value.min)
				value = value.newValue(0, 255);
		}
		void add(Register other) {
			value = value.add(other.value);
			ensureBoundaries();
		}
		void add(int i) {
			value = value.add(i);
			ensureBoundaries();
		}
		void adc(Address source, Value v) {
			value = value.adc(v).newSource(source);
			ensureBoundaries();
		}
		void adc(Register other) {
			value = value.adc(other.value);
			ensureBoundaries();
		}
		void adc(int i) {
			value = value.adc(i);
			ensureBoundaries();
		}
		void add(Address source, Value i) {
			value = value.add(i).newSource(source);
			ensureBoundaries();
		}
		void sub(Register other) {
			value = value.sub(other.value);
			// A result that may drop below zero becomes the full byte range instead of wrapping.
			if (value.min < 0)
				value = value.newValue(0, 255);
			ensureBoundaries();
		}
		void sub(int i) {
			value = value.sub(i);
			if (value.min < 0)
				value = value.newValue(0, 255);
			ensureBoundaries();
		}
		void sub(Address source, Value i) {
			value = value.sub(i).newSource(source);
			ensureBoundaries();
		}
		void inc(boolean b) {
			value = value.inc(b);
			ensureBoundaries();
		}
		void dec() {
			value = value.dec();
			ensureBoundaries();
		}
		void and(Register other) {
			value = value.and(other.value);
			ensureBoundaries();
		}
		void and(int i) {
			value = value.and(i);
		}
		void and(Address source, Value i) {
			value = value.and(i).newSource(source);
		}
		void xor(Register other) {
			// XOR of a register with itself is zero, but only when its value has no source.
			if (other == this && this.value.source == null)
				this.value = Value.ZERO;
			else
				this.value = this.value.xor(other.value);
		}
		void xor(int i) {
			value = value.xor(i);
		}
		void xor(Address source, Value i) {
			value = value.xor(i).newSource(source);
		}
		void or(Register other) {
			value = value.or(other.value);
		}
		void or(int i) {
			value = value.or(i);
		}
		void or(Address source, Value i) {
			value = value.or(i).newSource(source);
		}
		void cpl() {
			// Complement swaps the bounds; e.g. 0x10..0x20 becomes 0xDF..0xEF.
			value = value.newValue((value.getMax() & 0xFF) ^ 0xFF, (value.getMin() & 0xFF) ^ 0xFF);
		}
		void rrca() {
			// Rotates each bound right with bit 0 moving to bit 7; e.g. 0x03 becomes 0x81.
			value = value.newValue(((value.getMin() & 1) << 7) | (value.getMin() >> 1), ((value.getMax() & 1) << 7) | (value.getMax() >> 1));
		}
		void res(int i) {
			value = value.resBit(i);
		}
		void set(int i) {
			value = value.setBit(i);
		}
		void neg() {
			value = value.neg().and(0xFF);
			if (value.max < value.min)
				value = value.newValue(0, 255);
		}
		void rlc() {
			value = value.rlc();
		}
		void rrc() {
			value = value.rrc();
		}
		void rl() {
			value = value.rl();
		}
		void rr() {
			value = value.rr();
		}
		void sla() {
			value = value.sla().and(0xFF);
		}
		void sra() {
			value = value.sra();
		}
		void sll() {
			value = value.sll().and(0xFF);
		}
		void srl() {
			value = value.srl();
		}
		void swap() {
			value = value.swap();
		}
		void setSource(Address source) {
			value = value.newSource(source);
		}
		Address getSource() {
			return value.getSource();
		}
		void ensureBoundaries() {
			value = value.bound(0, 255);
		}
		@Override
		public String toString() {
			return value.toString();
		}
	}

	protected static class RegisterPair {

		private final Register lo;
		private final Register hi;
		private Value value;

		public RegisterPair(Register lo, Register hi) {
			this(lo, hi, null);
		}

		public RegisterPair(Register hi, Register lo, Value value) {
			this.lo = lo;
			this.hi = hi;
			this.value = value;
		}

		public void ld(int value, int index, boolean ram) {
			// Each byte gets its own source address: low at index, high at index + 1; ram selects
			// RAM or ROM.
			lo.ld(new Value(value & 0xFF, new Address(index, !ram, ram, false, false)));
			hi.ld(new Value(value >> 8, new Address(index + 1, !ram, ram, false, false)));
		}

		public void add(RegisterPair other) {
			// Copies the other pair's multiplier only when both bytes of this pair hold exact
			// values.
			if (lo.value.isUnique() && hi.value.isUnique()) {
				lo.value = lo.value.newMultiplier(other.lo.value.getMultiplier());
			}
			Address source = getSource();
			Address source2 = other.getSource();
			// Operand order decides whose source survives the add: the other pair's source is kept
			// when this one has none or a RAM source, or when both are ROM and the other has the
			// larger minimum.
			if (source2 != null && (source == null || source.isRamAddress() || (!source2.isRamAddress() && getValue().getMin() < other.getValue().getMin()))) {
				// Transfer source from other to this
				lo.value = other.lo.value.add(lo.value);
				hi.value = other.hi.value.add(hi.value);
			} else {
				lo.value = lo.value.add(other.lo.value);
				hi.value = hi.value.add(other.hi.value);
			}

			int loMin = lo.value.getMin();
			int loMax = lo.value.getMax();
			// Carries low-byte overflow into the high byte; e.g. low 0xF0 + 0x20 = 0x110 adds 1 to
			// high and leaves low 0x10 after masking.
			hi.value = hi.value.newValue(hi.value.getMin() + (loMin >> 8), hi.value.getMax() + (loMax >> 8));

			// The low byte is masked only when it is a single value or the other pair is exact; a
			// wider range is left for ensureBoundaries to clamp.
			if (loMin == loMax || (other.lo.value.isUnique() && other.hi.value.isUnique())) {
				lo.value = lo.value.newValue(loMin & 0xFF, loMax & 0xFF);
			}
			// Both high bounds at or above 0x100 means the whole range passed 0xFFFF; an exact
			// value wraps (0x101 becomes 0x01), a range becomes the full byte.
			if (hi.value.min >= 0x100 && hi.value.max >= 0x100) {
				if (hi.value.isUnique()) {
					hi.value = hi.value.newValue(hi.value.min - 0x100, hi.value.max - 0x100);
				} else {
					hi.value = hi.value.newValue(0, 0xFF);
				}
			}
			ensureBoundaries();
		}

		public void addSP() {
			// We assume no calculations with SP!
			lo.value = Value.newUnknownValue(0xFF);
			hi.value = Value.newUnknownValue(0xFF);
		}

		public void sub(RegisterPair other) {
			lo.value = lo.value.sub(other.lo.value);
			hi.value = hi.value.sub(other.hi.value);

			hi.value = hi.value.newValue(hi.value.getMin() + (lo.value.getMin() >> 8), hi.value.getMax() + (lo.value.getMax() >> 8));

			ensureBoundaries();
		}

		public void inc() {
			Address source = getSource();
			if (source == null || !source.isRomAddress() || source.isUnique()) {
				lo.value = lo.value.inc();
				// Carries only when the low byte is one exact value that reached 256, e.g. 0xFF +
				// 1 gives low 0 and high + 1; a range is left for ensureBoundaries.
				if (lo.value.max >= 256 && lo.value.min == lo.value.max) {
					hi.value = hi.value.inc();
					lo.value = lo.value.newValue(0, 0);
				}
				ensureBoundaries();
			} else {
				value = Value.newCalculatedIncValue(getValue());
			}
		}

		public void dec() {
			Address source = getSource();
			if (source == null || !source.isRomAddress() || source.isUnique()) {
				// A low byte that may be zero borrows from the high byte; e.g. high 0x12, low
				// exactly 0 becomes high 0x11, low 0xFF.
				if (lo.value.min == 0) {
					boolean hadZero = lo.value.max == 0;
					int hiOneLess = hi.value.getMin() - 1 & 0xFF;
					
					int hiMax = hi.value.getMax();
					int loMin = 0;
					int loOneLess = lo.value.max - 1 & 0xFF;
					// A high minimum of 0 makes hiOneLess 0xFF, so hiMax <= hiOneLess and the full
					// range is used.
					if (hadZero) {
						loMin = 0xFF;
						hiMax = (hiMax - 1) & 0xFF;
					} else if(hiMax <= hiOneLess) {
						// Wrapped around: fall back to the full range
						hiOneLess = 0;
						loOneLess = 0xFF;
						hiMax = 0xFF;
					}
					hi.value = hi.value.newValue(hiOneLess, hiMax);
					lo.value = lo.value.newValue(loMin, loOneLess);
				} else {
					lo.value = lo.value.dec();
				}
			} else {
				value = Value.newCalculatedDecValue(getValue());
			}
		}

		/**
		 * Swaps the byte values and cached values, not the Register objects, so other holders of
		 * those registers see the exchange.
		 */
		public void ex(RegisterPair other) {
			Value swap = this.hi.value;
			this.hi.value = other.hi.value;
			other.hi.value = swap;
			swap = this.lo.value;
			this.lo.value = other.lo.value;
			other.lo.value = swap;
			swap = this.value;
			this.value = other.value;
			other.value = swap;
		}

		public void ensureBoundaries() {
			lo.ensureBoundaries();
			hi.ensureBoundaries();
		}

		public Value getValue() {
			// The cached pair value is rebuilt from the low byte whenever its bounds, source or
			// multiplier disagree with the bytes, so lo's source and multiplier carry over.
			if (value == null || getMinValue() != value.getMin() || getMaxValue() != value.getMax() || getSource() != value.getSource() || lo.getValue().getMultiplier() != value.getMultiplier()) {
				this.value = lo.getValue().newValue(getMinValue(), getMaxValue());
			}
			return value;
		}

		public int getMinValue() {
			// Combines per-byte bounds; e.g. high 0x12, low 0x34 gives 0x1234.
			return (hi.value.getMin() << 8) | (lo.value.getMin() & 0xFF);
		}

		public int getMaxValue() {
			return (hi.value.getMax() << 8) | (lo.value.getMax() & 0xFF);
		}

		public boolean isRAMsource() {
			Address source = getSource();
			if (source != null) {
				if (source.isRamAddress())
					return true;
			}
			return false;
		}

		public boolean isROMsource() {
			Address addr = getSource();
			if (addr != null) {
				if (!addr.isRamAddress())
					return true;
			}
			return false;
		}
		public boolean hasMultipleSources() {
			Address addr = getSource();
			if (addr != null) {
				if (addr.getMax() > addr.getMin())
					return true;
			}
			return false;
		}

		public Address getSource() {
			if (hi.getSource() != null && lo.getSource() != null) {
				// A pair has a source only when the high byte came from exactly one address after
				// the low byte, as in a little-endian word read (low from 0x4000, high from
				// 0x4001). The low byte's source is then returned.
				if (hi.getSource().getMin() + hi.getSource().getOffset() - (lo.getSource().getMin() + lo.getSource().getOffset()) == 1) {
					return lo.getSource();
				}
			}
			return null;
		}

		@Override
		public String toString() {
			if (getSource() != null) {
				return getValue().toString();
			}
			return "(" + hi + ", " + lo + ")";
		}
	}

	public static class SourceLine {

		private final int address;
		private final int size;
		private final String line;
		private final Z80Instruction instruction;
		public static final SourceLine EMPTY_LINE = new SourceLine();
		public static final SourceLine DISASSEMBLING = new SourceLine("Disassembling...");
		public static final SourceLine DISASSEMBLY_HEAD_COMMENT = new SourceLine("; This disassembly was created using Emulicious (https://www.disassembler-tool.example)");

		/**
		 * A line without an address (negative) has size 0; a line with one has size 1 to 32768.
		 */
		SourceLine(int address, int size, String line, Z80Instruction instruction) {
			if (address < 0 && size > 0)
				throw new IllegalArgumentException("If address < 0 size must be 0 but was " + size + " in " + line);
			if (address >= 0 && size <= 0)
				throw new IllegalArgumentException("Size must not be <= 0 for any line with an address but was " + size + " in " + line);
			if (size > 1024 * 32)
				throw new IllegalArgumentException("Size too large (" + size + ") in line: " + line);
			this.address = address;
			this.line = line;
			this.instruction = instruction;
			this.size = size;
		}

		SourceLine(int address, String line, Z80Instruction instruction) {
			this(address, instruction.getSize(), line, instruction);
		}

		SourceLine(int address, int size, String line) {
			this(address, size, line, null);
		}

		public SourceLine(String line) {
			this(-1, 0, line);
		}

		private SourceLine() {
			this("");
		}

		public int getAddress() {
			return address;
		}

		public int getSize() {
			return size;
		}

		public Z80Instruction getInstruction() {
			return instruction;
		}

		@Override
		public String toString() {
			return line;
		}
	}

	public static class SramReference extends Reference {

		SramReference(int address) {
			super(address);
		}

		@Override
		public int getLabelAddress() {
			// Never resolves to a label, and stays distinct from the -1 returned when no label is
			// found.
			return -2;
		}

		@Override
		public Collection<Reference> getChildren() {
			TreeSet<Reference> children = new TreeSet<Reference>();
			// Looked up only by exact address, without the label fallback of the base class.
			IntHashSet seenSet = sramSeen.get(address);
			if (seenSet != null) {
				for (int a : seenSet.keys()) {
					children.add(new Reference(a));
				}
			}
			return Collections.unmodifiableSet(children);
		}
	}
}
