import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project jobs of D.M. Design through DMFileExtract, as DMDesignGUI and its windows use it. */
public class DMFileExtractTest {

	@TempDir
	Path dir;
	DMFileExtract userFile;
	File project;
	/** What the dialogs answered by answer() showed: "type title: message". */
	List<String> shown = new ArrayList<String>();

	static final List<String> GLOBAL = Arrays.asList("//global: global state", "-global", "{",
			"\t//#Variables", "\t//#Output", "\t//#Input", "}");

	@BeforeEach
	void newProject() throws Exception {
		userFile = new DMFileExtract(new DMCompiler());
		project = dir.resolve("p.dma").toFile();
		userFile.CreateProject(project);
	}

	/** Answers the next dialogs from a helper thread: each text is typed into an input dialog and
	 * confirmed; a message dialog is confirmed. Returns once all have been answered. */
	Thread answer(final String... texts) {
		Thread t = new Thread() {
			public void run() {
				for (int n = 0; n < texts.length; n++) {
					JDialog dialog = null;
					while (dialog == null) {
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing()) {
								dialog = (JDialog) w;
							}
						}
						try { Thread.sleep(20); } catch (InterruptedException e) { return; }
					}
					final JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
					shown.add(pane.getMessageType() + " " + dialog.getTitle() + ": " + pane.getMessage());
					final String text = texts[n];
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (pane.getWantsInput()) {
									pane.setInputValue(text);
								}
								pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
							}
						});
						while (dialog.isShowing()) {
							Thread.sleep(20);
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	void load(String... lines) throws Exception {
		Files.write(project.toPath(), Arrays.asList(lines));
		userFile.LoadProject(project);
	}

	List<String> block(String name, String comment) {
		return Arrays.asList("", "//" + name + ": " + comment, "-" + name, "{", "\t//#Variables",
				"\t//#Output", "\t//#Input", "}");
	}

	List<String> concat(List<String> a, List<String> b) {
		ArrayList<String> all = new ArrayList<String>(a);
		all.addAll(b);
		return all;
	}

	@Test
	void newProjectHoldsTheGlobalState() throws Exception {
		assertEquals(GLOBAL, Files.readAllLines(project.toPath()));
		assertEquals(GLOBAL, userFile.codeList());
		assertEquals(Arrays.asList("global"), userFile.stateList());
		assertEquals(Arrays.asList("global state"), userFile.commentList());
	}

	@Test
	void openEditSaveAndReload() throws Exception {
		assertNull(new DMFileExtract(new DMCompiler()).SaveProject());
		load("-a", "{", "}");
		userFile.codeList().add("; end");
		assertEquals(project, userFile.SaveProject());
		assertEquals(Arrays.asList("-a", "{", "}", "; end"), Files.readAllLines(project.toPath()));
		userFile.codeList().clear();
		userFile.ReloadProject();
		assertEquals(Arrays.asList("-a", "{", "}", "; end"), userFile.codeList());
		assertEquals(Arrays.asList(""), userFile.commentList());
	}

	@Test
	void createNewStateAppendsTheBlockOrWarns() throws Exception {
		Thread t = answer("run", "main loop");
		userFile.CreateNewState();
		t.join(5000);
		assertEquals(concat(GLOBAL, block("run", "main loop")), userFile.codeList());
		t = answer("run", "", " ", "");
		userFile.CreateNewState();
		userFile.CreateNewState();
		t.join(5000);
		assertEquals(Arrays.asList("3 D.M. Design: State name:", "3 D.M. Design: State comment:",
				"3 D.M. Design: State name:", "2 Warning Message!: This State Name alredy exist, please chang State Name!",
				"3 D.M. Design: State name:", "2 Warning Message!: Insert State Name!"), shown);
		assertEquals(Arrays.asList("global", "run"), userFile.stateList());
	}

	@Test
	void modifyStateRenamesNameAndComment() throws Exception {
		load("//a: old", "-a", "{", "}", "-b ; no comment", "{", "}");
		Thread t = answer("c", "new", "d", "");
		userFile.ModifyState("a");
		userFile.ModifyState("b");
		t.join(5000);
		assertEquals(Arrays.asList("//c: new", "-c", "{", "}", "//d: ", "-d", "{", "}"), userFile.codeList());
		assertEquals(Arrays.asList("c", "d"), userFile.stateList());
	}

	@Test
	void copyStateInsertsARenamedCopyAfterTheBlock() throws Exception {
		load("//a: first", "-a", "{", "\tJUMP b", "}", "-b", "{", "}");
		Thread t = answer("a2");
		userFile.CopyState(userFile.stateCodePosition().get("a").intValue());
		t.join(5000);
		assertEquals(Arrays.asList("//a: first", "-a", "{", "\tJUMP b", "}", "", "//a2: first", "-a2", "{",
				"\tJUMP b", "}", "-b", "{", "}"), userFile.codeList());
	}

	@Test
	void removeStateDropsCommentAndBlock() throws Exception {
		load("//a: first", "-a", "{", "}", "", "//b: second", "-b", "{", "\tJUMP a", "}", "-c", "{", "}");
		userFile.RemoveState("b");
		assertEquals(Arrays.asList("//a: first", "-a", "{", "}", "-c", "{", "}"), userFile.codeList());
		assertEquals(Integer.valueOf(4), userFile.stateCodePosition().get("c"));
	}

	@Test
	void moveStatesSwapsBlocksWithNeighboursButNotAtTheEnds() throws Exception {
		load("//a: x", "-a", "{", "}", "", "-b", "{", "}", "//c: z", "-c", "{", "}");
		List<String> before = new ArrayList<String>(userFile.codeList());
		userFile.moveUpState(0);
		userFile.moveDownState(2);
		assertEquals(before, userFile.codeList());
		userFile.moveDownState(0);
		assertEquals(Arrays.asList("-b", "{", "}", "", "//a: x", "-a", "{", "}", "//c: z", "-c", "{", "}"),
				userFile.codeList());
		userFile.moveUpState(2);
		assertEquals(Arrays.asList("b", "c", "a"), userFile.stateList());
		assertEquals(Arrays.asList("", "z", "x"), userFile.commentList());
		assertEquals(Arrays.asList(Long.valueOf(0), Long.valueOf(1), Long.valueOf(2)), userFile.stateListPosition());
	}

	@Test
	void jumpListsFollowTheJ16ParametersOfTheInputSection() throws Exception {
		DMCompiler compiler = new DMCompiler();
		compiler.loadOpCodes(new File("ComandiEN.h"), false);
		userFile = new DMFileExtract(compiler);
		userFile.CreateProject(project);
		userFile.codeList().addAll(Arrays.asList("-wait", "{", "\t//#Variables", "\tnumber counter",
				"\t//#Output", "\tJUMP global", "\t//#Input", "\t; JUMP global", "\tJUMP_IF_ZERO counter, global // back",
				"\tJUMP wait", "}"));
		assertEquals(Arrays.asList("global", "wait"), userFile.stateJumpList().get("wait"));
		assertEquals(Arrays.asList("1", "1"), userFile.stateJumpListType().get("wait"));
		assertEquals(new ArrayList<String>(), userFile.stateJumpList().get("global"));
		assertEquals(new ArrayList<String>(), userFile.stateJumpListType().get("global"));
	}
}
