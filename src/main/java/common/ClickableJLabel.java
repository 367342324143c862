package common;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Label whose text can be clicked: subclasses tell, by the index of the character under the mouse,
 * whether it can be clicked and what a click does. A clickable text shows the hand cursor and is
 * underlined.
 */
public abstract class ClickableJLabel extends JLabel {

	private boolean hover;

	public ClickableJLabel() {
		this("");
	}

	public ClickableJLabel(final String text) {
		super(text);
		final MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(final MouseEvent event) {
				final int index = getIndexAt(event.getX());
				// An index of -1 means beside the text, so canClick is only asked about a real
				// character.
				setHover(index >= 0 && canClick(index));
			}

			@Override
			public void mouseExited(final MouseEvent event) {
				setHover(false);
			}

			@Override
			public void mouseClicked(final MouseEvent event) {
				final int index = getIndexAt(event.getX());
				// Only left clicks count; a click on a character that cannot be clicked does
				// nothing.
				if (SwingUtilities.isLeftMouseButton(event) && index >= 0 && canClick(index)) {
					indexClicked(index);
				}
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	protected abstract boolean canClick(int index);

	protected abstract void indexClicked(int index);

	private void setHover(final boolean hover) {
		// Acts only on a change, so moving within the same state neither resets the cursor nor
		// repaints.
		if (this.hover != hover) {
			this.hover = hover;
			setCursor(hover ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			repaint();
		}
	}

	private Rectangle getTextBounds() {
		final Insets insets = getInsets();
		// The area inside the border; layoutCompoundLabel places the text in it with the label's
		// own alignments and icon, as JLabel paints it.
		final Rectangle view = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
		final Rectangle icon = new Rectangle();
		final Rectangle text = new Rectangle();
		SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(), getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), view, icon, text, getIconTextGap());
		return text;
	}

	/**
	 * Returns the index of the character of the text at x, or -1 if x is beside the text.
	 */
	private int getIndexAt(final int x) {
		final String text = getText();
		if (text == null || text.isEmpty()) {
			return -1;
		}
		final FontMetrics metrics = getFontMetrics(getFont());
		// x measured from the start of the text; a point left of it gives -1.
		final int offset = x - getTextBounds().x;
		if (offset < 0) {
			return -1;
		}
		for (int i = 0; i < text.length(); i++) {
			// Character i covers the width from prefix i to prefix i + 1: with 7-pixel characters,
			// offset 10 lies in the second, i = 1.
			if (offset < metrics.stringWidth(text.substring(0, i + 1))) {
				return i;
			}
		}
		// Right of the last character.
		return -1;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		// The underline is drawn only while a clickable character is under the mouse.
		if (hover) {
			final Rectangle text = getTextBounds();
			// One pixel below the baseline, spanning the whole text width.
			final int y = text.y + getFontMetrics(getFont()).getAscent() + 1;
			g.setColor(getForeground());
			g.drawLine(text.x, y, text.x + text.width - 1, y);
		}
	}

}
