/*
 * Receives a HexEditorSelectionEvent each time a HexEditorSelectionModel's stored selection
 * changes.
 */
package hexeditor;

import java.util.EventListener;

public interface HexEditorSelectionListener extends EventListener {
	public void valueChanged(HexEditorSelectionEvent event);
}
