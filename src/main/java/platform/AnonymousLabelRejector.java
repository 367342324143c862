package platform;

/**
 * Accepts only named labels: the anonymous labels of the assembler dialects ("-", "++", ":+",
 * "@@") have no name to go to.
 */
public class AnonymousLabelRejector implements LabelProviderUtilities.Acceptor {
	private static final AnonymousLabelRejector INSTANCE = new AnonymousLabelRejector();

	private AnonymousLabelRejector() {}

	public static AnonymousLabelRejector getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean accept(String symbol) {
		// The symbol must not be empty, as charAt(0) throws on an empty string.
		char first = symbol.charAt(0);
		// Every symbol starting with '-' or '+' is rejected.
		if (first == '-' || first == '+') {
			return false;
		}
		if (symbol.length() > 1) {
			char second = symbol.charAt(1);
			if (first == ':' && (second == '+' || second == '-') || first == '@' && second == '@') {
				return false;
			}
		}
		return true;
	}
}
