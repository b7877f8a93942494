import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** DM Serial Terminal, opened from the home window, against the board stand-in. */
class DMSerialTerminalTest {

	JFrame terminal;

	/** Writes or rewrites the value at the address with the button. */
	void write(String button, String address, String value) throws Exception {
		Gui.type(terminal, "Write Address:", address);
		Gui.type(terminal, "Write Data:", value);
		Gui.click(terminal, button);
	}

	/** Reads the address and waits for Read Data to show the value. */
	void read(String address, final String value) throws Exception {
		Gui.type(terminal, "Read Address:", address);
		Gui.click(terminal, "Read Data");
		Gui.waitFor("Read Data " + value, new Callable<Boolean>() {
			public Boolean call() {
				return Gui.field(terminal, "Read Data:").getText().equals(value);
			}
		});
	}

	/** Clicks the button and waits for the n-th text in the terminal area. */
	void clickAndWait(String button, final JTextArea area, final String text, final int n) throws Exception {
		Gui.click(terminal, button);
		Gui.waitFor(n + " x " + text, new Callable<Boolean>() {
			public Boolean call() {
				// The limit -1 keeps trailing empty parts, so n occurrences give n+1 parts even
				// when the text ends the area. The "." is escaped because split takes a regex.
				return area.getText().split(text.replace(".", "\\."), -1).length > n;
			}
		});
	}

	@Test
	void writesReadsErasesAndDisconnectsCleanly() throws Exception {
		String[] port = new String[1];
		Process board = Gui.start(port, "python3", "stubs/dm_board.py");
		// The terminal is opened from the home window, as a user would.
		JFrame home = DMSoftwareTest.home();
		try {
			Gui.click(home, "DM Serial Terminal");
			terminal = Gui.frame("DM Serial Terminal");
			JTextArea area = Gui.areas(terminal.getContentPane()).get(0);
			Gui.type(terminal, "Serial Port: ", port[0]);
			Gui.type(terminal, "Baud Rate: ", "9600");
			clickAndWait("Connect to DM", area, "Connecting...OK!", 1);

			// address 266 goes as the chars 1 and 10 (a line end), 200 as one byte
			write("Write Data", "266", "200");
			write("Write Data", "5", "7");
			read("266", "200");
			read("5", "7");
			// ReWrite replaces the value at an address already written.
			write("ReWrite Data", "266", "100");
			read("266", "100");
			Gui.click(terminal, "Erase All Data");
			// After erasing, every address reads 255.
			read("5", "255");

			clickAndWait("Disconnect DM", area, "Disconnecting...OK!", 1);
			// The area keeps earlier lines, so the second connect is the second
			// "Connecting...OK!".
			clickAndWait("Connect to DM", area, "Connecting...OK!", 2);
			clickAndWait("Disconnect DM", area, "Disconnecting...OK!", 2);
			// Reconnecting after a disconnect must log no ERROR.
			assertFalse(Gui.text(area).contains("ERROR"), Gui.text(area));
		} finally {
			board.destroy();
			Gui.disposeAll();
		}
	}
}
