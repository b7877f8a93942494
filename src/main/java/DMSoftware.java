import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This class implements the home for all the DM tools.
 * The user can choose whichever of the 3 tools is needed
 * to achieve the desired result:
 * 	- DM Compiler
 * 	- DM Serial Terminal
 * 	- DM Design
 * @see DMCompilerGUI
 * 
 */
public class DMSoftware extends JFrame {

	
	private DMCompiler compilerEngine = null;				// Handle  the compilation
	private DMSerialCommLib serialComm = null;				// Handle the serial communication between PC and device
	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Constructor. It initializes the communication library and the compiler engine.
	 * The COM port name and baud rate values are hard coded.
	 */
	public DMSoftware() {
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		this.setResizable(false);
		setTitle("DM Software");
		setBounds(80, 80, 400, 440);
		// Closing does nothing by itself, so the window listener can ask for confirmation first;
		// only a "Yes" answer reaches System.exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Overrides the original window listener
		addWindowListener(new WindowAdapter(){
    		@Override
    		// Close the program
    		public void windowClosing(WindowEvent winEvt){
    			exitOnUserConfirm();
    		}
    	});
		
		// Engines initialization
		this.compilerEngine = new DMCompiler();
		// This single serial library and compiler engine are passed to every tool window, so all
		// open tools share the same port settings and connection.
		this.serialComm = new DMSerialCommLib();
		// The port name and baud rate are fixed here; every tool opened from this frame uses these
		// values.
		this.serialComm.setPortName("COM4");
		this.serialComm.setBaudRate(9600);
		
		// Menu creation with listeners
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		JMenuItem mntmExit = new JMenuItem("Exit");
		mntmExit.addActionListener(new ActionListener() {
	    	// Exit the program
			public void actionPerformed(ActionEvent event){
				exitOnUserConfirm();
			}
		});
		mnFile.add(mntmExit);
		
		JMenu mnTools = new JMenu("Tools");
		menuBar.add(mnTools);
		
		JMenuItem mntmDmCompiler = new JMenuItem("DM Compiler");
		mntmDmCompiler.addActionListener(new ActionListener() {
	    	// Opens DM Compiler
			public void actionPerformed(ActionEvent e){
				startDMCompiler();
			}
		});
		mnTools.add(mntmDmCompiler);
		
		JMenuItem mntmDmSerialTerminal = new JMenuItem("DM Serial Terminal");
		mntmDmSerialTerminal.addActionListener(new ActionListener() {
	    	// Opens DM Serial Terminal
			public void actionPerformed(ActionEvent event){
				startDMSerialTerminal();
			}
		});
		mnTools.add(mntmDmSerialTerminal);
		
		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		
		JMenuItem mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {
	    	// Shows the about popup
			public void actionPerformed(ActionEvent e){
				JOptionPane.showMessageDialog(DMSoftware.this, 
						"D.M. Simply Compiler\nCopyrigth 2012 - Jane Roe, John Doe",
						"About", 
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnHelp.add(mntmAbout);	
		
		// Buttons for starting DM Compiler
		JButton btnDMCompiler = new JButton("DM Compiler");
		btnDMCompiler.setBounds(60, 40, 280, 80);
		btnDMCompiler.addActionListener(new ActionListener() {
	    	// Opens DM Compiler
			public void actionPerformed(ActionEvent event){
				startDMCompiler();
			}
		});
		// With no layout manager every button depends on its absolute bounds; the frame is not
		// resizable, so these positions inside the 400x440 frame stay valid.
		getContentPane().setLayout(null);
		btnDMCompiler.setFont(new Font("Tahoma", Font.PLAIN, 18));
		getContentPane().add(btnDMCompiler);
		
		JButton btnDMSerialTerminal = new JButton("DM Serial Terminal");
		btnDMSerialTerminal.setBounds(60, 160, 280, 80);
		btnDMSerialTerminal.addActionListener(new ActionListener() {
	    	// Opens DM Serial Terminal
			public void actionPerformed(ActionEvent event){
				startDMSerialTerminal();
			}
		});
		btnDMSerialTerminal.setFont(new Font("Tahoma", Font.PLAIN, 18));
		getContentPane().add(btnDMSerialTerminal);
		
		JButton btnDMDesign = new JButton("DM Design");
		btnDMDesign.addActionListener(new ActionListener() {
	    	// Opens DM Design
			public void actionPerformed(ActionEvent event){
				startDMDesignGUI();
			}
		});
		btnDMDesign.setFont(new Font("Tahoma", Font.PLAIN, 18));
		btnDMDesign.setBounds(60, 287, 280, 69);
		getContentPane().add(btnDMDesign);
		
	}
	
	
	/**
	 * Ask the user whether to exit or not the program.
	 * In the latter case nothing happens, otherwise 
	 * the program terminates and the COM Port (if it was opened) is closed properly
	 */
	private void exitOnUserConfirm() {
		// Show popup and store choice
		int confirmed = JOptionPane.showConfirmDialog(null, 
				"Are you sure you want to exit?", 
				"User Confirmation",
				JOptionPane.YES_NO_OPTION);
		
		// If user click "YES", exit the program otherwise do nothing
		if (confirmed == JOptionPane.YES_OPTION) {
			
			// If the device is connected, close properly the COM Port
			if (this.serialComm.isConnected()) {
				// A failure while disconnecting is only printed, so the program still exits.
				try {
					this.serialComm.serialDisconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Terminates the program
			System.exit(0);
    	}
	}
	
	
	/**
	 * Starts the DM Compiler GUI and listens until user close the window
	 */
	private void startDMCompiler() {
		// Create the object
		final DMCompilerGUI compilerGUI = new DMCompilerGUI(this.serialComm, this.compilerEngine);
		
		// Display the window
		compilerGUI.setVisible(true);
		
		// Listen for events. When the window is closed call method
		// to clean up resources
		compilerGUI.addWindowListener(new WindowAdapter(){
    		@Override
    		public void windowClosing(WindowEvent winEvt){
    			// Only this tool window's resources are released here; the shared serial library
    			// and compiler engine stay with the main frame.
    			compilerGUI.destroy();
    		}
    	});
	}
	
	
	/**
	 * Starts DM Serial Terminal GUI and listens until user close the window
	 */
	private void startDMSerialTerminal() {
		// Create the object
		final DMSerialTerminalGUI serialTerminalGUI = new DMSerialTerminalGUI(this.serialComm);
		
		// Display the window
		serialTerminalGUI.setVisible(true);
		
		// Listen for events. When the windows is closed call method
		// to clean up resources
		serialTerminalGUI.addWindowListener(new WindowAdapter(){
    		@Override
    		public void windowClosing(WindowEvent winEvt){
    			serialTerminalGUI.destroy();
    		}
    	});
	}
	
	
	/**
	 * Starts the DM Design GUI with the shared serial library and compiler engine, and cleans it
	 * up when its window is closed.
	 */
	private void startDMDesignGUI() {
		// Create the object
		final DMDesignGUI designGUI = new DMDesignGUI(this.serialComm, this.compilerEngine);
		
		// Display the window
		designGUI.setVisible(true);
		
		// Listen for events. When the window is closed call method
		// to clean up resources
		designGUI.addWindowListener(new WindowAdapter() {
    		@Override
    		public void windowClosing(WindowEvent winEvt) {
    			designGUI.destroy();
    		}
    	});
		
	}
	
	

	
	public static void main(String[] args) {
		// Update GUI style
		try {
			// If the system look and feel cannot be set, the error is printed and Swing keeps its
			// default look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		final DMSoftware mainGUI = new DMSoftware();
		
		mainGUI.setVisible(true);
	}
	
	
}
