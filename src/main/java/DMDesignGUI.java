/*
 * Main Swing window of the designer: a toolbar of icon labels sits above a scrollable view of the
 * project's states, with a hint line and a site link at the bottom, and all project data goes
 * through one DMFileExtract. Once a project is created or opened, LoadState enables the project
 * buttons. It then reads state names, display positions, comments and jump lists from userFile and
 * places absolutely positioned blocks on panelState. Each state's copy, modify, delete and move
 * buttons call userFile and then updatePanel, which runs LoadState again and keeps the scroll
 * position. At start-up a timer polls a version page read from the store address and offers a
 * download when the version there differs from softwareVersion.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;

public class DMDesignGUI extends JFrame {
	
	/**
	 * Polls htmlPane every 500 ms for the version tag. It stops once the tag is found, or when the
	 * window starts closing.
	 */
	private Timer timerReadVersion;
	/**
	 * Receives the version page through setPage. The timer reads its text, so the page does not
	 * have to arrive before the timer starts.
	 */
	JEditorPane htmlPane;
	/**
	 * Shown in the About dialog and compared with the fetched version through String.matches, so
	 * it acts as a regular expression in that comparison.
	 */
	private String softwareVersion = "0.7";
	/**
	 * Target of the link label in the status row. If building the URI throws, the field keeps its
	 * earlier value, which is null on the first pass.
	 */
	private URI urlSito;

	/**
	 * Raw project lines as returned by userFile.codeList(). RemoveState copies this list back to
	 * the file line by line.
	 */
	private ArrayList<String> dmaDesignCodeList = null;
	/**
	 * Filled from a second codeList() call. ViewState scans it for //Name: comment lines.
	 */
	private ArrayList<String> dmaDesignCodeListClean = null;
	/**
	 * State names. Indexes into this list and into the comment list are the ii values taken from
	 * the position list, not the display order.
	 */
	private ArrayList<String> dmaDesignStateList = null;
	/**
	 * For display slot i, holds the index ii of the state to draw there. For example, the value 2
	 * at slot 0 draws the third state of the name list first.
	 */
	private ArrayList<Long> dmaDesignStateListPosition = null;
	private ArrayList<String> dmaDesignCommentList = null;
	/**
	 * Maps each state name to the labels of its jumps. LoadState needs an entry for every state
	 * name, because it calls size() on the value it gets back.
	 */
	private HashMap<String, ArrayList<String>> dmaDesignStateJumpList = null;
	/**
	 * Parallel to the jump map: one numeric string per jump, parsed with parseInt to choose the
	 * jump's column.
	 */
	private HashMap<String, ArrayList<String>> dmaDesignStateJumpListType = null;
	/**
	 * Current .dma file. CreateNewState appends to it and RemoveState rewrites it. It is set by
	 * saving and by CreateNewProject, and cleared before the open dialog appears.
	 */
	private File openedFile = null;
	/**
	 * Name input read by CreateNewState. CreateNewProject also fills it in code to create the
	 * global state, then empties it again.
	 */
	private JTextField textNewState = new JTextField();
	private JTextField textNewCommentState = new JTextField();
	/**
	 * Holds panelState. updatePanel restores its vertical scroll value after each reload.
	 */
	private JScrollPane scrollPane = new JScrollPane();
	private DMFileExtract userFile;
	public JPanel contentPane;
	/**
	 * Serves two roles: as an HTML view its text supplies the logo and the height spacing, and as
	 * a container it holds the state blocks that LoadState adds with absolute bounds.
	 */
	private JEditorPane panelState = new JEditorPane("text/html", "");
	/**
	 * Hover hint line. Each toolbar and state button writes to it, and entering the background,
	 * the scroll pane or panelState clears it.
	 */
	private JLabel labelNotes = new JLabel();
	/**
	 * Drawn in the same grid cell as labelTitleShadow, which is offset 3 px by its insets to give
	 * a shadow. Both labels must always get the same text.
	 */
	private JLabel labelTitle = new JLabel();
	private JLabel labelTitleShadow = new JLabel();
	private JLabel btnSaveProject = new JLabel();
	private JLabel newState = new JLabel();
	private JLabel compileCode = new JLabel();
	private JLabel programBoard = new JLabel();
	private JLabel storeUpload = new JLabel();
	private JLabel appSettings = new JLabel();
	/**
	 * The same listener objects are removed and then re-added by LoadState, so repeated loads
	 * leave exactly one copy attached to each button.
	 */
	private MouseListener newStateClick;
	private MouseListener saveProjectClick;
	private MouseListener compileCodeClick;
	private MouseListener storeUploadClick;
	private MouseListener appSettingsClick;
	private MouseListener programBoardClick;
	/**
	 * 0 until LoadState first runs, then 1. Nothing shown sets it back to 0, so once a project has
	 * been loaded, new, open and close always ask about saving.
	 */
	private int fileChange = 0;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {	
		// The system look and feel is set before any component exists. If it fails, the stack
		// trace is printed and Swing's default look stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The frame is built and shown on the event dispatch thread. Any exception from
		// construction is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DMDesignGUI frame = new DMDesignGUI(new DMSerialCommLib(), new DMCompiler());
					frame.setVisible(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private DMCompiler compilerEngine = null;
	private DMSerialCommLib serialComm = null;
	
	/**
	 * Create the frame.
	 */
	public DMDesignGUI(DMSerialCommLib serial, DMCompiler compiler) {
		// The icon and image paths throughout this class are resolved against the working
		// directory. A missing file gives an empty image rather than an exception.
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		setTitle("D.M. Design");
		// Closing is routed through windowClosing so that exitOnUserConfirm decides whether the
		// window is actually disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 900, 600);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent winEvt) {
				// The version timer is stopped before the prompt appears. If the user declines to
				// exit, the window stays open with polling off.
				timerReadVersion.stop();
				exitOnUserConfirm();
			}
		});
		contentPane = new JPanel();
		contentPane.setBackground(SystemColor.inactiveCaptionBorder);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// These three hover handlers clear the hint when the pointer leaves a toolbar button for
		// the background, so a stale hint does not linger.
		contentPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {labelNotes.setText("");}
		});
		scrollPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {labelNotes.setText("");}
		});
		panelState.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {labelNotes.setText("");}
		});
		
		serialComm = serial;
		compilerEngine = compiler;
		
		// Op codes are loaded from ComandiEN.h in the working directory only when the supplied
		// compiler does not already have them. A DMCompilerException is printed and construction
		// goes on.
		if (!compilerEngine.areOpCodesLoaded()) {
			try {
				compilerEngine.loadOpCodes(new File("ComandiEN.h"), false);
			} catch (DMCompilerException ex) {
				System.out.print("ERROR! (" + ex.getExceptionType() + ")\n");
			}
		}
		// userFile wraps the compiler engine, so it is built after the op-code check above.
		userFile = new DMFileExtract(compilerEngine);

		// CreatePanel builds the initial, project-less layout. ViewState runs it again later after
		// clearing contentPane.
		CreatePanel();
		//Esegue il timer di controllo versione
		ControlVersion();
	}
	
	/**
	 * All spare width goes to column 9 (the title) and all spare height goes to row 1 (the state
	 * view). The toolbar icons therefore keep their natural size when the window is resized.
	 */
	private void CreatePanel() {
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 0, 50, 50};
		gbl_contentPane.rowHeights = new int[]{40, 0, 15};
		gbl_contentPane.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		
		// One icon instance is shared by the four separator labels.
		ImageIcon separationLineImage = new ImageIcon("Image/SeparationLine.png");
		JLabel separationLine = new JLabel();
		separationLine.setIcon(separationLineImage);
		JLabel separationLine1 = new JLabel();
		separationLine1.setIcon(separationLineImage);
		JLabel separationLine2 = new JLabel();
		separationLine2.setIcon(separationLineImage);
		JLabel separationLine3 = new JLabel();
		separationLine3.setIcon(separationLineImage);
			
		ImageIcon btnSaveProjectImage = new ImageIcon("Image/SaveProject.png");
		btnSaveProject.setIcon(btnSaveProjectImage);
		btnSaveProject.setToolTipText("Save project");
		// These listeners are kept in fields instead of being attached here, because the buttons
		// must stay inert until a project is loaded. LoadState attaches them. The listener of an
		// earlier CreatePanel (run again by ViewState) is removed first.
		btnSaveProject.removeMouseListener(saveProjectClick);
		// Saving goes through userFile. A non-null result becomes openedFile and updates the
		// window title and both title labels, while a null result leaves them unchanged.
		saveProjectClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {openedFile = userFile.SaveProject();
				if (openedFile != null) {
					setTitle("D.M. Design - " + openedFile.getPath());
					labelTitle.setText(openedFile.getName());
					labelTitleShadow.setText(labelTitle.getText());
				}
			}
			@Override
			public void mouseEntered(MouseEvent event) {btnSaveProject.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Save project");
			}
		};

		// A single NewProject dialog is built per CreatePanel run and reused on every click.
		// SetParameter hands it the current file and engine each time it opens.
		final NewProject newProjectWindow = new NewProject();
		final DMDesignGUI mainWindow = this;
		ImageIcon btnNewProjectImage = new ImageIcon("Image/NewProject.png");
		final JLabel btnNewProject = new JLabel();
		btnNewProject.setToolTipText("Create new project");
		btnNewProject.setIcon(btnNewProjectImage);
		btnNewProject.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The save prompt appears only once a project has been loaded (fileChange is 1).
				// Answering yes replaces openedFile with the result of SaveProject.
				if (fileChange == 1) {
					int reply = JOptionPane.showConfirmDialog(null, "Do you want save current project before create new project?", "D.M. Design - New Project", JOptionPane.YES_NO_OPTION);
					if (reply == JOptionPane.YES_OPTION) {
						openedFile = userFile.SaveProject();
					}
				}
				newProjectWindow.SetParameter(mainWindow, userFile, openedFile, compilerEngine);
				newProjectWindow.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {btnNewProject.setCursor(new Cursor(Cursor.HAND_CURSOR));
				// Hovering over this button also changes the window title, not just the hint line.
				setTitle("D.M. Design - New Project");
				labelNotes.setText("Create new project");
			}
		});

		ImageIcon openFileImage = new ImageIcon("Image/OpenProject.png");
		final JLabel openFile = new JLabel();
		openFile.setIcon(openFileImage);
		openFile.setToolTipText("Open project");
		openFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (fileChange == 1) {
					int reply = JOptionPane.showConfirmDialog(null, "Do you want save current project before open new project?", "D.M. Design - New Project", JOptionPane.YES_NO_OPTION);
					if (reply == JOptionPane.YES_OPTION) {
						openedFile = userFile.SaveProject();
					}
				}
				// openedFile is cleared whether or not a save happened, so the open dialog starts
				// without a current file. It gets this window through SetParameter.
				openedFile = null;
				OpenProject openWindow = new OpenProject(userFile);
				openWindow.SetParameter(mainWindow);
				openWindow.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {openFile.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Open project");
			}
		});

		ImageIcon newStateImage = new ImageIcon("Image/NewState.png");
		newState.setIcon(newStateImage);
		newState.setToolTipText("Add state");
		newState.removeMouseListener(newStateClick);
		// Adding a state here goes through userFile.CreateNewState, not this class's
		// CreateNewState. updatePanel then redraws the blocks.
		newStateClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {userFile.CreateNewState();
				updatePanel();}
			@Override
			public void mouseEntered(MouseEvent event) {newState.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Add state");
			}
		};
		
		ImageIcon compileCodeImage = new ImageIcon("Image/Compile.png");
		compileCode.setIcon(compileCodeImage);
		compileCode.setToolTipText("Compile code and program Board");
		compileCode.removeMouseListener(compileCodeClick);
		compileCodeClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The current code list is passed to a new compiler window. The closing listener
				// calls destroy on that window so it is disposed when closed.
				ArrayList<String> dmaCode = userFile.codeList();
				final DMCompilerGUI programmerGUI = new DMCompilerGUI(serialComm, compilerEngine, dmaCode);
				programmerGUI.setVisible(true);
				programmerGUI.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent winEvt) {
						programmerGUI.destroy();
					}
				});
			}
			@Override
			public void mouseEntered(MouseEvent event) {compileCode.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Compile code and program Board");
			}
		};
		
		ImageIcon programBoardImage = new ImageIcon("Image/Program.png");
		programBoard.setIcon(programBoardImage);
		programBoard.setToolTipText("Program Board");
		programBoard.removeMouseListener(programBoardClick);
		programBoardClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// This variant opens the compiler window without code. Its listener is attached
				// right away below, so it works before any project is loaded.
				final DMCompilerGUI programmerGUI = new DMCompilerGUI(serialComm, compilerEngine);
				programmerGUI.setVisible(true);
				programmerGUI.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent winEvt) {
						programmerGUI.destroy();
					}
				});
			}
			@Override
			public void mouseEntered(MouseEvent event) {programBoard.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Program Board");
			}
		};
		programBoard.addMouseListener(programBoardClick);
		
		ImageIcon appSettingsImage = new ImageIcon("Image/AppSettings.png");
		appSettings.setIcon(appSettingsImage);
		appSettings.setToolTipText("Change App settings");
		appSettings.removeMouseListener(appSettingsClick);
		// A fresh settings dialog is created on each click and given the current file and engine
		// at that moment.
		appSettingsClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				final ChangeAppSettings changeAppSettingsWindows = new ChangeAppSettings();
				changeAppSettingsWindows.SetParameter(mainWindow, userFile, openedFile, compilerEngine);
				changeAppSettingsWindows.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {appSettings.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Change App settings");
			}
		};

		ImageIcon myStoreImage = new ImageIcon("Image/MyStore.png");
		final JLabel myStore = new JLabel();
		myStore.setIcon(myStoreImage);
		myStore.setToolTipText("My Store");
		myStore.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The same Login class serves both store buttons. The first argument, "myStore"
				// here and "upload" for the upload button, selects the mode.
				Login loginGUI = new Login();
				loginGUI.dmLogin("myStore", mainWindow, userFile);
				loginGUI.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {myStore.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("My Store");
			}
		});

		ImageIcon storeUploadImage = new ImageIcon("Image/UploadStore.png");
		storeUpload.setIcon(storeUploadImage);
		storeUpload.setToolTipText("Upload App to Store");
		storeUpload.removeMouseListener(storeUploadClick);
		storeUploadClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				Login loginGUI = new Login();
				loginGUI.dmLogin("upload", mainWindow, userFile);
				loginGUI.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {storeUpload.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Upload App to Store");
			}
		};

		ImageIcon btnSettingsImage = new ImageIcon("Image/Settings.png");
		JLabel btnSettings = new JLabel();
		btnSettings.setIcon(btnSettingsImage);
		btnSettings.setToolTipText("Change settings");
		btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A new Settings window is built per click and receives only userFile.
				Settings windowSetting = new Settings();
				windowSetting.SetParameter(userFile);
				windowSetting.setVisible(true);
				}
			@Override
			public void mouseEntered(MouseEvent event) {btnSettings.setCursor(new Cursor(Cursor.HAND_CURSOR));}
		});

		ImageIcon btnInfoImage = new ImageIcon("Image/Info.png");
		JLabel btnInfo = new JLabel();
		btnInfo.setIcon(btnInfoImage);
		btnInfo.setToolTipText("About us");
		btnInfo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				JOptionPane.showMessageDialog(null, "<html><font size='6'>D.M. Design</font>" +
						"<br><a href='http://www.boardmaker.example'>www.boardmaker.example</a>" +
						"<br>Version " + softwareVersion + "<br>Copyrigth 2015 - <b><font size='5'>D</font></b>ana Example, <b><font size='5'>M</font></b>ark Sample </html>", 
						"About", JOptionPane.INFORMATION_MESSAGE);
			}
			@Override
			public void mouseEntered(MouseEvent event) {btnInfo.setCursor(new Cursor(Cursor.HAND_CURSOR));}
		});
		
		// Bright green title over a nearly opaque black copy of the same text. The two are stacked
		// by their shared cell and the 3 px insets further down.
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("Open or create new project");
		labelTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());

		labelNotes.setForeground(Color.black);
		labelNotes.setFont(new Font("Arial", Font.BOLD, 11));

		// Buttons occupy row 0, columns 0 to 8. Each separator shares a cell with the button
		// before it and is pushed right by a 50 or 55 px left inset.
		GridBagConstraints gbc_OpenFile = new GridBagConstraints();
		gbc_OpenFile.anchor = GridBagConstraints.NORTH;
		gbc_OpenFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_OpenFile.insets = new Insets(0, 0, 15, 5);
		gbc_OpenFile.gridx = 1;
		gbc_OpenFile.gridy = 0;
		contentPane.add(openFile, gbc_OpenFile);
		GridBagConstraints gbc_btnNewProject = new GridBagConstraints();
		gbc_btnNewProject.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnNewProject.insets = new Insets(0, 0, 15, 5);
		gbc_btnNewProject.gridx = 0;
		gbc_btnNewProject.gridy = 0;
		contentPane.add(btnNewProject, gbc_btnNewProject);
		GridBagConstraints gbc_btnSaveProject = new GridBagConstraints();
		gbc_btnSaveProject.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnSaveProject.insets = new Insets(0, 0, 15, 5);
		gbc_btnSaveProject.gridx = 2;
		gbc_btnSaveProject.gridy = 0;
		contentPane.add(btnSaveProject, gbc_btnSaveProject);
		GridBagConstraints gbc_SeparationLine = new GridBagConstraints();
		gbc_SeparationLine.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine.insets = new Insets(0, 50, 15, 5);
		gbc_SeparationLine.gridx = 2;
		gbc_SeparationLine.gridy = 0;
		contentPane.add(separationLine, gbc_SeparationLine);
		GridBagConstraints gbc_newState = new GridBagConstraints();
		gbc_newState.anchor = GridBagConstraints.NORTHWEST;
		gbc_newState.insets = new Insets(0, 5, 15, 0);
		gbc_newState.gridx = 3;
		gbc_newState.gridy = 0;
		contentPane.add(newState, gbc_newState);
		GridBagConstraints gbc_SeparationLine1 = new GridBagConstraints();
		gbc_SeparationLine1.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine1.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine1.gridx = 3;
		gbc_SeparationLine1.gridy = 0;
		contentPane.add(separationLine1, gbc_SeparationLine1);
		GridBagConstraints gbc_compileCode = new GridBagConstraints();
		gbc_compileCode.anchor = GridBagConstraints.NORTHWEST;
		gbc_compileCode.insets = new Insets(0, 5, 15, 0);
		gbc_compileCode.gridx = 4;
		gbc_compileCode.gridy = 0;
		contentPane.add(compileCode, gbc_compileCode);
		GridBagConstraints gbc_programBoard = new GridBagConstraints();
		gbc_programBoard.anchor = GridBagConstraints.NORTHWEST;
		gbc_programBoard.insets = new Insets(0, 5, 15, 0);
		gbc_programBoard.gridx = 5;
		gbc_programBoard.gridy = 0;
		contentPane.add(programBoard, gbc_programBoard);
		GridBagConstraints gbc_SeparationLine2 = new GridBagConstraints();
		gbc_SeparationLine2.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine2.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine2.gridx = 5;
		gbc_SeparationLine2.gridy = 0;
		contentPane.add(separationLine2, gbc_SeparationLine2);
		GridBagConstraints gbc_appSettings = new GridBagConstraints();
		gbc_appSettings.anchor = GridBagConstraints.NORTHWEST;
		gbc_appSettings.insets = new Insets(0, 5, 15, 0);
		gbc_appSettings.gridx = 6;
		gbc_appSettings.gridy = 0;
		contentPane.add(appSettings, gbc_appSettings);
		GridBagConstraints gbc_SeparationLine3 = new GridBagConstraints();
		gbc_SeparationLine3.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine3.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine3.gridx = 6;
		gbc_SeparationLine3.gridy = 0;
		contentPane.add(separationLine3, gbc_SeparationLine3);
		GridBagConstraints gbc_myStore = new GridBagConstraints();
		gbc_myStore.anchor = GridBagConstraints.NORTHWEST;
		gbc_myStore.insets = new Insets(0, 5, 15, 0);
		gbc_myStore.gridx = 7;
		gbc_myStore.gridy = 0;
		contentPane.add(myStore, gbc_myStore);
		GridBagConstraints gbc_storeUpload = new GridBagConstraints();
		gbc_storeUpload.anchor = GridBagConstraints.NORTHWEST;
		gbc_storeUpload.insets = new Insets(0, 5, 15, 0);
		gbc_storeUpload.gridx = 8;
		gbc_storeUpload.gridy = 0;
		contentPane.add(storeUpload, gbc_storeUpload);
		GridBagConstraints gbc_labelTitle = new GridBagConstraints();
		gbc_labelTitle.anchor = GridBagConstraints.CENTER;
		gbc_labelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_labelTitle.gridx = 9;
		gbc_labelTitle.gridy = 0;
		contentPane.add(labelTitle, gbc_labelTitle);
		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 9;
		gbc_labelTitleShadow.gridy = 0;
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
		GridBagConstraints gbc_btnSettings = new GridBagConstraints();
		gbc_btnSettings.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnSettings.insets = new Insets(0, 0, 15, 0);
		gbc_btnSettings.gridx = 10;
		gbc_btnSettings.gridy = 0;
		contentPane.add(btnSettings, gbc_btnSettings);
		GridBagConstraints gbc_btnInfo = new GridBagConstraints();
		gbc_btnInfo.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnInfo.insets = new Insets(0, 0, 15, 0);
		gbc_btnInfo.gridx = 11;
		gbc_btnInfo.gridy = 0;
		contentPane.add(btnInfo, gbc_btnInfo);
		// The state view spans all 12 columns of row 1. The hint label and the site link share row
		// 2, anchored west and east respectively.
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridwidth = 12;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);
		GridBagConstraints gbc_labelNotes = new GridBagConstraints();
		gbc_labelNotes.anchor = GridBagConstraints.NORTHWEST;
		gbc_labelNotes.gridwidth = 12;
		gbc_labelNotes.gridx = 0;
		gbc_labelNotes.gridy = 2;
		contentPane.add(labelNotes, gbc_labelNotes);
		
		panelState.setBackground(SystemColor.menu);
		panelState.setEditable(false);
		scrollPane.setViewportView(panelState);		
		// Any failure while building the URI, or later while browsing to it, is silently ignored.
		try {
			urlSito = new URI(userFile.GetUrlSite());
		} catch (Exception e1) {}
		final JLabel labelLink = new JLabel();
		labelLink.setForeground(new Color(0, 0, 255));
		labelLink.setFont(new Font("Arial", Font.BOLD, 15));
		labelLink.setText("www.boardmaker.example");
		labelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				try {
					Desktop.getDesktop().browse(urlSito);
				} catch (Exception e) {}
				}
			@Override
			public void mouseEntered(MouseEvent event){labelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));}
		});
		GridBagConstraints gbc_labelLink = new GridBagConstraints();
		gbc_labelLink.anchor = GridBagConstraints.NORTHEAST;
		gbc_labelLink.gridwidth = 12;
		gbc_labelLink.gridx = 0;
		gbc_labelLink.gridy = 2;
		contentPane.add(labelLink, gbc_labelLink);
		// Placeholder text showing the centred logo. LoadState replaces it once a project is
		// loaded.
		panelState.setText("<table width='100%' height='100%'><tr><td align=center valign=middle><br><br><br><br><br>" +
				"<img src='file:Image/Logo.png'></td></tr></table>"
				);
		
		// Project-bound buttons are disabled and have no click listener attached here, so they do
		// nothing until LoadState enables and attaches them.
		newState.setEnabled(false);
		btnSaveProject.setEnabled(false);
		compileCode.setEnabled(false);
		appSettings.setEnabled(false);
		
		// Upload is enabled and its listener attached here, because it does not depend on an open
		// project.
		storeUpload.setEnabled(true);
		storeUpload.addMouseListener(storeUploadClick);
	}
	
	/**
	 * With a loaded project, yes means "exit without saving" and disposes the window, while no
	 * keeps it open. Without a project the window is disposed at once.
	 */
	private void exitOnUserConfirm() {
		if (fileChange == 1) {
			int reply = JOptionPane.showConfirmDialog(null, "Do you want exit without save project?", "D.M. Design", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.YES_OPTION) {
				destroy();
			}
		}
		else {
			destroy();
		}
	}
	
	/**
	 * Enables the project buttons, clears panelState of the blocks from the previous load, and
	 * rebuilds one block group per state. Each group holds copy, modify and delete buttons, up and
	 * down arrows, the state pane with its two shadow strips, and a pane per jump with an arrow
	 * line and shadows.
	 */
	public void LoadState() {
		// Marks a project as loaded, which turns on the save prompts for new, open and exit.
		fileChange = 1;
		newState.setEnabled(true);
		// Remove before add, so a second LoadState does not attach a second copy of the same
		// listener.
		newState.removeMouseListener(newStateClick);
		newState.addMouseListener(newStateClick);
		btnSaveProject.setEnabled(true);
		btnSaveProject.removeMouseListener(saveProjectClick);
		btnSaveProject.addMouseListener(saveProjectClick);
		compileCode.setEnabled(true);
		compileCode.removeMouseListener(compileCodeClick);
		compileCode.addMouseListener(compileCodeClick);
		appSettings.setEnabled(true);
		appSettings.removeMouseListener(appSettingsClick);
		appSettings.addMouseListener(appSettingsClick);
		
		//Cancella il contentuto del JPanel
		panelState.removeAll();
		//Legge i dati di DesignMolving
		dmaDesignStateList = userFile.stateList();
		// Positions map display order to list index. All later name and comment lookups in this
		// method use ii.
		dmaDesignStateListPosition = userFile.stateListPosition();
		dmaDesignCommentList = userFile.commentList();
		dmaDesignCodeList = userFile.codeList();
		dmaDesignCodeListClean = userFile.codeList();
		final JTextPane stateBlock[];
		stateBlock = new JTextPane[dmaDesignStateList.size()];
		
		ImageIcon upImage = new ImageIcon("Image/Up.png");
		final JLabel upButton[];
		upButton = new JLabel[dmaDesignStateList.size()];
		
		ImageIcon downImage = new ImageIcon("Image/Down.png");
		final JLabel downButton[];
		downButton = new JLabel[dmaDesignStateList.size()];

		final JTextPane shadowsState1[];
		shadowsState1 = new JTextPane[dmaDesignStateList.size()];
		final JTextPane shadowsState2[];
		shadowsState2 = new JTextPane[dmaDesignStateList.size()];
		
		ImageIcon deleteStateImage = new ImageIcon("Image/DeleteState.png");
		final JLabel deleteState[];
		deleteState = new JLabel[dmaDesignStateList.size()];
		
		ImageIcon modifyStateImage = new ImageIcon("Image/ModifyState.png");
		final JLabel  modifyState[];
		modifyState= new JLabel[dmaDesignStateList.size()];
		
		ImageIcon copyStateImage = new ImageIcon("Image/CopyState.png");
		final JLabel copyState[];
		copyState = new JLabel[dmaDesignStateList.size()];
		
		//Impostazioni grafiche del blocco di stato
		int marginLeft      = 10;
		// Columns from the left, using these constants: copy at 10, modify at 60, delete at 110,
		// arrows at 160, state box at 185 to 485, jump arrow from 492, and the first jump column
		// at 540.
		int marginTop       = 0;
		int stateHeight     = 60;
		int stateWidth      = 300;
		int stateSpace      = 10;
		int shadowsWidth    = 5;
		int arrowWidth      = 46;
		int marginArrow     = 2;
		int upDownWidth     = 25;
		int upDownHeight    = 20;
		int copyWidth       = 40;
		int modifyWidth     = 40;
		int deleteWidth     = 40;
		int marginButton    = 10;
		int jumpHeight      = 30;
		int jumpWidth       = 250;
		int jumpSpace       = 10;
		
		// marginTopTot is the running y cursor. marginTopPrec keeps the top of the state currently
		// being drawn, and both start at 0.
		String spaceText    = "";
		int marginTopTot    = 0;
		int marginTopPrec   = 0;
		for (int i = 0; i < dmaDesignStateList.size(); i++) {		
			int ii = (int)dmaDesignStateListPosition.get(i).longValue();
			marginTopTot = marginTopTot + stateSpace;
			marginTopPrec = marginTopTot;
			dmaDesignStateJumpList = userFile.stateJumpList();
			dmaDesignStateJumpListType = userFile.stateJumpListType();
			
			//Crea i blocchi relativi ai salti associati al blocco di stato
			final JTextPane stateJumpBlock[];
			stateJumpBlock = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(ii)).size()];
			final JTextPane shadowsJump1[];
			shadowsJump1 = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(ii)).size()];
			final JTextPane shadowsJump2[];
			shadowsJump2 = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(ii)).size()];
			
			//Scorre il singolo i-esimo stato
			for (int j = 0; j < dmaDesignStateJumpList.get(dmaDesignStateList.get(ii)).size(); j++){
				int tempShift = 0;
				int tempMarginTopTot = 0;
				// Jump type 1 gives shift 0, the first column. Type 2 gives (2-1)*(250+46+4+5) =
				// 305, which places the jump at x 845. A non-numeric type makes parseInt throw,
				// and the reload stops at that point.
				tempShift = (Integer.parseInt(dmaDesignStateJumpListType.get(dmaDesignStateList.get(ii)).get(j))-1) * (jumpWidth + arrowWidth + marginArrow*2 + shadowsWidth);
				// A shifted jump is raised by one jump row (40 px) so it sits beside the preceding
				// column-1 jump instead of below it.
				if (tempShift > 0) {
					tempMarginTopTot = jumpHeight + jumpSpace;
				}
				stateJumpBlock[j] = new JTextPane();
				stateJumpBlock[j].setContentType("text/html");
				stateJumpBlock[j].setBackground(new Color(253,0,0,100));
				stateJumpBlock[j].setText("<font face='Arial'><strong>" + dmaDesignStateJumpList.get(dmaDesignStateList.get(ii)).get(j) + "</strong></font>");
				stateJumpBlock[j].setEditable(false);
				// The x position is the state box's right edge (485) plus the shadow, the arrow
				// and its two margins, giving 540 for column 1.
				stateJumpBlock[j].setBounds(
						tempShift + marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + marginArrow*2,
						marginTop + marginTopTot - tempMarginTopTot,
						jumpWidth,
						jumpHeight);
								
				final JTextPane arrow = new JTextPane();
				arrow.setBackground(new Color(0,0,0));
				// The arrow is a 1 px tall black pane at the vertical middle of the jump box,
				// spanning the gap between the state box and the jump.
				arrow.setBounds(
						tempShift + marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + marginArrow,
						marginTop + marginTopTot + jumpHeight/2 - tempMarginTopTot,
						arrowWidth,
						1);
				
				// Two black strips, one to the right offset 5 px down and one below offset 5 px
				// right, draw the jump's drop shadow.
				shadowsJump1[j] = new JTextPane();
				shadowsJump1[j].setBackground(new Color(0,0,0));
				shadowsJump1[j].setBounds(
						tempShift + marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + marginArrow*2 + jumpWidth,
						marginTop + shadowsWidth + marginTopTot - tempMarginTopTot,
						shadowsWidth,
						jumpHeight);
				
				shadowsJump2[j] = new JTextPane();
				shadowsJump2[j].setBackground(new Color(0,0,0));
				shadowsJump2[j].setBounds(
						tempShift + marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + marginArrow*2 + shadowsWidth,
						marginTop + marginTopTot + jumpHeight - tempMarginTopTot,
						jumpWidth,
						shadowsWidth);
				panelState.add(arrow);
				panelState.add(stateJumpBlock[j]);
				panelState.add(shadowsJump1[j]);
				panelState.add(shadowsJump2[j]);
				// Only column-1 jumps move the cursor down 40 px. Jumps in other columns reuse the
				// row they were raised to.
				if (tempShift == 0) {
					marginTopTot = marginTopTot + jumpHeight + jumpSpace;
				}
			}
			// The space after the last jump row is removed, and the block is then given a minimum
			// height of 60. For example, with two column-1 jumps the cursor moves 10 → 90 → 80 and
			// the block height is 70. With no jumps it moves 10 → 0, is raised to 70, and the
			// height is 60.
			marginTopTot = marginTopTot - jumpSpace;
			if (marginTopTot - marginTopPrec < stateHeight) {
				marginTopTot = marginTopPrec + stateHeight;
			}
			// Listeners capture these copies: tempI (display slot) for moveUpState, moveDownState
			// and cursor changes, and tempII (list index) for name lookups.
			final int tempI = i;
			final int tempII = ii;
			upButton[i] = new JLabel();
			// The up arrow sits at the block's top, and the down arrow at its bottom minus its own
			// 20 px height.
			upButton[i].setBounds(
					marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth,
					marginTop + marginTopPrec,
					upDownWidth,
					upDownHeight
					);
			upButton[i].setIcon(upImage);
			upButton[i].setToolTipText("Move up state");
			upButton[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					userFile.moveUpState(tempI);
					updatePanel();}
				@Override
				public void mouseEntered(MouseEvent event) {upButton[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Move up state");
				}
			});
			
			downButton[i] = new JLabel();
			downButton[i].setBounds(
					marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth,
					marginTop + marginTopTot - upDownHeight,
					upDownWidth,
					upDownHeight
					);
			downButton[i].setIcon(downImage);
			downButton[i].setToolTipText("Move down state");
			downButton[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					userFile.moveDownState(tempI);
					updatePanel();}
				@Override
				public void mouseEntered(MouseEvent event) {downButton[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));	
				labelNotes.setText("Move down state");
				}
			});
			
			stateBlock[i] = new JTextPane();
			stateBlock[i].setContentType("text/html");
			stateBlock[i].setBackground(new Color(0,131,239,150));
			// The state name is shown in bold, with its comment on the next line indented by four
			// non-breaking spaces.
			stateBlock[i].setText("<font face='Arial' color='#000000'><strong>" + dmaDesignStateList.get(ii) + "</strong><br>&nbsp;&nbsp;&nbsp;&nbsp;" + dmaDesignCommentList.get(ii) + "</font>" );
			stateBlock[i].setEditable(false);
			// The state box height equals the block height worked out above, so it lines up with
			// its copy, modify and delete buttons.
			stateBlock[i].setBounds(
					marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth,
					marginTop + marginTopPrec,
					stateWidth,
					marginTopTot  - marginTopPrec);
			stateBlock[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {LoadInternalState(dmaDesignStateList.get(tempII));}
				@Override
				public void mouseEntered(MouseEvent event){stateBlock[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Click to open state");
				}
			});
			
			// The right and bottom black strips form the state box's 5 px drop shadow.
			shadowsState1[i] = new JTextPane();
			shadowsState1[i].setBackground(new Color(0,0,0));
			shadowsState1[i].setBounds(
					marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth,
					marginTop + shadowsWidth + marginTopPrec,
					shadowsWidth,
					marginTopTot  - marginTopPrec);
			
			shadowsState2[i] = new JTextPane();
			shadowsState2[i].setBackground(new Color(0,0,0));
			shadowsState2[i].setBounds(
					marginLeft + marginButton*3 + copyWidth + modifyWidth + deleteWidth + upDownWidth + shadowsWidth,
					marginTop + marginTopTot,
					stateWidth,
					shadowsWidth);
			
			copyState[i] = new JLabel();
			copyState[i].setIcon(copyStateImage);
			copyState[i].setBounds(
					marginLeft,
					marginTop + marginTopPrec,
					copyWidth,
					marginTopTot  - marginTopPrec);
			copyState[i].setToolTipText("Copy state");
			// The name must equal "global" exactly, since matches requires a whole-string match.
			// The global state gets disabled copy, modify and delete buttons with no listeners.
			if (dmaDesignStateList.get(ii).matches("global")) {copyState[i].setEnabled(false);}
			else {
				copyState[i].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						// The copy is addressed by the state's code position, looked up by name in
						// userFile's position map at click time.
						userFile.CopyState(userFile.stateCodePosition().get(dmaDesignStateList.get(tempII)).intValue());
						updatePanel();
					}
					@Override
					public void mouseEntered(MouseEvent event){copyState[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Copy state");
					}
				});
			}
			
			modifyState[i] = new JLabel();
			modifyState[i].setIcon(modifyStateImage);
			modifyState[i].setBounds(	
					marginLeft + marginButton + copyWidth,
					marginTop + marginTopPrec,
					modifyWidth,
					marginTopTot  - marginTopPrec);
			modifyState[i].setToolTipText("Modify name and comment state");
			if (dmaDesignStateList.get(ii).matches("global")) {modifyState[i].setEnabled(false);}
			else {
				modifyState[i].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {userFile.ModifyState(dmaDesignStateList.get(tempII));
					updatePanel();}
					@Override
					public void mouseEntered(MouseEvent event){modifyState[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Modify name and comment state");
					}
				});
			}
				
			deleteState[i] = new JLabel();
			deleteState[i].setIcon(deleteStateImage);
			deleteState[i].setBounds(
					marginLeft+ marginButton*2 + modifyWidth + copyWidth,
					marginTop + marginTopPrec,
					deleteWidth,
					marginTopTot  - marginTopPrec);
			deleteState[i].setToolTipText("Delete state");
			if (dmaDesignStateList.get(ii).matches("global")) {deleteState[i].setEnabled(false);}
			else {
				deleteState[i].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {userFile.RemoveState(dmaDesignStateList.get(tempII));
					updatePanel();}
					@Override
					public void mouseEntered(MouseEvent event){deleteState[tempI].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Delete state");
					}
				});
			}
			// The blocks are added as children of panelState. The setText call after the loop
			// replaces only its HTML content.
			panelState.add(stateBlock[i]);
			panelState.add(shadowsState1[i]);
			panelState.add(shadowsState2[i]);
			panelState.add(copyState[i]);
			panelState.add(modifyState[i]);
			panelState.add(deleteState[i]);
			panelState.add(upButton[i]);
			panelState.add(downButton[i]);
		}
		// Two spacer divs of (marginTopTot - 160) / 2 px surround the logo. For example, a cursor
		// of 820 gives 330 px each, so the HTML height, and with it the scrollable range, grows
		// with the drawn blocks.
		spaceText = "<div width='500px' height='" + (marginTopTot - 160) / 2 + "px'></div><p align='center'>" +
				"<img src='file:Image/Logo.png'></p><div width='500px' height='" + (marginTopTot - 160 ) / 2 + "px'></div>";
		panelState.setText(spaceText);
	}
	
	/**
	 * Asks for a folder and then a name, and creates name.dma there. A cancelled name prompt does
	 * nothing, and any exception is shown in an error dialog.
	 */
	public void CreateNewProject() {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			String projectName = JOptionPane.showInputDialog(null, "Enter project name : ",  "New project - D.M. Design", JOptionPane.INFORMATION_MESSAGE);
			if (projectName != null) {
			// The code below this line runs only when a name was entered, including an empty one,
			// which yields ".dma".
			openedFile = new File(fileChooser.getSelectedFile(), projectName + ".dma");
			try {
				//Crea il file di aplicazione
				openedFile.createNewFile();
				// createNewFile returns false rather than throwing when the file exists, so an
				// existing file of that name is loaded as it is.
				userFile.LoadProject(openedFile);
				//Visualizza lo Stato predefinito Global
				ViewState();
				//Crea lo stato global
				textNewState.setText("global");
				// CreateNewState checks dmaDesignStateList, which ViewState (through LoadState)
				// has just filled. The two text fields are therefore set after ViewState and
				// cleared once the global state is written.
				textNewCommentState.setText("global state");
				CreateNewState();
				textNewState.setText("");
				textNewCommentState.setText("");
			}
			catch (Exception e) {
				JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Warning Message!", JOptionPane.ERROR_MESSAGE);
			}
		}
	}}
	
	/**
	 * Clears contentPane, rebuilds the toolbar and the blocks through CreatePanel and LoadState,
	 * then adds a second list of state rows straight onto contentPane. Each row is 45 px below the
	 * last: for example, state 2 sits at y 33 + 90 = 123.
	 */
	public void ViewState() {
		contentPane.removeAll();
		CreatePanel();
		LoadState();
		//Crea un vettore di blocchi di stato
		final JTextPane OpenState[];
		OpenState = new JTextPane[dmaDesignStateList.size()];
		//Crea un vettore di sfondi dei blocchi di stato
		final JPanel BackgroundOpenState[];
		BackgroundOpenState = new JPanel[dmaDesignStateList.size()];
		//Crea un vettore di bottoni per eliminare dei blocchi di stato
		final JButton DeleteState[];
		DeleteState = new JButton[dmaDesignStateList.size()];

		// Reset for each state below, so a state without a comment line shows an empty comment.
		String Commento = "";
		int i;
		//Crea un vettore di blocchi di stato
		for (i = 0; i < dmaDesignStateList.size(); i++) {	
			//Inizializza la stringa del commento vuota
			Commento = "";
			//Controlla se esiste un commento per lo stato
			for (int j = 0; j < dmaDesignCodeListClean.size(); j++) {
				// A comment line has the form //Name: text. For //init: setup pins, the comment
				// becomes setup pins, with the leading spaces removed. The state name is matched
				// as it is written, and the last matching line wins.
				if (dmaDesignCodeListClean.get(j).matches("^//" + Pattern.quote(dmaDesignStateList.get(i)) + ":.*$")) {
					// Everything after the //Name: prefix is kept. For a line with several copies
					// of the prefix, only the text between the first two copies survives the
					// split.
					Commento = dmaDesignCodeListClean.get(j).split("//" + Pattern.quote(dmaDesignStateList.get(i)) + ":")[1];
					Commento = Commento.replaceAll("^\\s*", "");
				}
			}
			// Final copies for the listeners. Clicking a row opens that state's code window and
			// then rebuilds this view.
			final String StateName = dmaDesignStateList.get(i);
			final int InternalIndex = i;
			//Crea il pannello dello stato
			BackgroundOpenState[i] = new JPanel();
			BackgroundOpenState[i].setBackground(new Color(0,0,0));
			// The black background panel is offset 4 px right and down from its text pane at (10,
			// 33 + i*45), giving a shadow.
			BackgroundOpenState[i].setBounds(14, 37 + i*45, 300, 40);
			BackgroundOpenState[i].addMouseListener(new MouseAdapter() {public void mouseClicked(MouseEvent evt) { LoadInternalState(StateName);
			ViewState();}
			public void mouseEntered(MouseEvent evt){ BackgroundOpenState[InternalIndex].setCursor(new Cursor(Cursor.HAND_CURSOR)); }} );
			//Crea il blocco di stato
			OpenState[i] = new JTextPane();
			OpenState[i].setContentType("text/html");
			OpenState[i].setBackground(SystemColor.activeCaption);
			OpenState[i].setText(dmaDesignStateList.get(i) + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<strong>" + Commento + "</strong>");
			OpenState[i].setEditable(false);
			OpenState[i].setBounds(10, 33 + i*45, 300, 40);
			OpenState[i].addMouseListener(new MouseAdapter() {public void mouseClicked(MouseEvent evt) { LoadInternalState(StateName);
			ViewState();}
			public void mouseEntered(MouseEvent evt){ OpenState[InternalIndex].setCursor(new Cursor(Cursor.HAND_CURSOR)); }} );
			//Crea il tasto per cancellare un blocco di stato
			DeleteState[i] = new JButton("Delete State");
			// The delete button for row i sits at x 510 on the row's top line.
			DeleteState[i].setBounds(510, 33 + i*45, 150, 15);
			// The global state cannot be deleted here either. Other rows call RemoveState with the
			// row's name.
			if (dmaDesignStateList.get(i).matches("global")) {
				DeleteState[i].setEnabled(false);
			}
			else {
				DeleteState[i].addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {RemoveState(StateName);}} );
			}
		}
		//Crea la text box per il nome del nuovo stato
		textNewState.setBounds(300, 33 + i*45, 162, 23);
		// After the loop, i equals the state count, so the new-state inputs and button land one
		// row below the last state.
		contentPane.add(textNewState);
		textNewState.setColumns(10);
		//Crea la text box per il commento del nuovo stato
		textNewCommentState.setBounds(300, 33 + i*45 + 25, 162, 23);
		contentPane.add(textNewCommentState);
		textNewCommentState.setColumns(10);
		//Crea il bottone per aggiungere un nuovo stato
		JButton NewState = new JButton("Create New State");
		NewState.setBounds(470, 33 + i*45, 200, 30);
		NewState.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {CreateNewState();}} );
		contentPane.add(NewState);
		
		contentPane.repaint();
		//Visualizza la Background
		for (int j = 0; j < dmaDesignStateList.size(); j++) {
			// Backgrounds and delete buttons are added first, and the text panes only after a 100
			// ms pause of the calling thread.
			contentPane.add(BackgroundOpenState[j]);
			contentPane.add(DeleteState[j]);
		}
		contentPane.repaint();
		
		try { 
			Thread.sleep(100);
		}catch (InterruptedException ex1){}
		
		//Visualizza lo Stato blocco di Stato
		for (int j = 0; j < dmaDesignStateList.size(); j++) {
			contentPane.add(OpenState[j]);
		}
		contentPane.repaint();
	}
	
	/**
	 * Rewrites openedFile from dmaDesignCodeList, dropping the state's //Name: comment line and
	 * its -Name block. Other lines are written back exactly as they were read.
	 */
	private void RemoveState(String NomeStato) {
		int Stato = 0;

		try {
			String line;
			// false means overwrite: the file is truncated as soon as the writer opens.
			FileWriter fstream = new FileWriter(openedFile.getPath(),false);
			BufferedWriter fbw = new BufferedWriter(fstream);
			for(int i = 0; i < dmaDesignCodeList.size(); i++) {
				// Each line is tested only on its text before the first ';', with line breaks and
				// surrounding blanks removed. The raw line is what gets written.
				line = dmaDesignCodeList.get(i).split(";")[0];
				line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
				line = line.replaceAll("^\\s*", "").replaceAll("\\s*$","");
				// A line is kept only outside a skipped block and when it is neither exactly -Name
				// nor the state's comment. For example, when removing "idle", the line "-idle2" is
				// kept here.
				if (!line.matches("^-" + Pattern.quote(NomeStato)) && Stato == 0 && !line.matches("^//" + Pattern.quote(NomeStato) + ":.*$")) {
					fbw.write(dmaDesignCodeList.get(i));
					fbw.newLine();
				}
				else {
					// Skipping starts at a line beginning with -Name. The -idle2 case never
					// reaches this branch, because the first check already kept it.
					if (line.matches("^-" + Pattern.quote(NomeStato) + ".*$")) {
						Stato = 1;
					}
					else {
						// Skipping ends at the first line that is exactly "}". That closing line
						// is itself not written.
						if (line.matches("}")) {
							Stato = 0;
						}
					}
				}
			} 
			fbw.close();
			// The SimpleThread is started only after the writer is closed, so everything has been
			// written to the file before it runs.
			SimpleThread t = new SimpleThread(this);
			t.start();
			
		} catch(Exception e){JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Warning Message!", JOptionPane.ERROR_MESSAGE);}
	}

	/**
	 * Opens a code window for one state. It is configured through its setters with the project,
	 * the state list, the state name and this window, then loads its buttons and code before being
	 * shown.
	 */
	private void LoadInternalState(String argomento) {
		final DMCodeWindow CodeWindow = new DMCodeWindow();
		CodeWindow.FileCode(userFile);
		CodeWindow.StateList(dmaDesignStateList);
		CodeWindow.FileArgument(argomento);
		CodeWindow.NameFatherWindow(this);
		CodeWindow.LoadCommandButton();
		CodeWindow.LoadCode();	
		CodeWindow.setVisible(true);
		panelState.repaint();
	}
	
	
	/**
	 * Starts an asynchronous check of the published version. A failed page load is ignored, and
	 * the timer then simply never finds the tag.
	 */
	private void ControlVersion() {
        htmlPane = new JEditorPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        htmlPane.setEditorKit(kit);
	    try {
	    	// For HTML, setPage may finish loading in the background. That is why the text is
	    	// polled by a timer instead of read right away.
	    	htmlPane.setPage(new URL(userFile.GetUrlStore() + "Version.php"));
	    } 
	    catch (Exception e1){}
        timerReadVersion = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
        		try {
        			// Nothing happens until the text contains a version tag. The timer stops on
        			// the first match, so the prompt appears at most once per run.
        			if (htmlPane.getText().indexOf("<version ") != -1) {
        				timerReadVersion.stop();
	            		// The version is the text after parameter= up to the next '>', with its
	            		// quotes removed. For example, a tag with parameter="0.8" yields 0.8.
	            		String dmDesignVersion = (htmlPane.getText().split("parameter=")[1].split(">")[0]).replaceAll("\"", "");
	        			if (!dmDesignVersion.matches(softwareVersion)){
	        				int reply = JOptionPane.showConfirmDialog(null, "<html><font size='4'><b>New DMDesign version are available!"
	        						+ " Do you want download?</b></font><br><font size='2'>Current version: " + softwareVersion + 
				        			"<br>New version: " + dmDesignVersion + "</font></html>", "D.M. Design", JOptionPane.YES_NO_OPTION);
				    		if (reply == JOptionPane.YES_OPTION) {
				    			try {
				    				// The download page is opened only when the platform supports
				    				// Desktop. Otherwise a note is printed, and browse failures
				    				// are ignored.
				    				URI linkWeb = URI.create(userFile.GetUrlStore() + "dmBoard/download/?lang=en");
				    				if(Desktop.isDesktopSupported()){
				    					Desktop.getDesktop().browse(linkWeb);	
				    				} else {
				    					System.out.println("Awt Desktop is not supported!");
				    				}
				    			}
				    			catch (Exception e1) {}
				    		}
	        			}
	        			else System.out.print("true");
        			}
	            } catch (Exception err) {
	            	System.out.println("ERROR: " + err.getMessage());
	            	err.printStackTrace();
	            }
            }
        });
        timerReadVersion.start();

	}
	/**
	 * Redraws the state view without losing the reader's place: the current scroll value is kept
	 * and reapplied afterwards.
	 */
	private void updatePanel() {
		final int scrollValue = scrollPane.getVerticalScrollBar().getValue();
		// The restore is queued from inside the reload task, so it runs after LoadState and any
		// events LoadState posted, not against the old layout.
		Runnable restoreScroll = new Runnable() {
			public void run() {scrollPane.getVerticalScrollBar().setValue(scrollValue);}
		};
		Runnable reloadStates = new Runnable() {
			public void run() {LoadState();
				SwingUtilities.invokeLater(restoreScroll);
			}
		};
		// The reload itself is deferred to the event queue, so it runs after the current click
		// handler has returned.
		SwingUtilities.invokeLater(reloadStates);
	}
	
	/**
	 * Appends a new state block to the end of the project file, then reloads. Names are checked
	 * against existing ones as they are written. An empty name only shows a warning.
	 */
	private void CreateNewState() {
		// Duplicate names are found by exact, case-sensitive comparison with the loaded state
		// list. That list must already be filled by LoadState.
		int Stato = 0;
		for (int i = 0; i < dmaDesignStateList.size(); i++) {
			if (dmaDesignStateList.get(i).equals(textNewState.getText())) {Stato = 1;}
		}
		if (Stato == 0) {
			if (textNewState.getText().length() != 0) {
				try  {
					// true opens the file in append mode, so the new block always goes after all
					// existing ones.
					FileWriter fstream = new FileWriter(openedFile.getPath(),true);
					BufferedWriter fbw = new BufferedWriter(fstream);
					fbw.newLine();
					// For the name "idle" with the comment "waits", this writes "//idle: waits",
					// "-idle", "{", three tab-indented //# marker lines and "}". These are the
					// comment and header forms that ViewState and RemoveState look for.
					fbw.write("//" + textNewState.getText()    + ": " + textNewCommentState.getText());fbw.newLine();
					fbw.write("-" + textNewState.getText());fbw.newLine();
					fbw.write("{");fbw.newLine();
					fbw.write("\t//#Variables");fbw.newLine();
					fbw.write("\t//#Output");fbw.newLine();
					fbw.write("\t//#Input");fbw.newLine();
					fbw.write("}");fbw.newLine();
					fbw.close();
				}	
				catch(Exception e){JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Warning Message!", JOptionPane.ERROR_MESSAGE);}
				// The SimpleThread is started after the try block, so it also runs when writing
				// failed and the error dialog was shown.
				SimpleThread t = new SimpleThread(this);
				t.start();
			} else {JOptionPane.showMessageDialog(null, "Insert State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);}		
		}
		else {
			JOptionPane.showMessageDialog(null, "This State Name alredy exist, please chang State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
		}
	}
	

	/**
	 * Sets the main and shadow titles together so the two stacked labels keep showing the same
	 * text.
	 */
	public void SetProgramTitle(String title) {
		labelTitle.setText(title);
		labelTitleShadow.setText(title);
	}
	
	/**
	 * The window is hidden and then disposed. Because the default close operation does nothing,
	 * this is the only way the frame is released.
	 */
	public void destroy() {
		this.setVisible(false);
		this.dispose();
	}
}
