/**
 * SKELETON: contract only, to be filled in.
 */
public class MyStore extends DMStore {

	public MyStore(DMFileExtract userFile, String user) {
	}

	public void SetParameter(DMDesignGUI mainWindow) {
	}
}
