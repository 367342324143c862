package assembler;

import java.util.Collections;
import java.util.List;

/**
 * A parse result with no sections, no errors and no ROM bank layout unless a parser gives them.
 */
public abstract class AbstractZ80ParseResult implements Z80ParseResult {
	@Override
	public List<Section> getSections() {
		return Collections.emptyList();
	}

	@Override
	public List<Exception> getExceptions() {
		return Collections.emptyList();
	}

	@Override
	public ROMBankMap getROMBankMap() {
		// Callers must allow for null here, because a result without a bank layout has no map.
		return null;
	}
}
