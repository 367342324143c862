package disassembler;

import assembler.SourceMap;

/**
 * A source map onto C sources (SDCC debug information) rather than assembler sources.
 */
public interface CSourceMap extends SourceMap {
}
