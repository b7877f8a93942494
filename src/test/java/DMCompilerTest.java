import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * DMCompiler: the line rules, the table errors and the code files.
 */
public class DMCompilerTest {

	@TempDir
	File dir;

	private static ArrayList<String> lines(String... lines) {
		return new ArrayList<String>(Arrays.asList(lines));
	}

	private File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** The error type logged for a line number, or null. */
	private static String loggedError(DMCompiler compiler, int line) {
		for (String[] row: compiler.getLogBuffer()) {
			if (row[0].equals("Line " + line)) {
				return row[1];
			}
		}
		return null;
	}

	private static String lastLogged(DMCompiler compiler) {
		ArrayList<String[]> log = compiler.getLogBuffer();
		return String.join("\t", log.get(log.size() - 1));
	}

	private static void assertThrowsType(String type, Executable executable) {
		assertEquals(type, assertThrows(DMCompilerException.class, executable).getExceptionType());
	}

	@Test
	public void logsEveryFaultyLineAndGoesOn() throws Exception {
		final DMCompiler compiler = new DMCompiler();
		compiler.loadOpCodes(new File("ComandiEN.h"), false);
		compiler.loadOpCodes(write("more.h", "#define COMMAND_STOP 0x20() ; no parameters\n"), true);
		compiler.loadInputCode(lines(
				"WAIT_MS 1",                           // 1
				"-global",
				"{",
				"//#Variables",
				"number counter",                      // 5
				"number counter",
				"string message",
				"string message",
				"string counter",
				"number 1abc",                         // 10
				"WAIT_MS 1",
				"//#Output",
				"number late",
				"FLY 1",
				"WAIT_MS 1,2",                         // 15
				"JUMP global",
				"WAIT_MS ten",
				"SET_PIN 256,1",
				"SET_LED 2",
				"SEND_STRING ghost",                   // 20
				"STOP ",
				"SET_PIN 3 , 1",
				"//#Input",
				"WAIT_MS 1",
				"JUMP nowhere",                        // 25
				"}",
				"//other: a state with its own register",
				"-other",
				"{",
				"//#Variables",                        // 30
				"number local",
				"}",
				"-global",
				"{",
				"}",                                   // 35
				"-third",
				"{",
				"//#Output",
				"COPY_REGISTER counter,local",
				"}"));                                 // 40

		assertFalse(compiler.compileCode());
		String[] expected = {
				"1", DMCompilerException.INSTR_OUTSIDE_STATE_BLOCKS,
				"6", DMCompilerException.ALIAS_ALREADY_DEFINED,
				"8", DMCompilerException.STRING_ALREADY_DEFINED,
				"9", DMCompilerException.NAME_ALREADY_USED_BY_OTHER,
				"10", DMCompilerException.WRONG_ALIAS_REGISTER_FORMAT,
				"11", DMCompilerException.INSTR_INSIDE_VARIABLE_SECTION,
				"13", DMCompilerException.VAR_OUTSIDE_VARIABLE_SECTION,
				"14", DMCompilerException.INSTR_OPCODE_NOT_RECOGNIZED,
				"15", DMCompilerException.WRONG_NUMBER_OF_PARAMETERS,
				"16", DMCompilerException.JUMP_OPCODE_INSIDE_OUTPUT_SECTION,
				"17", DMCompilerException.WRONG_INTEGER_NUMBER_FORMAT,
				"18", DMCompilerException.INTEGER_NUMBER_OUTSIDE_RANGE,
				"19", DMCompilerException.INTEGER_NUMBER_NOT_ALLOWED,
				"20", DMCompilerException.VAR_STRING_NOT_DEFINED,
				"24", DMCompilerException.OUTPUT_OPCODE_INSIDE_JUMP_SECTION,
				"25", DMCompilerException.JUMP_LABEL_NOT_DEFINED,
				"33", DMCompilerException.LABEL_ALREADY_DEFINED,
				// the other state's register is not seen here
				"39", DMCompilerException.VAR_REG_NOT_DEFINED};
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i + 1], loggedError(compiler, Integer.parseInt(expected[i])), "line " + expected[i]);
		}
		// nothing else failed: "STOP " and "SET_PIN 3 , 1" are accepted
		assertEquals("Compile failed: " + (expected.length / 2) + " lines with errors", lastLogged(compiler));
		assertFalse(compiler.isCompiled());
		assertThrowsType(DMCompilerException.INPUT_CODE_NOT_LOADED_YET, new Executable() {
			public void execute() throws Throwable {
				compiler.getByteCodeStream();
			}
		});
	}

	@Test
	public void throwsWhenItCannotCompileAtAll() throws Exception {
		final DMCompiler compiler = new DMCompiler();
		compiler.loadInputCode(lines("-global"));
		assertThrowsType(DMCompilerException.OPCODE_NOT_YET_DEFINED, new Executable() {
			public void execute() throws Throwable {
				compiler.compileCode();
			}
		});
		assertTrue(lastLogged(compiler).endsWith(DMCompilerException.OPCODE_NOT_YET_DEFINED));

		compiler.loadOpCodes(new File("ComandiEN.h"), false);
		compiler.loadInputCode(lines());
		assertThrowsType(DMCompilerException.INPUT_CODE_NOT_LOADED_YET, new Executable() {
			public void execute() throws Throwable {
				compiler.compileCode();
			}
		});
		assertTrue(lastLogged(compiler).endsWith(DMCompilerException.INPUT_CODE_NOT_LOADED_YET));

		// 21844 instructions of 3 bytes and two of 2 bytes fill the 65536 bytes of the flash
		ArrayList<String> code = lines("-global", "{", "//#Output", "SET_LED 1", "SET_LED 1");
		for (int i = 0; i < 21844; i++) {
			code.add("WAIT_MS 1");
		}
		compiler.loadInputCode(code);
		assertTrue(compiler.compileCode());
		code.add("SET_LED 1");
		compiler.loadInputCode(code);
		assertThrowsType(DMCompilerException.EXCEEDED_FLASH_MAX_ADDR, new Executable() {
			public void execute() throws Throwable {
				compiler.compileCode();
			}
		});
		assertTrue(lastLogged(compiler).endsWith(DMCompilerException.EXCEEDED_FLASH_MAX_ADDR));
	}

	@Test
	public void tableErrorsLeaveTheTableAsItWas() throws Exception {
		final DMCompiler compiler = new DMCompiler();
		compiler.loadOpCodes(write("good.h", "// table\n#define COMMAND_number (In16\"Name\",In16\"Value\")\n"
				+ "#define COMMAND_SET 0xff(In8(0:off,1:on)\"State\",RIn\"Register\") // set\n"), false);
		assertEquals("[number, SET]", compiler.getOpCodeNames().toString());
		assertEquals("[In8(0:off,1:on), RIn]", compiler.getOpCodeParamTypes("SET").toString());
		assertNull(compiler.getOpCodeParamTypes("GET"));

		final File duplicate = write("duplicate.h", "#define COMMAND_A 0x01()\n\n#define COMMAND_A 0x02()\n");
		final File badCode = write("bad.h", "#define COMMAND_B 0x100(In8\"Value\")\n");
		String[] cases = {DMCompilerException.OPCODE_ALREADY_DEFINED, "Line 3",
				DMCompilerException.OPCODE_BYTECODE_NOT_VALID, "Line 1",
				DMCompilerException.INPUT_FILE_NOT_FOUND, "ERROR",
				DMCompilerException.CANNOT_ACCESS_TO_FILE, "ERROR"};
		File[] files = {duplicate, badCode, new File(dir, "missing.h"), dir};
		for (int i = 0; i < files.length; i++) {
			final File file = files[i];
			assertThrowsType(cases[2 * i], new Executable() {
				public void execute() throws Throwable {
					compiler.loadOpCodes(file, false);
				}
			});
			assertTrue(lastLogged(compiler).startsWith(cases[2 * i + 1]), lastLogged(compiler));
			assertTrue(lastLogged(compiler).contains(cases[2 * i]));
		}
		assertEquals("[number, SET]", compiler.getOpCodeNames().toString());
	}

	@Test
	public void editorTextSavedAndLoadedGivesTheSameFile() throws Exception {
		String text = "-global\n{\n\t//#Variables\n\tnumber a ; comment\n\n}\n";
		final DMCompiler compiler = new DMCompiler();
		compiler.loadInputCodeFromFile(write("in.dma", text));

		// as DMCompilerGUI: shown line by line, read back with the line breaks
		JTextArea editor = new JTextArea();
		for (String line: compiler.getCode(0)) {
			editor.append(line + "\n");
		}
		ArrayList<String> editorLines = new ArrayList<String>();
		for (int i = 0; i < editor.getLineCount(); i++) {
			int start = editor.getLineStartOffset(i);
			editorLines.add(editor.getText(start, editor.getLineEndOffset(i) - start));
		}
		compiler.loadInputCode(editorLines);
		final File out = new File(dir, "out.dma");
		compiler.saveCodeToFile(out, 0);
		assertEquals(text, new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));

		assertThrowsType(DMCompilerException.INPUT_FILE_NOT_FOUND, new Executable() {
			public void execute() throws Throwable {
				compiler.loadInputCodeFromFile(new File(dir, "missing.dma"));
			}
		});
		assertTrue(lastLogged(compiler).endsWith(DMCompilerException.INPUT_FILE_NOT_FOUND));
		assertEquals(editorLines.size(), compiler.getCode(0).size());
		assertThrowsType(DMCompilerException.CANNOT_ACCESS_TO_FILE, new Executable() {
			public void execute() throws Throwable {
				compiler.saveCodeToFile(dir, 0);
			}
		});
	}
}
