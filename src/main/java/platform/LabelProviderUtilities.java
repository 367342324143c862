/*
 * Scans addresses 0 to size - 1 of a LabelProvider, taking only the text before the first newline
 * of each label as its symbol name.
 */
package platform;

import java.util.ArrayList;
import java.util.List;

public class LabelProviderUtilities {
	private LabelProviderUtilities() {}
	
	/**
	 * Null, empty and rejected labels are skipped, and the acceptor sees the full label before it
	 * is cut, e.g. "main\nentry" is added as "main". Results come in address order and keep
	 * duplicates.
	 */
	public static List<String> getAllLabels(LabelProvider labelProvider, int size, Acceptor acceptor) {
		List<String> result = new ArrayList<>();
		
		for (int addr = 0; addr < size; addr++) {
			List<String> labels = labelProvider.getLabels(addr);
			if (labels != null) {
				for (String label : labels) {
					if (label == null || label.isEmpty() || !acceptor.accept(label)) {
						continue;
					}

					int idx = label.indexOf('\n');
					result.add(idx >= 0 ? label.substring(0, idx) : label);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first address whose label's first line equals symbol, or -1 if none matches.
	 */
	public static int getLabelAddress(LabelProvider labelProvider, int size, String symbol) {
		for (int addr = 0; addr < size; addr++) {
			List<String> labels = labelProvider.getLabels(addr);
			if (labels != null) {
				for (String label : labels) {
					int idx = label.indexOf('\n');
					if (idx >= 0) {
						label = label.substring(0, idx);
					}

					if (symbol.equals(label)) {
						return addr;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Filter for getAllLabels; it gets the full label text.
	 */
	public interface Acceptor {
		boolean accept(String symbol);
	}
}
