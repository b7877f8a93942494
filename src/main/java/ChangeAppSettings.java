import java.io.File;

import javax.swing.JFrame;

/**
 * SKELETON: contract only, to be filled in.
 */
public class ChangeAppSettings extends JFrame {

	public ChangeAppSettings() {
	}

	public void SetParameter(DMDesignGUI mainWindow, DMFileExtract userFile, File openedFile, DMCompiler compiler) {
	}
}
