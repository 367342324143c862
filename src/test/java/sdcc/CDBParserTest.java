/*
 * Parses a fixed SDCC debug file and checks three readers of it: the record list from CDBParser, a
 * CDBSourceMap built from those records, and Symbols.loadSymbols on the same file. The loop sorts
 * the records by type into name-keyed maps. A later symbol with the same name therefore replaces
 * an earlier one, and point ends up holding the last TypeRecord read.
 */
package sdcc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import disassembler.CDBSourceMap;
import disassembler.Symbols;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeChainRecord;
import sdcc.cdb.TypeRecord;

/** t.cdb is what "sdcc -mz80 --debug" writes for t.c (SDCC 4.2), without the assembler line records. */
class CDBParserTest {
	/**
	 * The path is relative to the working directory, so the test expects to run from the project
	 * root.
	 */
	private static final File DIR = new File("src/test/resources/sdcc");

	@Test
	void parsesFunctionsSymbolsTypesAndLines() throws Exception {
		List<Record> records = CDBParser.parse(new File(DIR, "t.cdb"));
		Map<String, SymbolRecord> symbols = new HashMap<>();
		Map<String, Integer> addresses = new HashMap<>();
		StringBuilder functions = new StringBuilder();
		TypeRecord point = null;
		int mainEnd = -1;
		for(Record r : records) {
			if(r instanceof FunctionRecord) functions.append(((FunctionRecord)r).getName()).append(' ');
			else if(r instanceof SymbolRecord) symbols.put(((SymbolRecord)r).getName(), (SymbolRecord)r);
			else if(r instanceof TypeRecord) point = (TypeRecord)r;
			else if(r instanceof LinkerSymbolEndRecord) mainEnd = ((LinkerSymbolEndRecord)r).getAddress();
			else if(r instanceof LinkerSymbolRecord) addresses.put(((LinkerSymbolRecord)r).getScope() + "$" + ((LinkerSymbolRecord)r).getName(), ((LinkerSymbolRecord)r).getAddress());
		}
		assertEquals("add main ", functions.toString());
		assertEquals(0x203, addresses.get("G$main"));
		assertEquals(0x8009, addresses.get("G$counter"));
		assertEquals(0x276, mainEnd);

		// a is a parameter of add held in the l,h register pair; total has no registers and lives
		// on the stack at offset -4, with element size 4.
		SymbolRecord a = symbols.get("a"), total = symbols.get("total"), pts = symbols.get("pts");
		assertEquals("Lt.add", a.getScope());
		assertEquals("1_0", a.getLevel());
		assertArrayEquals(new String[] {"l", "h"}, a.getRegisters());
		assertTrue(a.getTypeRecord().isSigned());
		assertEquals("int", a.getTypeRecord().toString());
		assertNull(total.getRegisters());
		assertTrue(total.isOnStack());
		assertEquals(-4, total.getStack());
		assertEquals(4, total.getTypeRecord().getElementSize());

		TypeChainRecord array = pts.getTypeRecord();
		assertTrue(array.isArray());
		assertFalse(array.isStruct());
		assertEquals("struct point [3]", array.toString());
		assertEquals("[3]", array.arrayDimensionsToString());
		assertEquals(3, array.getNumberOfElements());
		// pts holds three struct point elements of 3 bytes each.
		assertEquals(3, array.getElementType().getSize());
		assertTrue(array.getElementType().isStruct());
		assertEquals("point", array.getElementType().getName());

		assertEquals("point", point.getName());
		// The second member, y, sits at offset 2 and is unsigned.
		assertEquals(2, point.getMembers().get(1).getOffset());
		assertEquals("y", point.getMembers().get(1).getRecord().getName());
		assertFalse(point.getMembers().get(1).getRecord().getTypeRecord().isSigned());

		TypeChainRecord name = symbols.get("name").getTypeRecord(), handler = symbols.get("handler").getTypeRecord();
		assertTrue(name.isPointer());
		assertFalse(name.isCodePointer());
		assertEquals("unsigned char *", name.toString());
		// handler is a pointer to code, printed in C's function-pointer form.
		assertTrue(handler.isCodePointer());
		assertEquals("void (*)()", handler.toString());

		// C line records map ROM addresses to 0-based lines of t.c and back
		CDBSourceMap map = new CDBSourceMap(DIR, records);
		// Lines are 0-based, so 15 is the sixteenth line of t.c; 0x21E, one byte earlier, has no
		// line and yields -1.
		assertEquals(15, map.getLineNumberROM(0x21F));
		assertEquals("t.c", map.getFileROM(0x21F).getName());
		assertEquals(0x21F, map.getAddressROM(new File(DIR, "t.c"), 15));
		assertEquals(-1, map.getLineNumberROM(0x21E));

		// Load Symbols: the global linker symbols, named as the assembler sees them
		assertEquals("_main", Symbols.loadSymbols(new File(DIR, "t.cdb")).get(0x203).get(0).getLabel());
	}
}
