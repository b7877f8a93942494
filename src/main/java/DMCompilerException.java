/**
 * Checked exception whose reason is one of the string constants declared below. Each constructor
 * builds a message that starts with the name of the method that created the exception. It also
 * keeps the bare reason separately, so it can be read back through getExceptionType.
 */
public class DMCompilerException extends Exception {
	
	/**
	 * These strings serve both as the human-readable tail of the message and as the type tag
	 * stored in exceptionType, so changing a value changes both at once.
	 */
	public static final String INSTR_OPCODE_NOT_RECOGNIZED = "Instruction OpCode Not Recognized";
	public static final String WRONG_NUMBER_OF_PARAMETERS = "Wrong Number of Parameters";
	public static final String INPUT_FILE_NOT_FOUND = "Input File Not Found";
	public static final String CANNOT_ACCESS_TO_FILE = "Cannot Access to File";
	public static final String WRONG_ALIAS_REGISTER_FORMAT = "Wrong Register Alias Format";
	public static final String MEMREG_ALREADY_DEFINED = "Memory Register Already Defined";
	public static final String STRING_ALREADY_DEFINED = "String Name Already Defined";
	public static final String ALIAS_ALREADY_DEFINED = "Alias Name Already Defined";
	public static final String LABEL_ALREADY_DEFINED = "GoTo Label Already Defined";		
	public static final String NAME_ALREADY_USED_BY_OTHER = "Name Already Used by Anther Statement";		
	public static final String OPCODE_NOT_YET_DEFINED = "OpCode is not Defined Yet";
	public static final String OPCODE_ALREADY_DEFINED = "OpCode has Already Been Defined";
	public static final String OPCODE_BYTECODE_NOT_VALID = "OpCode ByteCode it Not Valid";
	public static final String INPUT_CODE_NOT_NATIVE_CODE = "Input Code is not Native Code";
	public static final String INPUT_CODE_NOT_STATE_CODE = "Input Code is not State Code";
	public static final String INPUT_CODE_NOT_LOADED_YET = "Input Code has not Been Loaded Yet";
	public static final String VAR_OUTSIDE_VARIABLE_SECTION = "Variable Defined Outside #variable Section";
	public static final String INSTR_INSIDE_VARIABLE_SECTION = "Instruction Found Inside #variable Section";
	public static final String INSTR_OUTSIDE_STATE_BLOCKS = "Instruction Found Outside State Blocks";
	public static final String SERIAL_PORT_NOT_CONNECTED = "Serial Port is not Connected to DM Board";
	public static final String SERIAL_PORT_ACCESS_ERROR = "Error Accessing the Serial Port";
	public static final String SERIAL_PORT_OPENING_ERROR = "Error Opening the Serial Port";
	public static final String EXCEEDED_FLASH_MAX_ADDR = "Address Higher than Flash Upper Limit";
	public static final String WRONG_INTEGER_NUMBER_FORMAT = "Wrong Format for the Integer Number";
	public static final String INTEGER_NUMBER_OUTSIDE_RANGE = "Integer Number out of its Allowed Range";
	public static final String INTEGER_NUMBER_NOT_ALLOWED = "Integer Number is not in the Allowed Values";
	public static final String OUTPUT_OPCODE_INSIDE_JUMP_SECTION = "Output OpCode Inside the Jump Section";
	public static final String JUMP_OPCODE_INSIDE_OUTPUT_SECTION = "Jump OpCode Inside the Output Section";
	public static final String VAR_REG_NOT_DEFINED = "Register variable used but not yet defined";
	public static final String VAR_STRING_NOT_DEFINED = "String variable used but not yet defined";
	public static final String VAR_MEMREG_NOT_DEFINED = "Mem Register variable used but not yet defined";
	public static final String VAR_MEMSTRING_NOT_DEFINED = "Mem String variable used but not yet defined";
	public static final String JUMP_LABEL_NOT_DEFINED = "Jump Label used but not defined";
	
	/**
	 * Holds the reason exactly as passed in, without the "Exception from ..." prefix that the
	 * message carries.
	 */
	private String exceptionType;
	
	/**
	 * In the frames from getStackTrace, index 0 is getStackTrace itself and index 1 is this
	 * constructor, so index 2 is the creating method. For example, new
	 * DMCompilerException(WRONG_NUMBER_OF_PARAMETERS) inside parseLine gives "Exception from
	 * parseLine : Wrong Number of Parameters". Only the method name is used, not its class.
	 */
	public DMCompilerException(String exceptionType) {

		// stack index 2 is the method that created this exception
		super("Exception from " + Thread.currentThread().getStackTrace()[2].getMethodName() + " : " + exceptionType);
		this.exceptionType = exceptionType;
	}

	/**
	 * Builds the same caller-prefixed message as the one-argument constructor and also records
	 * cause, so getCause returns the underlying exception.
	 */
	public DMCompilerException(String exceptionType, Throwable cause) {

		super("Exception from " + Thread.currentThread().getStackTrace()[2].getMethodName() + " : " + exceptionType, cause);
		this.exceptionType = exceptionType;
	}

	/**
	 * Returns the bare reason, so callers can test it with equals against a constant instead of
	 * parsing getMessage.
	 */
	public String getExceptionType() {
		return exceptionType;
	}	
	
}
