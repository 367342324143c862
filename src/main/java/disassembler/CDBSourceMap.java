/*
 * Maps ROM addresses to C source lines and files using the linker C records of an SDCC debug file.
 * The constructor keys each record by its end address folded through mapAddress. Lookups by
 * address return a zero-based line or a file found under a chosen project folder. File lookups are
 * cached by record filename. getAddressROM answers the reverse query with a linear scan.
 */
package disassembler;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.List;

import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.Record;

import util.map.HashMap;
import util.map.Map;

public class CDBSourceMap implements CSourceMap {
	private final File parentFile;
	private final Map<LinkerCRecord> linkerCrecords;
	private final java.util.Map<String,File> files;
	
	public CDBSourceMap(File file, List<Record> records) {
		linkerCrecords = new HashMap<LinkerCRecord>();
		files = new java.util.HashMap<>();
		
		if(file.getParentFile() != null) {
			// Looks for the project folder at the given path, then its parent, then its
			// grandparent; if none match, the given path is used as is.
			if(isProjectFolder(file)) parentFile = file;
			else if(isProjectFolder(file.getParentFile())) parentFile = file.getParentFile();
			else if(isProjectFolder(file.getParentFile().getParentFile())) parentFile = file.getParentFile().getParentFile();
			else parentFile = file;
		} else parentFile = file;
		
		for(Record record : records) {
			if(record instanceof LinkerCRecord) {
				LinkerCRecord linkerC = (LinkerCRecord) record;
				linkerCrecords.put(mapAddress(linkerC.getEndAddress()), linkerC);
			}
		}
	}
	
	/**
	 * A folder counts as a project if it has src, a .vscode folder without an extensions
	 * subfolder, or a .vs folder.
	 */
	private static boolean isProjectFolder(File file) {
		if(file != null && file.isDirectory()) {
			if(new File(file, "src").isDirectory()) return true;
			if(new File(file, ".vscode").isDirectory()) {
				if(!new File(new File(file, ".vscode"), "extensions").isDirectory()) return true;
				else return false;
			}
			return new File(file, ".vs").isDirectory();
		} else return false;
	}
	
	// Bank number in the upper 16 bits, offset within a 16 KiB bank in the lower 14 bits
	private static int mapAddress(int addr) {
		// Example: 0x25ABC gives bank 2 → 2 × 0x4000 = 0x8000, plus 0x5ABC & 0x3FFF = 0x1ABC, so
		// the key is 0x9ABC.
		return (addr / 0x10000) * 0x4000 + (addr & 0x3FFF);
	}
	
	@Override
	public int getLineNumberROM(int addr) {
		// addr must already be a mapped key like those produced by mapAddress, not a raw linker
		// address.
		LinkerCRecord linkerC = linkerCrecords.get(addr);
		// Record line numbers are one-based; callers get zero-based lines.
		if(linkerC != null) return linkerC.getLineNumber() - 1;
		else return -1;
	}
	
	@Override
	public File getFileROM(int addr) {
		LinkerCRecord linkerC = linkerCrecords.get(addr);
		
		if(linkerC != null) {
			if(files.containsKey(linkerC.getFilename()))
				return files.get(linkerC.getFilename());
			
			File file = findFile(parentFile, linkerC);
			if(!file.exists()) file = null;
			// A file that was not found is cached as null, so the disk search happens only once
			// per filename.
			files.put(linkerC.getFilename(), file);
			return file;
		} else return null;
	}
	
	/**
	 * Searches in three steps: the name directly in folder; then exactly one entry whose name,
	 * with spaces and hyphens changed to underscores, equals the record's name; then each
	 * non-hidden subfolder recursively. If nothing exists, it returns the first candidate path,
	 * which callers test with exists().
	 */
	private static File findFile(File folder, LinkerCRecord linkerC) {
		final String filename;
		File file = new File(folder, linkerC.getFilename());
		if(file.exists()) return file;
		else {
			if(folder == null) folder = new File(".");
			filename = linkerC.getFilename();
			File[] files = folder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if(name.indexOf(' ') >= 0 || name.indexOf('-') >= 0)
						if(name.replace(' ', '_').replace('-', '_').equals(filename)) return true;
					return false;
				}
			});
			if(files != null && files.length == 1) return files[0];
			else {
				File[] dirs = folder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isDirectory();
					}
				});
				if(dirs != null) {
					for(File dir : dirs) {
						if(!dir.isHidden()) {
							File nestedFile = findFile(dir, linkerC);
							if(nestedFile.exists()) return nestedFile;
						}
					}
					return file;
				} else return file;
			}
		}
	}

	@Override
	public int getAddressROM(File file, int lineNumber) {
		for(Map.Entry<LinkerCRecord> entry : linkerCrecords.entrySet()) {
			// Only the file's bare name is compared, so same-named files in different folders
			// match the first entry found.
			if(entry.getValue().getLineNumber() - 1 == lineNumber && file.getName().equals(entry.getValue().getFilename()))
				return entry.getKey();
		}
		return -1;
	}
}
