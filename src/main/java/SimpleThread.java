import javax.swing.SwingUtilities;

/**
 * Reloads the older view of DMDesignGUI once the project file has been rewritten. The reload
 * runs on the event thread, as Swing requires.
 */
public class SimpleThread extends Thread {

	private DMDesignGUI mainWindow = null;

	public SimpleThread(DMDesignGUI mainWindowInt) {
		mainWindow = mainWindowInt;
	}

	public void run() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainWindow.ViewState();
			}
		});
	}
}
