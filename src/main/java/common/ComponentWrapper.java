package common;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a component in a panel so that it keeps its preferred size in grid and border layouts.
 */
public final class ComponentWrapper {

	private ComponentWrapper() {
	}

	public static JComponent wrapComponent(final Component component) {
		// FlowLayout gives the component its preferred size and centres it; the zero gaps add no
		// space around it.
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.add(component);
		return panel;
	}

}
