/*
 * Checks that a recent-files list keeps the newest entry first, drops duplicates and caps its
 * length, writes its entries to numbered properties, reads them back, and builds radio menu items
 * that call back with their file. newList gives each list a limit of 3 and a callback that marks
 * only b.gb as selected and records each activated file in opened, which the last assertion
 * checks.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

class RecentFilesListTest {

	/**
	 * Files handed to actionPerformed, in click order.
	 */
	private final List<File> opened = new ArrayList<>();

	private RecentFilesList newList() {
		return new RecentFilesList("Recent", 3, new RecentFilesList.MenuItemActions() {
			@Override
			public boolean isSelected(final File file) {
				return file.getName().equals("b.gb");
			}

			@Override
			public void actionPerformed(final File file) {
				opened.add(file);
			}
		});
	}

	private static List<String> names(final Iterable<File> files) {
		final List<String> names = new ArrayList<>();
		for (final File file : files) {
			names.add(file.getName());
		}
		return names;
	}

	@Test
	void keepsNewestFirstWithoutDuplicatesUpToTheLimitAndPersists() {
		final RecentFilesList list = newList();
		list.add(new File("a.gb"));
		list.add(new File("b.gb"));
		list.add(new File("c.gb"));
		// The absolute form of a.gb matches the relative one added first, so it moves to the front
		// instead of appearing twice.
		list.add(new File("a.gb").getAbsoluteFile());
		assertEquals(List.of("a.gb", "c.gb", "b.gb"), names(list));
		// A fourth distinct file exceeds the limit of 3, so the oldest entry, b.gb, falls off the
		// end.
		list.add(new File("d.gb"));
		assertEquals(List.of("d.gb", "a.gb", "c.gb"), names(list));

		final Properties properties = new Properties();
		properties.setProperty("Recent3", "stale.gb");
		list.save(properties);
		// Keys are the list name plus the index, newest at 0, and the values are absolute paths
		// even though the files were added by relative name.
		assertEquals(new File("d.gb").getAbsolutePath(), properties.getProperty("Recent0"));
		assertEquals(new File("c.gb").getAbsolutePath(), properties.getProperty("Recent2"));

		final RecentFilesList loaded = newList();
		loaded.load(properties);
		assertEquals(List.of("d.gb", "a.gb", "c.gb"), names(loaded));

		// A shorter list removes the keys it no longer uses.
		final RecentFilesList shorter = newList();
		shorter.add(new File("b.gb"));
		shorter.save(properties);
		assertNull(properties.getProperty("Recent1"));
		// One item per entry; it is selected because isSelected matches b.gb, and doClick passes
		// its file to actionPerformed.
		final List<JRadioButtonMenuItem> items = shorter.generateMenuItems();
		assertEquals(1, items.size());
		assertEquals(true, items.get(0).isSelected());
		items.get(0).doClick();
		assertEquals(List.of("b.gb"), names(opened));
	}

}
