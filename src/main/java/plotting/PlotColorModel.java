package plotting;

import java.awt.Color;

/**
 * Colours of a {@link Plot}: the background of the plot area and one colour per series.
 */
public interface PlotColorModel {

    Color getBackground();

    /**
     * Series index starting at 0, as used by PlotModel.
     */
    Color getColor(int series);
}
