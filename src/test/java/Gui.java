import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jssc.SerialPort;

/**
 * GUI test helper: finds the program's windows and their components by text or tooltip, acts on
 * the event thread, waits with a time-out, answers dialogs and reads the board's flash.
 */
class Gui {

	/** Runs the call on the event thread and returns its result. */
	static <T> T edt(final Callable<T> call) throws Exception {
		// Single-element arrays let the anonymous Runnable hand back both a result and an
		// exception, since it can only reach effectively final locals.
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		// An exception thrown inside the call is rethrown on the caller's thread, so the test sees
		// it instead of it staying on the event thread.
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Waits up to 20 s until the condition, checked on the event thread, holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Each check runs on the event thread; fail throws, ending the loop, and with 50 ms sleeps
		// the time-out is noticed at most one poll late.
		while (!edt(condition).booleanValue()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a showing frame whose title starts with the text. */
	static JFrame frame(final String title) throws Exception {
		final JFrame[] found = new JFrame[1];
		waitFor("window " + title, new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// There is no break, so when several frames match, the last in getWindows
					// order is returned.
					if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().startsWith(title)) {
						found[0] = (JFrame) w;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The first component in the container (menus included) whose text or tooltip is the text. */
	static Component find(Container container, String text) {
		// A JMenu holds its items in its popup, not as children, so getMenuComponents is needed to
		// reach menu items.
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component child : children) {
			// Only buttons and labels match by text; any JComponent matches by tooltip. A matching
			// child wins before its own subtree is searched.
			if (text.equals(child instanceof AbstractButton ? ((AbstractButton) child).getText()
					: child instanceof JLabel ? ((JLabel) child).getText() : null)
					|| (child instanceof JComponent && text.equals(((JComponent) child).getToolTipText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text field laid out right after the label with that text. */
	static JTextComponent field(JFrame frame, String label) {
		Component found = find(frame.getRootPane(), label);
		Container parent = found.getParent();
		// Stopping one short keeps i + 1 in range; a label last in its parent gives null.
		for (int i = 0; i < parent.getComponentCount() - 1; i++) {
			if (parent.getComponent(i) == found) {
				return (JTextComponent) parent.getComponent(i + 1);
			}
		}
		return null;
	}

	/** The text areas of the container, in layout order. */
	static List<JTextArea> areas(Container container) {
		List<JTextArea> found = new ArrayList<JTextArea>();
		for (Component child : container.getComponents()) {
			if (child instanceof JTextArea) {
				found.add((JTextArea) child);
			} else if (child instanceof Container) {
				// The children of a JTextArea itself are not searched.
				found.addAll(areas((Container) child));
			}
		}
		return found;
	}

	/** Clicks the component with that text or tooltip. */
	static void click(final JFrame frame, final String text) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				press(find(frame.getRootPane(), text));
				return null;
			}
		});
	}

	/** On the event thread: doClick on a button, a mouse click elsewhere. */
	static void press(Component c) {
		if (c instanceof AbstractButton) {
			((AbstractButton) c).doClick();
		} else {
			// A single click at (0, 0), delivered synchronously to the component's mouse
			// listeners.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		}
	}

	/** Types the text into the field after the label. */
	static void type(JFrame frame, String label, String text) throws Exception {
		setText(field(frame, label), text);
	}

	static void setText(final JTextComponent component, final String text) throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				component.setText(text);
				return null;
			}
		});
	}

	static String text(final JTextComponent component) throws Exception {
		return edt(new Callable<String>() {
			public String call() {
				return component.getText();
			}
		});
	}

	/** Waits until the text component holds the text. */
	static void waitText(final JTextComponent component, final String text) throws Exception {
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return component.getText().contains(text);
			}
		});
	}

	/**
	 * Answers the next dialogs from another thread: each text is typed into an input dialog and
	 * confirmed (OK, or Yes); a message dialog is confirmed. Adds "type title: message" of each
	 * to shown. Join the thread to wait for all the answers.
	 */
	static Thread answer(final List<String> shown, final String... texts) {
		Thread t = new Thread() {
			public void run() {
				for (int n = 0; n < texts.length; n++) {
					JOptionPane found;
					// There is no time-out here; only an interrupt ends the wait, leaving the
					// remaining texts unanswered.
					while ((found = optionPane()) == null) {
						try { Thread.sleep(20); } catch (InterruptedException e) { return; }
					}
					final JOptionPane pane = found;
					JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(pane);
					// Written from this thread, so read shown after joining it.
					shown.add(pane.getMessageType() + " " + dialog.getTitle() + ": " + pane.getMessage());
					final String text = texts[n];
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (pane.getWantsInput()) {
									pane.setInputValue(text);
								}
								// OK_OPTION and YES_OPTION are both 0, so this also answers Yes on
								// a yes/no pane; a message dialog ignores the text.
								pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
							}
						});
						// Waiting for the dialog to close stops the next poll from finding the
						// same pane again.
						while (dialog.isShowing()) {
							Thread.sleep(20);
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		// As a daemon, a thread still waiting for a dialog that never appears does not keep the
		// JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The option pane of a showing dialog, or null. */
	static JOptionPane optionPane() {
		return dialogContent(JOptionPane.class);
	}

	/** The component of that type that a showing dialog holds (an option pane, a file chooser), or null. */
	static <T> T dialogContent(Class<T> type) {
		T found = null;
		for (Window w : Window.getWindows()) {
			// Only the first child of the content pane is checked; with several matches the last
			// in getWindows order is returned.
			if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
				found = type.cast(((JDialog) w).getContentPane().getComponent(0));
			}
		}
		return found;
	}

	/** Disposes of every window the test opened. */
	static void disposeAll() throws Exception {
		edt(new Callable<Object>() {
			public Object call() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			}
		});
	}

	/** Starts a stand-in and returns it; its first printed line goes to firstLine[0]. */
	static Process start(String[] firstLine, String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Blocks until the process prints a line or closes its output, giving null in the latter
		// case; stderr is merged in.
		firstLine[0] = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	/** The first count bytes of the board's flash, read with "rd" through an open DMSerialCommLib. */
	static int[] flash(DMSerialCommLib serial, int count) throws Exception {
		int[] bytes = new int[count];
		SerialPort port = serial.getSerialPort();
		for (int addr = 0; addr < count; addr++) {
			serial.writeRawString("rd" + DMSerialCommLib.valueToChars(addr, 2) + "\n");
			// Each address gets one command and one reply byte, waited for up to 5 s; & 0xFF maps
			// the signed byte to 0..255, so -1 becomes 255.
			bytes[addr] = port.readBytes(1, 5000)[0] & 0xFF;
		}
		return bytes;
	}
}
