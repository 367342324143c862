package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JRadioButtonMenuItem;

/**
 * Most recently used files, newest first, stored in properties as propertyKey + index
 * (e.g. Recent0 ... Recent9).
 */
public class RecentFilesList implements Iterable<File> {

	/**
	 * What the generated menu items show as selected and do when chosen.
	 */
	public interface MenuItemActions {

		boolean isSelected(File file);

		void actionPerformed(File file);

	}

	private final String propertyKey;
	private final int maxSize;
	private final MenuItemActions actions;
	private final LinkedList<File> files = new LinkedList<>();

	public RecentFilesList(final String propertyKey, final int maxSize, final MenuItemActions actions) {
		this.propertyKey = propertyKey;
		this.maxSize = maxSize;
		this.actions = actions;
	}

	/**
	 * Moves the file to the front; an entry with the same absolute path is replaced and the oldest
	 * entries beyond the maximum size are dropped.
	 */
	public void add(final File file) {
		final String path = file.getAbsolutePath();
		// Entries are compared by absolute path, so a relative and an absolute File for the same
		// file count as one.
		files.removeIf(f -> f.getAbsolutePath().equals(path));
		files.addFirst(file);
		// Drops from the oldest end, so at most maxSize entries remain, the newest first.
		while (files.size() > maxSize) {
			files.removeLast();
		}
	}

	public boolean isEmpty() {
		return files.isEmpty();
	}

	@Override
	public Iterator<File> iterator() {
		return files.iterator();
	}

	public void load(final Properties properties) {
		files.clear();
		// Only keys 0 to maxSize-1 are read. A missing or empty value is skipped and the later
		// entries move up.
		for (int i = 0; i < maxSize; i++) {
			final String path = properties.getProperty(propertyKey + i);
			if (path != null && !path.isEmpty()) {
				files.add(new File(path));
			}
		}
	}

	public void save(final Properties properties) {
		int i = 0;
		for (final File file : files) {
			properties.setProperty(propertyKey + i++, file.getAbsolutePath());
		}
		// Removes keys left over from a longer list, so a later load does not bring back entries
		// that were dropped.
		for (; i < maxSize; i++) {
			properties.remove(propertyKey + i);
		}
	}

	/**
	 * One radio item per file, newest first, selected as the actions tell; choosing one calls the
	 * actions with its file.
	 */
	public List<JRadioButtonMenuItem> generateMenuItems() {
		final List<JRadioButtonMenuItem> items = new ArrayList<>(files.size());
		for (final File file : files) {
			// isSelected is asked once here; the items must be generated again to show a changed
			// selection.
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(file.getAbsolutePath(), actions.isSelected(file));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent event) {
					actions.actionPerformed(file);
				}
			});
			items.add(item);
		}
		return items;
	}

}
