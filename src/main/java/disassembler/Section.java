package disassembler;

/**
 * A named section of the ROM or RAM; its toString() is the directive that opens it.
 */
public interface Section {
}
