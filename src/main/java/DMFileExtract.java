import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SKELETON: contract only, to be filled in.
 */
public class DMFileExtract {

	public DMFileExtract(DMCompiler compiler) {
	}

	/** Creates file holding the global state (comment "global state") and opens it. */
	public void CreateProject(File file) throws IOException {
	}

	/** Reads the project file into codeList() and makes it the open project. */
	public void LoadProject(File file) throws IOException {
	}

	/** Reads the open project file again into codeList(). */
	public void ReloadProject() throws IOException {
	}

	/** The open project file, or null. */
	public File GetProjectFile() {
		return null;
	}

	/** The lines of the open project, without line breaks; the live list. */
	public ArrayList<String> codeList() {
		return new ArrayList<String>();
	}

	public File SaveProject() {
		return null;
	}

	public void CreateNewState() {
	}

	public void ModifyState(String name) {
	}

	public void RemoveState(String name) {
	}

	public void CopyState(int codePosition) {
	}

	public void moveUpState(int i) {
	}

	public void moveDownState(int i) {
	}

	public ArrayList<String> stateList() {
		return new ArrayList<String>();
	}

	public ArrayList<Long> stateListPosition() {
		return new ArrayList<Long>();
	}

	public ArrayList<String> commentList() {
		return new ArrayList<String>();
	}

	public HashMap<String, Integer> stateCodePosition() {
		return new HashMap<String, Integer>();
	}

	public HashMap<String, ArrayList<String>> stateJumpList() {
		return new HashMap<String, ArrayList<String>>();
	}

	public HashMap<String, ArrayList<String>> stateJumpListType() {
		return new HashMap<String, ArrayList<String>>();
	}

	public String GetUrlSite() {
		return "";
	}

	public String GetUrlStore() {
		return "";
	}

	/** Sets the two addresses and writes them to html/settings.txt. */
	public void SaveUrl(String urlSite, String urlStore) throws IOException {
	}
}
