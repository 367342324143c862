/*
 * Runs a single plotter dialog that charts ranges of an int array through ArrayPlotModel, with one
 * row of fields per data series giving hex start and end addresses, a step size and a value type.
 * The static open method creates the window on first use and afterwards shows it or appends a
 * series. close saves visibility and geometry to the properties and drops the instance, and update
 * asks the model to notify the plot. Only the last row holds the shared add and remove buttons;
 * each earlier row has a blank filler in that cell, so all rows keep five cells.
 */
package platform.debugger;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import platform.Emulicious;
import platform.plotting.ArrayPlotModel;

import plotting.Plot;

@SuppressWarnings("serial")
class PlotterWindow extends JDialog {
    /**
     * Parallel to TYPE_VALUES: the selected combo index picks the value handed to setDataType.
     */
    static final String[] TYPES = {"Signed 1 Byte", "Signed 2 Bytes", "Unsigned 1 Byte", "Unsigned 2 Bytes"};
    static final int[] TYPE_VALUES = {129, 130, 1, 2};
    /**
     * The one instance, or null before the first open and after close.
     */
    private static PlotterWindow window;
    private final ArrayPlotModel model;
    private final Plot plot;
    private final JPanel south;
    /**
     * One panel per series, in model order; fillers holds one label for every row except the last.
     */
    private final LinkedList<JPanel> rows = new LinkedList<>();
    private final LinkedList<JLabel> fillers = new LinkedList<>();
    private JPanel buttons;
    /**
     * Enabled only while at least two series exist, so the first series can never be removed.
     */
    private JButton removeButton = new JButton(new PlotterIcons.RemoveIcon(true));

    private PlotterWindow(JDialog dialog, int[] data) {
        super();
        setTitle(Emulicious.TITLE + " - Plotter");
        model = new ArrayPlotModel(data);
        add(plot = new Plot(model), BorderLayout.CENTER);
        // The initial view spans x from 0 to 100 and y from -128 to 127.
        plot.setMinX(0.0);
        plot.setMinY(-128.0);
        plot.setMaxY(127.0);
        plot.setMaxX(100.0);
        south = new JPanel();
        add(south, BorderLayout.SOUTH);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeDataRow();
            }
        });
        removeButton.setDisabledIcon(new PlotterIcons.RemoveIcon(false));
        JButton addButton = new JButton(new PlotterIcons.AddIcon(true));
        addButton.setDisabledIcon(new PlotterIcons.AddIcon(false));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addDataRow();
            }
        });
        buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        // Position and size are restored from the saved properties, keyed by the class's simple
        // name; a NumberFormatException from either pair falls back to placing the window relative
        // to the dialog or to pack.
        if (window == null || !window.isVisible()) {
            try {
                setLocation(
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
            } catch (NumberFormatException e) {
                setLocationRelativeTo(dialog);
            }

            try {
                setSize(
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
                        Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
            } catch (NumberFormatException e) {
                pack();
            }
        }
        // A position whose top-left corner lies on no screen is replaced by one relative to the
        // dialog.
        if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
            setLocationRelativeTo(dialog);
        }
    }

    private void addDataRow() {
        addDataRow(null, null);
    }

    private void addDataRow(Integer start, Integer end) {
        final Plot plot = this.plot;
        final ArrayPlotModel model = this.model;
        // The new series' index is the count before it is added. Rows are only appended and
        // removed at the end, so the index each listener captures keeps naming its own series.
        int index = model.getDataCount();
        // The shared buttons move from the previous last row to the new one, and a filler takes
        // their place so that row keeps five grid cells.
        if (!rows.isEmpty()) {
            rows.getLast().remove(buttons);
            JLabel filler = new JLabel();
            fillers.add(filler);
            rows.getLast().add(filler);
        }
        // One grid row per series, the new one included.
        south.setLayout(new GridLayout(index + 1, 1));
        JPanel row = new JPanel(new GridLayout(1, 5));
        rows.add(row);

        final JTextField address = new JTextField(8);
        if (start != null) {
            address.setText(Integer.toHexString(start));
        }
        final JTextField endAddress = new JTextField(8);
        if (end != null) {
            endAddress.setText(Integer.toHexString(end));
        }
        final JTextField stepSize = new JTextField(3);
        stepSize.setText("1");
        final JComboBox typeBox = new JComboBox(TYPES);

        // With index 0 the only series cannot be removed; from the second series on, removal is
        // enabled.
        removeButton.setEnabled(index > 0);

        model.add(start, end);
        // Only a fully known range is zoomed to fit; a row opened without addresses leaves the
        // view as it is.
        if (start != null && end != null) {
            plot.zoomFit();
        }
        // Each field applies its value when it loses focus. Start and end are parsed as hex, so
        // "1F0" sets 496, and text that does not parse leaves the model unchanged.
        address.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    int y = Integer.parseInt(address.getText(), 16);
                    model.setStart(index, y);
                    plot.scrollDataPointToVisible(y, 0);
                } catch (Exception ex) {
                }
            }
        });
        endAddress.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    // setEnd runs before the start is re-parsed for scrolling, so with an empty
                    // start field the end is still stored and only the scroll is skipped.
                    model.setEnd(index, Integer.parseInt(endAddress.getText(), 16));
                    plot.scrollDataPointToVisible(Integer.parseInt(address.getText(), 16), 0);
                } catch (Exception ex) {
                }
            }
        });
        stepSize.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    // The step size is parsed as decimal, unlike the addresses.
                    model.setStepSize(index, Integer.parseInt(stepSize.getText()));
                    plot.scrollDataPointToVisible(Integer.parseInt(address.getText(), 16), 0);
                } catch (Exception ex) {
                }
            }
        });
        typeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    model.setDataType(index, TYPE_VALUES[typeBox.getSelectedIndex()]);
                    plot.scrollDataPointToVisible(Integer.parseInt(address.getText(), 16), 0);
                } catch (Exception ex) {
                }
            }
        });
        JPanel panel1 = new JPanel();
        row.add(panel1);
        panel1.add(new JLabel("Start"));
        panel1.add(address);
        JPanel panel2 = new JPanel();
        row.add(panel2);
        panel2.add(new JLabel("End"));
        panel2.add(endAddress);
        JPanel panel3 = new JPanel();
        row.add(panel3);
        panel3.add(new JLabel("Stepsize"));
        panel3.add(stepSize);
        JPanel panel4 = new JPanel();
        row.add(panel4);
        panel4.add(new JLabel("Type"));
        panel4.add(typeBox);
        row.add(buttons);
        south.add(row);
        // pack resizes the dialog to fit the added row.
        pack();
    }

    private void removeDataRow() {
        // The last remaining series is never removed. rows is polled first so that getLast then
        // returns the new last row, whose filler is swapped back for the buttons.
        if (model.getDataCount() > 1) {
            model.removeLast();
            south.remove(rows.pollLast());
            rows.getLast().remove(fillers.pollLast());
            rows.getLast().add(buttons);
            south.setLayout(new GridLayout(model.getDataCount(), 1));
            removeButton.setEnabled(model.getDataCount() > 1);
            pack();
        }
    }

    /**
     * Fires a model change so the plot redraws from the array's current contents; does nothing
     * while no window exists.
     */
    public static void update() {
        if (window != null) {
            window.model.firePlotModelChanged();
        }
    }

    public static void open(JDialog controller, int[] data, boolean noSetVisible) {
        open(controller, data, null, null, noSetVisible);
    }

    /**
     * Only the first call uses controller and data, always shows the window and adds a series even
     * when start and end are null. Later calls show the window unless noSetVisible is set, and add
     * a series only when start is given.
     */
    public static void open(JDialog controller, int[] data, Integer start, Integer end, boolean noSetVisible) {
        if (window == null) {
            window = new PlotterWindow(controller, data);
            window.setIconImages(controller.getIconImages());
            window.addDataRow(start, end);
            window.setVisible(true);
        } else {
            if (!noSetVisible) {
                window.setVisible(true);
            }
            if (start != null) {
                window.addDataRow(start, end);
            }
        }
    }

    /**
     * Stores visibility, position and size as strings under the keys the constructor reads, then
     * disposes the window; the next open builds a fresh one with a single series.
     */
    public static void close() {
        if (window != null) {
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
            Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");
            window.dispose();
            window = null;
        }
    }
}
