package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "-disassemble folder" through main(): each ROM in the folder is written to AsmDir as
 * name.asm in the dialect of its system, with no window opened; a zip is read from the ROM it
 * holds.
 */
class DisassembleCommandTest {
	@Test
	void writesEachRomInTheDialectOfItsSystem(@TempDir Path dir) throws Exception {
		byte[] gb = new byte[0x8000];
		// $100: nop; jp $0150 / $150: ld a,$12; ldh ($40),a; jr $
		byte[] gbCode = {0x00, (byte) 0xC3, 0x50, 0x01};
		System.arraycopy(gbCode, 0, gb, 0x100, gbCode.length);
		// E0 40 is ldh ($40),a; 18 FE jumps back to itself.
		byte[] gbMain = {0x3E, 0x12, (byte) 0xE0, 0x40, 0x18, (byte) 0xFE};
		System.arraycopy(gbMain, 0, gb, 0x150, gbMain.length);
		Files.write(dir.resolve("game.gb"), gb);
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("pack.zip").toFile()))) {
			// An empty entry comes first, so the ROM must be found among the entries.
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.putNextEntry(new ZipEntry("game.gb"));
			zip.write(gb);
		}
		byte[] sms = new byte[0x8000];
		// di; ld a,$12; out ($BF),a; jr $
		byte[] smsCode = {(byte) 0xF3, 0x3E, 0x12, (byte) 0xD3, (byte) 0xBF, 0x18, (byte) 0xFE};
		System.arraycopy(smsCode, 0, sms, 0, smsCode.length);
		Files.write(dir.resolve("game.sms"), sms);

		SwingUtilities.invokeAndWait(() -> {
			Emulicious.main(new String[] {"-nojoy", "-disassemble", dir.toString()});
			// after main has read the settings file, before its queued job runs
			Emulicious.getProperties().setProperty("AsmDir", dir.toString());
		});
		// Events run in order, so this returns only after the job queued by main has run.
		SwingUtilities.invokeAndWait(() -> {});
		// the run leaves no settings file behind
		Field hook = Emulicious.class.getDeclaredField("shutdownHook");
		hook.setAccessible(true);
		Runtime.getRuntime().removeShutdownHook((Thread) hook.get(null));

		String gbAsm = Files.readString(dir.resolve("game.gb.asm"));
		assertTrue(gbAsm.contains("SECTION \"rom0\", ROM0\n"), gbAsm);
		assertTrue(gbAsm.contains("_LABEL_150_:\n\tld a,$12\n\tldh [_PORT_40_],a\n"), gbAsm);
		// The zip holds the same ROM, so its output must match the .gb output exactly.
		assertEquals(gbAsm, Files.readString(dir.resolve("pack.zip.asm")));
		String smsAsm = Files.readString(dir.resolve("game.sms.asm"));
		assertTrue(smsAsm.contains(".BANK 0 SLOT 0\n.ORG $0000\n"), smsAsm);
		assertTrue(smsAsm.contains("\tdi\n\tld a,$12\n\tout (_PORT_BF_),a\n"), smsAsm);
		// No frames means the command opened no window.
		assertFalse(Emulicious.getFrames().length > 0);
	}
}
