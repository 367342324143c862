/*
 * Shows a single debugger dialog that plots watched expressions over time, one plot per panel,
 * each with a Y and an X expression typed by the user. Each plot's two expressions are stored side
 * by side in three parallel lists (expressions, sample buffers, variable providers), at slots
 * index*2 for Y and index*2+1 for X. The static update call makes updatePlots evaluate every
 * non-null expression, append the result to its buffer and tell each plot model to redraw. The
 * static open and close methods manage the one shared instance, and close saves its bounds into
 * the properties read back by the constructor.
 */
package platform.debugger;

import common.ComponentWrapper;
import common.ScreenUtilities;

import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import platform.Emulicious;
import platform.plotting.ArrayPlotModel;
import platform.plotting.DynamicPlotModel;

import plotting.Plot;

import util.queue.CyclicIntBuffer;

/**
 * A singleton dialog that is reached only through the static open, update and close methods.
 */
class RAMWatchWindow extends JDialog {

	static final String[] TYPES = new String[] {"Signed 1 Byte",
        "Signed 2 Bytes",
        "Unsigned 1 Byte",
        "Unsigned 2 Bytes"
    };
    // 0x80 marks a signed type, the low bits hold the size in bytes
    static final int[] TYPE_VALUES = new int[] {129,
        130,
        1,
        2
    };
	/**
	 * Put around a Y or X field whose text failed to parse or gave a constant.
	 */
	static final Border RED_BORDER = BorderFactory.createLineBorder(Color.RED);

	/**
	 * The single open instance, or null before the first open and after close.
	 */
	private static RAMWatchWindow window;
	
	private final Debugger debugger;
	/**
	 * Holds two entries per plot, Y at index*2 and X at index*2+1, where null means that axis is
	 * not sampled; buffers and variables use the same slots and always change together.
	 */
	private final ArrayList<Debugger.Expression> expressions = new ArrayList<Debugger.Expression>();
	private final ArrayList<CyclicIntBuffer> buffers = new ArrayList<CyclicIntBuffer>();
    private final ArrayList<VariableProvider> variables = new ArrayList<VariableProvider>();

    private final LinkedList<DynamicPlotModel> models = new LinkedList<DynamicPlotModel>();
    private final LinkedList<JPanel> panels = new LinkedList<JPanel>();
    /**
     * One control grid per plot; the shared add/remove button panel always sits in the last of
     * them.
     */
    private final LinkedList<JPanel> rows = new LinkedList<JPanel>();
    /**
     * Each filler takes the cell left empty when the buttons move to a newer row, so every earlier
     * grid keeps five filled cells.
     */
    private final LinkedList<JLabel> fillers = new LinkedList<JLabel>();
    private final JPanel buttons;
    private final JButton removeButton = new JButton(new PlotterIcons.RemoveIcon(true));
    
	private RAMWatchWindow(Debugger debugger) {
		super();
		setTitle(Emulicious.TITLE + " - RAM Watch");
        setIconImages(debugger.getIconImages());
        this.debugger = debugger;

        // Later setLayout and add calls on the dialog replace this, because a JDialog passes them
        // on to its content pane.
        getContentPane().setLayout(new GridLayout(1, 1));

        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removePlot();
            }
        });
        removeButton.setDisabledIcon(new PlotterIcons.RemoveIcon(false));
        JButton addButton = new JButton(new PlotterIcons.AddIcon(true));
        addButton.setDisabledIcon(new PlotterIcons.AddIcon(false));
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addPlot();
            }

        });
        buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);

        // Lets the debugger's run keys work while this dialog has focus.
        debugger.installRunActions(getRootPane());

		// Stored bounds are used only when no visible instance exists; a missing or non-numeric
		// property makes getInt throw NumberFormatException, which falls back to centring or
		// packing.
		if (window == null || !window.isVisible()) {
        	try {
                setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException ex) {
                setLocationRelativeTo(debugger);
            }

            try {
                setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException ex) {
                pack();
            }
        }

        // If the restored position lies on no current screen, for example after a monitor was
        // unplugged, the dialog is centred on the debugger again.
        if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
            setLocationRelativeTo(debugger);
        }
	}
    
    private void addPlot() {
        addPlot(null);
    }

    @SuppressWarnings("serial")
    private void addPlot(Debugger.Expression expression) {

        Debugger d = debugger;
        final LinkedList<DynamicPlotModel> models = this.models;
        final ArrayList<Debugger.Expression> expressions = this.expressions;
        final int index;

        // Finds the smallest column count size with count/size <= size; for 4 existing plots, 4/1
        // > 1 makes size 2, then 4/2 = 2 stops it, giving a 2 by 2 grid.
        int size = 1;
        while (true) {
            if (models.size() / size > size) {
                size++;
            } else {
                break;
            }
        }
        // The new plot's position, valid for models too because panels and models grow and shrink
        // together; the listeners below keep it for the plot's lifetime.
        index = panels.size();
        // The buttons move from the previous last row to the new row, and a filler takes their old
        // cell.
        if (!rows.isEmpty()) {
            rows.getLast().remove(buttons);
            JLabel filler = new JLabel(" ");
            fillers.add(filler);
            rows.getLast().add(filler);
        }
        // The count used here is taken before createModel adds the new model; with no plots yet it
        // is GridLayout(0, 1), one column with any number of rows.
        this.setLayout(new GridLayout(models.size() / size, size));

        JPanel p = new JPanel(new BorderLayout());
        Plot plot = new Plot(new ArrayPlotModel(new int[0]));
        p.add(plot, BorderLayout.CENTER);
        panels.add(p);
        add(p);

        // Six cells filled in order: Y field, Y type, X field, X type, then the buttons or a
        // filler.
        JPanel row = new JPanel(new GridLayout(3, 2));
        JPanel controls = new JPanel(new BorderLayout());
        controls.add(row, BorderLayout.NORTH);
        rows.add(row);

        final JTextField y = new JTextField(10);
        if (expression != null) {
            y.setText(expression.toString());
        }
        final JComboBox yType = new JComboBox(TYPES);
        final JTextField x = new JTextField(10);
        final JComboBox xType = new JComboBox(TYPES);
        final JLabel message = new JLabel(" ");
        // Holds the current Y and X error texts, so clearing one field's error can show the other
        // field's message that is still pending.
        final String[] errors = new String[]{" ", " "};
        message.setForeground(Color.RED);

        // Each axis keeps its own 512-sample history, and the X range of the plot is set to match
        // it.
        final CyclicIntBuffer yData = new CyclicIntBuffer(512);
        final CyclicIntBuffer xData = new CyclicIntBuffer(512);

        plot.setMinX(0);
        plot.setMinY(-128);
        plot.setMaxX((double) xData.size());
        plot.setMaxY(127);

        // Sends memory reads to the debugger's variables with the width chosen in yType, and makes
        // the names y and x read this plot's own sample buffers.
        final VariableProvider yVariables = new VariableProvider() {

            @Override
            public int readValue(int location) {
                // A low size of 2 joins two bytes little-endian; bytes 0x34 at location and 0x12
                // at location+1 give 0x1234.
                if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2) {
                    return (d.getVariables().readValue(location + 0x01) << 8) | d.getVariables().readValue(location + 0x00);
                } else {
                    return d.getVariables().readValue(location);
                }
            }

            @Override
            public int readLocation(String name, int location) throws UnknownVariableException {
                if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2) {
                    return (d.getVariables().readLocation(name, location + 0x01) << 8) | d.getVariables().readLocation(name, location + 0x00);
                } else {
                    return d.getVariables().readLocation(name, location);
                }
            }

            @Override
            public int mapBank(int location, int bank) {
                // Keeps the low 14 bits as the offset inside a 0x4000-byte bank; location 0x8123
                // in bank 3 gives 0xC000 | 0x0123 = 0xC123.
                return (bank * 0x4000) | (location & 0x3fff);
            }

            @Override
            public int getValue(final String name) throws UnknownVariableException {
                // y and x give element 0 of this plot's buffers, so an expression can refer to
                // earlier sampled values.
                if (name.equalsIgnoreCase("y")) {
                    return yData.get(0);
                } else if (name.equalsIgnoreCase("x")) {
                    return xData.get(0);
                } else {
                    return d.getVariables().getValue(name);
                }
            }

            @Override
            public boolean isConstant(final String name) throws UnknownVariableException {
                // The sample buffers change over time, so an expression that uses y or x is never
                // treated as constant.
                if (name.equalsIgnoreCase("y") || name.equalsIgnoreCase("x")) {
                    return false;
                } else {
                    return d.getVariables().isConstant(name);
                }
            }

            @Override
            public boolean isConstantRead(int location) {
                // A two-byte read is constant only when both of its bytes are constant reads.
                if ((TYPE_VALUES[yType.getSelectedIndex()] & 0x7f) == 2) {
                    if (d.getVariables().isConstantRead(location + 0x01) && d.getVariables().isConstantRead(location + 0x00)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return d.getVariables().isConstantRead(location);
                }

            }
        };

        // The same as yVariables, but its read width comes from xType; the names y and x still map
        // to the same two buffers.
        final VariableProvider xVariables = new VariableProvider() {

            @Override
            public int readValue(int location) {
                if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2) {
                    return (d.getVariables().readValue(location + 0x01) << 8) | d.getVariables().readValue(location + 0x00);
                } else {
                    return d.getVariables().readValue(location);
                }
            }

            @Override
            public int readLocation(String name, int location) throws UnknownVariableException {
                if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2) {
                    return (d.getVariables().readLocation(name, location + 0x01) << 8) | d.getVariables().readLocation(name, location + 0x00);
                } else {
                    return d.getVariables().readLocation(name, location);
                }
            }

            @Override
            public int mapBank(int location, int bank) {
                return (bank * 0x4000) | (location & 0x3fff);
            }

            @Override
            public int getValue(final String name) throws UnknownVariableException {
                if (name.equalsIgnoreCase("y")) {
                    return yData.get(0);
                } else if (name.equalsIgnoreCase("x")) {
                    return xData.get(0);
                } else {
                    return d.getVariables().getValue(name);
                }
            }

            @Override
            public boolean isConstant(final String name) throws UnknownVariableException {
                if (name.equalsIgnoreCase("y") || name.equalsIgnoreCase("x")) {
                    return false;
                } else {
                    return d.getVariables().isConstant(name);
                }
            }

            @Override
            public boolean isConstantRead(int location) {
                if ((TYPE_VALUES[xType.getSelectedIndex()] & 0x7f) == 2) {
                    if (d.getVariables().isConstantRead(location + 0x01) && d.getVariables().isConstantRead(location + 0x00)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return d.getVariables().isConstantRead(location);
                }

            }
        };

        // The model starts with no X buffer, and with a Y buffer only when an expression was
        // passed in.
        plot.setModel(createModel(yData, expression, xData, null, yVariables, xVariables));

        final Border yBorder = y.getBorder();
        final Border xBorder = x.getBorder();
        y.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Leaving the field clears the Y error first and shows any pending X error, so an
                // earlier Y message does not stay on screen.
                errors[0] = " ";
                y.setBorder(yBorder);
                message.setText(errors[1]);
                try {
                    Debugger.Expression expression = d.parseExpression(y.getText());
                    // A constant expression is rejected through the catch below, with its value
                    // string as the message, because plotting it would only draw a flat line.
                    if (expression.isConstant(yVariables)) {
                        throw new IsConstantException(expression.getValueString(yVariables));
                    }
                    expressions.set(index * 2, expression);
                    models.get(index).setY(0, yData);
                } catch (Exception ex) {
                    // The bounds check keeps set within the list, so it cannot throw from inside
                    // the catch block.
                    if ((index * 2 + 1) < expressions.size()) {
                        expressions.set(index * 2, null);
                    }
                    models.get(index).setY(0, null);
                    if (!y.getText().isEmpty()) {
                        errors[0] = "Error in Y: " + ex.getMessage();
                        message.setText(errors[0]);
                        y.setBorder(RED_BORDER);
                    }
                }
            }

        });
        // Type changes reach the model straight away; any exception, such as an index no longer in
        // models, is ignored.
        yType.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    models.get(index).setYtype(0, TYPE_VALUES[yType.getSelectedIndex()]);
                } catch (Exception ex) {
                }
            }

        });

        x.addFocusListener(new FocusAdapter() {
			@Override
            public void focusLost(FocusEvent e) {
                // Works like the Y handler but on slot index*2+1, errors[1] and the X buffer.
                errors[1] = " ";
                x.setBorder(xBorder);
                message.setText(errors[0]);
                try {
                    Debugger.Expression expression = d.parseExpression(x.getText());
                    if (expression.isConstant(xVariables)) {
                        throw new IsConstantException(expression.getValueString(xVariables));
                    }
                    expressions.set(index * 2 + 1, expression);
                    models.get(index).setX(0, xData);
                } catch (Exception ex) {
                    if ((index * 2 + 1) < expressions.size()) {
                        expressions.set(index * 2 + 1, null);
                    }
                    models.get(index).setX(0, null);
                    if (!x.getText().isEmpty()) {
                        errors[1] = "Error in X: " + ex.getMessage();
                        message.setText(errors[1]);
                        x.setBorder(RED_BORDER);
                    }
                }
            }

        });
        xType.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    models.get(index).setXtype(0, TYPE_VALUES[xType.getSelectedIndex()]);
                } catch (Exception ex) {
                }
            }

        });
        JPanel yPanel = new JPanel();
        row.add(yPanel);
        yPanel.add(new JLabel("Y"));
        yPanel.add(y);
        JPanel yTypePanel = new JPanel();
        row.add(yTypePanel);
        yTypePanel.add(new JLabel("Type"));
        yTypePanel.add(yType);
        JPanel xPanel = new JPanel();
        row.add(xPanel);
        xPanel.add(new JLabel("X"));
        xPanel.add(x);
        JPanel xTypePanel = new JPanel();
        row.add(xTypePanel);
        xTypePanel.add(new JLabel("Type"));
        xTypePanel.add(xType);
        // The buttons end up in the newest row, taking the sixth cell.
        row.add(buttons);
        controls.add(message, BorderLayout.SOUTH);
        // A plot can be removed only while more than one exists, so the window never ends up
        // empty.
        removeButton.setEnabled(models.size() > 1);

        p.add(ComponentWrapper.wrapComponent(controls), BorderLayout.SOUTH);
        this.pack();
    }

    private DynamicPlotModel createModel(CyclicIntBuffer yData, Debugger.Expression yExpression, CyclicIntBuffer xData, Debugger.Expression xExpression, VariableProvider yVariables, VariableProvider xVariables) {
        // Passing a null buffer for an axis without an expression tells the model not to draw that
        // axis; entries are added Y first, then X, matching the index*2 and index*2+1 layout used
        // by the listeners.
        DynamicPlotModel model = new DynamicPlotModel(yExpression != null ? yData : null, xExpression != null ? xData : null);
        models.add(model);
        expressions.add(yExpression);
        expressions.add(xExpression);
        buffers.add(yData);
        buffers.add(xData);
        variables.add(yVariables);
        variables.add(xVariables);
        return model;
    }

    /**
     * Only the most recently added plot is removed, which keeps every other plot's stored index
     * valid.
     */
    private void removePlot() {
        if (models.size() > 1) {
            models.removeLast();
            // Removing at size-2 twice drops the last Y and then the last X, because the first
            // removal moves X down into that slot; with 6 entries, slots 4 and 5 both go.
            int size = expressions.size();
            expressions.remove(size - 2);
            expressions.remove(size - 2);
            buffers.remove(size - 2);
            buffers.remove(size - 2);
            variables.remove(size - 2);
            variables.remove(size - 2);

            this.remove(panels.pollLast());
            rows.removeLast();
            // The row that is now last gets its filler swapped back for the buttons.
            rows.getLast().remove(fillers.pollLast());
            rows.getLast().add(buttons);

            // Uses the same column count rule as addPlot, applied to the smaller number of plots.
            int size1 = 1;
            while (true) {
                if (models.size() / size1 > size1) {
                    size1++;
                } else {
                    break;
                }
            }
            this.setLayout(new GridLayout(models.size() / size1, size1));
            removeButton.setEnabled(models.size() > 1);
            this.revalidate();
            this.repaint();
            this.pack();
        }
    }
    
    /**
     * Samples all plots once and then redraws them; a failing evaluation skips only that one
     * sample, leaving its buffer unchanged.
     */
    private void updatePlots() {
        for (int i = 0; i < expressions.size(); i++) {
            try {
                if (expressions.get(i) != null) {
                    // Each expression is evaluated with its own axis provider, so its memory reads
                    // use that axis's chosen type.
                    buffers.get(i).add(expressions.get(i).getValue(variables.get(i)));
                }
            } catch (Exception ex) {
            }
        }
        for (DynamicPlotModel model : models) {
            model.firePlotModelChanged();
        }
    }

    /**
     * Samples only while the window exists and is visible, so a hidden window does not record
     * history.
     */
    public static void update() {
    	if (window != null && window.isVisible()) {
    		window.updatePlots();
    	}
    }
    
	public static void open(Debugger debugger, boolean keepHidden) {
		// The expression and keepHidden arguments are dropped, so this overload only opens or shows
		// the window with an empty plot.
		open(debugger, null, false);
	}
	
	public static void open(Debugger debugger, Debugger.Expression expression, boolean keepHidden) {
		// A new window always gets one plot, even with a null expression, so it opens with an
		// empty row ready for input.
		if (window == null) {
			window = new RAMWatchWindow(debugger);
			window.addPlot(expression);
			window.setVisible(true);
		} else {
			// With keepHidden set, an already existing window is not made visible, but it still
			// gets the new plot.
			if (!keepHidden) {
				window.setVisible(true);
			}
			if (expression != null) {
				window.addPlot(expression);
			}
		}
	}
	
	public static void close() {
		if (window != null) {
			// Saves whether the window was showing, plus its position and size, under the same
			// keys that the constructor reads.
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", Boolean.toString(window.isVisible()));
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", Integer.toString(window.getX()));
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", Integer.toString(window.getY()));
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", Integer.toString(window.getWidth()));
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", Integer.toString(window.getHeight()));
			window.dispose();
			// Clearing the singleton makes the next open build a fresh window with no plots
			// carried over.
			window = null;
		}
	}
}
