import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * SKELETON: contract only, to be filled in.
 */
public class DMCodeWindow extends JFrame {

	public DMCodeWindow() {
	}

	public void FileCode(DMFileExtract userFile) {
	}

	public void StateList(ArrayList<String> stateList) {
	}

	public void FileArgument(String state) {
	}

	public void NameFatherWindow(DMDesignGUI father) {
	}

	public void LoadCommandButton() {
	}

	public void LoadCode() {
	}
}
