/*
 * Builds a fixed-size Swing window for talking to a device over a serial port through a
 * DMSerialCommLib instance passed in by the caller. The window has a connect row on top, a
 * scrolling log in the middle, write, read and erase controls on the right, and a free command
 * line at the bottom. Each button or Enter press goes to one of the listener fields. The listener
 * checks isConnected(), builds a short text command ending in a line feed, sends it with
 * writeRawString and echoes the request into the log. Connecting starts a SerialReaderThread that
 * polls the port and appends incoming text to the log, and disconnecting interrupts and joins that
 * thread before closing the port. The waitForData flag links the two sides: a read request sets
 * it, and the reader turns the next incoming chunk into the number shown in Read Data.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

import jssc.SerialPort;
import jssc.SerialPortException;

public class DMSerialTerminalGUI extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Supplied by the constructor and shared with the reader thread. Every listener here checks
	 * its isConnected() before acting.
	 */
	private DMSerialCommLib serialComm = null;
	private JPanel contentPane;
	private JTextArea serialTextArea;
	private JButton btnSendCommand;
	private JTextField commandLine;
	private JTextField serialPortName;
	private JTextField serialPortBaud;
	private JTextField readAddress;
	private JTextField writeAddress;
	private JTextField writeData;
	private JTextField readData;
	private JCheckBox autoIncrWrAddress;
	private JCheckBox autoIncrRdAddress;
	/**
	 * Replaced on each successful connect. It stays null until the first one, which is why
	 * disconnectSerial tests it before interrupting.
	 */
	private Thread serialReaderThread;
	private JButton btnConnectDm;
	private JButton btnDisconnectDm;
	
	/**
	 * True from the moment a read request is issued until the reader thread has handled the next
	 * chunk of incoming data. Read Data is only updated while it is set.
	 */
	private volatile boolean waitForData = false;
	

	/**
	 * Create the frame.
	 */
	public DMSerialTerminalGUI(DMSerialCommLib serial) {
		// The constructor only lays out widgets and wires listeners and never opens the port
		// itself. Its last steps copy the settings and the connection state already held by this
		// object into the fields and buttons.
		serialComm = serial;

		// Setup GUI
		setTitle("DM Serial Terminal");
		setResizable(false);
		// Within this class the title-bar close button triggers nothing. Only File > Exit hides
		// and disposes the frame, through destroy().
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Fixed 800x600 frame at screen position (100,100). Resizing is turned off above, so the
		// grid below always lays out in this size.
		setBounds(100, 100, 800, 600);
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		JMenuItem mntmExit = new JMenuItem("Exit");
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				destroy();
			}
		});
		mnFile.add(mntmExit);
		
		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		
		JMenuItem mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(DMSerialTerminalGUI.this, "D.M. Simply Compiler\nCopyrigth 2012 - Alex Sample, Sam Placeholder", "About", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnHelp.add(mntmAbout);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Seven columns and twenty-five rows. Columns 1 and 3 (port name and baud) take spare
		// width, and rows 10, 19 and 23 take spare height. Those three rows lie inside the log's
		// span, so the log gets most of it.
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_contentPane.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		
		JLabel lblSerialPort = new JLabel("Serial Port: ");
		GridBagConstraints gbc_lblSerialPort = new GridBagConstraints();
		gbc_lblSerialPort.insets = new Insets(0, 0, 5, 5);
		gbc_lblSerialPort.anchor = GridBagConstraints.EAST;
		gbc_lblSerialPort.gridx = 0;
		gbc_lblSerialPort.gridy = 0;
		contentPane.add(lblSerialPort, gbc_lblSerialPort);
		
		serialPortName = new JTextField();
		GridBagConstraints gbc_serialPortName = new GridBagConstraints();
		gbc_serialPortName.insets = new Insets(0, 0, 5, 5);
		gbc_serialPortName.fill = GridBagConstraints.HORIZONTAL;
		gbc_serialPortName.gridx = 1;
		gbc_serialPortName.gridy = 0;
		contentPane.add(serialPortName, gbc_serialPortName);
		serialPortName.setColumns(10);
		// Enter in the port field moves focus to the baud field with its text selected. A second
		// Enter there then connects, because the baud field shares connectListener.
		serialPortName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				serialPortBaud.requestFocus();
				serialPortBaud.selectAll();
			}
		});
		
		JLabel lblBaudRate = new JLabel("Baud Rate: ");
		GridBagConstraints gbc_lblBaudRate = new GridBagConstraints();
		gbc_lblBaudRate.insets = new Insets(0, 0, 5, 5);
		gbc_lblBaudRate.anchor = GridBagConstraints.EAST;
		gbc_lblBaudRate.gridx = 2;
		gbc_lblBaudRate.gridy = 0;
		contentPane.add(lblBaudRate, gbc_lblBaudRate);
		
		serialPortBaud = new JTextField();
		GridBagConstraints gbc_serialPortBaud = new GridBagConstraints();
		gbc_serialPortBaud.insets = new Insets(0, 0, 5, 5);
		gbc_serialPortBaud.fill = GridBagConstraints.HORIZONTAL;
		gbc_serialPortBaud.gridx = 3;
		gbc_serialPortBaud.gridy = 0;
		contentPane.add(serialPortBaud, gbc_serialPortBaud);
		serialPortBaud.setColumns(10);
		serialPortBaud.addActionListener(connectListener);
		
		btnConnectDm = new JButton("Connect to DM");
		btnConnectDm.addActionListener(connectListener);
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(0, 0, 5, 5);
		gbc_btnConnect.gridx = 4;
		gbc_btnConnect.gridy = 0;
		contentPane.add(btnConnectDm, gbc_btnConnect);
		
		btnDisconnectDm = new JButton("Disconnect DM");
		btnDisconnectDm.addActionListener(disconnectListener);
		GridBagConstraints gbc_btnDisconnectDm = new GridBagConstraints();
		gbc_btnDisconnectDm.insets = new Insets(0, 0, 5, 5);
		gbc_btnDisconnectDm.gridx = 5;
		gbc_btnDisconnectDm.gridy = 0;
		contentPane.add(btnDisconnectDm, gbc_btnDisconnectDm);
		btnDisconnectDm.addActionListener(disconnectListener);
				
		JSeparator separator_2 = new JSeparator();
		GridBagConstraints gbc_separator_2 = new GridBagConstraints();
		gbc_separator_2.fill = GridBagConstraints.BOTH;
		gbc_separator_2.insets = new Insets(0, 0, 5, 0);
		gbc_separator_2.gridx = 6;
		gbc_separator_2.gridy = 1;
		contentPane.add(separator_2, gbc_separator_2);
		
		// The log spans columns 0 to 5 and rows 1 to 23. That leaves column 6 for the stacked
		// write, read and erase controls.
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridheight = 23;
		gbc_scrollPane.gridwidth = 6;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 5);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);
		
		serialTextArea = new JTextArea();
		scrollPane.setViewportView(serialTextArea);
		serialTextArea.setLineWrap(true);
		serialTextArea.setEditable(false);
		// With ALWAYS_UPDATE the caret jumps to the end on every append, including appends made by
		// the reader thread off the event thread. This keeps the newest serial output in view.
		DefaultCaret caret = (DefaultCaret)serialTextArea.getCaret();
	    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		JLabel lblWriteAddress = new JLabel("Write Address:");
		GridBagConstraints gbc_lblWriteAddress = new GridBagConstraints();
		gbc_lblWriteAddress.insets = new Insets(0, 0, 5, 0);
		gbc_lblWriteAddress.gridx = 6;
		gbc_lblWriteAddress.gridy = 2;
		contentPane.add(lblWriteAddress, gbc_lblWriteAddress);
		
		writeAddress = new JTextField();
		GridBagConstraints gbc_writeAddress = new GridBagConstraints();
		gbc_writeAddress.insets = new Insets(0, 0, 5, 0);
		gbc_writeAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_writeAddress.gridx = 6;
		gbc_writeAddress.gridy = 3;
		contentPane.add(writeAddress, gbc_writeAddress);
		writeAddress.setColumns(10);
		// Enter in the write address moves on to the data field. Enter there, or the Write Data
		// button, sends the write.
		writeAddress.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				writeData.requestFocus();
				writeData.selectAll();
			}
		});
		
		JLabel lblWriteData = new JLabel("Write Data:");
		GridBagConstraints gbc_lblWriteData = new GridBagConstraints();
		gbc_lblWriteData.insets = new Insets(0, 0, 5, 0);
		gbc_lblWriteData.gridx = 6;
		gbc_lblWriteData.gridy = 4;
		contentPane.add(lblWriteData, gbc_lblWriteData);
		
		writeData = new JTextField();
		GridBagConstraints gbc_writeData = new GridBagConstraints();
		gbc_writeData.insets = new Insets(0, 0, 5, 0);
		gbc_writeData.fill = GridBagConstraints.HORIZONTAL;
		gbc_writeData.gridx = 6;
		gbc_writeData.gridy = 5;
		contentPane.add(writeData, gbc_writeData);
		writeData.setColumns(10);
		writeData.addActionListener(writeListener);
		
		JButton btnWriteData = new JButton("Write Data");
		btnWriteData.addActionListener(writeListener);
		GridBagConstraints gbc_btnWriteData = new GridBagConstraints();
		gbc_btnWriteData.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnWriteData.insets = new Insets(0, 0, 5, 0);
		gbc_btnWriteData.gridx = 6;
		gbc_btnWriteData.gridy = 6;
		contentPane.add(btnWriteData, gbc_btnWriteData);
		
		JButton btnReWriteData = new JButton("ReWrite Data");
		btnReWriteData.addActionListener(reWriteListener);
		GridBagConstraints gbc_btnReWriteData = new GridBagConstraints();
		gbc_btnReWriteData.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnReWriteData.insets = new Insets(0, 0, 5, 0);
		gbc_btnReWriteData.gridx = 6;
		gbc_btnReWriteData.gridy = 7;
		contentPane.add(btnReWriteData, gbc_btnReWriteData);
		
		autoIncrWrAddress = new JCheckBox("Auto Incr Address");
		GridBagConstraints gbc_autoIncrWrAddress = new GridBagConstraints();
		gbc_autoIncrWrAddress.insets = new Insets(0, 0, 5, 0);
		gbc_autoIncrWrAddress.gridx = 6;
		gbc_autoIncrWrAddress.gridy = 8;
		contentPane.add(autoIncrWrAddress, gbc_autoIncrWrAddress);
		
		JSeparator separator = new JSeparator();
		separator.setForeground(Color.LIGHT_GRAY);
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.fill = GridBagConstraints.BOTH;
		gbc_separator.insets = new Insets(0, 0, 5, 0);
		gbc_separator.gridx = 6;
		gbc_separator.gridy = 9;
		contentPane.add(separator, gbc_separator);
		
		// The Read Data button is wired here but only added to the grid further down, at row 16
		// below the Read Data field.
		JButton btnReadData = new JButton("Read Data");
		btnReadData.addActionListener(readListener);
		
		JSeparator separator_3 = new JSeparator();
		GridBagConstraints gbc_separator_3 = new GridBagConstraints();
		gbc_separator_3.fill = GridBagConstraints.BOTH;
		gbc_separator_3.insets = new Insets(0, 0, 5, 0);
		gbc_separator_3.gridx = 6;
		gbc_separator_3.gridy = 11;
		contentPane.add(separator_3, gbc_separator_3);
		
		JLabel lblAddress = new JLabel("Read Address:");
		GridBagConstraints gbc_lblAddress = new GridBagConstraints();
		gbc_lblAddress.insets = new Insets(0, 0, 5, 0);
		gbc_lblAddress.gridx = 6;
		gbc_lblAddress.gridy = 12;
		contentPane.add(lblAddress, gbc_lblAddress);
		
		readAddress = new JTextField();
		GridBagConstraints gbc_readAddress = new GridBagConstraints();
		gbc_readAddress.insets = new Insets(0, 0, 5, 0);
		gbc_readAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_readAddress.gridx = 6;
		gbc_readAddress.gridy = 13;
		contentPane.add(readAddress, gbc_readAddress);
		readAddress.setColumns(10);
		readAddress.addActionListener(readListener);
		
		JLabel lblReadData = new JLabel("Read Data:");
		GridBagConstraints gbc_lblReadData = new GridBagConstraints();
		gbc_lblReadData.insets = new Insets(0, 0, 5, 0);
		gbc_lblReadData.gridx = 6;
		gbc_lblReadData.gridy = 14;
		contentPane.add(lblReadData, gbc_lblReadData);
		
		readData = new JTextField();
		// Not editable, because only the reader thread fills it, from the reply to a read request.
		readData.setEditable(false);
		GridBagConstraints gbc_readData = new GridBagConstraints();
		gbc_readData.insets = new Insets(0, 0, 5, 0);
		gbc_readData.fill = GridBagConstraints.HORIZONTAL;
		gbc_readData.gridx = 6;
		gbc_readData.gridy = 15;
		contentPane.add(readData, gbc_readData);
		readData.setColumns(10);
		GridBagConstraints gbc_btnReadData = new GridBagConstraints();
		gbc_btnReadData.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnReadData.insets = new Insets(0, 0, 5, 0);
		gbc_btnReadData.gridx = 6;
		gbc_btnReadData.gridy = 16;
		contentPane.add(btnReadData, gbc_btnReadData);
		
		autoIncrRdAddress = new JCheckBox("Auto Incr Address");
		GridBagConstraints gbc_autoIncrRdAddress = new GridBagConstraints();
		gbc_autoIncrRdAddress.insets = new Insets(0, 0, 5, 0);
		gbc_autoIncrRdAddress.gridx = 6;
		gbc_autoIncrRdAddress.gridy = 17;
		contentPane.add(autoIncrRdAddress, gbc_autoIncrRdAddress);
		
		JSeparator separator_1 = new JSeparator();
		GridBagConstraints gbc_separator_1 = new GridBagConstraints();
		gbc_separator_1.fill = GridBagConstraints.BOTH;
		gbc_separator_1.insets = new Insets(0, 0, 5, 0);
		gbc_separator_1.gridx = 6;
		gbc_separator_1.gridy = 18;
		contentPane.add(separator_1, gbc_separator_1);
		
		JSeparator separator_4 = new JSeparator();
		GridBagConstraints gbc_separator_4 = new GridBagConstraints();
		gbc_separator_4.fill = GridBagConstraints.BOTH;
		gbc_separator_4.insets = new Insets(0, 0, 5, 0);
		gbc_separator_4.gridx = 6;
		gbc_separator_4.gridy = 20;
		contentPane.add(separator_4, gbc_separator_4);
		
		JButton btnEraseData = new JButton("Erase All Data");
		btnEraseData.addActionListener(eraseListener);
		GridBagConstraints gbc_btnEraseData = new GridBagConstraints();
		gbc_btnEraseData.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnEraseData.insets = new Insets(0, 0, 5, 0);
		gbc_btnEraseData.gridx = 6;
		gbc_btnEraseData.gridy = 21;
		contentPane.add(btnEraseData, gbc_btnEraseData);
		
		JSeparator separator_5 = new JSeparator();
		GridBagConstraints gbc_separator_5 = new GridBagConstraints();
		gbc_separator_5.fill = GridBagConstraints.BOTH;
		gbc_separator_5.insets = new Insets(0, 0, 5, 0);
		gbc_separator_5.gridx = 6;
		gbc_separator_5.gridy = 22;
		contentPane.add(separator_5, gbc_separator_5);
		
		JLabel lblCommand = new JLabel("Command: ");
		GridBagConstraints gbc_lblCommand = new GridBagConstraints();
		gbc_lblCommand.insets = new Insets(0, 0, 0, 5);
		gbc_lblCommand.anchor = GridBagConstraints.EAST;
		gbc_lblCommand.gridx = 0;
		gbc_lblCommand.gridy = 24;
		contentPane.add(lblCommand, gbc_lblCommand);
		
		commandLine = new JTextField();
		GridBagConstraints gbc_commandLine = new GridBagConstraints();
		gbc_commandLine.gridwidth = 4;
		gbc_commandLine.insets = new Insets(0, 0, 0, 5);
		gbc_commandLine.fill = GridBagConstraints.HORIZONTAL;
		gbc_commandLine.gridx = 1;
		gbc_commandLine.gridy = 24;
		contentPane.add(commandLine, gbc_commandLine);
		commandLine.setColumns(10);
		
		btnSendCommand = new JButton("Send Command");
		GridBagConstraints gbc_btnSendCommand = new GridBagConstraints();
		gbc_btnSendCommand.insets = new Insets(0, 0, 0, 5);
		gbc_btnSendCommand.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSendCommand.gridx = 5;
		gbc_btnSendCommand.gridy = 24;
		contentPane.add(btnSendCommand, gbc_btnSendCommand);
		btnSendCommand.addActionListener(sendListener);
		commandLine.addActionListener(sendListener);
		
		// Fields start from the port and baud already stored in serialComm, so pressing Connect
		// without edits reuses those settings.
		serialPortName.setText(serialComm.getPortName());
		serialPortBaud.setText(String.valueOf(serialComm.getBaudRate()));
		
		// Exactly one of Connect and Disconnect is enabled, matching the current state. The
		// connect and disconnect handlers keep this pairing after each attempt.
		if (serialComm.isConnected()) {
			btnConnectDm.setEnabled(false);
		} else {
			btnDisconnectDm.setEnabled(false);
		}
	}
	
	/**
	 * Reached from File > Exit. It hides and disposes the frame and makes no call on serialComm.
	 */
	public void destroy() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * Does nothing if either field is empty. Example: port "COM3" and baud "9600" log "Serial COM3
	 * (9600bps)" and then "Connecting...OK!". On success the buttons flip, a reader thread starts
	 * and focus moves to the command line. A SerialPortException restores the disconnected button
	 * state and returns focus to the port field.
	 */
	private ActionListener connectListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected() == false) {
				String comPort = serialPortName.getText();
				String comBaud = serialPortBaud.getText();
				if (comPort.length() != 0 && comBaud.length() != 0) {
					serialTextArea.append("\nSerial "+comPort+" ("+comBaud+"bps)\n");
					serialTextArea.append("Connecting...");
					try {
						// The baud text is parsed as a long and narrowed to int; non-numeric text
						// throws NumberFormatException, which is shown as an error.
						serialComm.serialConnect(comPort, (int) (long) Long.valueOf(comBaud));
						btnConnectDm.setEnabled(false);
						btnDisconnectDm.setEnabled(true);
						serialTextArea.append("OK!\n>> ");
						// A new reader is made for every successful connect. Its constructor takes
						// the SerialPort from serialComm only after serialConnect has returned
						// without error.
						serialReaderThread = new Thread(new SerialReaderThread());
						serialReaderThread.start();
						commandLine.requestFocus();
					} catch (SerialPortException ex) {
						btnConnectDm.setEnabled(true);
						btnDisconnectDm.setEnabled(false);
						serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
						serialPortName.requestFocus();
					} catch (NumberFormatException ex) {
						serialTextArea.append("ERROR! ("+ex.getMessage()+")\n");
					}
				}
			} else {
				// A second connect while connected only logs this message, and the running reader
				// is left alone.
				serialTextArea.append("Already Connected!\n>> ");
			}
		}
	};

	private ActionListener disconnectListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			
			disconnectSerial();
			
		}
	};
	
	/**
	 * Does nothing when not connected. The port and baud in the log line come from the text
	 * fields, not from serialComm, so they show whatever the fields hold now. If serialDisconnect
	 * throws, the buttons stay in the connected state so the user can try again.
	 */
	private void disconnectSerial()
	{
		if (serialComm.isConnected()) {
			String comPort = serialPortName.getText();
			String comBaud = serialPortBaud.getText();
			serialTextArea.append("\nSerial "+comPort+" ("+comBaud+"bps)\n");
			serialTextArea.append("Disconnecting...");
			try {
				// The reader ends before the port is closed under it.
				if (serialReaderThread != null) {
					serialReaderThread.interrupt();
					// join has no timeout, so the event thread waits until the reader loop sees
					// the interrupt and returns. An InterruptedException during that wait is
					// ignored and the disconnect goes on.
					try { serialReaderThread.join(); } catch (InterruptedException ex) { }
				}
				serialComm.serialDisconnect();
				btnConnectDm.setEnabled(true);
				btnDisconnectDm.setEnabled(false);
				serialTextArea.append("OK!\n");
			} catch (SerialPortException ex) {
				btnConnectDm.setEnabled(false);
				btnDisconnectDm.setEnabled(true);
				serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
			}
		}
	}
	
	/**
	 * Sends the command line text plus a line feed and echoes it after "<<". Example: typing "abc"
	 * writes the four characters "abc\n". Nothing happens when disconnected or when the field is
	 * empty.
	 */
	private ActionListener sendListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected()) {
				String toSendText = commandLine.getText();
				if (toSendText.length() != 0) {
					serialTextArea.append("\n<< "+toSendText+"\n>> ");
					toSendText += "\n"; // Add Line Feed
					try { serialComm.writeRawString(toSendText); }
					catch (DMCompilerException ex) {
						serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
					}
					// The field is cleared and refocused whether or not the write succeeded.
					commandLine.setText("");
					commandLine.requestFocus();
				}
			}
		}
	};
	
	/**
	 * Both fields must be non-empty. Each is parsed as a decimal long and narrowed to int, then
	 * valueToChars turns the address into 2 characters and the data into 1. Example: address "10"
	 * and data "7" send "wr" + valueToChars(10, 2) + valueToChars(7, 1) + "\n".
	 */
	private ActionListener writeListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected()) {
				String wAddr = writeAddress.getText();
				String wData = writeData.getText();
				if (wAddr.length() != 0 && wData.length() != 0) {
					String wAddrS = DMSerialCommLib.valueToChars((int)(long)Long.valueOf(wAddr), 2);
					String wDataS = DMSerialCommLib.valueToChars((int)(long)Long.valueOf(wData), 1);
					String toSendText = "wr"+wAddrS+wDataS+"\n";
					serialTextArea.append("\n<< Write "+wData+" at "+wAddr+" -> "+toSendText+">>");
					try { serialComm.writeRawString(toSendText); }
					catch (DMCompilerException ex) {
						serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
					}
					// With auto-increment on, the address advances by one ("41" becomes "42") even
					// if the write failed, and focus stays on the data field. Consecutive cells
					// can then be filled by typing data and pressing Enter. Otherwise focus
					// returns to the address with its text selected.
					if (autoIncrWrAddress.isSelected()) {
						writeAddress.setText(String.valueOf((Long.valueOf(wAddr)+1)));
						writeData.requestFocus();
						writeData.selectAll();
					} else {
						writeAddress.requestFocus();
						writeAddress.selectAll();
					}
				}
			}
		}
	};
	
	/**
	 * Same encoding, echo and focus handling as writeListener, but the command starts with "rw"
	 * instead of "wr". It reads the same two fields and follows the write-side auto-increment box.
	 */
	private ActionListener reWriteListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected()) {
				String wAddr = writeAddress.getText();
				String wData = writeData.getText();
				if (wAddr.length() != 0 && wData.length() != 0) {
					String wAddrS = DMSerialCommLib.valueToChars((int)(long)Long.valueOf(wAddr), 2);
					String wDataS = DMSerialCommLib.valueToChars((int)(long)Long.valueOf(wData), 1);
					String toSendText = "rw"+wAddrS+wDataS+"\n";
					serialTextArea.append("\n<< ReWrite "+wData+" at "+wAddr+" -> "+toSendText+">>");
					try { serialComm.writeRawString(toSendText); }
					catch (DMCompilerException ex) {
						serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
					}
					if (autoIncrWrAddress.isSelected()) {
						writeAddress.setText(String.valueOf((Long.valueOf(wAddr)+1)));
						writeData.requestFocus();
						writeData.selectAll();
					} else {
						writeAddress.requestFocus();
						writeAddress.selectAll();
					}
				}
			}
		}
	};
	
	/**
	 * Sends the fixed command "da" plus a line feed with no confirmation prompt. Nothing happens
	 * when disconnected.
	 */
	private ActionListener eraseListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected()) {
				String toSendText = "da\n";
				serialTextArea.append("\n<< Erasing All Data -> "+toSendText+">>");
				try { serialComm.writeRawString(toSendText); }
				catch (DMCompilerException ex) {
					serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
				}
			}
		}
	};
	
	/**
	 * Sends "rd" plus the 2-character form of the address, so "5" sends "rd" + valueToChars(5, 2)
	 * + "\n". waitForData is set before the write so that a reply arriving quickly is still routed
	 * to Read Data. With auto-increment on, "5" is left as "6" for the next read, and focus stays
	 * on the address either way.
	 */
	private ActionListener readListener = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			if (serialComm.isConnected()) {
				String rAddr = readAddress.getText();
				if (rAddr.length() != 0) {
					waitForData = true;
					String rAddrS = DMSerialCommLib.valueToChars((int)(long)Long.valueOf(rAddr), 2);
					String toSendText = "rd"+rAddrS+"\n";
					serialTextArea.append("\n<< Read at "+rAddr+" -> "+toSendText+">>");
					try { serialComm.writeRawString(toSendText); }
					catch (DMCompilerException ex) {
						serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
					}
					if (autoIncrRdAddress.isSelected()) {
						readAddress.setText(String.valueOf((Long.valueOf(rAddr)+1)));
					}
					readAddress.requestFocus();
					readAddress.selectAll();
				}
			}
		}
	};
	
	/**
	 * Runs on its own thread for a single connection. It keeps the port it was given at creation
	 * and writes into the log and the Read Data field.
	 */
	private class SerialReaderThread implements Runnable {
		private SerialPort serialPort;
		
        public SerialReaderThread() {
            serialPort = serialComm.getSerialPort();
        }
        
        @Override
        public void run() {
        	int len = -1;
        	String fromSerial;
            try {
                // Polls in a tight loop while connected, with no sleep between checks; the thread
                // ends when disconnectSerial interrupts it, when isConnected() turns false or when
                // a SerialPortException escapes.
                while (serialComm.isConnected() && !Thread.currentThread().isInterrupted()) {
                	// Zero bytes waiting means nothing to do on this pass, and the loop re-checks
                	// at once.
                	len = serialPort.getInputBufferBytesCount();
                	if (len > 0) {
                        // Reads exactly the bytes counted in the previous step; whatever arrived
                        // since then stays in the buffer for the next pass.
                        fromSerial = new String(serialPort.readBytes(len), 0, len);
	                    // The bytes are decoded with the platform default charset, and a chunk
	                    // that decodes to nothing is skipped.
	                    if (fromSerial.length() != 0) {
		                   	 // waitForData is set on the event thread and read here on the reader
		                   	 // thread (it is volatile); the first non-empty chunk after a
		                   	 // read request is taken as the whole reply and parsed into the Read
		                   	 // Data field.
		                   	 if (waitForData) {
		                     	// charsToValue turns the received characters into the number
		                     	// shown, and the raw chunk still goes to the log below.
		                     	readData.setText(String.valueOf(DMSerialCommLib.charsToValue(fromSerial)));
		                     	waitForData = false;
	                    	 }
	                    	 serialTextArea.append(fromSerial);
                    	}
                	}
                }
            } catch (SerialPortException ex) {
            	// A port error ends run(), so no more input is shown until a new connect starts
            	// another reader.
            	serialTextArea.append("ERROR! ("+ex.getExceptionType()+")\n");
            }
        }
    }
}
