package replay;

/**
 * Told about a ParseException that happens while a replay runs.
 */
public interface ParseExceptionHandler {
	/**
	 * MSXReplayKeyboard calls this at most once, after the host keyboard has already taken over.
	 */
	public void handleParseException(ParseException exception);
}
