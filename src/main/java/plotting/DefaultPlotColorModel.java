package plotting;

import java.awt.Color;

/**
 * A white plot area and a fixed colour for each series, repeated after the last one.
 */
public class DefaultPlotColorModel implements PlotColorModel {

    private static final Color[] COLORS = {Color.BLUE, Color.RED, new Color(0, 160, 0), Color.MAGENTA, Color.ORANGE, Color.CYAN.darker(), Color.GRAY, Color.BLACK};

    @Override
    public Color getBackground() {
        return Color.WHITE;
    }

    @Override
    public Color getColor(int series) {
        // E.g. series 9 uses RED again; the series must not be negative.
        return COLORS[series % COLORS.length];
    }
}
