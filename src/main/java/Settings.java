import javax.swing.JFrame;

/**
 * SKELETON: contract only, to be filled in.
 */
public class Settings extends JFrame {

	public Settings() {
	}

	public void SetParameter(DMFileExtract userFile) {
	}
}
