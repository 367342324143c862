package components.cartridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import components.input.ButtonInputProvider;
import components.input.SMSButtons;

import patching.IPS;

/**
 * The X-Terminator, a Game Gear cheat cartridge that the game plugs into. At power on and reset it
 * plays its own program, the OS (a file the user picks, mapped from 0x0000 without banking), in
 * place of the game. A write to 0x0000 while the OS runs hands the bus to the game.
 * <p>
 * With its switch on Action, pressing Start freezes the game: the OS is mapped again at the game's
 * next interrupt (its next read of 0x0038 or 0x0066), so the OS's interrupt handler can show its
 * menu and change the game's RAM before its write to 0x0000 gives the bus back. With the switch on
 * Normal the game runs untouched.
 */
public class GGXTerminator extends SMSCartridge {
	private final int[] os;
	private final ButtonInputProvider buttons;
	private boolean actionMode;
	/**
	 * Starts mapped, so the OS runs first after power on.
	 */
	private boolean osMapped = true;
	private boolean startDown;

	public GGXTerminator(String osPath, String romPath, IPS ips, ButtonInputProvider buttons) throws IOException {
		super(romPath, ips);
		byte[] data = Files.readAllBytes(Paths.get(osPath));
		os = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			os[i] = data[i] & 0xff;
		}
		this.buttons = buttons;
	}

	public boolean isActionMode() {
		return actionMode;
	}

	public void setActionMode(boolean actionMode) {
		this.actionMode = actionMode;
	}

	@Override
	public void reset() {
		super.reset();
		// Every reset hands the bus back to the OS.
		osMapped = true;
	}

	@Override
	public int readByte(int addr, int tick) {
		// Checked only at the interrupt vectors, so a freeze always enters through the OS's
		// interrupt handler.
		if (!osMapped && (addr == 0x0038 || addr == 0x0066)) {
			boolean down = buttons.isButtonDown(SMSButtons.START);
			// Only a newly pressed Start freezes; holding it freezes once. startDown is updated on
			// Normal as well, so switching to Action while Start is held does not freeze.
			osMapped = actionMode && down && !startDown;
			startDown = down;
		}
		if (osMapped) {
			// The OS covers every address without banking; reads past its end give 0xFF.
			return addr < os.length ? os[addr] : 0xff;
		}
		return super.readByte(addr, tick);
	}

	@Override
	public void processWrite(int addr, int value, int tick) {
		// While the OS runs, its writes never reach the game's mapper.
		if (osMapped) {
			if (addr == 0x0000) {
				osMapped = false;
			}
			return;
		}
		super.processWrite(addr, value, tick);
	}
}
