package platform.debugger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The "+" and "-" icons of the buttons that add and remove rows in the plotter windows. A disabled
 * icon is drawn in gray.
 */
public class PlotterIcons {

	/** The "-" icon; "+" adds a vertical bar to it. */
	public static class RemoveIcon implements Icon {
		private final boolean enabled;

		public RemoveIcon(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x0, int y0) {
			// Enabled icons use the component's foreground so they follow its colours.
			g.setColor(enabled ? c.getForeground() : Color.GRAY);
			// A 12 by 3 bar at x 2 to 13, y 7 to 9, centred in the 16 by 16 icon.
			g.fillRect(x0 + 2, y0 + 7, 12, 3);
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/**
	 * Extends the "-" icon, so both share size and colour rules.
	 */
	public static final class AddIcon extends RemoveIcon {
		public AddIcon(boolean enabled) {
			super(enabled);
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x0, int y0) {
			super.paintIcon(c, g, x0, y0);
			// The 3 by 12 bar at x 7 to 9 crosses the horizontal bar in its middle.
			g.fillRect(x0 + 7, y0 + 2, 3, 12);
		}
	}
}
