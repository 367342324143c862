/*
 * Reads a debug file line by line and turns each tagged line into a record object, keeping file
 * order. Each record class parses its own text, so a line it cannot parse ends the whole call with
 * that constructor's runtime exception.
 */
package sdcc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeRecord;

/**
 * Reads the debug information that SDCC writes with --debug (.cdb files).
 * Module (M:) and assembler line (L:A) records are skipped.
 */
public class CDBParser {
	private CDBParser() {
	}

	public static List<Record> parse(File f) throws IOException {
		List<Record> records = new ArrayList<>();
		try(BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String line;
			while((line = reader.readLine()) != null) {
				// A line needs a one-letter tag and a colon before any text; shorter or untagged
				// lines are skipped.
				if(line.length() < 3 || line.charAt(1) != ':') continue;
				String text = line.substring(2);
				switch(line.charAt(0)) {
				case 'F': records.add(new FunctionRecord(text)); break;
				case 'S': records.add(new SymbolRecord(text)); break;
				case 'T': records.add(new TypeRecord(text)); break;
				case 'L':
					// Tested in this order: C$ lines map source lines, X lines give end addresses,
					// A$ lines are dropped, and all other lines are symbol addresses.
					if(text.startsWith("C$")) records.add(new LinkerCRecord(text));
					else if(text.startsWith("X")) records.add(new LinkerSymbolEndRecord(text));
					else if(!text.startsWith("A$")) records.add(new LinkerSymbolRecord(text));
					break;
				default: break;
				}
			}
		}
		return records;
	}
}
