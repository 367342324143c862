package plotting;

import javax.swing.event.EventListenerList;

/**
 * Keeps the listeners of a {@link PlotModel} and tells them of changes.
 */
public abstract class AbstractPlotModel implements PlotModel {

    private final EventListenerList listenerList = new EventListenerList();

    @Override
    public void addPlotModelListener(PlotModelListener listener) {
        // EventListenerList keeps duplicates, so a listener added twice is told twice.
        listenerList.add(PlotModelListener.class, listener);
    }

    @Override
    public void removePlotModelListener(PlotModelListener listener) {
        listenerList.remove(PlotModelListener.class, listener);
    }

    /**
     * Tells every listener that the values changed.
     */
    public void firePlotModelChanged() {
        // One event is shared by every listener.
        PlotModelEvent event = new PlotModelEvent(this);
        // getListeners returns a new array, so a listener may remove itself while being told.
        for (PlotModelListener listener : listenerList.getListeners(PlotModelListener.class)) {
            listener.plotChanged(event);
        }
    }
}
