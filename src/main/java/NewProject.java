import java.io.File;

import javax.swing.JFrame;

/**
 * SKELETON: contract only, to be filled in.
 */
public class NewProject extends JFrame {

	public NewProject() {
	}

	public void SetParameter(DMDesignGUI mainWindow, DMFileExtract userFile, File openedFile, DMCompiler compiler) {
	}
}
