package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.cartridge.SMSCartridge;
import system.MasterSystem;

/**
 * File > State over a Master System whose program writes $5A to RAM $C000 and loops: slot 1 is
 * saved beside the ROM, RAM is changed, loading the slot gives the $5A back, undo and redo of the
 * load go back and forth; saving over the slot, undone and redone, leaves the newer save in it.
 */
class EmuliciousSaveStateTest {
	@TempDir
	File dir;
	private JFrame frame;
	/** Saving to a slot makes the save state folder in the home directory (here the working one) */
	private final boolean saveStateDirectoryExisted = new File("sstates").exists();

	@AfterEach
	void stop() throws Exception {
		// File.delete removes only an empty folder, and only one the test created.
		if (!saveStateDirectoryExisted) new File("sstates").delete();
		// The private stop is reached through reflection.
		Method stop = Emulicious.class.getDeclaredMethod("stop");
		stop.setAccessible(true);
		stop.invoke(null);
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private static void set(String name, Object value) throws Exception {
		Field field = Emulicious.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	void slotIsSavedLoadedAndTheLoadAndASaveUndoneAndRedone() throws Exception {
		int[] rom = new int[0x8000];
		int[] code = {
			0xF3,             // di
			0x31, 0xF0, 0xDF, // ld sp,$DFF0
			0x3E, 0x5A,       // ld a,$5A
			0x32, 0x00, 0xC0, // ld ($C000),a
			0x18, 0xFE,       // jr $
		};
		System.arraycopy(code, 0, rom, 0, code.length);
		File romFile = new File(dir, "test.sms");
		// The code goes to the cartridge directly; the file is all zeros and only supplies the
		// path beside which the slot is saved.
		Files.write(romFile.toPath(), new byte[0x8000]);
		// the slot's file is used where the ROM is once it exists there
		File slot = new File(dir, "test.S01");
		// Fails if a slot from an earlier run is left.
		assertTrue(slot.createNewFile());
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			Emulicious.cartridge = new SMSCartridge(rom);
			Emulicious.system = MemoryTracerTest.createMasterSystem(frame, (SMSCartridge) Emulicious.cartridge);
		});
		MasterSystem system = (MasterSystem) Emulicious.system;
		// Two frames, so the store has run before the save.
		for (int i = 0; i < 2; i++) system.execute(system.getCyclesPerFrame());
		set("path", romFile.getPath());
		set("displayWindow", new DisplayWindow());

		Emulicious.saveState(1);
		assertTrue(slot.length() > 0x6000);
		system.setByte(0xc000, 0x11);
		Emulicious.loadState(1);
		assertEquals(0x5a, system.getByte(0xc000));
		// Undoing the load restores RAM as it was just before the load.
		Emulicious.undoSavestateAction();
		assertEquals(0x11, system.getByte(0xc000));
		Emulicious.redoSavestateAction();
		assertEquals(0x5a, system.getByte(0xc000));

		system.setByte(0xc000, 0x22);
		Emulicious.saveState(1);
		// Undo then redo of the save must leave $22 in the slot, as the final load shows.
		Emulicious.undoSavestateAction();
		Emulicious.redoSavestateAction();
		system.setByte(0xc000, 0x33);
		Emulicious.loadState(1);
		assertEquals(0x22, system.getByte(0xc000));
	}
}
