package expressions;

/**
 * This is an interface for classes which store variables. With this interface
 * different data stores can be used for the parser. The implementation of this
 * interface is used to query values of variables which where found in the
 * expression while parsing. 
 */
public interface VariableProvider {
	
	/**
	 * A null implementation of {@link VariableProvider} which defines no variables.
	 */
	VariableProvider NO_VARIABLES = new VariableProvider() {
		
		// Every name lookup fails with UnknownVariableException.
		@Override
		public int getValue(String variableName) throws UnknownVariableException {
			throw new UnknownVariableException(variableName);
		}
		
		// Memory reads, location reads and bank mapping all return 0 here.
		@Override
		public int readValue(int address) {
			return 0;
		}
		
		@Override
		public int readLocation(String name, int address) {
			return 0;
		}
		
		@Override
		public int mapBank(int address, int buffer) {
			return 0;
		}
		
		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			throw new UnknownVariableException(name);
		}
		
		// No location is reported as constant.
		@Override
		public boolean isConstantRead(int location) {
			return false;
		}
	};
	
	/**
	 * This function needs to return the value of the variable with the name
	 * {@code name}.
	 * 
	 * @param name
	 *            The name of the variable whose value should be returned.
	 * @return The value of a variable with a name equal to {@code name}.
	 * @throws UnknownVariableException
	 *             This exception is thrown when a variable is queried which is
	 *             unknown to the object implementing this interface.
	 */
	int getValue(String name) throws UnknownVariableException;

	/**
	 * These are the memory-access hooks behind the read-byte, read-location and bank-mapping
	 * operators. The NO_VARIABLES instance answers 0 for all of them.
	 */
	int readValue(int address);
	int readLocation(String name, int location) throws UnknownVariableException;
	int mapBank(int address, int buffer);
	
	/**
	 * Lets a caller ask whether a name or memory location has a fixed value. Unknown names throw,
	 * as in getValue.
	 */
	public boolean isConstant(String name) throws UnknownVariableException;
	public boolean isConstantRead(int location);
	
	
}
