/*
 * Opens DM Compiler and the other tools from the DMSoftware home window and drives the compiler.
 * The tests compile a source text, flash and verify a board run by the python board script over a
 * serial port, log mistakes, and save after a failed load. The compiler's text areas are taken by
 * index: 0 for the source, 1 for the compiled listing, 2 for the log. choose() queues its button
 * press on the event thread, so that a modal file chooser can be found and answered from the test
 * thread.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The home window and DM Compiler as the home window opens it. */
class DMSoftwareTest {

	/**
	 * Set by open(); the first test clicks on it again.
	 */
	JFrame home;

	/** Shows the home window as its main does. */
	static JFrame home() throws Exception {
		// Created and shown on the event thread; DMSerialTerminalTest opens its home window the
		// same way.
		return Gui.edt(new Callable<JFrame>() {
			public JFrame call() {
				DMSoftware home = new DMSoftware();
				home.setVisible(true);
				return home;
			}
		});
	}

	JFrame open(String button, String title) throws Exception {
		// Each call opens another home window.
		home = home();
		Gui.click(home, button);
		return Gui.frame(title);
	}

	@AfterEach
	void close() throws Exception {
		Gui.disposeAll();
	}

	@Test
	void homeWindowOpensTheThreeTools() throws Exception {
		// The class is compared, so a frame with the right title but of another class fails.
		assertEquals(DMCompilerGUI.class, open("DM Compiler", "DM Compiler").getClass());
		Gui.click(home, "DM Serial Terminal");
		assertEquals(DMSerialTerminalGUI.class, Gui.frame("DM Serial Terminal").getClass());
		Gui.click(home, "DM Design");
		assertEquals(DMDesignGUI.class, Gui.frame("D.M. Design").getClass());
	}

	@Test
	void compilesProgramsAndVerifiesTheBoard() throws Exception {
		String[] port = new String[1];
		Process board = Gui.start(port, "python3", "stubs/dm_board.py");
		try {
			JFrame compiler = open("DM Compiler", "DM Compiler");
			List<JTextArea> areas = Gui.areas(compiler.getContentPane());
			final JTextArea log = areas.get(2);
			Gui.setText(areas.get(0), "//global: global state\n-global\n{\n\t//#Variables\n\tnumber counter\n"
					+ "\tstring message\n\t//#Output\n\tLOAD_CONST_REGISTER counter,300\n\t//#Input\n\tJUMP next\n}\n"
					+ "//next: second state\n-next\n{\n\t//#Variables\n\tnumber local ; own register\n\t//#Output\n"
					+ "\tCOPY_REGISTER counter,local\n\tSEND_STRING message\n\tSET_LED 1\n\t//#Input\n"
					+ "\tJUMP_IF_ZERO local,global\n}\n");
			// counter takes register 0 and local register 1; 300 becomes the two bytes 1 and 44,
			// and the jump to next gives address 7.
			Gui.click(compiler, "Compile");
			// address, then byte code and parameters, as ComandiEN.h gives them
			assertEquals("0 1 0 1 44 \n4 16 0 7 \n7 2 0 1 \n10 5 0 \n12 3 1 \n14 17 1 0 0 \n", Gui.text(areas.get(1)));
			// Eighteen bytes: the last instruction starts at 14 and is 4 bytes long.
			Gui.waitText(log, "Compiled: 6 instructions, 18 bytes");

			Gui.type(compiler, "Serial Port:", port[0]);
			Gui.click(compiler, "Connect to DM");
			// Verify clicked while Program runs waits for it
			Gui.click(compiler, "Program");
			Gui.click(compiler, "Verify");
			Gui.waitText(log, "Flashed!");
			Gui.waitText(log, "Verified!");
			// The board holds the program just flashed, so the verify that waited for Program must
			// pass.
			assertFalse(Gui.text(log).contains("Verification failed"));

			Gui.click(compiler, "Disconnect DM");
			DMSerialCommLib serial = new DMSerialCommLib();
			serial.serialConnect(port[0], 9600);
			// Nineteen bytes: the 18 program bytes, then 255 at the first unused address.
			assertArrayEquals(new int[] {1, 0, 1, 44, 16, 0, 7, 2, 0, 1, 5, 0, 3, 1, 17, 1, 0, 0, 255}, Gui.flash(serial, 19));
			// Writes 45 over the 44 at address 3, with a two-byte address and a one-byte value, so
			// the next verify must fail there.
			serial.writeRawString("rw" + DMSerialCommLib.valueToChars(3, 2) + DMSerialCommLib.valueToChars(45, 1) + "\n");
			serial.serialDisconnect();

			Gui.click(compiler, "Connect to DM");
			Gui.click(compiler, "Verify");
			// The first run's "Verified!" is still in the log, so a second one marks the new run's
			// end.
			Gui.waitFor("second Verified!", new Callable<Boolean>() {
				public Boolean call() {
					return log.getText().indexOf("Verified!") != log.getText().lastIndexOf("Verified!");
				}
			});
			Gui.waitText(log, "Verification failed on byte 3 ");
		} finally {
			board.destroy();
		}
	}

	@Test
	void programLogsTheMistakes() throws Exception {
		JFrame compiler = open("DM Compiler", "DM Compiler");
		List<JTextArea> areas = Gui.areas(compiler.getContentPane());
		Gui.setText(areas.get(0), "-global\n{\n\t//#Output\n\tFLY 1\n}\n");
		Gui.click(compiler, "Program");
		// Program without a connection logs the serial error and also the compile error, with its
		// line, type and text separated by tabs.
		Gui.waitText(areas.get(2), "Error: Serial port is not connected");
		Gui.waitText(areas.get(2), "Line 4\t" + DMCompilerException.INSTR_OPCODE_NOT_RECOGNIZED + "\tFLY 1");
		Gui.type(compiler, "Baud Rate:", "fast");
		Gui.click(compiler, "Connect to DM");
		// The message includes COM4, still in the port field, and the parse error that "fast"
		// gives as a baud rate.
		Gui.waitText(areas.get(2), "Connecting to Serial COM4 (fastbps)...<font color='#FF0000'>ERROR!</font> (For input string: \"fast\")");
	}

	/** Presses the button later, since it may show a modal file chooser, which then picks the file. */
	static void choose(final JFrame frame, final String button, final File file) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Gui.press(Gui.find(frame.getRootPane(), button));
			}
		});
		// A null file is for a press that shows no chooser, such as Save once a file has been
		// chosen.
		if (file == null) {
			return;
		}
		// A one-element array, so the anonymous Callable can hand the chooser back.
		final JFileChooser[] chooser = new JFileChooser[1];
		Gui.waitFor("file chooser", new Callable<Boolean>() {
			public Boolean call() {
				chooser[0] = Gui.dialogContent(JFileChooser.class);
				return chooser[0] != null;
			}
		});
		Gui.edt(new Callable<Object>() {
			public Object call() {
				chooser[0].setSelectedFile(file);
				chooser[0].approveSelection();
				return null;
			}
		});
	}

	@Test
	void saveAfterAFailedLoadWritesTheLoadedFile(@TempDir final File dir) throws Exception {
		JFrame compiler = open("DM Compiler", "DM Compiler");
		JTextArea code = Gui.areas(compiler.getContentPane()).get(0);
		final File saved = new File(dir, "a.dma"), missing = new File(dir, "missing.dma");
		Gui.setText(code, "-global\n");
		choose(compiler, "Save", saved);
		// The missing file fails to load, and the log shows INPUT_FILE_NOT_FOUND.
		choose(compiler, "Load ...", missing);
		Gui.waitText(Gui.areas(compiler.getContentPane()).get(2), "(" + DMCompilerException.INPUT_FILE_NOT_FOUND + ")");
		Gui.setText(code, "-run\n");
		// Save now shows no chooser and writes back to a.dma, the file saved last, not the one
		// that failed to load.
		choose(compiler, "Save", null);
		Gui.waitFor("a.dma saved again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new String(Files.readAllBytes(saved.toPath())).equals("-run\n");
			}
		});
		// The failed load did not create the missing file.
		assertFalse(missing.exists());
	}
}
