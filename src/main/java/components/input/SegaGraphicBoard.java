package components.input;

/**
 * The Sega Graphic Board, a drawing tablet. The system drives TH and TR: TH high selects the first
 * nibble, and each change of TR while TH is low steps to the next one. The nibbles, read on Up,
 * Down, Left and Right with TL high (ready), are: 0 (identification), the buttons (active low:
 * Menu, Do and Pen on the Up, Down and Left slots of the port, 8-10 or 14-16), the pen state (bit 0
 * set while the pen is on the board), then the pen's X and Y, high nibble first.
 */
public class SegaGraphicBoard extends AbstractSMSInputDevice {
	private final int firstButton;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;
	private int index;
	/**
	 * Starts high, so a first TR low with TH low steps to nibble 1.
	 */
	private boolean tr = true;

	public SegaGraphicBoard(final int port, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		this.firstButton = 8 + (port & 1) * 6;
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
	}

	@Override
	public void setPins(final boolean tr, final boolean th, final int cycle) {
		if (th) {
			index = 0;
		} else if (tr != this.tr) {
			// Seven nibbles, 0-6; after Y's low nibble the index wraps to 0.
			index = (index + 1) % 7;
		}
		// Stored in both branches, so a write with TH high also sets the TR level that later
		// changes are compared with.
		this.tr = tr;
		super.setPins(tr, th, cycle);
	}

	@Override
	public int readData(final int cycle) {
		// Clamped to 0-255 so each coordinate fits two nibbles, e.g. x = 300 reads 0xF then 0xF.
		int x = Math.max(0, Math.min(255, pointerInputProvider.getX()));
		int y = Math.max(0, Math.min(255, pointerInputProvider.getY()));
		int nibble;
		switch (index) {
		case 0:
			nibble = 0;
			break;
		case 1:
			nibble = 0xf;
			for (int button = 0; button < 3; button++) {
				if (buttonInputProvider.isButtonDown(firstButton + button)) nibble &= ~(1 << button);
			}
			break;
		case 2:
			// The two values differ only in bit 0.
			nibble = pointerInputProvider.isOnScreen() ? 0xd : 0xc;
			break;
		case 3:
			nibble = x >> 4;
			break;
		case 4:
			nibble = x & 0xf;
			break;
		case 5:
			nibble = y >> 4;
			break;
		default:
			nibble = y & 0xf;
			break;
		}
		// 0x70 keeps TL, TR and TH high; TL high signals ready.
		return 0x70 | nibble;
	}
}
