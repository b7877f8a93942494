import java.io.File;
import java.util.ArrayList;

/**
 * SKELETON: contract only, to be filled in.
 */
public class DMCompiler {

	public DMCompiler() {
	}

	public boolean areOpCodesLoaded() {
		return false;
	}

	public void loadOpCodes(File file, boolean append) throws DMCompilerException {
	}

	/** Command names in table order (the declarations number and string included). */
	public ArrayList<String> getOpCodeNames() {
		return new ArrayList<String>();
	}

	/** Parameter types of a command as written in the table (e.g. "RIn", "In8(0:off,1:on)",
	 * "J16"), or null for an unknown command. */
	public ArrayList<String> getOpCodeParamTypes(String name) {
		return null;
	}

	public void loadInputCode(ArrayList<String> code) {
	}

	public void loadInputCodeFromFile(File file) throws DMCompilerException {
	}

	public ArrayList<String> getCode(int index) {
		return new ArrayList<String>();
	}

	public void saveCodeToFile(File file, int index) throws DMCompilerException {
	}

	public boolean compileCode() throws DMCompilerException {
		return false;
	}

	public boolean isCompiled() {
		return false;
	}

	public ArrayList<String[]> getByteCode() {
		return new ArrayList<String[]>();
	}

	public String getByteCodeStream() throws DMCompilerException {
		return "";
	}

	public ArrayList<String[]> getLogBuffer() {
		return new ArrayList<String[]>();
	}
}
