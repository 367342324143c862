/*
 * Extends a breakpoint with separate flags for whether it fires on reads, on writes or on both,
 * and the short constructor sets every flag to true. newInstance rebuilds the watchpoint from new
 * address strings while carrying over every setting. toString writes it as one line of key=value
 * pairs.
 */
package platform.debugger;

import expressions.ParseException;
import expressions.UnknownVariableException;

public class Watchpoint extends Breakpoint
{
	private boolean read, write;
	
	
	
	/**
	 * The seven other settings go to Breakpoint, which parses the address strings and may throw if
	 * they cannot be evaluated.
	 */
	protected Watchpoint(final String addressString, final String endString, final ExpressionEvaluator evaluator, final boolean enabled, final boolean suspend, final boolean read, final boolean write, final String condition, final String message) throws ParseException, UnknownVariableException
	{
		super(addressString,endString,evaluator,enabled,suspend,condition,message);
		this.read = read;
		this.write = write;
	}
	
	public Watchpoint(final String addressString, final String endString, final ExpressionEvaluator evaluator) throws ParseException, UnknownVariableException
	{
		this(addressString,endString,evaluator,true,true,true,true,null,null);
	}
	
	
	
	/**
	 * Copies enabled, suspend, read, write, condition and message, so only the address range
	 * changes.
	 */
	@Override
	public Breakpoint newInstance(final String addressString, final String endString, final ExpressionEvaluator evaluator) throws ParseException, UnknownVariableException
	{
		return new Watchpoint(addressString,endString,evaluator,isEnabled(),isSuspend(),isRead(),isWrite(),getCondition(),getMessage());
	}
	
	
	
	public boolean isRead()
	{
		return read;
	}
	
	public boolean isWrite()
	{
		return write;
	}
	
	public void setRead(final boolean value)
	{
		read = value;
	}
	
	public void setWrite(final boolean value)
	{
		write = value;
	}
	
	@Override
	public String toString()
	{
		// The address, end, condition and message strings pass through escape before being
		// written.
		return String.format("type=watchpoint address=%s end=%s enabled=%b suspend=%b read=%b write=%b condition=%s message=%s",escape(getAddressString()),escape(getEndString()),isEnabled(),isSuspend(),isRead(),isWrite(),escape(getCondition()),escape(getMessage())); 
	}
}
