package plotting;

import java.util.EventListener;

/**
 * Told when the values of a {@link PlotModel} change.
 */
public interface PlotModelListener extends EventListener {

    /**
     * Through AbstractPlotModel, called on the thread that changed the values.
     */
    void plotChanged(PlotModelEvent event);
}
