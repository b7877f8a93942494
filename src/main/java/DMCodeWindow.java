import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Code of one state of the open project. A button per command of the table opens DMCommandWindow
 * to add that instruction; a double-click on an Output or Input line opens it to change the line.
 */
public class DMCodeWindow extends JFrame {

	/**
	 * These must be set before LoadCode or LoadCommandButton runs.
	 */
	private DMFileExtract userFile = null;
	private ArrayList<String> dmaStateList = null;
	private String stateName = "";
	private DMDesignGUI fatherWindow = null;

	/** Index in codeList of the state's "-Name" line: row 0 of the list shown. */
	private int stateStart = 0;
	/** Section marker of each row shown ("" outside the sections). */
	private ArrayList<String> lineSection = new ArrayList<String>();
	/** Index in codeList of each section marker of the state. */
	private HashMap<String, Integer> markerIndex = new HashMap<String, Integer>();

	private JPanel contentPane;
	private JPanel commandPanel;
	private JList<String> codeShown;

	public DMCodeWindow() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(150, 150, 700, 450);
		contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		commandPanel = new JPanel(new GridLayout(0, 1));
		contentPane.add(new JScrollPane(commandPanel), BorderLayout.WEST);

		codeShown = new JList<String>();
		codeShown.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2) {
					ChangeInstruction(codeShown.locationToIndex(event.getPoint()));
				}
			}
		});
		contentPane.add(new JScrollPane(codeShown), BorderLayout.CENTER);
		contentPane.add(new JLabel("Double-click an Output or Input instruction to change it"), BorderLayout.SOUTH);
	}

	public void FileCode(DMFileExtract userFileInt) {
		userFile = userFileInt;
	}

	public void StateList(ArrayList<String> stateListInt) {
		dmaStateList = stateListInt;
	}

	public void FileArgument(String state) {
		stateName = state;
	}

	public void NameFatherWindow(DMDesignGUI father) {
		fatherWindow = father;
	}

	/**
	 * One button per command of the table, in table order. Declarations go after //#Variables,
	 * commands with a J16 parameter after //#Input, the others after //#Output.
	 */
	public void LoadCommandButton() {
		DMCompiler compilerEngine = new DMCompiler();
		try {
			// The table file is looked up relative to the working directory. If it can't be
			// loaded, the error is only printed and no buttons are made.
			compilerEngine.loadOpCodes(new File("ComandiEN.h"), false);
		} catch (DMCompilerException ex) {
			System.out.print("ERROR! (" + ex.getExceptionType() + ")\n");
		}
		ArrayList<String> commandNames = compilerEngine.getOpCodeNames();
		for (int i = 0; i < commandNames.size(); i++) {
			final String command = commandNames.get(i);
			final String marker;
			// number and string are the declarations; every other command is placed by whether the
			// table gives it a J16 parameter.
			if (command.equals("number") || command.equals("string")) {
				marker = "//#Variables";
			}
			else if (compilerEngine.getOpCodeParamTypes(command).contains("J16")) {
				marker = "//#Input";
			}
			else {
				marker = "//#Output";
			}
			JButton commandButton = new JButton(command);
			commandButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Reads the block again, in case the main window moved it meanwhile.
					LoadCode();
					// Type 1 inserts after the marker line, so the new instruction becomes the
					// first line of its section.
					OpenCommandWindow(command, markerIndex.get(marker).intValue(), 1);
				}
			});
			commandPanel.add(commandButton);
		}
	}

	/**
	 * Shows the state's lines, from "-Name" to its "}".
	 */
	public void LoadCode() {
		setTitle("D.M. Design - " + stateName);
		ArrayList<String> dmaCode = userFile.codeList();
		ArrayList<String> shownLines = new ArrayList<String>();
		// Both are rebuilt on every load, since row numbers and marker indexes shift whenever
		// lines are added or removed.
		lineSection = new ArrayList<String>();
		markerIndex = new HashMap<String, Integer>();
		stateStart = userFile.stateCodePosition().get(stateName).intValue();
		String section = "";
		for (int i = stateStart; i < dmaCode.size(); i++) {
			String line = dmaCode.get(i).trim();
			// Tabs are shown as four spaces; codeList keeps the tabs.
			shownLines.add(dmaCode.get(i).replaceAll("\t", "    "));
			// The marker row itself gets its own section, and rows before the first marker get "".
			if (line.startsWith("//#")) {
				section = line;
				markerIndex.put(line, Integer.valueOf(i));
			}
			// The closing brace is still added as a row, with no section, so rows and lineSection
			// stay the same length.
			if (line.equals("}")) {
				lineSection.add("");
				break;
			}
			lineSection.add(section);
		}
		codeShown.setListData(shownLines.toArray(new String[0]));
	}

	/**
	 * Opens DMCommandWindow to change the instruction on the given row, if it is one of the Output
	 * or Input section.
	 */
	private void ChangeInstruction(int row) {
		// locationToIndex gives -1 when the list is empty.
		if (row < 0) {
			return;
		}
		// Rows count from the state's -Name line: with stateStart 12, row 3 is codeList index 15.
		String line = CleanLine(userFile.codeList().get(stateStart + row));
		// Marker lines clean to "" and so can't be opened, although their rows carry the section.
		if (line.length() > 0 && (lineSection.get(row).equals("//#Output") || lineSection.get(row).equals("//#Input"))) {
			OpenCommandWindow(line, stateStart + row, 0);
		}
	}

	/**
	 * Opens DMCommandWindow on the given line of codeList (type 1 inserts after it, 0 replaces it).
	 * It writes the project file and closes itself: the project is then read again.
	 */
	private void OpenCommandWindow(String command, int index, int type) {
		ArrayList<String> stateVariables = new ArrayList<String>();
		// The global state's variables are passed as the first list, so for global itself the
		// state list stays empty rather than repeat them.
		if (!stateName.equals("global")) {
			stateVariables = SectionLines(stateName, "//#Variables");
		}
		DMCommandWindow commandWindow = new DMCommandWindow();
		// This is the live list of the project, not a copy.
		commandWindow.FileCode(userFile.codeList());
		commandWindow.FileIndex(index);
		commandWindow.Parameter(SectionLines("global", "//#Variables"), stateVariables,
				SectionLines(stateName, "//#Output"), SectionLines(stateName, "//#Input"));
		commandWindow.FileName(userFile.GetProjectFile().getPath());
		commandWindow.StateList(dmaStateList);
		commandWindow.ParentWindow(this);
		// ViewMask reads the lists set above, so it comes last.
		commandWindow.ViewMask(command, type);
		commandWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent event) {
				// DMCommandWindow wrote the project file, so the lines are read again from disk
				// and edits held only in memory are replaced. Then this window and the main window
				// are redrawn.
				try {
					userFile.ReloadProject();
				} catch (IOException ex) {
					System.out.print("ERROR! (" + ex.getMessage() + ")\n");
				}
				LoadCode();
				fatherWindow.LoadState();
			}
		});
		commandWindow.setVisible(true);
	}

	/**
	 * The lines of one section of a state, trimmed and without comments, e.g. "number counter".
	 */
	private ArrayList<String> SectionLines(String state, String marker) {
		ArrayList<String> dmaCode = userFile.codeList();
		ArrayList<String> lines = new ArrayList<String>();
		String section = "";
		for (int i = userFile.stateCodePosition().get(state).intValue(); i < dmaCode.size(); i++) {
			String line = dmaCode.get(i).trim();
			if (line.equals("}")) {
				break;
			}
			// Marker lines only switch the section; they are never part of the result.
			if (line.startsWith("//#")) {
				section = line;
			}
			else if (section.equals(marker) && CleanLine(line).length() > 0) {
				lines.add(CleanLine(line));
			}
		}
		return lines;
	}

	/** The text before any ";" or "//", trimmed. */
	private String CleanLine(String line) {
		// For example, "out a, 1 ; note" gives "out a, 1", and a "//#Output" marker gives "".
		return line.replaceAll("(;|//).*$", "").trim();
	}
}
