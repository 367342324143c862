package plotting;

/**
 * Data shown by a {@link Plot}: a number of series, each a list of (x, y) values.
 */
public interface PlotModel {

    int getDataCount();

    int getValueCount(int series);

    /**
     * Index runs from 0 to getValueCount(series) - 1, for getY too.
     */
    double getX(int series, int index);

    double getY(int series, int index);

    void addPlotModelListener(PlotModelListener listener);

    void removePlotModelListener(PlotModelListener listener);
}
