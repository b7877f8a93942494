import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The add-instruction job: DMCodeWindow opens DMCommandWindow, which writes the project file. */
class DMCodeWindowTest {

	static final File TABLE = new File("ComandiEN.h");

	@TempDir
	File dir;

	private File project;
	private byte[] table;
	private DMFileExtract userFile;
	private DMCodeWindow window;

	/** The command table gets separator lines, as a table may have. */
	@BeforeEach
	void separators() throws Exception {
		table = Files.readAllBytes(TABLE.toPath());
		Files.write(TABLE.toPath(), ("//////////\n;;;;\n" + new String(table, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
	}

	@AfterEach
	void restoreTable() throws Exception {
		Files.write(TABLE.toPath(), table);
	}

	@Test
	void addsChangesAndJumpsInTheStateBlock() throws Exception {
		project = new File(dir, "app.dma");
		final DMCompiler compiler = new DMCompiler();
		compiler.loadOpCodes(TABLE, false);
		userFile = new DMFileExtract(compiler);
		userFile.CreateProject(project);
		FileWriter out = new FileWriter(project, true);
		String[] states = {"next", "done"};
		for (int i = 0; i < states.length; i++) {
			out.write("\n//" + states[i] + ": a state\n-" + states[i] + "\n{\n\t//#Variables\n\t//#Output\n\t//#Input\n}\n");
		}
		out.close();
		userFile.ReloadProject();
		final DMDesignGUI[] gui = new DMDesignGUI[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// As DMDesignGUI.LoadInternalState opens it.
				gui[0] = new DMDesignGUI(new DMSerialCommLib(), compiler);
				window = new DMCodeWindow();
				window.FileCode(userFile);
				window.StateList(userFile.stateList());
				window.FileArgument("next");
				window.NameFatherWindow(gui[0]);
				window.LoadCommandButton();
				window.LoadCode();
				window.setVisible(true);
			}
		});

		Gui.click(window, "number");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<Component> fields = find(commandWindow(), JTextField.class);
				((JTextField) fields.get(0)).setText("counter");
				((JTextField) fields.get(1)).setText("5");
			}
		});
		Gui.click(commandWindow(), "Add Instruction");
		waitShown("LOAD_CONST_REGISTER counter,5");
		assertTrue(shown().contains("number counter"));
		assertEquals("\tnumber counter", after("\t//#Variables"));
		assertEquals("\tLOAD_CONST_REGISTER counter,5", after("\t//#Output"));

		// A double-click on an Output line replaces it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JList<?> list = (JList<?>) find(window, JList.class).get(0);
				Point p = list.indexToLocation(shown().indexOf("LOAD_CONST_REGISTER counter,5"));
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 2, false));
				((JTextField) find(commandWindow(), JTextField.class).get(0)).setText("7");
			}
		});
		Gui.click(commandWindow(), "Add Instruction");
		waitShown("LOAD_CONST_REGISTER counter,7");
		assertEquals("\tLOAD_CONST_REGISTER counter,7", after("\t//#Output"));
		assertFalse(read().contains("\tLOAD_CONST_REGISTER counter,5"));

		// A jump goes to the Input section.
		Gui.click(window, "JUMP");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((Choice) find(commandWindow(), Choice.class).get(0)).select("done");
			}
		});
		Gui.click(commandWindow(), "Add Instruction");
		waitShown("JUMP done");
		assertEquals("\tJUMP done", after("\t//#Input"));
		assertEquals("[done]", userFile.stateJumpList().get("next").toString());

		// A string parameter while no string is declared: a warning, and nothing is written.
		List<String> dialogs = new ArrayList<String>();
		Thread answer = Gui.answer(dialogs, "");
		Gui.click(window, "SEND_STRING");
		Gui.click(commandWindow(), "Add Instruction");
		answer.join(5000);
		assertEquals("[3 D.M. Design: Null selection! Check selections.]", dialogs.toString());
		assertFalse(read().toString().contains("SEND_STRING"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				commandWindow().dispose();
				window.dispose();
				gui[0].dispose();
			}
		});
	}

	/** The line after the given marker of the "next" block in the project file. */
	private String after(String marker) throws Exception {
		List<String> lines = read();
		int start = lines.indexOf("-next");
		return lines.get(lines.subList(start, lines.size()).indexOf(marker) + start + 1);
	}

	private List<String> read() throws Exception {
		return Files.readAllLines(project.toPath(), StandardCharsets.ISO_8859_1);
	}

	/** The trimmed lines the code window shows. */
	private List<String> shown() {
		JList<?> list = (JList<?>) find(window, JList.class).get(0);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			lines.add(list.getModel().getElementAt(i).toString().trim());
		}
		return lines;
	}

	/** Waits for the command window to close and the code window to show the line. */
	private void waitShown(final String line) throws Exception {
		final boolean[] seen = new boolean[1];
		for (int i = 0; i < 50 && !seen[0]; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					seen[0] = shown().contains(line);
				}
			});
		}
		assertTrue(seen[0], line + " not shown: " + read());
	}

	private static DMCommandWindow commandWindow() {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof DMCommandWindow && frames[i].isShowing()) {
				return (DMCommandWindow) frames[i];
			}
		}
		return null;
	}

	private static List<Component> find(Container container, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component child = container.getComponent(i);
			if (type.isInstance(child)) {
				found.add(child);
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
