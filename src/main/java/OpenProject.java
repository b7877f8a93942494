import javax.swing.JFrame;

/**
 * SKELETON: contract only, to be filled in.
 */
public class OpenProject extends JFrame {

	public OpenProject(DMFileExtract userFile) {
	}

	public void SetParameter(DMDesignGUI mainWindow) {
	}
}
