/*
 * Exercises D.M. Design's store login, upload, settings and version check against a local HTTP
 * server started from stubs/dm_store.py. Each test saves html/settings.txt and html/data.txt first
 * and restores them afterwards, because the program reads and writes these files in the working
 * folder. open() rewrites settings.txt so that its store address points at the local server. Pages
 * are driven by setting a JEditorPane's URL and waiting for a newly loaded document with the
 * expected text. The version check is watched through reflection on a private timer.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D.M. Design's store, settings and version check, through its windows, against the store stand-in. */
class DMDesignStoreTest {

	/**
	 * Relative paths, so the tests must run from the folder that holds html/.
	 */
	static final File SETTINGS = new File("html/settings.txt"), DATA = new File("html/data.txt");
	/** A password that a URL must carry encoded. */
	static final String PASS = "se cr+t#";

	@TempDir
	Path dir;
	/**
	 * The contents from before the test; data stays null when data.txt did not exist, so
	 * restoreFiles deletes the file instead of writing it.
	 */
	byte[] settings, data;
	/**
	 * Every server process started; the version test starts two.
	 */
	List<Process> stores = new ArrayList<Process>();
	String url;
	DMDesignGUI main;
	JOptionPane pane;
	/**
	 * The document shown before the last go(), so waitPage can ignore a page that was already
	 * there.
	 */
	Object before;

	@BeforeEach
	void keepFiles() throws Exception {
		settings = Files.readAllBytes(SETTINGS.toPath());
		data = DATA.exists() ? Files.readAllBytes(DATA.toPath()) : null;
		// Each test starts without data.txt, so its existence can show whether a login was kept.
		DATA.delete();
	}

	@AfterEach
	void restoreFiles() throws Exception {
		try {
			Gui.edt(new Callable<Object>() {
				public Object call() {
					for (Window w : Window.getWindows()) {
						// Timers that reload pages are stopped before the windows go, so none
						// fires for a disposed window.
						Timer t = w instanceof DMStore ? ((DMStore) w).timerReadHtml : w instanceof Login ? ((Login) w).timerReadHtml : null;
						if (t != null) {
							t.stop();
						}
					}
					return null;
				}
			});
			Gui.disposeAll();
		} finally {
			// In finally, so the servers stop and the files are restored even when closing windows
			// throws.
			for (Process p : stores) {
				p.destroy();
			}
			Files.write(SETTINGS.toPath(), settings);
			if (data != null) {
				Files.write(DATA.toPath(), data);
			} else {
				DATA.delete();
			}
		}
	}

	/** Starts the store stand-in serving the version, points the settings at it, opens D.M. Design. */
	DMDesignGUI open(String version) throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed so the python server can
		// bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// The script gets the port, the version to report, the user:password pair, and the folder
		// that receives uploads.
		stores.add(Gui.start(new String[1], "python3", "stubs/dm_store.py", "" + port, version, "anna:" + PASS, dir.resolve("up").toString()));
		url = "http://localhost:" + port + "/";
		// settings.txt holds the site address, then the store address; only the store address
		// points at the server.
		Files.write(SETTINGS.toPath(), ("http://localhost/\n" + url + "\n").getBytes());
		// Kept in main as well as returned, for the tests and waitCheck.
		return main = DMDesignGUITest.design();
	}

	/** Shows the store page, as a followed link or a sent form does. */
	void go(final JEditorPane html, final String page) throws Exception {
		Gui.edt(new Callable<Object>() {
			public Object call() throws Exception {
				before = html.getDocument();
				// setPage replaces the document once the page has loaded, which is what waitPage
				// waits for.
				html.setPage(new URL(url + page));
				return null;
			}
		});
	}

	/** Waits until a page newer than the one go() left holds the text (tags left out). */
	void waitPage(final JEditorPane html, final String text) throws Exception {
		Gui.waitFor("page with " + text, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The identity check matters because both login pages contain "Sign in to the
				// store", so only a newly loaded document counts.
				return html.getDocument() != before && html.getDocument().getText(0, html.getDocument().getLength()).contains(text);
			}
		});
	}

	@Test
	void signsInUploadsListsAndSignsOut() throws Exception {
		open("0.7");
		DMDesignGUITest.newProject(main, dir.toFile(), "Blink");
		// A .dmi file holds the app name and then the description, as the settings test also
		// shows.
		Files.write(dir.resolve("Blink.dmi"), "Blink\nBlinks the LED\n".getBytes());
		// All 256 byte values, so the upload must carry binary data unchanged.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(dir.resolve("pic.png"), bytes);
		// Carriage return, line feed, a zero and 255, which must also arrive byte for byte.
		Files.write(dir.resolve("att.bin"), new byte[] {'-', 13, 10, 0, (byte) 255});

		Gui.click(main, "Upload App to Store");
		JEditorPane login = ((Login) Gui.frame("D.M. Design - Login to Store")).htmlPane;
		waitPage(login, "Sign in to the store");
		// A wrong password leads back to the sign-in page and writes no data.txt.
		go(login, "login.php?user=anna&pass=wrong");
		waitPage(login, "Sign in to the store");
		assertFalse(DATA.exists());
		go(login, "login.php?user=anna&pass=" + URLEncoder.encode(PASS, "UTF-8"));
		JEditorPane store = ((DMStore) Gui.frame("D.M. Design - Upload Store")).htmlPane;
		// Checked right after the store window is found, with no wait.
		assertTrue(DATA.exists());
		waitPage(store, "Welcome anna");

		// A file outside the project's folder: nothing is uploaded, and the page shows why.
		go(store, "upload.php?image=" + dir.resolve("pic.png") + "&attach=" + new File("pom.xml").getAbsolutePath() + "&name=Blink");
		waitPage(store, "must be in the project folder");
		assertFalse(Files.exists(dir.resolve("up")));
		go(store, "upload.php?image=" + dir.resolve("pic.png") + "&attach=" + dir.resolve("att.bin") + "&name=Blink");
		waitPage(store, "Welcome anna");
		for (String name : new String[] {"Blink.dma", "Blink.dmi", "pic.png", "att.bin"}) {
			// All four files, the project and .dmi included, arrive under up/<user>/<app name>.
			assertArrayEquals(Files.readAllBytes(dir.resolve(name)), Files.readAllBytes(dir.resolve("up/anna/Blink/" + name)), name);
		}
		Gui.click(main, "My Store");
		// My Store lists the app with its files sorted by name.
		waitPage(((MyStore) Gui.frame("D.M. Design - My Store")).htmlPane, "Blink: Blink.dma, Blink.dmi, att.bin, pic.png");

		go(store, "logout.php");
		waitPage(store, "Sign in to the store");
		// Signing out removes data.txt again.
		assertFalse(DATA.exists());
	}

	@Test
	void settingsAndAppSettingsAreSaved() throws Exception {
		open("0.7");
		Gui.click(main, "Change settings");
		JFrame window = Gui.frame("D.M. Design - Settings");
		// The dialog shows the store address that open() wrote.
		assertEquals(url, Gui.text(Gui.field(window, "Store address:")));
		Gui.type(window, "Site address:", "http://localhost:1/");
		Gui.type(window, "Store address:", "http://localhost:2/");
		Gui.click(window, "Save");
		// Saved as two lines: the site address, then the store address.
		assertEquals(Arrays.asList("http://localhost:1/", "http://localhost:2/"), Files.readAllLines(SETTINGS.toPath()));

		DMDesignGUITest.newProject(main, dir.toFile(), "Blink");
		Gui.click(main, "Change App settings");
		window = Gui.frame("D.M. Design - App Settings");
		Gui.type(window, "App name:", "Blink");
		Gui.type(window, "Description:", "Blinks the LED");
		Gui.click(window, "Save");
		assertEquals(Arrays.asList("Blink", "Blinks the LED"), Files.readAllLines(dir.resolve("Blink.dmi")));
		Gui.click(main, "Change App settings");
		// A reopened dialog reads the description back from Blink.dmi.
		assertEquals("Blinks the LED", Gui.text(Gui.field(Gui.frame("D.M. Design - App Settings"), "Description:")));
	}

	/** Waits until the main window's version check has read the served version. */
	void waitCheck() throws Exception {
		// timerReadVersion is private, hence reflection; the check counts as done once its timer
		// stops.
		final Field timer = DMDesignGUI.class.getDeclaredField("timerReadVersion");
		timer.setAccessible(true);
		final DMDesignGUI gui = main;
		Gui.waitFor("the version check", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !((Timer) timer.get(gui)).isRunning();
			}
		});
	}

	/** Finds the option pane of a showing dialog. */
	final Callable<Boolean> dialogShown = new Callable<Boolean>() {
		public Boolean call() {
			// Kept in the field, so the test can read the pane and answer it.
			pane = Gui.optionPane();
			return pane != null;
		}
	};

	@Test
	void versionCheckOffersOnlyAnotherVersion() throws Exception {
		open("0.7");
		waitCheck();
		// With the same version served, the check ends without a dialog.
		assertFalse(Gui.edt(dialogShown));

		// A second window, checking against a server that reports 0.8; the first window stays
		// open.
		open("0.8");
		Gui.waitFor("the new version dialog", dialogShown);
		assertTrue(pane.getMessage().toString().contains("New DMDesign version are available!"), pane.getMessage().toString());
		assertTrue(pane.getMessage().toString().contains("New version: 0.8"));
		Gui.edt(new Callable<Object>() {
			public Object call() {
				// Setting the value answers No, as pressing that button would.
				pane.setValue(Integer.valueOf(JOptionPane.NO_OPTION));
				return null;
			}
		});
		// The check's timer also stops once the dialog has been answered.
		waitCheck();
	}
}
