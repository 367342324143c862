package sdcc.cdb;

import java.util.Arrays;

/**
 * The type chain of a symbol: {size}declarator,...,specifier:sign, e.g. {9}DA3d,STpoint:S.
 * Declarators: DA<n>d array, DF function, DG/DC/DX/DD/DI/DP/DB pointers;
 * specifiers: SC char, SS short, SI int, SL long, SF float, SV void, ST<name> struct, SX sbit, SB<offset>$<width> bit-field.
 */
public class TypeChainRecord implements Record {
	private final int size;
	private final String[] chain;
	private final boolean signed;

	public TypeChainRecord(String text) {
		int brace = text.indexOf('}');
		int colon = text.lastIndexOf(':');
		size = Integer.parseInt(text.substring(1, brace));
		chain = text.substring(brace + 1, colon >= 0 ? colon : text.length()).split(",");
		// Without a ":" sign part the type counts as unsigned.
		signed = colon >= 0 && text.startsWith("S", colon + 1);
	}

	private TypeChainRecord(int size, String[] chain, boolean signed) {
		this.size = size;
		this.chain = chain;
		this.signed = signed;
	}

	public int getSize() {
		return size;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isArray() {
		return chain[0].startsWith("DA");
	}

	public boolean isPointer() {
		return isPointer(chain[0]);
	}

	private static boolean isPointer(String declarator) {
		// Any two-letter declarator other than DA and DF is a pointer.
		return declarator.length() == 2 && declarator.charAt(0) == 'D' && declarator.charAt(1) != 'A' && declarator.charAt(1) != 'F';
	}

	/** @return whether this is a pointer to a function */
	public boolean isCodePointer() {
		// chain[0] is the outermost declarator, so DG,DF,SV:U is a pointer to a function.
		return isPointer() && chain.length > 1 && chain[1].equals("DF");
	}

	/** @return whether this is a struct or a pointer to a struct */
	public boolean isStruct() {
		String last = chain[chain.length - 1];
		// Only a struct itself or a single pointer to one counts; arrays of structs and pointers
		// to pointers don't.
		return last.startsWith("ST") && (chain.length == 1 || chain.length == 2 && isPointer());
	}

	/** @return the struct name, followed by '*' for a pointer to a struct */
	public String getName() {
		String last = chain[chain.length - 1];
		String name = last.startsWith("ST") ? last.substring(2) : last;
		return isPointer() ? name + "*" : name;
	}

	public int getNumberOfElements() {
		// The count sits between DA and the closing letter: DA3d gives 3.
		return isArray() ? Integer.parseInt(chain[0].substring(2, chain[0].length() - 1)) : 1;
	}

	public TypeChainRecord getElementType() {
		int n = getNumberOfElements();
		// The size is shared evenly: {9}DA3d,STpoint gives elements of size 3, and a zero-length
		// array gives 0 rather than dividing by zero. The element keeps this chain's sign.
		return new TypeChainRecord(n != 0 ? size / n : 0, Arrays.copyOfRange(chain, 1, chain.length), signed);
	}

	/** @return the size of the elements of an array (of arrays), else the size */
	public int getElementSize() {
		// int [2][3] is {12}DA2d,DA3d,SI: 12 / 2 = 6, then 6 / 3 = 2.
		return isArray() ? getElementType().getElementSize() : size;
	}

	public String arrayDimensionsToString() {
		StringBuilder sb = new StringBuilder();
		for(TypeChainRecord type = this; type.isArray(); type = type.getElementType())
			sb.append('[').append(type.getNumberOfElements()).append(']');
		return sb.toString();
	}

	/** @return the type as C writes it, e.g. unsigned char *, struct point [3], void (*)() */
	@Override
	public String toString() {
		String declarator = "";
		// The last entry is the specifier, so only the declarators are walked here, outermost
		// first.
		for(int i = 0; i < chain.length - 1; i++) {
			String d = chain[i];
			// Array and function declarators bind tighter than '*', so a pointer inside one is
			// wrapped: DG,DA3d,SI:S gives int (*)[3].
			if(d.startsWith("DA")) declarator = (declarator.startsWith("*") ? "(" + declarator + ")" : declarator) + "[" + d.substring(2, d.length() - 1) + "]";
			else if(d.equals("DF")) declarator = (declarator.startsWith("*") ? "(" + declarator + ")" : declarator) + "()";
			else declarator = "*" + declarator;
		}
		String spec = chain[chain.length - 1];
		String base;
		// A bit-field shows only its sign as int; its offset and width are left out.
		if(spec.startsWith("ST")) base = "struct " + spec.substring(2);
		else if(spec.startsWith("SB")) base = (signed ? "" : "unsigned ") + "int";
		else {
			switch(spec) {
			case "SC": base = "char"; break;
			case "SS": base = "short"; break;
			case "SI": base = "int"; break;
			case "SL": base = "long"; break;
			case "SF": base = "float"; break;
			case "SV": base = "void"; break;
			case "SX": base = "sbit"; break;
			default: base = spec; break;
			}
			// void and float get no unsigned prefix; every other specifier without the S sign
			// does, unknown ones too.
			if(!signed && !spec.equals("SV") && !spec.equals("SF")) base = "unsigned " + base;
		}
		return declarator.isEmpty() ? base : base + " " + declarator;
	}
}
