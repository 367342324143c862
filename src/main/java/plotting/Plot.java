package plotting;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Plots data points drawn with straight lines.
 */
public class Plot extends JComponent implements PlotModelListener {
    // Distance from data point a cursor needs to be within to highlight it
    private static final int HIGHLIGHT_DISTANCE = 9;
    
    // Renders labels
    private static final JLabel LABEL = new JLabel();
    protected CellRendererPane rendererPane = new CellRendererPane();
    
    // Description of data to plot
    protected PlotModel model;
    
    // Mapping between data and colors
    protected PlotColorModel colorModel;
    
    // Bounds of data to plot, in data units
    private double minX = -10, maxX = 10, minY = -10, maxY = 10;
    
    // Number of pixels per X or Y in data units
    private double pixelsPerX, pixelsPerY;
    
    // Number of data units per pixel in X and Y
    private double xPerPixel, yPerPixel;
    
    // Point in data coordinates that is being dragged
    private double dragXoffset, dragYoffset;
    
    // Whether a drag operation is active
    private boolean dragging;
    
    // Index of data in model to highlight (-1 disables highlighting)
    private int dataToHightlight = -1;
    
    // Index of value in data in model to highlight (-1 disables highlighting)
    private int valueToHighlight = -1;
    
    // Pixel offset of actual plot
    private int offsetX, offsetY;
    
    // Pixel width and height of actual plot
    private int width, height;

    // Controls whether users can zoom into and out of plots
    private boolean zoomEnabled = true;

    // Controls whether users can drag plots around
    private boolean panEnabled = true;
    
    /**
     * Creates a plot using the given model with
     * the default plot color model.
     * @param model model to use with the plot
     */
    public Plot(PlotModel model) {
        this(model, null);
    }

    /**
     * Creates a plot using the given model and color model.
     * @param model model to use with the plot
     * @param colorModel color model to use for coloring plot items
     */
    public Plot(PlotModel model, PlotColorModel colorModel) {
        // A null color model here falls back to the default instead of throwing as setColorModel
        // would.
        if (colorModel == null) {
            colorModel = new DefaultPlotColorModel();
        }
        
        // Set before the model so colorModel is non-null by the time setModel triggers a repaint.
        setColorModel(colorModel);
        
        setModel(model);
        setOpaque(true);
        setFocusable(true);
        
        // Installed once, at the end of construction, so handlers never see a null model.
        installListeners();
    }
    
    /**
     * Installs event listeners.
     */
    private void installListeners() {
        // Detect when to highlight points and drag plot
        addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Outside the plot rectangle nothing can be highlighted and no pan cursor is
                // shown.
                if (e.getX() < getPlotOffsetX() || e.getX() >= getPlotOffsetX() + getPlotWidth() || e.getY() < getPlotOffsetY() || e.getY() >= getPlotOffsetY() + getPlotHeight()) {
                    // Not in plot bounds
                    dataToHightlight = -1;
                    valueToHighlight = -1;
                    repaint();
                    setCursor(Cursor.getDefaultCursor());
                    return;
                }
                
                // Find the closest data point to the cursor using Manhattan distance
                int closestDistance = Integer.MAX_VALUE;
                // These placeholders are used only when some point lies within HIGHLIGHT_DISTANCE,
                // and that point then overwrites them.
                int closestData = Integer.MAX_VALUE;
                int closestValue = Integer.MAX_VALUE;
                
                // Data sets are searched from last to first, and only a strictly smaller distance
                // replaces the current best. On a tie the higher data index wins, which is the
                // line painted last and so on top.
                for (int dataIndex = model.getDataCount() - 1; dataIndex >= 0; dataIndex--) {
                    for (int valueIndex = 0; valueIndex < model.getValueCount(dataIndex); valueIndex++) {
                        int x = toPlotX(model.getX(dataIndex, valueIndex));
                        int y = toPlotY(model.getY(dataIndex, valueIndex));
                        int distance = Math.abs(e.getX() - x) + Math.abs(e.getY() - y);
                        
                        if (distance < closestDistance) {
                            closestDistance = distance;
                            closestData = dataIndex;
                            closestValue = valueIndex;
                            
                            // An exact hit cannot be beaten, so the rest of this data set is
                            // skipped. Later data sets are still searched but cannot replace it.
                            if (distance <= 0) {
                                break;
                            }
                        }
                    }
                }
                
                // Manhattan distance, so a point 4 pixels right of and 4 pixels below the cursor
                // (distance 8) is still highlighted.
                if (closestDistance < HIGHLIGHT_DISTANCE) {
                    // Close enough, highlight it
                    dataToHightlight = closestData;
                    valueToHighlight = closestValue;
                    repaint();
                } else {
                    // Too far away, don't highlight
                    dataToHightlight = -1;
                    valueToHighlight = -1;
                    repaint();
                    if (panEnabled) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                }
            }
            
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!dragging) {
                    // Don't add drag amounts if not dragging
                    return;
                }
                
                if (SwingUtilities.isLeftMouseButton(e)) {
                    double newXOffset = toDataX(e.getX());
                    double newYOffset = toDataY(e.getY());
                    
                    // dragXoffset stays fixed for the whole drag. Moving the bounds by how far the
                    // data under the cursor has shifted keeps the grabbed data point under the
                    // cursor.
                    minX -= newXOffset - dragXoffset;
                    maxX -= newXOffset - dragXoffset;
                    minY -= newYOffset - dragYoffset;
                    maxY -= newYOffset - dragYoffset;
                    
                    repaint();
                }
            }
        });
        
        // Listen for dragging and highlight turning off
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!panEnabled) {
                    return;
                }
                
                if (e.getX() < getPlotOffsetX() || e.getX() >= getPlotOffsetX() + getPlotWidth() || e.getY() < getPlotOffsetY() || e.getY() >= getPlotOffsetY() + getPlotHeight()) {
                    // Not in plot bounds
                    setCursor(Cursor.getDefaultCursor());
                    return;
                }
                
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Records the data point under the press so that mouseDragged can keep it
                    // under the cursor.
                    dragXoffset = toDataX(e.getX());
                    dragYoffset = toDataY(e.getY());
                    dragging = true;
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Cleared on any release, even with panning disabled, so a drag never outlives the
                // button press.
                dragging = false;
                if (e.getX() < getPlotOffsetX() || e.getX() >= getPlotOffsetX() + getPlotWidth() || e.getY() < getPlotOffsetY() || e.getY() >= getPlotOffsetY() + getPlotHeight()) {
                    // Not in plot bounds
                    setCursor(Cursor.getDefaultCursor());
                    return;
                }
                if (panEnabled) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                dataToHightlight = -1;
                valueToHighlight = -1;
                setCursor(Cursor.getDefaultCursor());
                repaint();
            }
        });
        
        // Listen for zooming
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (!zoomEnabled) {
                	return;
                }
            	if (e.getWheelRotation() < 0) {
                    zoomIn(e.getX(), e.getY());
                } else if (e.getWheelRotation() > 0) {
                    zoomOut(e.getX(), e.getY());
                }
            }
        });
    }
    
    /**
     * Sets the data model to use with the plot.
     * @param model model to set use with the plot
     * @throws IllegalArgumentException if argument is null
     */
    public void setModel(PlotModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Cannot set a null PlotModel");
        }
        
        // Setting the same model again is ignored, so the plot never registers twice as its
        // listener.
        if (this.model != model) {
            if (this.model != null) {
                this.model.removePlotModelListener(this);
            }
            
            this.model = model;
            
            this.model.addPlotModelListener(this);
            
            // A null event counts as a full data change, forcing a relayout as well as a repaint.
            plotChanged(null);
        }
    }
    
    /**
     * Sets the color model to use with the plot.
     * @param colorModel color model to use with the plot
     * @throws IllegalArgumentException if argument is null
     */
    public void setColorModel(PlotColorModel colorModel) {
        if (colorModel == null) {
            throw new IllegalArgumentException("Cannot set a null PlotColorModel");
        }
        if (this.colorModel != colorModel) {
            this.colorModel = colorModel;
            repaint();
        }
    }
    
    /**
     * Gets the data model used with the plot.
     * @return data model used with the plot.
     */
    public PlotModel getModel() {
        return model;
    }
    
    private void resizeAndRepaint() {
        revalidate();
        repaint();
    }
    
    /**
     * Gets the pixel offset where plotting in the x axis occurs.
     * @return pixel offset where plotting in the x axis occurs
     */
    private int getPlotOffsetX() {
        return offsetX;
    }
    
    /**
     * Gets the pixel offset where plotting in the y axis occurs.
     * @return pixel offset where plotting in the y axis occurs
     */
    private int getPlotOffsetY() {
        return offsetY;
    }
    
    /**
     * Gets the plot width in pixels.
     * @return plot width in pixels
     */
    private int getPlotWidth() {
        return width;
    }
    
    /**
     * Gets the plot height in pixels.
     * @return plot height in pixels
     */
    private int getPlotHeight() {
        return height;
    }
    
    /**
     * Converts a data x value to a plot x value.
     * @param x data x value to convert
     * @return x value converted to a pixel position, including the plot offset
     */
    protected int toPlotX(double x) {
        return getPlotOffsetX() + (int) Math.round((x - minX) * pixelsPerX);
    }

    /**
     * Converts a data y value to a plot y value.
     * @param y data y value to convert
     * @return y value converted to a pixel position, including the plot offset
     */
    protected int toPlotY(double y) {
        // Screen y grows downward, so the value is measured up from the bottom edge of the plot.
        return getPlotOffsetY() + getPlotHeight() - (int) Math.round((y - minY) * pixelsPerY);
    }
    
    /**
     * Converts an x-axis pixel value to the corresponding data value.
     * @param pixelx pixel value to convert
     * @return x-axis data value
     */
    private double toDataX(int pixelx) {
        return toDataX(pixelx, xPerPixel);
    }
    
    /**
     * Converts an x-axis pixel value to the corresponding data value
     * given that data values are represented by pixels up to
     * some arbitrary number of units.
     * @param pixelx pixel value to convert
     * @param dataPerPixel number of data units represented by up to one pixel
     * @return x-axis data value
     */
    protected double toDataX(int pixelx, double dataPerPixel) {
        // Start of pixel
        double leftSide = minX + (pixelx - getPlotOffsetX()) * dataPerPixel;

        // End of pixel
        double rightSide = Math.min(leftSide + dataPerPixel, maxX);
        
        // Try the nearest whole number at or above the start of the pixel
        double ptx = Math.ceil(leftSide);
        
        if (ptx < rightSide) {
            return ptx;
        }
        
        // Try to use rounding to find a good value in the tile
        ptx = leftSide + (rightSide - leftSide) / 2.0;
        
        ptx = Math.round(ptx);
        if (ptx >= leftSide && ptx < rightSide) {
            // Good suggestion, no need to go further
            return ptx;
        }
        
        // Try nearest half value
        ptx = leftSide + (rightSide - leftSide) / 2.0;
        
        ptx = Math.round(ptx * 2) / 2.0;
        if (ptx >= leftSide && ptx < rightSide) {
            // Good suggestion, no need to go further
            return ptx;
        }
        
        ptx = leftSide + (rightSide - leftSide) / 2.0;
        
        return ptx;
    }
    
    /**
     * Converts a y-axis pixel value to the corresponding data value.
     * @param pixely pixel value to convert
     * @return y-axis data value
     */
    private double toDataY(int pixely) {
        return toDataY(pixely, yPerPixel);
    }

    /**
     * Converts a y-axis pixel value to the corresponding data value
     * given that data values are represented by pixels up to
     * some arbitrary number of units.
     * @param pixely pixel value to convert
     * @param dataPerPixel number of data units represented by up to one pixel
     * @return y-axis data value
     */
    protected double toDataY(int pixely, double dataPerPixel) {
        // Start of pixel
        double leftSide = minY + (getPlotOffsetY() + getPlotHeight() - pixely) * dataPerPixel;

        // End of pixel
        double rightSide = Math.min(leftSide + dataPerPixel, maxY);
        
        // Try the nearest whole number at or above the start of the pixel
        double pty = Math.ceil(leftSide);
        
        if (pty < rightSide) {
            return pty;
        }
        
        // Try to use rounding to find a good value in the tile
        pty = leftSide + (rightSide - leftSide) / 2.0;
        
        pty = Math.round(pty);
        if (pty >= leftSide && pty < rightSide) {
            // Good suggestion, no need to go further
            return pty;
        }
        
        // Try nearest half value
        pty = leftSide + (rightSide - leftSide) / 2.0;
        
        pty = Math.round(pty * 2) / 2.0;
        if (pty >= leftSide && pty < rightSide) {
            // Good suggestion, no need to go further
            return pty;
        }
        
        pty = leftSide + (rightSide - leftSide) / 2.0;
        
        return pty;
    }

    /**
     * Sets the parameters of the plot such that it fits exactly within the bounds of the
     * collection of values.
     */
    public void zoomFit() {
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        
        for (int dataIndex = 0; dataIndex < model.getDataCount(); dataIndex++) {
            for (int valueIndex = 0; valueIndex < model.getValueCount(dataIndex); valueIndex++) {
                double x = model.getX(dataIndex, valueIndex);
                double y = model.getY(dataIndex, valueIndex);
                
                if (x < minX) {
                    minX = x;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
        }
        
        repaint();
    }

    /**
     * Controls whether the plot can be zoomed with the mouse wheel.
     *
     * @param enable True if wheel zooming should be allowed
     */
    public void setZoomEnabled(boolean enable) {
    	this.zoomEnabled = enable;
    }

    /**
     * Controls whether the plot can be panned with clicks and drags.
     *
     * @param enable True if panning should be allowed
     */
    public void setPanEnabled(boolean enable) {
        // Turning panning off mid-drag also ends the drag and resets the cursor.
        this.panEnabled = enable;
        this.dragging = false;
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Sets parameters of the plot such that it is zoomed in a predetermined amount
     * while keeping the point under the mouse cursor in place.
     * @param x x-axis mouse position
     * @param y y-axis mouse position
     */
    public void zoomIn(int x, int y) {
        double width = maxX - minX;
        double height = maxY - minY;
        
        width /= 1.3;
        height /= 1.3;
        
        // Data point under the cursor before zooming
        double cursorX = toDataX(x);
        double cursorY = toDataY(y);
        
        maxX = minX + width;
        maxY = minY + height;
        
        // Data point under the cursor at the new scale
        double newCursorX = toDataX(x, (maxX - minX) / getPlotWidth());
        double newCursorY = toDataY(y, (maxY - minY) / getPlotHeight());
        
        // Shift the bounds so the original point stays under the cursor
        minX -= newCursorX - cursorX;
        minY -= newCursorY - cursorY;
        
        // maxX is recomputed after minX moves so the new width is kept exactly.
        maxX = minX + width;
        maxY = minY + height;
        
        repaint();
    }

    /**
     * Sets parameters of the plot such that it is zoomed away a predetermined amount
     * while keeping the point under the mouse cursor in place.
     * @param x x-axis mouse position
     * @param y y-axis mouse position
     */
    public void zoomOut(int x, int y) {
        double width = maxX - minX;
        double height = maxY - minY;
        
        width *= 1.3;
        height *= 1.3;
        
        // Data point under the cursor before zooming
        double cursorX = toDataX(x);
        double cursorY = toDataY(y);
        
        maxX = minX + width;
        maxY = minY + height;
        
        // Data point under the cursor at the new scale
        double newCursorX = toDataX(x, (maxX - minX) / getPlotWidth());
        double newCursorY = toDataY(y, (maxY - minY) / getPlotHeight());
        
        // Shift the bounds so the original point stays under the cursor
        minX -= newCursorX - cursorX;
        minY -= newCursorY - cursorY;
        
        maxX = minX + width;
        maxY = minY + height;
        
        repaint();
    }
    
    /**
     * If the given data point is outside the currently visible bounds of the current plot,
     * the bounds will be moved to the data point (maintaining the currently visible range).
     * @param x x-value of data point to make visible
     * @param y y-value of data point to make visible
     */
    public void scrollDataPointToVisible(int x, int y) {
        if (x < minX || x >= maxX) {
            // Need to scroll
            double width = maxX - minX;
            minX = x;
            maxX = minX + width;
        }
        if (y < minY || y >= maxY) {
            // Need to scroll
            double height = maxY - minY;
            minY = y;
            maxY = minY + height;
        }
    }
    
    /**
     * Gets the minimum x-value of data to show.
     * @return minimum x-value of data to show.
     */
    public double getMinX() {
        return minX;
    }
    
    /**
     * Sets the minimum x-value of data to show.
     * @param minX minimum x-value of data to show.
     */
    public void setMinX(double minX) {
        this.minX = minX;
        repaint();
    }
    
    /**
     * Gets the maximum x-value of data to show.
     * @return maximum x-value of data to show.
     */
    public double getMaxX() {
        return maxX;
    }
    
    /**
     * Sets the maximum x-value of data to show.
     * @param maxX maximum x-value of data to show.
     */
    public void setMaxX(double maxX) {
        this.maxX = maxX;
        repaint();
    }
    
    /**
     * Gets the minimum y-value of data to show.
     * @return minimum y-value of data to show.
     */
    public double getMinY() {
        return minY;
    }
    
    /**
     * Sets the minimum y-value of data to show.
     * @param minY minimum y-value of data to show.
     */
    public void setMinY(double minY) {
        this.minY = minY;
        repaint();
    }
    
    /**
     * Gets the maximum y-value of data to show.
     * @return maximum y-value of data to show.
     */
    public double getMaxY() {
        return maxY;
    }
    
    /**
     * Sets the maximum y-value of data to show.
     * @param maxY maximum y-value of data to show.
     */
    public void setMaxY(double maxY) {
        this.maxY = maxY;
        repaint();
    }
    
    @Override
    public void plotChanged(PlotModelEvent event) {
        // A null event marks a possible dataset replacement, so layout is redone. Any other event
        // only needs a repaint.
        if (event == null) {
            // Maybe dataset changed
            resizeAndRepaint();
        } else {
            // Dataset not changed so just update the plot
            repaint();
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(360, 300);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        Graphics2D g2 = (Graphics2D) g;
        
        Shape clip = g2.getClip();
        Insets insets = getInsets();
        FontMetrics fontMetrics = getFontMetrics(getFont());
        
        if (isOpaque()) {
            // Fill in background
            g2.setColor(getBackground());
            // Fills the whole clip, not just the plot area, because an opaque component must paint
            // every pixel it owns.
            g2.fill(clip);
        }
        
        String startYLabel = makeLabel(minY);
        String endYLabel = makeLabel(maxY);
        String startXLabel = makeLabel(minX);
        String endXLabel = makeLabel(maxX);
        String longestXLabel = startXLabel.length() > endXLabel.length() ? startXLabel : endXLabel;
        String longestYLabel = startYLabel.length() > endYLabel.length() ? startYLabel : endYLabel;
        
        Rectangle2D bounds = fontMetrics.getStringBounds(longestXLabel, g);
        Rectangle2D boundsY = fontMetrics.getStringBounds(longestYLabel, g);
        
        // Leaves room on the left for the widest end label plus 3 pixels. Half a label width is
        // reserved on the right so a label centred on the last tick still fits.
        offsetX = insets.left + 3 + (int) boundsY.getWidth();
        // Half a label height on top keeps the top y tick label, which is centred on its tick,
        // inside the component.
        offsetY = insets.top + (int) (boundsY.getHeight() / 2);
        width = getWidth() - insets.right - (int) (bounds.getWidth() / 2) - offsetX;
        height = getHeight() - insets.bottom - (int) (boundsY.getHeight()) - offsetY;
        
        g2.setColor(colorModel.getBackground());
        g2.fillRect(getPlotOffsetX(), getPlotOffsetY(), getPlotWidth(), getPlotHeight());
        
        // Draw border
        g2.setColor(getForeground());
        g2.drawRect(getPlotOffsetX(), getPlotOffsetY(), getPlotWidth(), getPlotHeight());
        
        // With no data or a plot area without size there is nothing to scale, and dividing by a
        // zero width or height would follow.
        if (model.getDataCount() <= 0 || getPlotWidth() <= 0 || getPlotHeight() <= 0) {
            // No data or invalid parameters
            return;
        }

        // Bounds left unset, as after fitting a model without values; nothing to scale
        if (minX >= Double.POSITIVE_INFINITY && maxX <= Double.NEGATIVE_INFINITY &&
            minY >= Double.POSITIVE_INFINITY && maxY <= Double.NEGATIVE_INFINITY) {
            return;
        }
        
        // The data-to-pixel scale is recomputed on every paint. toPlotX and toPlotY in the mouse
        // handlers reuse the value from the last paint.
        pixelsPerX = (getPlotWidth()) / (maxX - minX);
        pixelsPerY = (getPlotHeight()) / (maxY - minY);
        
        // Don't paint anything outside the plot area
        g2.setClip(getPlotOffsetX(), getPlotOffsetY(), getPlotWidth(), getPlotHeight());
        
        // Plot all data
        for (int dataIndex = 0; dataIndex < model.getDataCount(); dataIndex++) {
            // The first value of each data set only starts a line, so the starting values of lastX
            // and lastY are never drawn.
            int lastX = 0, lastY = 0;
            g2.setColor(colorModel.getColor(dataIndex));
            
            for (int valueIndex = 0; valueIndex < model.getValueCount(dataIndex); valueIndex++) {
                int x = toPlotX(model.getX(dataIndex, valueIndex));
                int y = toPlotY(model.getY(dataIndex, valueIndex));
                
                if (valueIndex > 0) {
                    g2.drawLine(lastX, lastY, x, y);
                }
                
                lastX = x;
                lastY = y;
            }
        }
        
        // Restore the original clip
        g2.setClip(clip);
        
        // Paint track information if necessary
        if (dataToHightlight >= 0 && valueToHighlight >= 0) {
            g2.setColor(colorModel.getColor(dataToHightlight));
            int x = toPlotX(model.getX(dataToHightlight, valueToHighlight));
            int y = toPlotY(model.getY(dataToHightlight, valueToHighlight));
            
            // The 9-pixel square starting 4 pixels up and left of the point puts the point at its
            // centre.
            g2.drawRect(x - 4, y - 4, HIGHLIGHT_DISTANCE, HIGHLIGHT_DISTANCE);
            
            String text = "(" + makeLabel(model.getX(dataToHightlight, valueToHighlight)) + ", " + makeLabel(model.getY(dataToHightlight, valueToHighlight)) + ")";
            
            Rectangle2D valueBounds = fontMetrics.getStringBounds(text, g2);
            
            // Fill in background
            g2.setColor(colorModel.getBackground());
            
            // If there is room above, draw above point
            if (y - getPlotOffsetY() > 5 + valueBounds.getHeight()) {
                y -= 5 + valueBounds.getHeight();
            } 
            // If not, then draw below point
            else {
                y += 5;
            }
            
            // Fill in behind the value
            g2.fillRect((int) (x - valueBounds.getWidth() / 2), y, (int) valueBounds.getWidth(), (int) valueBounds.getHeight());
            
            LABEL.setForeground(colorModel.getColor(dataToHightlight));
            paintText(text, g2, (int) (x - valueBounds.getWidth() / 2), y, valueBounds);
        }
        
        // Set only after the plot size is known, and kept for the tick labels below and for the
        // mouse handlers, which convert pixels with the scale from the last paint.
        xPerPixel = (maxX - minX) / getPlotWidth();
        yPerPixel = (maxY - minY) / getPlotHeight();
        
        LABEL.setForeground(getForeground());
        g2.setColor(getForeground());

        // One x tick per started 100 pixels of plot width, so a 250-pixel plot gets 3 intervals
        // about 83.3 pixels apart, with 4 labels counting both ends.
        int xTicks = ((getPlotWidth() - 1) / 100) + 1;
        double xTickNumber = (double) getPlotWidth() / (double) xTicks;
        // Halves the tick count while neighbouring ticks would be less than 0.1 data units apart,
        // because makeLabel rounds to one decimal and such ticks would show the same label.
        while (xTicks / 2 >= 1 && Math.abs(toDataX(getPlotOffsetX()) - toDataX((int) (getPlotOffsetX() + xTickNumber))) < 0.1) {
            xTicks /= 2;
            xTickNumber *= 2;
        }

        for (int tick = 0; tick <= xTicks; tick++) {
            int x = (int) (getPlotOffsetX() + xTickNumber * tick);
            int y = getPlotOffsetY() + getPlotHeight();
            String text = makeLabel(toDataX(x));
            Rectangle2D bounds2 = fontMetrics.getStringBounds(text, g2);
            
            // Draw tick label
            paintText(text, g2, (int) (x - bounds2.getWidth() / 2), (int) (y + 2), bounds2);
            
            // Draw tick
            g2.drawLine(x, y - 5, x, y);
        }

        // Same scheme as the x axis, but with one tick per started 60 pixels of plot height.
        int yTicks = ((getPlotHeight() - 1) / 60) + 1;
        double yTickNumber = (double) getPlotHeight() / (double) yTicks;
        while (yTicks / 2 >= 1 && Math.abs(toDataY(getPlotOffsetY()) - toDataY((int) (getPlotOffsetY() + yTickNumber))) < 0.1) {
            yTicks /= 2;
            yTickNumber *= 2;
        }

        for (int tick = 0; tick <= yTicks; tick++) {
            int x = getPlotOffsetX();
            int y = (int) (getPlotOffsetY() + getPlotHeight() - yTickNumber * tick);
            String text = makeLabel(toDataY(y));
            Rectangle2D bounds2 = fontMetrics.getStringBounds(text, g2);
            
            // Draw tick label
            paintText(text, g2, (int) (x - bounds2.getWidth() - 3), (int) (y + bounds2.getY() / 2.0), bounds2);
            
            // Draw tick
            g2.drawLine(x, y, x + 5, y);
        }
    }
    
    /**
     * Paints text onto the given graphics context using the shared label.
     * @param text Text to paint
     * @param g2 Graphics used for painting
     * @param x x-location of text
     * @param y y-location of text
     * @param bounds preferred bounds of the text
     */
    private void paintText(String text, Graphics2D g2, int x, int y, Rectangle2D bounds) {
        // One shared JLabel is stamped through the CellRendererPane for each label, without adding
        // it to the component tree.
        LABEL.setText(text);
        rendererPane.paintComponent(g2, LABEL, this, x, y, (int) bounds.getWidth(), (int) bounds.getHeight());
    }
    
    /**
     * Formats a value with at most one decimal, and whole results print without a decimal point,
     * so 2.0 gives "2" and 1.5 gives "1.5".
     */
    private static String makeLabel(double value) {
        // Round to 1 decimal place
        value = Math.round(value * 10) / 10.0;
        
        if (value == (int) value) {
            return Integer.toString((int) value);
        }
        
        // The integer part drops the sign for values between -1 and 0
        String sign = value < 0 && (int) value == 0 ? "-" : "";
        
        // The digit comes from the absolute value, so for -1.5 the integer part -1 carries the
        // sign and the result is "-1.5".
        return sign + Integer.toString((int) value) + "." + Integer.toString((int) (Math.abs(value) * 10) % 10);
    }
}
