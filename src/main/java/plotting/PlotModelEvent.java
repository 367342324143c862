package plotting;

import java.util.EventObject;

/**
 * A change of the values of a {@link PlotModel}; the source is the model.
 */
public class PlotModelEvent extends EventObject {

    public PlotModelEvent(PlotModel source) {
        // EventObject rejects a null source, so a model is required.
        super(source);
    }
}
