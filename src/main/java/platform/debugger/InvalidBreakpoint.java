/*
 * Represents a breakpoint whose definition could not be turned into a working one. It keeps the
 * raw attributes and the exception that caused the failure. Its settings are fixed at
 * construction: the public setters do nothing, and recreate retries the build from the stored
 * attributes. toString writes the attributes back out as space-separated key=value pairs.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.HashMap;
import java.util.Map;

public class InvalidBreakpoint extends Breakpoint {

    private final HashMap<String, String> attributes;
    private final Exception cause;

    protected InvalidBreakpoint(String id, String type, boolean enabled, boolean suspend, String condition, String message, HashMap<String, String> attributes, Exception cause) throws ParseException, UnknownVariableException {
        // The super setters are called directly because this class overrides the public setters as
        // no-ops, so these calls are the only place the values are applied.
        super(id, type, null, enabled, suspend, condition, message);
        this.attributes = attributes;
        this.cause = cause;
        super.setEnabled(enabled);
        super.setSuspend(suspend);
        super.setCondition(condition);
        super.setMessage(message);
    }

    public Exception getCause() {
        return cause;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    // An invalid breakpoint keeps the settings it was created with.
    public void setEnabled(boolean enabled) {

    }

    public void setSuspend(boolean suspend) {

    }

    public void setCondition(String condition) {

    }

    public void setMessage(String message) {

    }

    /**
     * Callers must use the returned breakpoint. If the retry fails again, the existing object is
     * kept, along with its original cause. Otherwise the new working breakpoint replaces it.
     */
    public Breakpoint recreate(ExpressionEvaluator ee) {
        Breakpoint bp = create(attributes, ee);
        if (bp instanceof InvalidBreakpoint) {
            return this;
        } else {
            return bp;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Pairs appear in HashMap iteration order, not the order they were read. Only the values
        // go through escape; the keys are written as they are.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(entry.getKey() + "=" + escape(entry.getValue()));
        }
        return sb.toString();
    }
}
