import java.net.URL;

/**
 * The store window that shows the user's own apps (the page myStore.php of the store).
 */
public class MyStore extends DMStore {

	public MyStore(DMFileExtract userFile, String user) {
		super(userFile, user);
		setTitle("D.M. Design - My Store");
	}

	public void SetParameter(DMDesignGUI mainWindow) {
		try {
			htmlPane.setPage(new URL(urlStore + "myStore.php?user=" + user));
		} catch (Exception e) {
			htmlPane.setText("Error: " + e);
		}
	}
}
