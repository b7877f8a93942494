/*
 * Swing window that edits DM assembler source, compiles it through the shared DMCompiler, and
 * sends the result to a device over the serial link held by DMSerialCommLib. Text typed in the
 * code pane goes to the engine as input lines, and the engine's byte code and log buffer are
 * copied back into the byte-code and log panes. Program and Verify compile first if the engine
 * reports no compiled result, then start worker threads. Those threads read the engine's byte-code
 * stream and exchange commands with the device while holding the serialComm monitor, so only one
 * transfer uses the port at a time.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

import jssc.SerialPort;
import jssc.SerialPortException;

public class DMCompilerGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * File that plain Save writes to; null means Save opens the chooser, and New resets it to
	 * null.
	 */
	private File openedFile = null;
	private JFileChooser selectFile = null;
	/**
	 * Shared with the worker threads, which also use this object as their lock.
	 */
	private DMSerialCommLib serialComm = null;
	private JTextArea logTA = null;
	private JTextArea dmaCodeTA = null;
	private JTextArea byteCodeTA = null;
	/**
	 * Holds the input code, compiled byte code and log buffer that every action in this window
	 * reads and replaces.
	 */
	private DMCompiler compilerEngine = null;
	private JButton btnConnectDm = null;
	private JButton btnDisconnectDm = null;
	private JMenu mnFile = null;
	private JMenuItem mntmNew = null;
	private JMenuItem mntmLoad = null;
	private JMenuItem mntmSave = null;
	private JMenuItem mntmSaveAs = null;
	private JButton btnNewFile = null;
	private JButton btnLoadFile = null;
	private JButton btnSaveFile = null;

	public DMCompilerGUI(DMSerialCommLib serial, DMCompiler compiler) {
		// The icon path is relative to the working directory and uses a backslash separator.
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		this.serialComm = serial;
		this.compilerEngine = compiler;
		createGUI();
	}

	/**
	 * An empty list gives the same editable window as the other constructor. A non-empty list
	 * opens the window read-only on that code and compiles it at once.
	 */
	public DMCompilerGUI(DMSerialCommLib serial, DMCompiler compiler,
			ArrayList<String> dmaCode) {
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		this.serialComm = serial;
		this.compilerEngine = compiler;
		createGUI();
		if (!dmaCode.isEmpty()) {
			// hides the file handling, shows the given code read-only
			// and compiles it
			this.mntmNew.setVisible(false);
			this.mntmLoad.setVisible(false);
			this.mntmSave.setVisible(false);
			this.mntmSaveAs.setVisible(false);
			this.btnNewFile.setVisible(false);
			this.btnLoadFile.setVisible(false);
			this.btnSaveFile.setVisible(false);
			dmaCodeTA.setText("");
			for (String codeLine: dmaCode) {
				dmaCodeTA.append(codeLine + "\n");
			}
			this.dmaCodeTA.setEditable(false);
			// Runs after createGUI, because compileCode reads dmaCodeTA and writes to byteCodeTA
			// and logTA.
			this.compileCode();
		}
	}

	/**
	 * Builds the menus, the serial fields and the three text panes, and loads the op-code table if
	 * needed. The connect, program and verify listeners are field initializers, so they already
	 * exist when this runs from a constructor.
	 */
	private void createGUI() {
		selectFile = new JFileChooser();
		FileFilter filter = new FileFilter() {
			// Accept all directories and all dma, dms or dmb files.
			public String getDescription() {
				return "DM Assembler Files (*.dma, *.dms, *.dmb)";
			}
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				// getExtension lowercases its result, so "PROG.DMA" is accepted too.
				String extension = DMCompilerGUI.getExtension(file);
				if (extension != null) {
					if (extension.matches("^(dma|dms|dmb)$")) {
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		};
		selectFile.setFileFilter(filter);
		this.setTitle("DM Compiler");
		// The title-bar close button does nothing here, and only the Exit item calls destroy.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.setBounds(100, 100, 800, 600);
		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		mnFile = new JMenu("File");
		menuBar.add(mnFile);
		JMenuItem mntmExit = new JMenuItem("Exit");
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				destroy();
			}
		});
		mntmNew = new JMenuItem("New");
		mntmNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				newFile();
			}
		});
		mnFile.add(mntmNew);
		mntmLoad = new JMenuItem("Load...");
		mntmLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				loadFile();
			}
		});
		mnFile.add(mntmLoad);
		mntmSave = new JMenuItem("Save");
		mntmSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveFile(false);
			}
		});
		mnFile.add(mntmSave);
		mntmSaveAs = new JMenuItem("Save as...");
		mntmSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveFile(true);
			}
		});
		mnFile.add(mntmSaveAs);
		mnFile.add(mntmExit);
		JMenu mnCompile = new JMenu("Compile");
		menuBar.add(mnCompile);
		JMenuItem mntmCompile = new JMenuItem("Compile");
		mntmCompile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				compileCode();
			}
		});
		mnCompile.add(mntmCompile);
		JMenuItem mntmProgram = new JMenuItem("Program");
		mntmProgram.addActionListener(programByteStream);
		mnCompile.add(mntmProgram);
		JMenuItem mntmVerify = new JMenuItem("Verify");
		mntmVerify.addActionListener(verifyByteStream);
		mnCompile.add(mntmVerify);
		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		JMenuItem mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(DMCompilerGUI.this,
						"D.M. Simply Compiler\nCopyrigth 2012 - John Doe, Jane Roe",
						"About",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnHelp.add(mntmAbout);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The grid has six columns and four rows. Column 4 has weight 0, so the Connect and
		// Program buttons keep their preferred width, and every other column shares the extra
		// width.
		gridBagLayout.columnWidths = new int[] {0, 0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, 1.0, 1.0, 1.0, 0.0, 1.0};
		// Row 1 holds the code panes and row 2 the log. Weights 2.0 and 1.0 give the code panes
		// about two thirds of any extra height.
		gridBagLayout.rowWeights = new double[] {0.0, 2.0, 1.0, 0.0};
		this.getContentPane().setLayout(gridBagLayout);
		JLabel lblSerialPort = new JLabel("Serial Port:");
		GridBagConstraints gbc_lblSerialPort = new GridBagConstraints();
		gbc_lblSerialPort.fill = GridBagConstraints.VERTICAL;
		gbc_lblSerialPort.insets = new Insets(0, 0, 5, 5);
		gbc_lblSerialPort.gridx = 0;
		gbc_lblSerialPort.gridy = 0;
		this.getContentPane().add(lblSerialPort, gbc_lblSerialPort);
		serialPortName = new JTextField();
		GridBagConstraints gbc_serialPortName = new GridBagConstraints();
		gbc_serialPortName.insets = new Insets(0, 0, 5, 5);
		gbc_serialPortName.fill = GridBagConstraints.HORIZONTAL;
		gbc_serialPortName.gridx = 1;
		gbc_serialPortName.gridy = 0;
		this.getContentPane().add(serialPortName, gbc_serialPortName);
		serialPortName.setColumns(10);
		// Enter in the port field moves focus to the baud field and selects its text. Enter there
		// triggers connectListener.
		serialPortName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				serialPortBaud.requestFocus();
				serialPortBaud.selectAll();
			}
		});
		
		JLabel lblBaudRate = new JLabel("Baud Rate:");
		GridBagConstraints gbc_lblBaudRate = new GridBagConstraints();
		gbc_lblBaudRate.insets = new Insets(0, 0, 5, 5);
		gbc_lblBaudRate.gridx = 2;
		gbc_lblBaudRate.gridy = 0;
		this.getContentPane().add(lblBaudRate, gbc_lblBaudRate);
		
		serialPortBaud = new JTextField();
		GridBagConstraints gbc_serialPortBaud = new GridBagConstraints();
		gbc_serialPortBaud.insets = new Insets(0, 0, 5, 5);
		gbc_serialPortBaud.fill = GridBagConstraints.HORIZONTAL;
		gbc_serialPortBaud.gridx = 3;
		gbc_serialPortBaud.gridy = 0;
		this.getContentPane().add(serialPortBaud, gbc_serialPortBaud);
		serialPortBaud.setColumns(10);
		serialPortBaud.addActionListener(connectListener);
		btnConnectDm = new JButton("Connect to DM");
		btnConnectDm.addActionListener(connectListener);
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnConnect.gridx = 4;
		gbc_btnConnect.gridy = 0;
		this.getContentPane().add(btnConnectDm, gbc_btnConnect);	
		btnDisconnectDm = new JButton("Disconnect DM");
		btnDisconnectDm.addActionListener(disconnectListener);
		GridBagConstraints gbc_btnDisconnectDm = new GridBagConstraints();
		gbc_btnDisconnectDm.insets = new Insets(0, 0, 5, 0);
		gbc_btnDisconnectDm.gridx = 5;
		gbc_btnDisconnectDm.gridy = 0;
		this.getContentPane().add(btnDisconnectDm, gbc_btnDisconnectDm);
		JScrollPane dmaCodeScrollPane = new JScrollPane();
		GridBagConstraints gbc_dmaCodeScrollPane = new GridBagConstraints();
		// The source pane spans columns 0 to 2 and the byte-code pane spans 3 to 5. The log below
		// spans all six.
		gbc_dmaCodeScrollPane.gridwidth = 3;
		gbc_dmaCodeScrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_dmaCodeScrollPane.fill = GridBagConstraints.BOTH;
		gbc_dmaCodeScrollPane.gridx = 0;
		gbc_dmaCodeScrollPane.gridy = 1;
		this.getContentPane().add(dmaCodeScrollPane, gbc_dmaCodeScrollPane);
		dmaCodeTA = new JTextArea();
		dmaCodeScrollPane.setViewportView(dmaCodeTA);
		dmaCodeTA.setLineWrap(true);
		DefaultCaret caret = (DefaultCaret)dmaCodeTA.getCaret();  
		// ALWAYS_UPDATE moves the caret to the end of appended text even when it is appended off
		// the event thread, so the pane keeps scrolling to the newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);	
		JScrollPane byteCodeScrollPane = new JScrollPane();
		GridBagConstraints gbc_byteCodeScrollPane = new GridBagConstraints();
		gbc_byteCodeScrollPane.gridwidth = 3;
		gbc_byteCodeScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_byteCodeScrollPane.fill = GridBagConstraints.BOTH;
		gbc_byteCodeScrollPane.gridx = 3;
		gbc_byteCodeScrollPane.gridy = 1;
		this.getContentPane().add(byteCodeScrollPane, gbc_byteCodeScrollPane);
		byteCodeTA = new JTextArea();
		byteCodeScrollPane.setViewportView(byteCodeTA);
		byteCodeTA.setLineWrap(true);
		byteCodeTA.setEditable(false);
		DefaultCaret byteCodeCaret = (DefaultCaret)byteCodeTA.getCaret();  
		byteCodeCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);	

		btnNewFile = new JButton("New");
		btnNewFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				newFile();
			}
		});
		
		JScrollPane logScrollPane = new JScrollPane();
		GridBagConstraints gbc_logScrollPane = new GridBagConstraints();
		gbc_logScrollPane.gridwidth = 6;
		gbc_logScrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_logScrollPane.fill = GridBagConstraints.BOTH;
		gbc_logScrollPane.gridx = 0;
		gbc_logScrollPane.gridy = 2;
		this.getContentPane().add(logScrollPane, gbc_logScrollPane);
		logTA = new JTextArea();
		logScrollPane.setViewportView(logTA);
		logTA.setEditable(false);
		GridBagConstraints gbc_btnNewFile = new GridBagConstraints();
		gbc_btnNewFile.insets = new Insets(0, 0, 0, 5);
		gbc_btnNewFile.gridx = 0;
		gbc_btnNewFile.gridy = 3;
		this.getContentPane().add(btnNewFile, gbc_btnNewFile);
		DefaultCaret logCaret = (DefaultCaret)logTA.getCaret();  
		logCaret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		btnLoadFile = new JButton("Load ...");
		btnLoadFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				loadFile();
			}
		});
		GridBagConstraints gbc_btnLoadFile = new GridBagConstraints();
		gbc_btnLoadFile.insets = new Insets(0, 0, 0, 5);
		gbc_btnLoadFile.gridx = 1;
		gbc_btnLoadFile.gridy = 3;
		this.getContentPane().add(btnLoadFile, gbc_btnLoadFile);
		
		btnSaveFile = new JButton("Save");
		btnSaveFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveFile(false);
			}
		});
		GridBagConstraints gbc_btnSaveFile = new GridBagConstraints();
		gbc_btnSaveFile.insets = new Insets(0, 0, 0, 5);
		gbc_btnSaveFile.gridx = 2;
		gbc_btnSaveFile.gridy = 3;
		this.getContentPane().add(btnSaveFile, gbc_btnSaveFile);
		JButton btnCompile = new JButton("Compile");
		btnCompile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				compileCode();
			}
		});
		GridBagConstraints gbc_btnCompile = new GridBagConstraints();
		gbc_btnCompile.insets = new Insets(0, 0, 0, 5);
		gbc_btnCompile.gridx = 3;
		gbc_btnCompile.gridy = 3;
		this.getContentPane().add(btnCompile, gbc_btnCompile);
		JButton btnProgram = new JButton("Program");
		btnProgram.addActionListener(programByteStream);
		GridBagConstraints gbc_btnProgram = new GridBagConstraints();
		gbc_btnProgram.insets = new Insets(0, 0, 0, 5);
		gbc_btnProgram.gridx = 4;
		gbc_btnProgram.gridy = 3;
		this.getContentPane().add(btnProgram, gbc_btnProgram);
		
		// The op-code table is loaded only once per engine. A second window built on an already
		// loaded engine skips the file read.
		if (! this.compilerEngine.areOpCodesLoaded()) {
			// loads the instructions coding
			try {
				this.compilerEngine.loadOpCodes(new File("ComandiEN.h"), false);
			} catch (DMCompilerException ex) {
				logTA.append("<font color='#FF0000'>ERROR!</font>" +
						" (" + ex.getExceptionType() + ")\n");
			}
			putLog(this.compilerEngine.getLogBuffer());
		}
		// The fields start from the link's current settings. Only one of Connect and Disconnect is
		// enabled, matching the present connection state.
		serialPortName.setText(this.serialComm.getPortName());
		serialPortBaud.setText(String.valueOf(this.serialComm.getBaudRate()));
		if (this.serialComm.isConnected()) {
			btnConnectDm.setEnabled(false);
		} else {
			btnDisconnectDm.setEnabled(false);
		}
		JButton btnVerify = new JButton("Verify");
		btnVerify.addActionListener(verifyByteStream);
		GridBagConstraints gbc_btnVerify = new GridBagConstraints();
		gbc_btnVerify.gridx = 5;
		gbc_btnVerify.gridy = 3;
		this.getContentPane().add(btnVerify, gbc_btnVerify);
	}

	/**
	 * Hides and releases this window only. The serial link is not closed here.
	 */
	public void destroy() {
		this.setVisible(false);
		this.dispose();
	}

	/*
	 * Get the extension of a file.
	 */  
	public static String getExtension(File file) {
		String ext = null;
		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');

		if ((dotIndex > 0) &&  (dotIndex < (name.length() - 1))) {
			ext = name.substring(dotIndex+1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Clears only the editor and the target file. The engine's buffers keep their contents until
	 * the next save or compile.
	 */
	private void newFile() {
		dmaCodeTA.setText("");
		openedFile = null;
	}

	private void loadFile() {
		if (selectFile.showOpenDialog(DMCompilerGUI.this) == JFileChooser.APPROVE_OPTION) {
			try {
				this.compilerEngine.loadInputCodeFromFile(selectFile.getSelectedFile());
				// Only a file that loaded becomes the file that Save writes
				this.openedFile = selectFile.getSelectedFile();
			} catch (DMCompilerException ex) {
				logTA.append("<font color='#FF0000'>ERROR!</font>" +
						" (" + ex.getExceptionType() + ")\n");
			}
			// The editor is refilled from engine buffer 0 even when loading failed, so it then
			// shows whatever that buffer already held.
			dmaCodeTA.setText("");
			for (String codeLine: this.compilerEngine.getCode(0)) {
				dmaCodeTA.append(codeLine + "\n");
			}
		}
	}
	/**
	 * The editor text is pushed into the engine first, because saveCodeToFile writes the engine's
	 * buffer 0 and not the pane. Without a target file, or with saveAs, the chooser is shown.
	 * Cancelling it writes nothing and keeps the old target.
	 */
	private void saveFile(boolean saveAs) {
		this.compilerEngine.loadInputCode(getDmaCode());
		if ((openedFile != null) && (!saveAs)) {
			try {
				this.compilerEngine.saveCodeToFile(openedFile, 0);
			} catch (DMCompilerException ex) {
				logTA.append("<font color='#FF0000'>ERROR!</font>" +
						" (" + ex.getExceptionType() + ")\n");
			}
		} else {
			if (selectFile.showSaveDialog(DMCompilerGUI.this) == JFileChooser.APPROVE_OPTION) {
				// The chosen file becomes the target before the write, so it stays the target even
				// if saving fails.
				this.openedFile = selectFile.getSelectedFile();
				try {
					this.compilerEngine.saveCodeToFile(openedFile, 0);
				} catch (DMCompilerException ex) {
					logTA.append("<font color='#FF0000'>ERROR!</font>" +
							" (" + ex.getExceptionType() + ")\n");
				}
			}      
		}
	}
	/**
	 * The byte-code pane is replaced only when compileCode returns true. The log pane is always
	 * rebuilt from the engine's log buffer.
	 */
	private void compileCode() {
		ArrayList<String> code = getDmaCode();
		this.compilerEngine.loadInputCode(code);
		try {
			if (this.compilerEngine.compileCode()) {
				putByteCode(this.compilerEngine.getByteCode());
			}
		} catch (DMCompilerException ex) {
			logTA.append("<font color='#FF0000'>ERROR!</font>" +
					" (" + ex.getExceptionType() + ")\n");
		}
		putLog(this.compilerEngine.getLogBuffer());
	}
	/**
	 * Each row becomes one line of space-separated parts with a trailing space. For example,
	 * {"01","FF"} gives "01 FF \n".
	 */
	private void putByteCode(ArrayList<String[]> code) {
		byteCodeTA.setText("");
		for (int idx=0; idx<code.size(); idx++) {
			for (int idx2=0; idx2<code.get(idx).length; idx2++) {
				byteCodeTA.append(code.get(idx)[idx2] + " ");
			}
			byteCodeTA.append("\n");
		}
	}
	/**
	 * Clears the log pane, then writes one tab-joined line per log entry.
	 */
	private void putLog(ArrayList<String[]> log) {
		logTA.setText("");
		for (int idx=0; idx<log.size(); idx++) {
			logTA.append(join(log.get(idx),"\t") + "\n");
		}
	}
	/**
	 * Joins with the divider between parts: {"a","b","c"} with "\t" gives "a\tb\tc". An empty
	 * array throws ArrayIndexOutOfBoundsException at strings[0].
	 */
	private String join(String[] strings, String div) {
		String string = strings[0];
		for (int idx=1; idx<strings.length; idx++) {
			string += div + strings[idx];
		}
		return string;
	}
	/**
	 * Splits the editor into logical lines; wrapped display lines do not count as separate lines.
	 * The end offset includes the newline, so "a\nb" gives "a\n" and "b", and "a\n" gives "a\n"
	 * and "". If an offset is rejected, null is added for that line.
	 */
	private ArrayList<String> getDmaCode() {
		ArrayList<String> dmaCodeList = new ArrayList<String>();
		for (int idx = 0; idx < dmaCodeTA.getLineCount(); idx++) {
			String line = null;
			try {
				int start = dmaCodeTA.getLineStartOffset(idx);
				int end = dmaCodeTA.getLineEndOffset(idx);
				line = dmaCodeTA.getText(start, end - start);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			dmaCodeList.add(line);
		}
		return dmaCodeList;
	}

	private JTextField serialPortName;
	private JTextField serialPortBaud;
	
	/**
	 * Used by both the Connect button and Enter in the baud field. Nothing happens when either
	 * field is empty.
	 */
	private ActionListener connectListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (!serialComm.isConnected()) {
				String comPort = serialPortName.getText();
				String comBaud = serialPortBaud.getText();
				if ((comPort.length() != 0) && (comBaud.length() != 0)) {
					logTA.append("Connecting to Serial " + comPort + " (" + comBaud + "bps)...");
					try {
						// The baud text is parsed with Long.valueOf; non-numeric text throws
						// NumberFormatException, which is logged; only serial errors reset the
						// buttons.
						serialComm.serialConnect(comPort, (Long.valueOf(comBaud)).intValue());
						btnConnectDm.setEnabled(false);
						btnDisconnectDm.setEnabled(true);
						logTA.append("OK!\n");
					} catch (SerialPortException ex) {
						btnConnectDm.setEnabled(true);
						btnDisconnectDm.setEnabled(false);
						logTA.append("<font color='#FF0000'>ERROR!</font>" +
								" (" + ex.getExceptionType() + ")\n");
						serialPortName.requestFocus();
					} catch (NumberFormatException ex) {
						logTA.append("<font color='#FF0000'>ERROR!</font>" +
								" (" + ex.getMessage() + ")\n");
					}
				}
			} else {
				logTA.append("Serial Port Already Connected!\n");
			}
		}
	};
	private ActionListener disconnectListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			disconnectSerial();
		}
	};
	/**
	 * Does nothing when the link is not connected. If disconnecting fails, Disconnect stays
	 * enabled so the user can retry.
	 */
	private void disconnectSerial() {
		if (serialComm.isConnected()) {
			String comPort = serialPortName.getText();
			String comBaud = serialPortBaud.getText();
			logTA.append("Disconnecting to Serial " + comPort + " (" + comBaud + "bps)...");
			try {
				serialComm.serialDisconnect();
				btnConnectDm.setEnabled(true);
				btnDisconnectDm.setEnabled(false);
				logTA.append("OK!\n");
			} catch (SerialPortException ex) {
				logTA.append("<font color='#FF0000'>ERROR!</font>\n");
				btnConnectDm.setEnabled(false);
				btnDisconnectDm.setEnabled(true);
				logTA.append("<font color='#FF0000'>ERROR!</font>" +
						" (" + ex.getExceptionType() + ")\n");
			}
		}
	}

	/**
	 * Compiles first when the engine reports no compiled result, so the worker sends the current
	 * editor text.
	 */
	private ActionListener programByteStream = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (!compilerEngine.isCompiled()) {
				compileCode();
			}
			// A new thread is started on every click; the threads take the port one at a time, so
			// a second click waits for the first run to end.
			Thread programByteStreamThread = new Thread(
					new ProgramByteStreamThread());
			programByteStreamThread.start();
		}
	};
	
	/**
	 * Holds the serialComm monitor for the whole transfer. It sends one command, waits one second,
	 * and then writes each character of the byte-code stream with its index as a two-character
	 * address.
	 */
	private class ProgramByteStreamThread implements Runnable {
		public void run() {
			synchronized (serialComm) {
			if (DMCompilerGUI.this.serialComm.isConnected()) {
				try {
					// A DMCompilerException here skips the whole transfer and is logged by the
					// outer catch.
					String byteCodeStream = compilerEngine.getByteCodeStream();
					logTA.append("Erasing Flash...");
					try {
						serialComm.writeRawString("da" + "\n");
					} catch (DMCompilerException ex) {
						logTA.append("<font color='#FF0000'>ERROR!</font>" +
								" (" + ex.getExceptionType() + ")\n");
					}
					try {
						// The one-second pause follows the "da" command, before any address is
						// written.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					logTA.append("done\n");

					for (int wAddr = 0; wAddr < byteCodeStream.length(); wAddr++) {
						char wData = byteCodeStream.charAt(wAddr);
						// The address is converted by valueToChars into two characters, so the
						// command for index 3 is "wr", those two characters, the data character
						// and a newline.
						String wAddrS = DMSerialCommLib.valueToChars(wAddr, 2);
						String toSendText = "wr" + wAddrS + wData
								+ "\n";
						// The char widens to int here, so the log shows its numeric code; for
						// example, 'A' is logged as 65.
						logTA.append("Writing Flash: "
								+ Integer.toString(wData) + " at "
								+ Integer.toString(wAddr) + " -> " + toSendText);
						try {
							// A failed write is logged and the loop moves on to the next address,
							// so the remaining bytes are still sent.
							serialComm.writeRawString(toSendText);
						} catch (DMCompilerException ex) {
							logTA.append("<font color='#FF0000'>ERROR!</font> ("
									+ ex.getExceptionType() + ")\n");
						}
						try {
							Thread.sleep(5);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					logTA.append("Flashed!\n");
				} catch (DMCompilerException ex) {
					logTA.append("<font color='#FF0000'>ERROR!</font>" +
							" (" + ex.getExceptionType() + ")\n");
				}
			} else {
				logTA.append("Error: Serial port is not connected\n");
			}
			}
		}
	}

	/**
	 * Compiles first when needed, then reads back each address on a separate thread.
	 */
	private ActionListener verifyByteStream = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (!compilerEngine.isCompiled()) {
				compileCode();
			}
			Thread verifyByteStreamThread = new Thread(
					new VerifyByteStreamThread());
			verifyByteStreamThread.start();
		}
	};

	/**
	 * Reads each address back and compares the single returned character with the compiled stream.
	 * It holds the serialComm monitor for the whole run.
	 */
	private class VerifyByteStreamThread implements Runnable {
		private SerialPort serialPort;

		public VerifyByteStreamThread() {
			// The port object is taken when the click creates this runnable, before the lock is
			// acquired in run.
			this.serialPort = serialComm.getSerialPort();
		}

		public void run() {
			synchronized (serialComm) {
			if (serialComm.isConnected()) {
				String readByteCodeStream = "";
				try {
					String byteCodeStream = compilerEngine.getByteCodeStream();
					for (int rAddr = 0; rAddr < byteCodeStream.length(); rAddr++) {
						String rAddrS = DMSerialCommLib.valueToChars(rAddr, 2);
						// Only the address is sent. The device is expected to reply with one
						// character.
						String toSendText = "rd" + rAddrS + "\n";
						logTA.append("Reading Flash: at "
								+ Integer.toString(rAddr));
						try {
							serialComm.writeRawString(toSendText);
						} catch (DMCompilerException ex) {
							logTA.append("<font color='#FF0000'>ERROR!</font> ("
									+ ex.getExceptionType() + ")\n");
						}

						// receives the serial response
						int len = -1;
						try {
							// Polls the input buffer until any bytes arrive or the link
							// disconnects. The first non-empty read ends the wait for this
							// address.
							while (serialComm.isConnected()) {
								len = this.serialPort
										.getInputBufferBytesCount();
								if (len > 0) {
									// Decodes the bytes with the platform default charset.
									String fromSerial = new String(
											this.serialPort.readBytes(len), 0, len);
									if (fromSerial.length() != 0) {
										// A one-character reply is compared with the expected
										// character. A longer reply is logged as a read failure,
										// and the loop moves to the next address in either case.
										if (fromSerial.length() == 1) {
											readByteCodeStream += fromSerial;
											logTA.append(" -> " + fromSerial);
											char rData = byteCodeStream
													.charAt(rAddr);
											if (fromSerial.charAt(0) != rData) {
												logTA.append("ERROR: Verification failed on byte "
														+ rAddr + " !!!\n");
											}
										} else {
											logTA.append("ERROR: Reading from Flash failed!\n");
										}
										break;
									}
								}
							}
						} catch (SerialPortException ex) {
							logTA.append("<font color='#FF0000'>ERROR!</font>" +
									" (" + ex.getExceptionType() + ")\n");
						}
						try {
							// Waits 50 ms between addresses before the next read command.
							Thread.sleep(50);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					// This line is logged after the loop whatever the per-byte results were, so
					// mismatches appear only in the earlier error lines.
					logTA.append("Verified!\n");
				} catch (DMCompilerException ex) {
					logTA.append("<font color='#FF0000'>ERROR!</font>" +
							" (" + ex.getExceptionType() + ")\n");
				}
			} else {
				logTA.append("Error: Serial port is not connected\n");
			}
			}
		}
	}
}
