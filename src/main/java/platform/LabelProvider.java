package platform;

import java.util.List;

/**
 * Labels known at the addresses of a memory region.
 */
public interface LabelProvider {
	/**
	 * Lets a caller skip getLabels where the address has no label.
	 */
	public boolean hasLabel(int address);

	/**
	 * The labels at the address; a label's first line is its name.
	 */
	public List<String> getLabels(int address);
}
