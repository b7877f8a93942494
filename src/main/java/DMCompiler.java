import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The DM Compiler engine, shared by the windows: it reads the command table (ComandiEN.h), holds
 * the state code, compiles it into the byte code of the DM board and keeps a log of what it did.
 * The log starts again each time new code is loaded.
 */
public class DMCompiler {

	/**
	 * This is the most bytes the compiled code may take.
	 */
	private static final int FLASH_SIZE = 65536;
	private static final String GLOBAL_STATE = "global";
	private static final String VARIABLES = "//#Variables";
	private static final String OUTPUT = "//#Output";
	private static final String INPUT = "//#Input";

	// the command table; a declaration (number, string) has byte code -1
	private ArrayList<String> opCodeNames = new ArrayList<String>();
	private HashMap<String, Integer> opCodeByteCodes = new HashMap<String, Integer>();
	private HashMap<String, ArrayList<String>> opCodeParamTypes = new HashMap<String, ArrayList<String>>();

	private ArrayList<String> inputCode = new ArrayList<String>();
	private ArrayList<String[]> byteCode = new ArrayList<String[]>();
	private String byteCodeStream = "";
	private boolean compiled = false;
	private ArrayList<String[]> logBuffer = new ArrayList<String[]>();

	public DMCompiler() {
	}

	public boolean areOpCodesLoaded() {
		return !opCodeNames.isEmpty();
	}

	/**
	 * Reads the lines "#define COMMAND_<NAME> <byte code>(<Type>"<description>",...)" of the
	 * table; with append false the table starts empty. On an error the table is left as it was.
	 */
	public void loadOpCodes(File file, boolean append) throws DMCompilerException {
		// The new table is built aside and swapped in at the end, only after every line has
		// passed.
		ArrayList<String> lines = readLines(file);
		ArrayList<String> names = new ArrayList<String>();
		HashMap<String, Integer> byteCodes = new HashMap<String, Integer>();
		HashMap<String, ArrayList<String>> paramTypes = new HashMap<String, ArrayList<String>>();
		if (append) {
			names.addAll(opCodeNames);
			byteCodes.putAll(opCodeByteCodes);
			paramTypes.putAll(opCodeParamTypes);
		}
		for (int idx = 0; idx < lines.size(); idx++) {
			String line = stripComment(lines.get(idx));
			if (!line.startsWith("#define COMMAND_")) {
				continue;
			}
			String entry = line.substring("#define COMMAND_".length());
			String head = entry;
			// Only the text before the first '(' holds the name and byte code: "OUT 0x10(RIn..."
			// gives the words "OUT" and "0x10".
			if (entry.indexOf('(') >= 0) {
				head = entry.substring(0, entry.indexOf('('));
			}
			String[] words = head.trim().split("\\s+");
			if (names.contains(words[0])) {
				logLine(idx, DMCompilerException.OPCODE_ALREADY_DEFINED, line);
				throw new DMCompilerException(DMCompilerException.OPCODE_ALREADY_DEFINED);
			}
			// A command without a byte code gets -1, which compileCode reads as a declaration.
			int code = -1;
			if (words.length > 1) {
				// One or two hex digits are allowed, so every byte code is 0 to 255 and fits one
				// byte.
				if ((words.length > 2) || !words[1].matches("0[xX][0-9A-Fa-f]{1,2}")) {
					logLine(idx, DMCompilerException.OPCODE_BYTECODE_NOT_VALID, line);
					throw new DMCompilerException(DMCompilerException.OPCODE_BYTECODE_NOT_VALID);
				}
				code = Integer.parseInt(words[1].substring(2), 16);
			}
			// as DMCommandWindow.ViewMask: split on quotes, even pieces are the types
			ArrayList<String> types = new ArrayList<String>();
			if (entry.indexOf('(') >= 0) {
				// From OUT 0x10(RIn"register",In8(0:off,1:on)"state") the pieces are RIn,
				// register, ,In8(0:off,1:on), state and ). The even pieces give RIn and
				// In8(0:off,1:on), and the last piece is never taken. Each type therefore needs a
				// quoted description after it.
				String[] pieces = entry.substring(entry.indexOf('(') + 1).split("\"");
				for (int i = 0; i < pieces.length - 1; i += 2) {
					types.add(pieces[i].replaceAll("^ ", "").replaceAll("^,", ""));
				}
			}
			names.add(words[0]);
			byteCodes.put(words[0], Integer.valueOf(code));
			paramTypes.put(words[0], types);
		}
		opCodeNames = names;
		opCodeByteCodes = byteCodes;
		opCodeParamTypes = paramTypes;
		logBuffer.add(new String[] {"OpCodes loaded from " + file.getPath() + ": " + names.size() + " commands"});
	}

	/** Command names in table order (the declarations number and string included). */
	public ArrayList<String> getOpCodeNames() {
		// This is a copy, so callers can't change the table.
		return new ArrayList<String>(opCodeNames);
	}

	/** Parameter types of a command as written in the table (e.g. "RIn", "In8(0:off,1:on)",
	 * "J16"), or null for an unknown command. */
	public ArrayList<String> getOpCodeParamTypes(String name) {
		if (!opCodeParamTypes.containsKey(name)) {
			return null;
		}
		return new ArrayList<String>(opCodeParamTypes.get(name));
	}

	/** Takes the code lines, dropping their line breaks; the log starts again. */
	public void loadInputCode(ArrayList<String> code) {
		inputCode = new ArrayList<String>();
		for (String line: code) {
			// Removes line breaks still held inside a line.
			inputCode.add(line.replaceAll("(\\r\\n|\\r|\\n)", ""));
		}
		compiled = false;
		byteCode = new ArrayList<String[]>();
		byteCodeStream = "";
		logBuffer = new ArrayList<String[]>();
		logBuffer.add(new String[] {"Code loaded: " + inputCode.size() + " lines"});
	}

	/** On an error the code loaded before is kept. */
	public void loadInputCodeFromFile(File file) throws DMCompilerException {
		ArrayList<String> lines = readLines(file);
		loadInputCode(lines);
		logBuffer.add(new String[] {"Code read from " + file.getPath()});
	}

	/** Index 0 is the input code (the only code kept); any other index gives an empty list. */
	public ArrayList<String> getCode(int index) {
		if (index == 0) {
			// This is the live list, not a copy.
			return inputCode;
		}
		return new ArrayList<String>();
	}

	/** Writes the lines separated by line breaks, none after the last one. */
	public void saveCodeToFile(File file, int index) throws DMCompilerException {
		ArrayList<String> code = getCode(index);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
			for (int idx = 0; idx < code.size(); idx++) {
				// No line break is written after the last line, unlike the project writer in
				// DMFileExtract.
				if (idx > 0) {
					writer.newLine();
				}
				writer.write(code.get(idx));
			}
			writer.close();
		} catch (IOException ex) {
			log(file.getPath(), DMCompilerException.CANNOT_ACCESS_TO_FILE);
			throw new DMCompilerException(DMCompilerException.CANNOT_ACCESS_TO_FILE, ex);
		}
		logBuffer.add(new String[] {"Code saved to " + file.getPath()});
	}

	/**
	 * Compiles the input code. The first pass checks the blocks, sections, declarations and
	 * commands and gives every instruction its address; the second one turns the parameters into
	 * bytes. Every faulty line is logged; true only when no line failed.
	 */
	public boolean compileCode() throws DMCompilerException {
		// These are cleared before any check, so after a failed or thrown compile isCompiled is
		// false and getByteCode is empty.
		compiled = false;
		byteCode = new ArrayList<String[]>();
		byteCodeStream = "";
		if (!areOpCodesLoaded()) {
			log("Compile", DMCompilerException.OPCODE_NOT_YET_DEFINED);
			throw new DMCompilerException(DMCompilerException.OPCODE_NOT_YET_DEFINED);
		}
		if (inputCode.isEmpty()) {
			log("Compile", DMCompilerException.INPUT_CODE_NOT_LOADED_YET);
			throw new DMCompilerException(DMCompilerException.INPUT_CODE_NOT_LOADED_YET);
		}
		// There is at most one error per line; a line that fails in the first pass never reaches
		// the second.
		String[] lineErrors = new String[inputCode.size()];
		HashMap<String, Integer> stateAddresses = new HashMap<String, Integer>();
		// state name -> variable name -> its number
		HashMap<String, HashMap<String, Integer>> registers = new HashMap<String, HashMap<String, Integer>>();
		HashMap<String, HashMap<String, Integer>> strings = new HashMap<String, HashMap<String, Integer>>();
		// Register and string numbers count across all states, not per state: global a and b get 0
		// and 1, and a later state's c gets 2.
		int registerCount = 0;
		int stringCount = 0;
		ArrayList<Integer> instrLines = new ArrayList<Integer>();
		ArrayList<Integer> instrAddresses = new ArrayList<Integer>();
		ArrayList<String> instrStates = new ArrayList<String>();
		ArrayList<String[]> instrWords = new ArrayList<String[]>();

		String state = null;
		boolean labelPending = false;
		boolean inBlock = false;
		String section = "";
		int address = 0;
		for (int idx = 0; idx < inputCode.size(); idx++) {
			// Markers are tested on the raw trimmed line, because stripComment would cut
			// "//#Input" down to "".
			String marker = inputCode.get(idx).trim();
			if (marker.equals(VARIABLES) || marker.equals(OUTPUT) || marker.equals(INPUT)) {
				if (inBlock) {
					section = marker;
				} else {
					lineErrors[idx] = DMCompilerException.INSTR_OUTSIDE_STATE_BLOCKS;
				}
				continue;
			}
			String text = stripComment(inputCode.get(idx));
			if (text.length() == 0) {
				continue;
			}
			if (!inBlock) {
				if (text.startsWith("-")) {
					// The state's address is that of its next instruction. A duplicate name is
					// still followed by its block, which is checked as usual but not given an
					// address.
					state = text.substring(1).trim();
					labelPending = true;
					if (stateAddresses.containsKey(state)) {
						lineErrors[idx] = DMCompilerException.LABEL_ALREADY_DEFINED;
					} else if (isVariableName(registers, state) || isVariableName(strings, state)) {
						lineErrors[idx] = DMCompilerException.NAME_ALREADY_USED_BY_OTHER;
					} else {
						stateAddresses.put(state, Integer.valueOf(address));
					}
				} else if (text.equals("{") && labelPending) {
					labelPending = false;
					inBlock = true;
					section = "";
				} else {
					lineErrors[idx] = DMCompilerException.INSTR_OUTSIDE_STATE_BLOCKS;
				}
				continue;
			}
			// Blocks don't nest: the first "}" closes the state.
			if (text.equals("}")) {
				inBlock = false;
				continue;
			}
			String[] words = splitInstruction(text);
			ArrayList<String> types = opCodeParamTypes.get(words[0]);
			if (types == null) {
				lineErrors[idx] = DMCompilerException.INSTR_OPCODE_NOT_RECOGNIZED;
			} else if (opCodeByteCodes.get(words[0]).intValue() < 0) {
				// declaration: number NAME or string NAME
				boolean isString = words[0].equals("string");
				HashMap<String, HashMap<String, Integer>> own = isString ? strings : registers;
				HashMap<String, HashMap<String, Integer>> other = isString ? registers : strings;
				if (!section.equals(VARIABLES)) {
					lineErrors[idx] = DMCompilerException.VAR_OUTSIDE_VARIABLE_SECTION;
				} else if (words.length != 2) {
					lineErrors[idx] = DMCompilerException.WRONG_NUMBER_OF_PARAMETERS;
				} else if (!words[1].matches("[A-Za-z][A-Za-z0-9_]*")) {
					lineErrors[idx] = DMCompilerException.WRONG_ALIAS_REGISTER_FORMAT;
				} else if (findVariable(own, state, words[1]) != null) {
					lineErrors[idx] = isString ? DMCompilerException.STRING_ALREADY_DEFINED
							: DMCompilerException.ALIAS_ALREADY_DEFINED;
				} else if ((findVariable(other, state, words[1]) != null) || stateAddresses.containsKey(words[1])) {
					lineErrors[idx] = DMCompilerException.NAME_ALREADY_USED_BY_OTHER;
				} else {
					if (!own.containsKey(state)) {
						own.put(state, new HashMap<String, Integer>());
					}
					own.get(state).put(words[1], Integer.valueOf(isString ? stringCount++ : registerCount++));
				}
			} else if (section.equals(VARIABLES)) {
				lineErrors[idx] = DMCompilerException.INSTR_INSIDE_VARIABLE_SECTION;
			} else if (section.equals(OUTPUT) && types.contains("J16")) {
				lineErrors[idx] = DMCompilerException.JUMP_OPCODE_INSIDE_OUTPUT_SECTION;
			} else if (section.equals(INPUT) && !types.contains("J16")) {
				lineErrors[idx] = DMCompilerException.OUTPUT_OPCODE_INSIDE_JUMP_SECTION;
			} else if (words.length - 1 != types.size()) {
				lineErrors[idx] = DMCompilerException.WRONG_NUMBER_OF_PARAMETERS;
			} else {
				// Each instruction takes one byte for its code plus its parameters: RIn and J16
				// make 1 + 1 + 2 = 4 bytes.
				instrLines.add(Integer.valueOf(idx));
				instrAddresses.add(Integer.valueOf(address));
				instrStates.add(state);
				instrWords.add(words);
				address++;
				for (String type: types) {
					address += paramSize(type);
				}
			}
		}
		// address now holds the total size in bytes.
		if (address > FLASH_SIZE) {
			log("Compile", DMCompilerException.EXCEEDED_FLASH_MAX_ADDR);
			throw new DMCompilerException(DMCompilerException.EXCEEDED_FLASH_MAX_ADDR);
		}

		ArrayList<String[]> rows = new ArrayList<String[]>();
		StringBuilder stream = new StringBuilder();
		for (int k = 0; k < instrWords.size(); k++) {
			String[] words = instrWords.get(k);
			ArrayList<String> types = opCodeParamTypes.get(words[0]);
			ArrayList<Integer> bytes = new ArrayList<Integer>();
			bytes.add(opCodeByteCodes.get(words[0]));
			String error = null;
			// Stops at the first faulty parameter of the line.
			for (int p = 0; (p < types.size()) && (error == null); p++) {
				String type = types.get(p);
				String base = type.split("\\(")[0];
				String value = words[p + 1];
				Integer number = null;
				if (base.equals("RIn") || base.equals("ROut")) {
					number = findVariable(registers, instrStates.get(k), value);
					error = (number == null) ? DMCompilerException.VAR_REG_NOT_DEFINED : null;
				} else if (base.equals("SIn") || base.equals("SOut")) {
					number = findVariable(strings, instrStates.get(k), value);
					error = (number == null) ? DMCompilerException.VAR_STRING_NOT_DEFINED : null;
				} else if (base.equals("J16")) {
					// A J16 parameter names a state and becomes its address.
					number = stateAddresses.get(value);
					error = (number == null) ? DMCompilerException.JUMP_LABEL_NOT_DEFINED : null;
				} else {
					error = checkNumber(type, value);
					if (error == null) {
						number = Integer.valueOf(value);
					}
				}
				// For example, a J16 to address 300 adds the bytes 1 then 44.
				if (error == null) {
					// most significant byte first
					for (int b = paramSize(type) - 1; b >= 0; b--) {
						bytes.add(Integer.valueOf((number.intValue() >> (8 * b)) & 0xFF));
					}
				}
			}
			if (error != null) {
				lineErrors[instrLines.get(k).intValue()] = error;
				continue;
			}
			String[] row = new String[bytes.size() + 1];
			// The address and the bytes are kept as decimal text.
			row[0] = String.valueOf(instrAddresses.get(k));
			for (int b = 0; b < bytes.size(); b++) {
				row[b + 1] = String.valueOf(bytes.get(b));
				// Each byte becomes one char 0-255 of the stream.
				stream.append((char) bytes.get(b).intValue());
			}
			rows.add(row);
		}

		int errorCount = 0;
		// Errors from both passes are logged in line order, numbered from 1.
		for (int idx = 0; idx < lineErrors.length; idx++) {
			if (lineErrors[idx] != null) {
				logLine(idx, lineErrors[idx], inputCode.get(idx).trim());
				errorCount++;
			}
		}
		// On failure, byteCode and byteCodeStream stay as they were cleared at the start.
		if (errorCount > 0) {
			logBuffer.add(new String[] {"Compile failed: " + errorCount + " lines with errors"});
			return false;
		}
		byteCode = rows;
		byteCodeStream = stream.toString();
		compiled = true;
		logBuffer.add(new String[] {"Compiled: " + rows.size() + " instructions, " + address + " bytes"});
		return true;
	}

	public boolean isCompiled() {
		return compiled;
	}

	/** One row per instruction: its address, then its bytes, in decimal. */
	public ArrayList<String[]> getByteCode() {
		return byteCode;
	}

	/** All bytes of the compiled code, one char 0-255 each. */
	public String getByteCodeStream() throws DMCompilerException {
		if (!compiled) {
			log("Byte code", DMCompilerException.INPUT_CODE_NOT_LOADED_YET);
			throw new DMCompilerException(DMCompilerException.INPUT_CODE_NOT_LOADED_YET);
		}
		return byteCodeStream;
	}

	/**
	 * This is the live log; loadInputCode starts a new list.
	 */
	public ArrayList<String[]> getLogBuffer() {
		return logBuffer;
	}

	/** The lines of the file; a missing or unreadable file is logged and thrown. */
	private ArrayList<String> readLines(File file) throws DMCompilerException {
		if (!file.exists()) {
			log(file.getPath(), DMCompilerException.INPUT_FILE_NOT_FOUND);
			throw new DMCompilerException(DMCompilerException.INPUT_FILE_NOT_FOUND);
		}
		ArrayList<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				// Closed even when a read fails.
				reader.close();
			}
		} catch (IOException ex) {
			log(file.getPath(), DMCompilerException.CANNOT_ACCESS_TO_FILE);
			throw new DMCompilerException(DMCompilerException.CANNOT_ACCESS_TO_FILE, ex);
		}
		return lines;
	}

	/** Drops the text after ';' or "//" and the spaces around. */
	private String stripComment(String line) {
		// ';' is cut before "//", so a //# marker also cleans to "".
		if (line.indexOf(';') >= 0) {
			line = line.substring(0, line.indexOf(';'));
		}
		if (line.indexOf("//") >= 0) {
			line = line.substring(0, line.indexOf("//"));
		}
		return line.trim();
	}

	/** The command name followed by its parameters, each trimmed; "NAME " has none. */
	private String[] splitInstruction(String text) {
		// The name and parameters are split at the first run of spaces, and the parameters at
		// commas: "OUT a, 5" gives OUT, a, 5.
		String[] parts = text.split("\\s+", 2);
		if ((parts.length == 1) || (parts[1].trim().length() == 0)) {
			return new String[] {parts[0]};
		}
		// The -1 limit keeps empty trailing parameters, so "OUT a," has two parameters and the
		// empty one fails later.
		String[] params = parts[1].split(",", -1);
		String[] words = new String[params.length + 1];
		words[0] = parts[0];
		for (int i = 0; i < params.length; i++) {
			words[i + 1] = params[i].trim();
		}
		return words;
	}

	private int paramSize(String type) {
		String base = type.split("\\(")[0];
		// Every other type, unknown ones included, takes one byte.
		if (base.equals("In16") || base.equals("J16")) {
			return 2;
		}
		return 1;
	}

	/** The error type of a number parameter, or null when it fits the type. */
	private String checkNumber(String type, String value) {
		// A minus sign passes this test only to fail the range test below.
		if (!value.matches("-?[0-9]+")) {
			return DMCompilerException.WRONG_INTEGER_NUMBER_FORMAT;
		}
		long max = (paramSize(type) == 1) ? 255 : 65535;
		// The length test comes first, so parseLong never gets more than ten characters, which
		// always fit a long.
		if ((value.length() > 10) || (Long.parseLong(value) < 0) || (Long.parseLong(value) > max)) {
			return DMCompilerException.INTEGER_NUMBER_OUTSIDE_RANGE;
		}
		if (type.indexOf('(') < 0) {
			return null;
		}
		// e.g. In8(0:off,1:on): the part before ':' of each choice
		String[] allowed = type.substring(type.indexOf('(') + 1).split("\\)")[0].split(",");
		for (int i = 0; i < allowed.length; i++) {
			if (allowed[i].split(":")[0].trim().equals(String.valueOf(Long.parseLong(value)))) {
				return null;
			}
		}
		return DMCompilerException.INTEGER_NUMBER_NOT_ALLOWED;
	}

	/** The number of a variable seen from the state: its own first, then the global state's. */
	private Integer findVariable(HashMap<String, HashMap<String, Integer>> variables, String state, String name) {
		// The state's own variables hide global ones of the same name.
		if (variables.containsKey(state) && variables.get(state).containsKey(name)) {
			return variables.get(state).get(name);
		}
		if (variables.containsKey(GLOBAL_STATE)) {
			// Gives null when the global state doesn't have the name either.
			return variables.get(GLOBAL_STATE).get(name);
		}
		return null;
	}

	private boolean isVariableName(HashMap<String, HashMap<String, Integer>> variables, String name) {
		for (HashMap<String, Integer> stateVariables: variables.values()) {
			if (stateVariables.containsKey(name)) {
				return true;
			}
		}
		return false;
	}

	private void log(String what, String errorType) {
		logBuffer.add(new String[] {"ERROR", what, errorType});
	}

	private void logLine(int idx, String errorType, String text) {
		logBuffer.add(new String[] {"Line " + (idx + 1), errorType, text});
	}
}
