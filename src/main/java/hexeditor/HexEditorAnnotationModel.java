package hexeditor;

/**
 * Short tags drawn in the corner of single cells, such as the name of a register that points
 * there. null means no tag.
 */
public interface HexEditorAnnotationModel {
	/**
	 * Tags are drawn in a cell corner, so keep them short.
	 */
	public String getAnnotation(int row, int column);
}
