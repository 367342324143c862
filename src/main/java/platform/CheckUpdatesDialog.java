/*
 * Shows the update question as a radio group and returns once the user has answered, because the
 * modal dialog blocks inside the constructor. The OK button copies the selected radio index into
 * the result. Check Now starts a check while leaving the dialog open. Callers read getResult after
 * construction returns.
 */
package platform;

import common.UpdatableApplication;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog that asks how the application looks for updates. The result is the value of the
 * Update setting: 0 never, 1 check on startup and ask before installing, 2 check on startup and
 * install. Closing the dialog keeps the value it started with.
 */
public class CheckUpdatesDialog extends JDialog {
	private static final String[] CHOICES = {
		"Never check for updates",
		"Check for updates on startup and ask before installing them",
		"Check for updates on startup and install them automatically",
	};

	private final JRadioButton[] radioButtons = new JRadioButton[CHOICES.length];
	/**
	 * Holds the clamped starting value until OK overwrites it.
	 */
	private int result;

	/**
	 * The question of the first start: it suggests checking and asking.
	 */
	public CheckUpdatesDialog(JFrame frame, UpdatableApplication application) {
		this(frame, application, 1);
	}

	public CheckUpdatesDialog(JFrame frame, final UpdatableApplication application, int current) {
		super(frame, application.getApplicationTitle() + " - Updates", true);
		// Clamps the start value into the choice range so a matching button always exists, e.g. 5
		// becomes 2 and -1 becomes 0.
		result = Math.max(0, Math.min(CHOICES.length - 1, current));

		JPanel choicePanel = new JPanel(new GridLayout(CHOICES.length, 1));
		choicePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("How should " + application.getApplicationTitle() + " look for updates?"), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < CHOICES.length; i++) {
			radioButtons[i] = new JRadioButton(CHOICES[i], i == result);
			group.add(radioButtons[i]);
			choicePanel.add(radioButtons[i]);
		}
		add(choicePanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The ButtonGroup lets at most one button be selected, so this picks that one's
				// index.
				for (int i = 0; i < radioButtons.length; i++) {
					if (radioButtons[i].isSelected()) {
						result = i;
					}
				}
				dispose();
			}
		});
		buttonPanel.add(okButton);
		JButton checkNowButton = new JButton("Check Now");
		checkNowButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Leaves result unchanged, so a check made here does not alter the setting.
				application.checkUpdates(false, false);
			}
		});
		buttonPanel.add(checkNowButton);
		add(buttonPanel, BorderLayout.SOUTH);
		// Enter confirms the dialog as OK does.
		getRootPane().setDefaultButton(okButton);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
		// For this modal dialog, setVisible returns only after dispose, whether from OK or the
		// close button.
		setVisible(true);
	}

	public int getResult() {
		return result;
	}
}
