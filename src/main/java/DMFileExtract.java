import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * The open D.M. Design project: the project file and its lines in memory, the state blocks found
 * in them, and the two web addresses of html/settings.txt. State edits change the lines in
 * memory only; SaveProject writes them.
 */
public class DMFileExtract {

	private DMCompiler compiler = null;
	private File projectFile = null;
	private ArrayList<String> dmaCodeList = new ArrayList<String>();
	private String urlSite = "";
	private String urlStore = "";

	public DMFileExtract(DMCompiler compilerEngine) {
		compiler = compilerEngine;
		try {
			// Read from the working directory. A file with one line leaves urlStore null; a
			// missing file leaves both as "" and the error is only printed.
			BufferedReader input = new BufferedReader(new FileReader("html/settings.txt"));
			urlSite = input.readLine();
			urlStore = input.readLine();
			input.close();
		} catch (IOException e) {
			System.out.println("Error: " + e.getMessage());
		}
	}

	/** Creates file holding the global state (comment "global state") and opens it. */
	public void CreateProject(File file) throws IOException {
		// Overwrites any existing file with only the global state block.
		WriteLines(file, StateBlock("global", "global state"));
		LoadProject(file);
	}

	/** Reads the project file into codeList() and makes it the open project. */
	public void LoadProject(File file) throws IOException {
		// Lines are read into a new list first, so a read error leaves the open project as it was.
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader input = new BufferedReader(new FileReader(file));
		String line;
		while ((line = input.readLine()) != null) {
			lines.add(line);
		}
		input.close();
		// The same list object is refilled, so windows holding codeList() see the new lines.
		dmaCodeList.clear();
		dmaCodeList.addAll(lines);
		projectFile = file;
	}

	/** Reads the open project file again into codeList(). */
	public void ReloadProject() throws IOException {
		LoadProject(projectFile);
	}

	/** The open project file, or null. */
	public File GetProjectFile() {
		return projectFile;
	}

	/** The lines of the open project, without line breaks; the live list. */
	public ArrayList<String> codeList() {
		return dmaCodeList;
	}

	/** Writes the lines to the project file and returns it; null when nothing was written. */
	public File SaveProject() {
		if (projectFile == null) {
			return null;
		}
		try {
			WriteLines(projectFile, dmaCodeList);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "D.M. Design", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return projectFile;
	}

	/** Asks name and comment and appends a new state block. */
	public void CreateNewState() {
		String name = AskStateName("", null);
		if (name == null) {
			return;
		}
		String comment = AskComment("");
		if (comment == null) {
			return;
		}
		// A blank line separates the new block from the one before.
		dmaCodeList.add("");
		dmaCodeList.addAll(StateBlock(name, comment));
	}

	/** Asks a new name and comment for the state and changes its -Name and //Name: lines. */
	public void ModifyState(String name) {
		int pos = stateCodePosition().get(name).intValue();
		String newName = AskStateName(name, name);
		if (newName == null) {
			return;
		}
		String comment = AskComment(CommentOf(pos));
		if (comment == null) {
			return;
		}
		// BlockStart is taken before the -Name line changes, because it looks for a comment line
		// with the old name.
		int start = BlockStart(pos);
		dmaCodeList.set(pos, "-" + newName);
		if (start < pos) {
			dmaCodeList.set(pos - 1, "//" + newName + ": " + comment);
		} else {
			// Without a comment line, one is inserted, which moves the state's block down one
			// line.
			dmaCodeList.add(pos, "//" + newName + ": " + comment);
		}
	}

	/** Drops the state's comment line and block (and the empty line before them). */
	public void RemoveState(String name) {
		int pos = stateCodePosition().get(name).intValue();
		int start = BlockStart(pos);
		// The blank line that CreateNewState and CopyState put before a block is removed with it.
		if (start > 0 && dmaCodeList.get(start - 1).trim().length() == 0) {
			start--;
		}
		// The subList end is exclusive, hence BlockEnd + 1 to include the "}".
		dmaCodeList.subList(start, BlockEnd(pos) + 1).clear();
	}

	/** Asks a name and inserts a copy of the state at codePosition (its -Name line) after it. */
	public void CopyState(int codePosition) {
		String newName = AskStateName("", null);
		if (newName == null) {
			return;
		}
		int start = BlockStart(codePosition);
		int end = BlockEnd(codePosition);
		ArrayList<String> copy = new ArrayList<String>();
		copy.add("");
		// The copy gets a comment line only if the original has one.
		if (start < codePosition) {
			copy.add("//" + newName + ": " + CommentOf(codePosition));
		}
		copy.add("-" + newName);
		// Everything after the -Name line up to "}" is copied as is; the copy goes right after the
		// original's "}".
		copy.addAll(dmaCodeList.subList(codePosition + 1, end + 1));
		dmaCodeList.addAll(end + 1, copy);
	}

	public void moveUpState(int i) {
		// i is an index into stateList(); the first state can't move up.
		if (i > 0 && i < stateList().size()) {
			SwapStates(i - 1, i);
		}
	}

	public void moveDownState(int i) {
		// The last state can't move down.
		if (i >= 0 && i < stateList().size() - 1) {
			SwapStates(i, i + 1);
		}
	}

	/** State names in file order. */
	public ArrayList<String> stateList() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> positions = StatePositions();
		for (int i = 0; i < positions.size(); i++) {
			names.add(StateName(dmaCodeList.get(positions.get(i).intValue())));
		}
		return names;
	}

	/** Drawing order as indexes into stateList(): the file order. */
	public ArrayList<Long> stateListPosition() {
		ArrayList<Long> order = new ArrayList<Long>();
		for (int i = 0; i < StatePositions().size(); i++) {
			order.add(Long.valueOf(i));
		}
		return order;
	}

	/** The comment of each state in stateList(), "" if it has none. */
	public ArrayList<String> commentList() {
		ArrayList<String> comments = new ArrayList<String>();
		ArrayList<Integer> positions = StatePositions();
		for (int i = 0; i < positions.size(); i++) {
			comments.add(CommentOf(positions.get(i).intValue()));
		}
		return comments;
	}

	/** State name to the index of its -Name line. */
	public HashMap<String, Integer> stateCodePosition() {
		HashMap<String, Integer> positionMap = new HashMap<String, Integer>();
		ArrayList<Integer> positions = StatePositions();
		for (int i = 0; i < positions.size(); i++) {
			// If two states share a name, the later one's position wins.
			positionMap.put(StateName(dmaCodeList.get(positions.get(i).intValue())), positions.get(i));
		}
		return positionMap;
	}

	/** State name to the target states of the jumps in its //#Input section. */
	public HashMap<String, ArrayList<String>> stateJumpList() {
		HashMap<String, ArrayList<String>> jumps = new HashMap<String, ArrayList<String>>();
		// ReadJumps fills both maps at once; each method keeps one and drops the other.
		ReadJumps(jumps, new HashMap<String, ArrayList<String>>());
		return jumps;
	}

	/** State name to the type of each jump: "1" for a command's first J16, "2" for its second... */
	public HashMap<String, ArrayList<String>> stateJumpListType() {
		HashMap<String, ArrayList<String>> types = new HashMap<String, ArrayList<String>>();
		ReadJumps(new HashMap<String, ArrayList<String>>(), types);
		return types;
	}

	public String GetUrlSite() {
		return urlSite;
	}

	public String GetUrlStore() {
		return urlStore;
	}

	/** Sets the two addresses and writes them to html/settings.txt. */
	public void SaveUrl(String urlSiteInt, String urlStoreInt) throws IOException {
		urlSite = urlSiteInt;
		urlStore = urlStoreInt;
		BufferedWriter fbw = new BufferedWriter(new FileWriter("html/settings.txt", false));
		fbw.write(urlSite);fbw.newLine();
		fbw.write(urlStore);fbw.newLine();
		fbw.close();
	}

	/** The lines of a new state: its //Name: comment, -Name, { with the three section markers, }. */
	private ArrayList<String> StateBlock(String name, String comment) {
		ArrayList<String> block = new ArrayList<String>();
		block.add("//" + name + ": " + comment);
		block.add("-" + name);
		block.add("{");
		// Markers are written with a tab; readers trim before matching.
		block.add("\t//#Variables");
		block.add("\t//#Output");
		block.add("\t//#Input");
		block.add("}");
		return block;
	}

	/** Writes the lines to the file, each followed by a line break. */
	private void WriteLines(File file, ArrayList<String> lines) throws IOException {
		// Every line, the last one too, ends with a line break.
		BufferedWriter fbw = new BufferedWriter(new FileWriter(file, false));
		for (int i = 0; i < lines.size(); i++) {
			fbw.write(lines.get(i));
			fbw.newLine();
		}
		fbw.close();
	}

	/** The line without its comment (after ; or //, the //# markers kept), trimmed. */
	private String CleanLine(String line) {
		if (line.indexOf(";") != -1) {
			line = line.substring(0, line.indexOf(";"));
		}
		line = line.trim();
		// A //# marker keeps its text: "\t//#Input" gives "//#Input", while "//idle: waits" gives
		// "".
		if (!line.startsWith("//#") && line.indexOf("//") != -1) {
			line = line.substring(0, line.indexOf("//"));
		}
		return line.trim();
	}

	private String StateName(String line) {
		// Callers pass only lines whose cleaned text starts with "-", which substring(1) drops.
		return CleanLine(line).substring(1).trim();
	}

	/** Indexes of the -Name lines, in file order. */
	private ArrayList<Integer> StatePositions() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < dmaCodeList.size(); i++) {
			// Any line whose cleaned text starts with "-" counts as a state start, wherever it
			// stands.
			if (CleanLine(dmaCodeList.get(i)).startsWith("-")) {
				positions.add(Integer.valueOf(i));
			}
		}
		return positions;
	}

	/** The index of the state's //Name: line if it comes right before the -Name line at pos, else pos. */
	private int BlockStart(int pos) {
		// The comment line must name this exact state: for state "idle", "//idle: waits" counts.
		if (pos > 0 && dmaCodeList.get(pos - 1).trim().startsWith("//" + StateName(dmaCodeList.get(pos)) + ":")) {
			return pos - 1;
		}
		return pos;
	}

	/** The index of the first } line after the -Name line at pos. */
	private int BlockEnd(int pos) {
		int end = pos;
		// Without a "}" the block runs to the last line.
		while (end < dmaCodeList.size() - 1 && !CleanLine(dmaCodeList.get(end)).equals("}")) {
			end++;
		}
		return end;
	}

	private String CommentOf(int pos) {
		if (BlockStart(pos) == pos) {
			return "";
		}
		String line = dmaCodeList.get(pos - 1).trim();
		// Gives the text after the first ':' with leading spaces dropped: "//idle: waits" gives
		// "waits".
		return line.substring(line.indexOf(":") + 1).replaceAll("^\\s*", "");
	}

	/** Swaps the blocks (with their comment lines) of the states a and b, a before b. */
	private void SwapStates(int a, int b) {
		ArrayList<Integer> positions = StatePositions();
		int posA = positions.get(a).intValue();
		int posB = positions.get(b).intValue();
		int startA = BlockStart(posA);
		int endA = BlockEnd(posA);
		int startB = BlockStart(posB);
		int endB = BlockEnd(posB);
		ArrayList<String> moved = new ArrayList<String>();
		moved.addAll(dmaCodeList.subList(startB, endB + 1));
		moved.addAll(dmaCodeList.subList(endA + 1, startB));
		moved.addAll(dmaCodeList.subList(startA, endA + 1));
		dmaCodeList.subList(startA, endB + 1).clear();
		dmaCodeList.addAll(startA, moved);
	}

	/**
	 * Asks a state name. An empty name or one used by another state than own gives a warning.
	 * Returns null when cancelled or warned.
	 */
	private String AskStateName(String initialName, String own) {
		String name = (String) JOptionPane.showInputDialog(null, "State name:", "D.M. Design", JOptionPane.QUESTION_MESSAGE, null, null, initialName);
		// The dialog gives null when it is cancelled.
		if (name == null) {
			return null;
		}
		name = name.trim();
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(null, "Insert State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// own lets a rename keep the state's current name.
		if (!name.equals(own) && stateList().contains(name)) {
			JOptionPane.showMessageDialog(null, "This State Name alredy exist, please chang State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return name;
	}

	private String AskComment(String initialComment) {
		// Gives null on cancel; an empty comment is accepted.
		return (String) JOptionPane.showInputDialog(null, "State comment:", "D.M. Design", JOptionPane.QUESTION_MESSAGE, null, null, initialComment);
	}

	/** Fills jumps and types for every state from the J16 parameters of its //#Input lines. */
	private void ReadJumps(HashMap<String, ArrayList<String>> jumps, HashMap<String, ArrayList<String>> types) {
		String state = null;
		String section = "";
		for (int i = 0; i < dmaCodeList.size(); i++) {
			String line = CleanLine(dmaCodeList.get(i));
			// A -Name line starts a state and resets the section; "}" ends it, so lines between
			// blocks are ignored.
			if (line.startsWith("-")) {
				state = line.substring(1).trim();
				section = "";
				jumps.put(state, new ArrayList<String>());
				types.put(state, new ArrayList<String>());
			}
			else if (line.startsWith("//#")) {
				section = line;
			}
			else if (line.equals("}")) {
				state = null;
			}
			else if (state != null && section.equals("//#Input") && line.length() > 0) {
				String[] words = line.split("\\s+", 2);
				// Needs the command table loaded in the shared compiler; commands it doesn't know
				// are skipped.
				ArrayList<String> paramTypes = compiler.getOpCodeParamTypes(words[0]);
				if (paramTypes != null && words.length > 1) {
					// Parameters pair with types by position; extra ones on either side are
					// ignored.
					String[] params = words[1].split(",");
					int jumpNumber = 0;
					for (int j = 0; j < paramTypes.size() && j < params.length; j++) {
						if (paramTypes.get(j).equals("J16")) {
							// Counts the J16 parameters within one command, so the second jump of
							// a command gets "2".
							jumpNumber++;
							jumps.get(state).add(params[j].trim());
							types.get(state).add(String.valueOf(jumpNumber));
						}
					}
				}
			}
		}
	}
}
