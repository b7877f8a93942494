/*
 * Calls DMFileExtract directly rather than through the window, on a project file that each test
 * creates fresh with CreateProject in a temporary folder. load() overwrites that file and reloads
 * it; codeList() then holds its lines, and the state, comment and position lists are derived from
 * them. Methods that ask through JOptionPane run on the event thread while Gui.answer fills their
 * dialogs, and the records in shown are compared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of DMFileExtract's state edits and jump lists that DMDesignGUITest does not reach. */
public class DMFileExtractTest {

	@TempDir
	Path dir;
	DMFileExtract userFile;
	File project;
	/** What the dialogs answered by Gui.answer showed: "type title: message". */
	List<String> shown = new ArrayList<String>();

	/**
	 * What CreateProject writes: the global state's comment line, its marker and an empty section
	 * block.
	 */
	static final List<String> GLOBAL = Arrays.asList("//global: global state", "-global", "{",
			"\t//#Variables", "\t//#Output", "\t//#Input", "}");

	@BeforeEach
	void newProject() throws Exception {
		userFile = new DMFileExtract(new DMCompiler());
		project = dir.resolve("p.dma").toFile();
		userFile.CreateProject(project);
	}

	void load(String... lines) throws Exception {
		Files.write(project.toPath(), Arrays.asList(lines));
		userFile.LoadProject(project);
	}

	@Test
	void createNewStateWarnsOnAnExistingName() throws Exception {
		Thread t = Gui.answer(shown, "global", "");
		// on the event thread, as the program asks: a dialog shown from another thread can be
		// answered before it has started waiting, and then waits for ever
		Gui.edt(new Callable<Object>() {
			public Object call() {
				userFile.CreateNewState();
				return null;
			}
		});
		t.join(5000);
		assertEquals(Arrays.asList("3 D.M. Design: State name:",
				"2 Warning Message!: This State Name alredy exist, please chang State Name!"), shown);
		// The name is refused, so the project is unchanged.
		assertEquals(GLOBAL, userFile.codeList());
	}

	@Test
	void modifyStateRenamesNameAndComment() throws Exception {
		// b has no comment line, and text follows its name after ';' on the marker line.
		load("//a: old", "-a", "{", "}", "-b ; no comment", "{", "}");
		// Answers pair up: c and new for a, then d and an empty comment for b.
		Thread t = Gui.answer(shown, "c", "new", "d", "");
		Gui.edt(new Callable<Object>() {
			public Object call() {
				userFile.ModifyState("a");
				userFile.ModifyState("b");
				return null;
			}
		});
		t.join(5000);
		// b gains a "//d: " line with an empty comment, and the text after ';' on its marker line
		// is dropped.
		assertEquals(Arrays.asList("//c: new", "-c", "{", "}", "//d: ", "-d", "{", "}"), userFile.codeList());
		assertEquals(Arrays.asList("c", "d"), userFile.stateList());
	}

	@Test
	void removeStateDropsCommentAndBlock() throws Exception {
		load("//a: first", "-a", "{", "}", "", "//b: second", "-b", "{", "\tJUMP a", "}", "-c", "{", "}");
		// b's comment line, its block and the blank line before it all go.
		userFile.RemoveState("b");
		assertEquals(Arrays.asList("//a: first", "-a", "{", "}", "-c", "{", "}"), userFile.codeList());
		// c's marker is now at index 4 of codeList.
		assertEquals(Integer.valueOf(4), userFile.stateCodePosition().get("c"));
	}

	@Test
	void moveStatesSwapsBlocksWithNeighboursButNotAtTheEnds() throws Exception {
		load("//a: x", "-a", "{", "}", "", "-b", "{", "}", "//c: z", "-c", "{", "}");
		List<String> before = new ArrayList<String>(userFile.codeList());
		// The first state cannot move up and the last cannot move down, so neither call changes
		// anything.
		userFile.moveUpState(0);
		userFile.moveDownState(2);
		assertEquals(before, userFile.codeList());
		userFile.moveDownState(0);
		// a's block, with its comment line, swaps with b's; the blank line stays at index 3,
		// between them.
		assertEquals(Arrays.asList("-b", "{", "}", "", "//a: x", "-a", "{", "}", "//c: z", "-c", "{", "}"),
				userFile.codeList());
		// c moves above a, giving b, c, a.
		userFile.moveUpState(2);
		assertEquals(Arrays.asList("b", "c", "a"), userFile.stateList());
		assertEquals(Arrays.asList("", "z", "x"), userFile.commentList());
		assertEquals(Arrays.asList(Long.valueOf(0), Long.valueOf(1), Long.valueOf(2)), userFile.stateListPosition());
	}

	@Test
	void jumpListsFollowTheJ16ParametersOfTheInputSection() throws Exception {
		DMCompiler compiler = new DMCompiler();
		// Opcodes are loaded from ComandiEN.h, so that the jump parameters of each instruction can
		// be told.
		compiler.loadOpCodes(new File("ComandiEN.h"), false);
		userFile = new DMFileExtract(compiler);
		userFile.CreateProject(project);
		// Appended straight to codeList with no reload, so the jump lists are worked out from the
		// current lines.
		userFile.codeList().addAll(Arrays.asList("-wait", "{", "\t//#Variables", "\tnumber counter",
				"\t//#Output", "\tJUMP global", "\t//#Input", "\t; JUMP global", "\tJUMP_IF_ZERO counter, global // back",
				"\tJUMP wait", "}"));
		// Only the Input section counts, and the line after ';' is skipped: wait jumps to global
		// through JUMP_IF_ZERO, despite the "// back" tail, and to itself.
		assertEquals(Arrays.asList("global", "wait"), userFile.stateJumpList().get("wait"));
		assertEquals(Arrays.asList("1", "1"), userFile.stateJumpListType().get("wait"));
		// A state with no jumps gets empty lists, not null.
		assertEquals(new ArrayList<String>(), userFile.stateJumpList().get("global"));
		assertEquals(new ArrayList<String>(), userFile.stateJumpListType().get("global"));
	}
}
