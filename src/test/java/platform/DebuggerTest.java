/*
 * Starts the whole program once under a temporary home folder, then drives its debugger against
 * two generated ROMs, a Master System one and a Game Boy one, that run the same loop. Each test
 * opens a ROM with the debugger, which leaves it suspended, then sets breakpoints, steps or opens
 * debugger windows, polling until the machine is suspended again. Swing components are touched
 * only inside invokeAndWait; they are found by walking the component tree with find and pressed by
 * label with click. Breakpoints are cleared after each test, and a projects folder this run
 * created is removed at the end.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import common.HistoryBox;
import disassembler.Z80Disassembler;
import platform.debugger.Debugger;
import platform.debugger.SystemDebugger;

/**
 * Tools > Debugger of the running program over a Master System and a Game Boy ROM with the same
 * hand-made loop: call a subroutine that increments $C001, increment A, store it to $C000.
 */
class DebuggerTest {
	/**
	 * Copied to $104 of the Game Boy ROM, just before the range the header checksum covers.
	 */
	private static final int[] LOGO = { 0xCE, 0xED, 0x66, 0x66, 0xCC, 0x0D, 0x00, 0x0B, 0x03, 0x73, 0x00, 0x83, 0x00, 0x0C, 0x00, 0x0D, 0x00, 0x08, 0x11, 0x1F, 0x88, 0x89,
			0x00, 0x0E, 0xDC, 0xCC, 0x6E, 0xE6, 0xDD, 0xDD, 0xD9, 0x99, 0xBB, 0xBB, 0x67, 0x63, 0x6E, 0x0E, 0xEC, 0xCC, 0xDD, 0xDC, 0x99, 0x9F, 0xBB, 0xB9, 0x33, 0x3E };

	/**
	 * Static, because the program starts once for the whole class with its home folder inside this
	 * folder.
	 */
	@TempDir
	static File dir;
	private static File sms, gb;
	/**
	 * Read when the class loads, before the program runs, so the cleanup deletes only a projects
	 * folder that this run created.
	 */
	private static final boolean projectsExisted = new File("projects").exists();

	/** A ROM, the address of the call, of the instruction after it, of the store and of inc (hl) */
	private record Machine(File rom, int call, int afterCall, int store, int increment) {
		@Override public String toString() { return rom.getName(); }
	}

	/**
	 * The addresses follow from the layout in rom. The Master System code starts at 1, so the call
	 * is at 1+3 = 4, the next instruction at 7, the store at 8 and inc (hl) at 1+$10+3 = $14. The
	 * Game Boy copy starts at $150.
	 */
	static Stream<Machine> machines() {
		return Stream.of(new Machine(sms, 0x04, 0x07, 0x08, 0x14), new Machine(gb, 0x153, 0x156, 0x157, 0x163));
	}

	/**
	 * Places the loop at origin in a 32 KiB ROM of zeros. The instructions take 12 bytes and four
	 * zero bytes pad them, so sub lands at origin+$10; jr $F7 jumps 9 bytes back from origin+12 to
	 * the call at origin+3. ld is the CPU's opcode for storing A to an absolute address.
	 */
	private static byte[] rom(int origin, int sp, int ld) {
		int sub = origin + 0x10;
		int[] code = {
			0x31, sp & 0xFF, sp >> 8,          // ld sp,sp
			0xCD, sub & 0xFF, sub >> 8,        // loop: call sub
			0x3C,                              // inc a
			ld, 0x00, 0xC0,                    // ld ($C000),a
			0x18, 0xF7,                        // jr loop
			0, 0, 0, 0,
			0x21, 0x01, 0xC0,                  // sub: ld hl,$C001
			0x34,                              // inc (hl)
			0xC9,                              // ret
		};
		byte[] rom = new byte[0x8000];
		for (int i = 0; i < code.length; i++) rom[origin + i] = (byte) code[i];
		return rom;
	}

	@BeforeAll
	static void startTheProgram() throws Exception {
		new File(dir, ".config/emulicious").mkdirs();
		// Set before main starts the program, so the home folder it sees is the temporary one
		// where the config folder was just made.
		System.setProperty("user.home", dir.getPath());
		byte[] rom = rom(1, 0xDFF0, 0x32);
		// The Master System code starts at 1, which leaves byte 0 for di, so interrupts stay off
		// while the loop runs.
		rom[0] = (byte) 0xF3; // di
		Files.write((sms = new File(dir, "loop.sms")).toPath(), rom);
		rom = rom(0x150, 0xFFFE, 0xEA);
		// The Game Boy starts at $100, whose zero byte runs as nop, then jumps from here to the
		// loop at $150.
		rom[0x101] = (byte) 0xC3; // jp $0150
		rom[0x102] = 0x50;
		rom[0x103] = 0x01;
		for (int i = 0; i < LOGO.length; i++) rom[0x104 + i] = (byte) LOGO[i];
		int checksum = 0;
		// Header checksum over $134..$14C: each step subtracts the byte and one. The bytes are
		// signed, but the mask makes that irrelevant. With these 25 zero bytes the result is -25 &
		// 0xff = $E7.
		for (int i = 0x134; i < 0x14d; i++) checksum = checksum - rom[i] - 1 & 0xff;
		rom[0x14d] = (byte) checksum;
		Files.write((gb = new File(dir, "loop.gb")).toPath(), rom);
		// One symbol file beside both ROMs names $C000 and $C001, the names the navigation and
		// expression tests look for.
		Files.write(new File(dir, "loop.sym").toPath(), List.of("[labels]", "00:c000 Counter", "00:c001 Counter2"));
		Emulicious.getProperties().setProperty("Update", "0");
		Emulicious.main(new String[] {"-nojoy", "-muted", sms.getPath()});
		// Waits up to 10 s (500 × 20 ms) for the main window.
		for (int i = 0; i < 500 && Emulicious.window == null; i++) Thread.sleep(20);
	}

	@AfterAll
	static void removeProjectFiles() {
		// the debugger keeps breakpoints and coverage of each ROM in ./projects
		if (!projectsExisted && new File("projects").exists()) {
			for (File file : new File("projects").listFiles()) file.delete();
			new File("projects").delete();
		}
	}

	/**
	 * Without this, a breakpoint left by one test would stop the machine in the next test.
	 */
	@AfterEach
	void clearBreakpoints() {
		((SystemDebugger) Emulicious.system).clearBreakpoints();
	}

	/** Opens the ROM and Tools > Debugger, which suspends it, and waits for the disassembly */
	private static SystemDebugger open(Machine machine) throws Exception {
		// Each call runs on the event thread and finishes before the next starts. The loop then
		// waits up to 4 s until the call's address is known as code.
		SwingUtilities.invokeAndWait(() -> Emulicious.openFile(machine.rom()));
		SwingUtilities.invokeAndWait(() -> Emulicious.openDebugger(false));
		for (int i = 0; i < 200 && !Z80Disassembler.isCode(machine.call()); i++) Thread.sleep(20);
		SystemDebugger debugger = (SystemDebugger) Emulicious.system;
		waitUntilSuspended(debugger);
		return debugger;
	}

	private static void waitUntilSuspended(SystemDebugger debugger) throws InterruptedException {
		// Polls for up to 5 s, then fails if the machine is still running.
		for (int i = 0; i < 500 && !debugger.isSuspended(); i++) Thread.sleep(10);
		assertTrue(debugger.isSuspended());
	}

	@ParameterizedTest
	@MethodSource("machines")
	void breakpointStopsAtItsAddressAndStepOverAndStepReturnRunTheCall(Machine machine) throws Exception {
		SystemDebugger debugger = open(machine);
		Object breakpoint = debugger.addROMbreakpoint(machine.call(), 1);
		debugger.resume();
		waitUntilSuspended(debugger);
		assertSame(breakpoint, debugger.getBreakpointHit());
		assertEquals(machine.call(), debugger.getPC());

		// Read before the step; the & 0xFF keeps the expected count right when 255 wraps to 0.
		int calls = debugger.getByte(0xC001);
		debugger.stepOver();
		waitUntilSuspended(debugger);
		assertEquals(machine.afterCall(), debugger.getPC());
		assertEquals(calls + 1 & 0xFF, debugger.getByte(0xC001));

		debugger.clearBreakpoints();
		// The run stops inside the subroutine; stepReturn then runs through ret and stops at the
		// instruction after the call.
		debugger.addROMbreakpoint(machine.increment(), 1);
		debugger.resume();
		waitUntilSuspended(debugger);
		assertEquals(machine.increment(), debugger.getPC());
		debugger.stepReturn();
		waitUntilSuspended(debugger);
		assertEquals(machine.afterCall(), debugger.getPC());
	}

	@ParameterizedTest
	@MethodSource("machines")
	void watchpointStopsOnARamWrite(Machine machine) throws Exception {
		SystemDebugger debugger = open(machine);
		// location 2 is RAM: $C000 is offset 0
		Object watchpoint = debugger.addWatchpoint(2, "0", "", "", "", true, true);
		debugger.resume();
		waitUntilSuspended(debugger);
		assertSame(watchpoint, debugger.getBreakpointHit());
		assertTrue(debugger.getBreakpointMessage().startsWith("Watchpoint hit: Writing"), debugger.getBreakpointMessage());
	}

	@ParameterizedTest
	@MethodSource("machines")
	void conditionalBreakpointStopsOnlyWhenItsExpressionHolds(Machine machine) throws Exception {
		SystemDebugger debugger = open(machine);
		// bankS is the SRAM bank, 0 without SRAM
		debugger.setBreakpointCondition(debugger.addROMbreakpoint(machine.store(), 1), "a == $39 && bankS == 0");
		// A is incremented once per round, so the machine stops at the store the first round that
		// A holds $39, before the store runs.
		debugger.resume();
		waitUntilSuspended(debugger);
		assertEquals(machine.store(), debugger.getPC());
		assertEquals(0x39, debugger.getVariables().getValue("a"));
	}

	@Test
	void ramSearchNarrowsTheCandidatesAfterAChange() throws Exception {
		Machine machine = machines().findFirst().get();
		SystemDebugger debugger = open(machine);
		debugger.addROMbreakpoint(machine.call(), 1);
		// the second time round, the stack already holds the return address
		for (int i = 0; i < 2; i++) {
			debugger.resume();
			waitUntilSuspended(debugger);
		}
		String[] entries = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			Window window = Stream.of(Window.getWindows()).filter(Debugger.class::isInstance).findFirst().get();
			click(menu((Debugger) window, "Tools").getPopupMenu(), "RAM Search");
			Window search = ramSearch();
			// The first label shows the candidate count. The class check below keeps only plain
			// JToggleButton instances, so subclasses such as check boxes are left out.
			entries[0] = find(search, JLabel.class).get(0).getText();
			// the operators, in the order =, !=, <, <=, >, >=: not equal to the old value
			find(search, JToggleButton.class).stream().filter(b -> b.getClass() == JToggleButton.class).skip(1).findFirst().get().doClick();
		});
		// the call increments $C001 and pushes the same return address again
		debugger.stepOver();
		waitUntilSuspended(debugger);
		SwingUtilities.invokeAndWait(() -> {
			click(ramSearch(), "Search");
			entries[1] = find(ramSearch(), JLabel.class).get(0).getText();
		});
		// 8192 is every RAM address $C000..$DFFF. A is not stored during the stepped call, so only
		// $C001 is left.
		assertEquals("8192 addresses", entries[0]);
		assertEquals("1 addresses", entries[1]);

		// the result's popup menu opens a RAM Watch of the address the row shows
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(ramSearch(), JTable.class).get(0);
			// A press flagged as popup trigger at (5,5), inside the first row, opens that row's
			// popup menu.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
			click(ramSearch(), "Watch");
			Window watch = Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w.getClass().getSimpleName().equals("RAMWatchWindow")).findFirst().get();
			entries[0] = find(watch, JTextField.class).get(0).getText();
		});
		// Strips anything that is not hexadecimal, so a prefix such as $ or the letter case does
		// not matter.
		assertEquals("C001", entries[0].replaceAll("[^0-9A-Fa-f]", "").toUpperCase());
	}

	@ParameterizedTest
	@MethodSource("machines")
	void goToDestinationOnAStoreSelectsTheRowOfItsRAMaddress(Machine machine) throws Exception {
		open(machine);
		String[] selected = new String[1];
		// the disassembly is shown once the debugger has laid it out
		for (int i = 0; i < 200 && selected[0] == null; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> {
				Debugger debugger = (Debugger) Stream.of(Window.getWindows()).filter(Debugger.class::isInstance).findFirst().get();
				for (JTable table : find(debugger, JTable.class)) {
					for (int row = 0; row < table.getRowCount(); row++) {
						// Column 1 holds the disassembled lines; the only match is the row of the
						// store instruction.
						if (table.getColumnCount() > 1 && table.getValueAt(row, 1) instanceof Z80Disassembler.SourceLine line && line.getAddress() == machine.store()) {
							table.setRowSelectionInterval(row, row);
							click(menu(debugger, "Navigate").getPopupMenu(), "Go To Destination");
							// Go To Destination moves the selection, and column 0 of the newly
							// selected row holds its label.
							selected[0] = String.valueOf(table.getValueAt(table.getSelectedRow(), 0));
						}
					}
				}
			});
		}
		// the store writes Counter, $C000
		assertTrue(String.valueOf(selected[0]).matches("Counter\\W.*"), selected[0]);
	}

	@Test
	void importFromSymbolFileListsEachNameOnce() throws Exception {
		open(machines().findFirst().get());
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			Debugger debugger = (Debugger) Stream.of(Window.getWindows()).filter(Debugger.class::isInstance).findFirst().get();
			JMenu expressions = menu(debugger, "Expressions");
			click(expressions.getPopupMenu(), "Clear Expressions");
			click(expressions.getPopupMenu(), "Import from Symbol File");
			// Imported a second time, so that a name added twice would show up as an extra row.
			click(expressions.getPopupMenu(), "Import from Symbol File");
			// The expressions table is the one whose last column is Value.
			rows[0] = find(debugger, JTable.class).stream().filter(table -> "Value".equals(table.getColumnName(table.getColumnCount() - 1))).findFirst().get().getRowCount();
		});
		// Counter, Counter2 and the row for a new expression
		assertEquals(3, rows[0]);
	}

	private static JMenu menu(Debugger debugger, String text) {
		return find(debugger.getJMenuBar(), JMenu.class).stream().filter(menu -> text.equals(menu.getText())).findFirst().get();
	}

	@Test
	void findSelectsTheTypedInstructionInTheDisassembly() throws Exception {
		open(machines().findFirst().get());
		List<String> selected = new ArrayList<>();
		String[] status = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			Debugger debugger = (Debugger) Stream.of(Window.getWindows()).filter(Debugger.class::isInstance).findFirst().get();
			click(menu(debugger, "Navigate").getPopupMenu(), "Find...");
			Window dialog = Stream.of(debugger.getOwnedWindows()).filter(w -> w.isShowing() && "Find".equals(((JDialog) w).getTitle())).findFirst().get();
			// searches while typing, for the instruction that runs only once, before the loop
			((JTextField) find(dialog, HistoryBox.class).get(0).getEditor().getEditorComponent()).setText("ld sp");
			// Read right after setText, because the dialog searches while typing; the test expects
			// this second label to be empty.
			status[0] = find(dialog, JLabel.class).get(1).getText();
			for (JTable table : find(debugger, JTable.class)) {
				if (table.getSelectedRow() >= 0) selected.add(String.valueOf(table.getValueAt(table.getSelectedRow(), 1)));
			}
		});
		assertEquals("", status[0]);
		assertTrue(selected.contains("\tld sp,$DFF0"), selected.toString());
	}

	@Test
	void tracerLogsAnAdditionalExpressionContainingPercent() throws Exception {
		SystemDebugger debugger = open(machines().findFirst().get());
		Window[] tracer = new Window[1];
		SwingUtilities.invokeAndWait(() -> {
			Debugger window = (Debugger) Stream.of(Window.getWindows()).filter(Debugger.class::isInstance).findFirst().get();
			click(menu(window, "Tools").getPopupMenu(), "Tracer");
			tracer[0] = Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w.getClass().getSimpleName().equals("TracerWindow")).findFirst().get();
			JCheckBox include = find(tracer[0], JCheckBox.class).stream().filter(box -> "Include Expression in log".equals(box.getText())).findFirst().get();
			find(include.getParent(), JTextField.class).get(0).setText("a % 2");
			include.setSelected(true);
			click(tracer[0], "Start Tracing");
		});
		debugger.stepInto();
		waitUntilSuspended(debugger);
		String[] log = new String[1];
		// Polls for up to 4 s until the traced step shows the expression's value.
		for (int i = 0; i < 200 && !String.valueOf(log[0]).contains(" = "); i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> log[0] = find(tracer[0], JTextArea.class).get(0).getText());
		}
		SwingUtilities.invokeAndWait(() -> {
			// Stops and closes the tracer so it neither logs nor turns up in later tests.
			click(tracer[0], "Stop Tracing");
			tracer[0].dispose();
		});
		assertTrue(log[0].contains("   a % 2 = "), log[0]);
	}

	private static Window ramSearch() {
		return Stream.of(Window.getWindows()).filter(w -> w.isShowing() && w.getClass().getSimpleName().equals("RAMSearchWindow")).findFirst().get();
	}

	/**
	 * Clicks every button whose text matches exactly, not just the first one.
	 */
	private static void click(Container container, String text) {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) button.doClick();
		}
	}

	/**
	 * Depth-first, with a parent before its children, so indexes such as get(0) and get(1) follow
	 * layout order; a matching container is searched too.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) result.add(type.cast(component));
			if (component instanceof Container) result.addAll(find((Container) component, type));
		}
		return result;
	}
}
