/*
 * Drives the D.M. Design window through its Swing components. Each test gets a fresh window from
 * design(), edits a project through toolbar labels and dialogs, and checks the diagram by reading
 * the text of its JTextPane blocks. click() queues a label press on the event thread while a
 * Gui.answer thread fills the dialogs it opens and records each one in shown, so the answers must
 * come in the order the prompts appear. The second test writes a project file by hand, starts the
 * python board script, and checks both the compiled listing and the bytes read back from the
 * board.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D.M. Design's editor jobs through its window. */
class DMDesignGUITest {

	/**
	 * JUnit gives each test its own empty folder, and the projects are created in it.
	 */
	@TempDir
	File dir;
	/**
	 * The window the helpers act on; show() replaces it, so after a second show() every click and
	 * open goes to the newest window.
	 */
	JFrame design;
	/**
	 * One list for the whole test, so an assertion sees the dialogs of every earlier click, in the
	 * order they appeared.
	 */
	List<String> shown = new ArrayList<String>();

	/** Shows D.M. Design as its main does. */
	static DMDesignGUI design() throws Exception {
		// Built and shown on the event thread, and Gui.edt hands back the Callable's result.
		return Gui.edt(new Callable<DMDesignGUI>() {
			public DMDesignGUI call() {
				DMDesignGUI gui = new DMDesignGUI(new DMSerialCommLib(), new DMCompiler());
				gui.setVisible(true);
				return gui;
			}
		});
	}

	@BeforeEach
	void show() throws Exception {
		design = design();
	}

	@AfterEach
	void close() throws Exception {
		Gui.disposeAll();
	}

	/** The diagram's panel, empty before a project is shown. */
	Container panel() {
		// Found through a "Copy state" component, whose parent is the diagram panel; before that
		// exists, an empty Container gives the callers zero components instead of null.
		Component label = Gui.find(design.getRootPane(), "Copy state");
		return label == null ? new Container() : label.getParent();
	}

	/** Waits until the diagram's block texts, "|"-joined in drawing order (jumps before their state), are the text. */
	void waitDiagram(final String text) throws Exception {
		// Polled, not checked once, since the diagram is redrawn after the click has been queued.
		Gui.waitFor("diagram " + text, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String all = "";
				for (Component c : panel().getComponents()) {
					if (c instanceof JTextPane) {
						JTextPane p = (JTextPane) c;
						// Runs of whitespace, including non-breaking spaces, become one space, so
						// a block reading "global", a line break, then "global state" compares as
						// "global global state"; empty panes add nothing, which is why the joined
						// string is compared with "|" + text.
						String s = p.getDocument().getText(0, p.getDocument().getLength()).replaceAll("[\\s\u00a0]+", " ").trim();
						all += s.isEmpty() ? "" : "|" + s;
					}
				}
				return all.equals("|" + text);
			}
		});
	}

	/** Clicks the n-th label with the tooltip (toolbar, then the states drawn); answers its dialogs. */
	void click(final String tooltip, final int n, String... answers) throws Exception {
		// Started before the press, so it is ready for the first dialog; each answer goes to the
		// next dialog in turn.
		Thread t = Gui.answer(shown, answers);
		// not waited for: a dialog too many would block the event thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List<Component> labels = new ArrayList<Component>();
				// Toolbar labels are listed before the diagram's, so n counts across both: "Add
				// state" 0 is the toolbar's, while per-state buttons are picked by their state's
				// place in drawing order.
				List<Component> all = new ArrayList<Component>(Arrays.asList(design.getContentPane().getComponents()));
				all.addAll(Arrays.asList(panel().getComponents()));
				for (Component c : all) {
					if (tooltip.equals(((JComponent) c).getToolTipText())) {
						labels.add(c);
					}
				}
				Gui.press(labels.get(n));
			}
		});
		// A join that times out does not fail the test; the waitDiagram or assertion after it
		// does.
		t.join(5000);
	}

	/** Opens the project through "Open project" and waits for its diagram. */
	void open(final File file, String diagram) throws Exception {
		Gui.click(design, "Open project");
		final JFrame frame = Gui.frame("D.M. Design - Open Project");
		Gui.edt(new Callable<Object>() {
			public Object call() {
				// The chooser is expected as the first child of the open-project frame's content
				// pane.
				JFileChooser chooser = (JFileChooser) frame.getContentPane().getComponent(0);
				chooser.setSelectedFile(file);
				chooser.approveSelection();
				return null;
			}
		});
		// Returns only after the opened file's blocks are drawn.
		waitDiagram(diagram);
	}

	/** Creates the project name.dma in the folder with "Create new project". */
	static void newProject(JFrame design, File folder, String name) throws Exception {
		Gui.click(design, "Create new project");
		JFrame window = Gui.frame("D.M. Design - New Project");
		Gui.type(window, "Folder:", folder.getPath());
		Gui.type(window, "Project name:", name);
		Gui.click(window, "Create");
	}

	@Test
	void editsStatesSavesAndOpensTheProject() throws Exception {
		newProject(design, dir, "p");
		// A new project holds just the global state.
		waitDiagram("global global state");
		// Each add answers the name dialog and then the comment dialog; "Add state" has only the
		// toolbar label, so index 0.
		click("Add state", 0, "run", "main loop");
		click("Add state", 0, "stop", "end");
		// With an empty name, the comment dialog never shows and a warning follows instead, as the
		// next assertion records.
		click("Add state", 0, "", ""); // no name: a warning and no change
		assertEquals(Arrays.asList("3 D.M. Design: State name:", "3 D.M. Design: State comment:",
				"3 D.M. Design: State name:", "3 D.M. Design: State comment:",
				"3 D.M. Design: State name:", "2 Warning Message!: Insert State Name!"), shown);
		waitDiagram("global global state|run main loop|stop end");

		// Index 1 is run, the second state drawn, which becomes go with comment first.
		click("Modify name and comment state", 1, "go", "first");
		waitDiagram("global global state|go first|stop end");
		click("Copy state", 1, "go2");
		waitDiagram("global global state|go first|go2 first|stop end");
		// Index 2 is go2, the copy just made.
		click("Delete state", 2);
		waitDiagram("global global state|go first|stop end");
		// go, at index 1, moves below stop.
		click("Move down state", 1);
		waitDiagram("global global state|stop end|go first");
		// Index 1 is now stop, which moves above global.
		click("Move up state", 1);
		waitDiagram("stop end|global global state|go first");

		Gui.click(design, "Save project");
		// Every state gets the same empty section skeleton; states are saved in diagram order,
		// each after its "//name: comment" line, and each one after the first follows a blank
		// line.
		String body = "{\n\t//#Variables\n\t//#Output\n\t//#Input\n}\n";
		assertEquals("//stop: end\n-stop\n" + body + "\n//global: global state\n-global\n" + body
				+ "\n//go: first\n-go\n" + body, new String(Files.readAllBytes(new File(dir, "p.dma").toPath())));
		// The @BeforeEach method, called directly: design now refers to a second window, while the
		// first stays open until close().
		show(); // a new window opens the saved file
		open(new File(dir, "p.dma"), "stop end|global global state|go first");
	}

	@Test
	void compilesTheProjectAndProgramsTheBoard() throws Exception {
		File file = new File(dir, "jump.dma");
		// global loads 258 into counter and jumps to run; run sets the LED, jumps back to global
		// when counter is zero, and otherwise loops.
		Files.write(file.toPath(), Arrays.asList("-global", "{", "\t//#Variables", "\tnumber counter",
				"\t//#Output", "\tLOAD_CONST_REGISTER counter,258", "\t//#Input", "\tJUMP run", "}",
				"-run", "{", "\t//#Variables", "\t//#Output", "\tSET_LED 1", "\t//#Input",
				"\tJUMP_IF_ZERO counter,global", "\tJUMP run", "}"));
		String[] port = new String[1];
		// port[0] is used afterwards as the board's serial port.
		Process board = Gui.start(port, "python3", "stubs/dm_board.py");
		try {
			// With no comment lines, a block shows just the state name, and jump blocks come
			// before their state: global's jump "run", then "global", then run's jumps "global"
			// and "run", then "run".
			open(file, "run|global|global|run|run");
			Gui.click(design, "Compile code and program Board");
			JFrame compiler = Gui.frame("DM Compiler");
			List<JTextArea> areas = Gui.areas(compiler.getContentPane());
			// address, then: 0x01 counter (register 0) 258; 0x10 run (address 7); 0x03 1;
			// 0x11 counter global (address 0); 0x10 run
			assertEquals("0 1 0 1 2 \n4 16 0 7 \n7 3 1 \n9 17 0 0 0 \n13 16 0 7 \n", Gui.text(areas.get(1)));
			Gui.type(compiler, "Serial Port:", port[0]);
			Gui.click(compiler, "Connect to DM");
			Gui.click(compiler, "Program");
			Gui.waitText(areas.get(2), "Flashed!");
			Gui.click(compiler, "Disconnect DM");
			DMSerialCommLib serial = new DMSerialCommLib();
			serial.serialConnect(port[0], 9600);
			// Seventeen bytes are read: the 16 program bytes, 0 to 15, then 255 at the first
			// address the program does not use.
			assertArrayEquals(new int[] {1, 0, 1, 2, 16, 0, 7, 3, 1, 17, 0, 0, 0, 16, 0, 7, 255}, Gui.flash(serial, 17));
			serial.serialDisconnect();
		} finally {
			// In finally, so the board process is stopped even when an assertion fails.
			board.destroy();
		}
	}
}
