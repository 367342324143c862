package disassembler;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;

import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashMap;
import util.map.Map;

public class Z80Disassembler {
	protected static Z80Disassembler instance;
	private static byte[] code;
	private static HashMap<Value> bank0;
	private static HashMap<Value> bank1;
	private static HashMap<Value> bank2;
	private static BitSet sramEnabled;
	private static HashMap<Value> sramBank;
	
	protected static class State {
		private int pc;
		private RegisterPair regPairPC;
		/**
		 * Twelve registers form six pairs as regPairs[i >> 1]; the alternate set holds eight
		 * registers in four pairs.
		 */
		private final Register[] regs = new Register[12];
		private final Register[] regsEx = new Register[8];
		private final RegisterPair[] regPairs = new RegisterPair[regs.length / 2];
		private final RegisterPair[] regPairsEx = new RegisterPair[regsEx.length / 2];
		private Value bank0;
		private Value bank1;
		private Value bank2;
		private boolean sramEnabled;
		private Value sramBank;
		private LinkedList<Value> stack = new LinkedList<>();
		private LinkedList<Value> savedStack;
		private int spOffset, savedSpOffset;
		private final HashMapStack<Value> ram, sram;
		private int addressSavedStack;

		public State() {
			for (int i = 0; i < regs.length; i++) {
				regs[i] = new Register();
				if ((i & 0x01) != 0) {
					Register h, l;
					// In pair 3 the odd register is the high byte; in every other pair the even
					// register is high. For example, pair 0 is regs[0]:regs[1], but pair 3 is
					// regs[7]:regs[6].
					if (i >> 1 == 3) {
						h = regs[i];
						l = regs[i - 1];
					} else {
						h = regs[i - 1];
						l = regs[i];
					}
					regPairs[i >> 1] = new RegisterPair(h, l);
				}
			}
			for (int i = 0; i < regsEx.length; i++) {
				regsEx[i] = new Register();
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regsEx[i];
						l = regsEx[i - 1];
					} else {
						h = regsEx[i - 1];
						l = regsEx[i];
					}
					regPairsEx[i >> 1] = new RegisterPair(h, l);
				}
			}
			bank0 = Value.ZERO;
			// This relies on the static code being set before any State is built. Image sizes
			// above 16 KiB (0x4000) start bank1 at 1, and sizes above 32 KiB (0x8000) start bank2
			// at 2; otherwise the bank is 0.
			bank1 = code != null && code.length > 0x4000 ? Value.ONE : Value.ZERO;
			bank2 = code != null && code.length > 0x8000 ? Value.TWO : Value.ZERO;
			sramBank = Value.ZERO;
			ram = new HashMapStack<Value>();
			sram = new HashMapStack<Value>();
		}

		/**
		 * With copy2ndStack false the copy starts with an empty stack. savedStack and regPairPC
		 * are never copied, while RAM and SRAM go into new HashMapStack wrappers.
		 */
		public State(State state, boolean copy2ndStack) {
			pc = state.pc;
			COPY_REGISTERS(state);
			bank0 = state.bank0;
			bank1 = state.bank1;
			bank2 = state.bank2;
			sramEnabled = state.sramEnabled;
			sramBank = state.sramBank;
			if (copy2ndStack) stack.addAll(state.stack);
			spOffset = state.spOffset;
			ram = new HashMapStack<Value>(state.ram);
			sram = new HashMapStack<Value>(state.sram);
		}

		public State(State state) {
			this(state, true);
		}

		public Value getBank0() {
			return bank0;
		}

		public void setBank0(Value bank) {
			bank0 = bank;
		}

		public Value getBank1() {
			return bank1;
		}

		public void setBank1(Value bank) {
			bank1 = bank;
		}

		public Value getBank2() {
			return bank2;
		}

		public void setBank2(Value bank) {
			bank2 = bank;
		}

		public boolean isSRAMenabled() {
			return sramEnabled;
		}

		public void setSRAMenabled(boolean enabled) {
			sramEnabled = enabled;
		}

		public Value getSRAMbank() {
			return sramBank;
		}

		public void setSRAMbank(Value bank) {
			sramBank = bank;
		}

		private final void COPY_REGISTERS(State state) {
			for (int i = 0; i < state.regs.length; i++) {
				regs[i] =  new Register(state.regs[i]);
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regs[i];
						l = regs[i - 1];
					} else {
						h = regs[i - 1];
						l = regs[i];
					}
					regPairs[i >> 1] =  new RegisterPair(h, l, state.regPairs[i >> 1].value); 
				}
			}
			// A copied state always forgets regs[6], the low byte of pair 3, and the same register
			// in the alternate set.
			regs[6].setValue(Value.newUnknownValue(0xFF));
			for (int i = 0; i < state.regsEx.length; i++) {
				regsEx[i] =  new Register(state.regsEx[i]);
				if ((i & 0x01) != 0) {
					Register h, l;
					if (i >> 1 == 3) {
						h = regsEx[i];
						l = regsEx[i - 1];
					} else {
						h = regsEx[i - 1];
						l = regsEx[i];
					}
					regPairsEx[i >> 1] =  new RegisterPair(h, l, state.regPairsEx[i >> 1].value);
				}
			}
			regsEx[6].setValue(Value.newUnknownValue(0xFF));
		}

		public void exx() {
			for (int i = 0; i < 3; i++) {
				regPairs[i].ex(regPairsEx[i]);
			}
		}

		public void exAF() {
			regPairs[3].ex(regPairsEx[3]);
		}

		/**
		 * Each stack slot is three entries, pushed as hi, lo, pair value, so the pair value sits
		 * on top. An empty stack gives the pair a null value and unknown bytes.
		 */
		public void exStackTopHL(int r) {
			Value v2 = null, v1, v0;
			if (!stack.isEmpty()) {
				v2 = stack.pop();
				v1 = stack.pop();
				v0 = stack.pop();
			} else {
				v1 = Value.newUnknownValue(0xFF);
				v0 = Value.newUnknownValue(0xFF);
			}
			stack.push(regPairs[r].hi.getValue());
			stack.push(regPairs[r].lo.getValue());
			stack.push(regPairs[r].value);
			regPairs[r].value = v2;
			regPairs[r].lo.setValue(v1);
			regPairs[r].hi.setValue(v0);
		}

		public final int getPC() {
			return pc;
		}

		public void setPC(int pc) {
			if (pc >= 0x10000)
				throw new IllegalArgumentException("PC is only 16 bit wide. " + Integer.toHexString(pc) + " doesn't fit into it.");
			this.pc = pc;
		}

		public int getSpOffset() {
			return spOffset;
		}

		public final int getAddress(RamRomMap map) {
			return RESOLVE_ADDRESS(getPC(), map, this);
		}

		/**
		 * Each slot is a 16 KiB window, so 0x0000 to 0xFFFF maps to 0 to 3.
		 */
		public final int getSlot() {
			return getPC() / 0x4000;
		}

		public void pushPC() {
			if (regPairPC == null) {
				regPairPC = new RegisterPair(new Register(), new Register());
			}
			// One pushed return address takes three stack entries but moves spOffset by 2 bytes.
			regPairPC.ld(pc, pc - 1, false);
			stack.push(regPairPC.hi.getValue());
			stack.push(regPairPC.lo.getValue());
			stack.push(regPairPC.value);
			spOffset -= 2;
		}

		public Register[] getRegs() {
			return regs;
		}

		public RegisterPair[] getRegPairs() {
			return regPairs;
		}

		public LinkedList<Value> getStack() {
			return stack;
		}

		/**
		 * A positive value drops one slot per 2 bytes: 4 drops two slots and adds 4 to spOffset.
		 * If the stack runs out first, the method returns with spOffset unchanged. A negative
		 * value pushes unknown bytes with a null pair value.
		 */
		public void addToSP(int val) {
			int delta = val;
			while (val > 0) {
				if (stack.isEmpty()) {
					return;
				}
				val -= 2;
				stack.pop();
				stack.pop();
				stack.pop();
			}
			while (val < 0) {
				stack.push(Value.newUnknownValue(0xFF));
				stack.push(Value.newUnknownValue(0xFF));
				stack.push(null);
				val += 2;
			}
			spOffset += delta;
		}

		/**
		 * Only the first call records the stack. Later calls are ignored until ldSP restores it.
		 */
		public void saveSP(int addressSavedStack) {
			if (savedStack == null) {
				savedStack = stack;
				this.addressSavedStack = addressSavedStack;
				savedSpOffset = spOffset;
			}
		}

		/**
		 * The saved stack comes back only when hl's source is one exact value equal to the
		 * recorded address. Otherwise SP gets a fresh empty stack, and spOffset keeps its value.
		 */
		public void ldSP(RegisterPair hl) {
			if (savedStack != null && stack != savedStack && hl.getSource() != null && hl.getSource().isUnique() && hl.getSource().getMin() == addressSavedStack) {
				stack = savedStack;
				spOffset = savedSpOffset;
				savedStack = null;
			} else {
				stack = new LinkedList<Value>();
			}
		}

		/**
		 * Each register is widened to the min/max range over this state and all given states.
		 * Memory merges only the top entries of each state's maps, and entries seen only in the
		 * other state are taken as they are. Banks and stacks are left as they are.
		 */
		public void union(Collection<State> states) {
			if (states.isEmpty()) return;
			for (int i = 0; i < regs.length; i++) {
				int min = regs[i].getValue().min;
				int max = regs[i].getValue().max;
				for (State state : states) {
					if (state.regs[i].getValue().min < min) min = state.regs[i].getValue().min;
					if (state.regs[i].getValue().max > max) max = state.regs[i].getValue().max;
				}
				regs[i].setValue(regs[i].getValue().newValue(min, max));
			}
			for (State state : states) {
				unionRAM(state);
				unionSRAM(state);
			}
		}

		public void union(State state) {
			for (int i = 0; i < regs.length; i++) {
				int min = regs[i].getValue().min;
				int max = regs[i].getValue().max;
				if (state.regs[i].getValue().min < min) min = state.regs[i].getValue().min;
				if (state.regs[i].getValue().max > max) max = state.regs[i].getValue().max;
				regs[i].setValue(regs[i].getValue().newValue(min, max));
			}
			unionRAM(state);
			unionSRAM(state);
		}

		private void unionRAM(State state) {
			for (Map.Entry e : state.ram.topEntrySet()) {
				Value v1 = ram.get(e.getKey());
				if (v1 == null) v1 = (Value) e.getValue();
				else v1 = v1.newValue(Math.min(v1.getMin(), ((Value) e.getValue()).getMin()), Math.max(v1.getMax(), ((Value) e.getValue()).getMax()));
				ram.put(e.getKey(), v1);
			}
		}

		private void unionSRAM(State state) {
			for (Map.Entry e : state.sram.topEntrySet()) {
				Value v1 = sram.get(e.getKey());
				if (v1 == null) v1 = (Value) e.getValue();
				else v1 = v1.newValue(Math.min(v1.getMin(), ((Value) e.getValue()).getMin()), Math.max(v1.getMax(), ((Value) e.getValue()).getMax()));
				sram.put(e.getKey(), v1);
			}
		}

		/**
		 * Needs the static instance. Unwritten cells read as a fully unknown byte.
		 */
		public Value getSRAMvalue(int address) {
			Value val = sram.get(instance.mapSRAMaddress(address, sramBank.getMin()));
			if (val == null) {
				return Value.newUnknownValue(0xFF);
			}
			return val;
		}

		public void setSRAMvalue(int address, Value val) {
			sram.put(instance.mapSRAMaddress(address, sramBank.getMin()), val);
		}

		public Value getRAMvalue(int address) {
			Value val = ram.get(instance.mapRAMaddress(address));
			if (val == null) {
				return Value.newUnknownValue(0xFF);
			}
			return val;
		}

		public void setRAMvalue(int address, Value val) {
			ram.put(instance.mapRAMaddress(address), val);
		}

		/**
		 * Register 0 is narrowed to the range 1 to max(1, old max).
		 */
		public void djnz() {
			Value b = regs[0].getValue();
			regs[0].setValue(b.newValue(1, Math.max(1, b.getMax())));
		}

		/**
		 * Returns -1 on an empty stack or when either byte is not one exact value. spOffset still
		 * grows by 2 in the second case. High 0x12 and low 0x34 give 0x1234.
		 */
		public int popPC() {
			if (stack.isEmpty()) return -1;
			stack.pop();
			Value l = stack.pop();
			Value h = stack.pop();
			spOffset += 2;
			if (l.isUnique() && h.isUnique()) return (h.getMin() << 8) | l.getMin();
			return -1;
		}

		public void addToPC(int val) {
			pc += val;
		}
	}

	final static class Table implements Comparable<Table> {
		private final int start, end;
		private final Address source, indexedBy;
		private final State state;
		private final HashMap<IntDeque> visitedAddresses;
		private final boolean fixedStart;

		private Table(int start, int end, Address source, Address indexedBy, State state, HashMap<IntDeque> visitedAddresses, boolean fixedStart) {
			if (source == null) {
				throw new IllegalArgumentException("source must not be null");
			}
			if (state == null) {
				throw new IllegalArgumentException("state must not be null");
			}
			this.start = start;
			this.end = end;
			this.source = source;
			this.indexedBy = indexedBy;
			this.state = unmodifiableState(state);
			this.visitedAddresses = visitedAddresses;
			this.fixedStart = fixedStart;
		}

		public Table(int start, int end, Address source, Address indexedBy, State state) {
			this(start, end, source, indexedBy, state, new HashMap<IntDeque>(), false);
		}

		public Table(Table table, int start, int end, boolean fixedStart) {
			this(start, end, table.source, table.indexedBy, table.state, new HashMap<IntDeque>(), fixedStart);
			// A copy may move a fixed start only if the copy itself is fixed.
			if (!fixedStart && table.fixedStart && start != table.start) throw new IllegalArgumentException();
		}

		public Table(Table table, int start, int end) {
			this(table, start, end, table.fixedStart);
		}

		/**
		 * This copy takes the new state, an empty visitedAddresses map and a non-fixed start.
		 */
		public Table(Table table, State state) {
			this(table.start, table.end, table.source, table.indexedBy, state);
		}

		@Override
		public int compareTo(Table table) {
			// Tables are ordered by byte length, then by start address.
			if (end - start - (table.end - table.start) == 0) return start - table.start;
			return (end - start) - (table.end - table.start);
		}

		@Override
		public String toString() {
			// Each entry is 2 bytes, so start 0x100 and end 0x110 gives 8 entries.
			return "$" + Integer.toHexString(start).toUpperCase() + " (" + ((end - start) / 2) + " entries, indexed by "
					+ (indexedBy != null && indexedBy.isRamAddress() ? String.format("$%04X", indexedBy.getMin()) : "unknown") + ")";
		}

	}

	/**
	 * All mutators overridden here throw UnsupportedOperationException. The constructor copies the
	 * full stack.
	 */
	protected static final class UnmodifiableState extends State {

		public UnmodifiableState(State state) {
			super(state);
		}

		@Override
		public void setBank0(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setBank1(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setBank2(Value bank) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setSRAMenabled(boolean enabled) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exx() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exAF() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void exStackTopHL(int r) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setPC(int pc) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void pushPC() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addToPC(int val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addToSP(int val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void saveSP(int addressSavedStack) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void ldSP(RegisterPair hl) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void union(Collection<State> states) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void union(State state) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setRAMvalue(int address, Value val) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void djnz() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int popPC() {
			throw new UnsupportedOperationException();
		}

	}

}
