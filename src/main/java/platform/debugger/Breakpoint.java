/*
 * Holds one breakpoint: the address and end strings as typed, their evaluated values, enabled and
 * suspend flags, and an optional condition and message. create rebuilds a breakpoint or watchpoint
 * from a property map and falls back to InvalidBreakpoint when evaluation fails. toString writes
 * the matching space-separated key=value form with escaped values. newInstance evaluates new
 * address strings while carrying over the flags, condition and message.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.HashMap;

class Breakpoint {
	private final int address, end;
	private final String addressString, endString;
	private boolean enabled, suspend;
	private String condition, message;
	
	protected Breakpoint(String addressString, String endString, ExpressionEvaluator expressionEvaluator, boolean enabled, boolean suspend, String condition, String message) throws ParseException, UnknownVariableException {
		// Without an evaluator both values are 0 and the strings are only stored.
		int address = expressionEvaluator != null ? expressionEvaluator.evaluate(addressString) : 0;
		int end = expressionEvaluator != null ? expressionEvaluator.evaluate(endString) : 0;
		if(address < 0)
			throw new IllegalArgumentException("An address must not be negative.");
		this.address = address;
		this.addressString = addressString;
		// end is never below address, e.g. address 0x200 with end 0x100 gives end 0x200, so the
		// range covers at least one address.
		this.end = Math.max(address, end);
		this.endString = endString;
		setEnabled(enabled);
		setSuspend(suspend);
		setCondition(condition);
		setMessage(message);
	}
	
	public Breakpoint(String addressString, String endString, ExpressionEvaluator expressionEvaluator) throws ParseException, UnknownVariableException {
		this(addressString, endString, expressionEvaluator, true, true, null, null);
	}
	
	public Breakpoint newInstance(String addressString, String endString, ExpressionEvaluator expressionEvaluator) throws ParseException, UnknownVariableException {
		return new Breakpoint(addressString, endString, expressionEvaluator, isEnabled(), isSuspend(), getCondition(), getMessage());
	}
	
	public int getAddress() {
		return address;
	}
	
	public String getAddressString() {
		return addressString;
	}
	
	public int getEnd() {
		return end;
	}
	
	public String getEndString() {
		return endString;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isSuspend() {
		return suspend;
	}
	
	public void setSuspend(boolean suspend) {
		this.suspend = suspend;
	}
	
	public String getCondition() {
		// A null condition or message reads back as an empty string.
		return condition == null ? "" : condition;
	}
	
	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	public String getMessage() {
		return message == null ? "" : message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Missing properties read as null, and Boolean.parseBoolean(null) is false, so absent flags
	 * mean disabled and not suspending. An unrecognised type returns null.
	 */
	public static Breakpoint create(HashMap<String, String> properties, ExpressionEvaluator expressionEvaluator) {
		String address = properties.get("address");
		String end = properties.get("end");
		try {
			if("instruction".equals(properties.get("type")))
				return new Breakpoint(address, end, expressionEvaluator, Boolean.parseBoolean(properties.get("enabled")), Boolean.parseBoolean(properties.get("suspend")), properties.get("condition"), properties.get("message"));
			if("watchpoint".equals(properties.get("type")))
				return new Watchpoint(address, end, expressionEvaluator, Boolean.parseBoolean(properties.get("enabled")), Boolean.parseBoolean(properties.get("suspend")), Boolean.parseBoolean(properties.get("read")), Boolean.parseBoolean(properties.get("write")), properties.get("condition"), properties.get("message"));
		} catch(Exception ex) {
			// Any failure while building the entry keeps it as an InvalidBreakpoint holding the
			// raw properties and the exception, instead of dropping it.
			try {
				return new InvalidBreakpoint(address, end, Boolean.parseBoolean(properties.get("enabled")), Boolean.parseBoolean(properties.get("suspend")), properties.get("condition"), properties.get("message"), properties, ex);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	protected static String escape(String s) {
		// Spaces and '=' are percent-encoded so each value stays one token in the key=value line
		// written by toString, e.g. "a = 1" becomes "a%20%3d%201".
		return s.replace(" ", "%20").replace("=", "%3d");
	}
	
	@Override
	public String toString() {
		return String.format("type=instruction address=%s end=%s enabled=%b suspend=%b condition=%s message=%s", escape(getAddressString()), escape(getEndString()), isEnabled(), isSuspend(), escape(getCondition()), escape(getMessage()));
	}
}
