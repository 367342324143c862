package assembler;

/**
 * A structure declared in WLA-DX source (.STRUCT ... .ENDST) with its fields in order.
 */
public class Struct {
	/**
	 * A field of a structure and its size in bytes.
	 */
	public static class Field {
		private final String name;
		private final int size;

		public Field(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	private final String name;
	private final Field[] fields;

	public Struct(String name, Field[] fields) {
		this.name = name;
		// The array is kept as given, with the fields in declaration order.
		this.fields = fields;
	}
}
