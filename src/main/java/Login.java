/*
 * Shows a store's login page in a read-only HTML pane and drives the login flow by watching the
 * page's text. The constructor builds the frame, and Initialize swaps in a scrollable HTML pane
 * whose links either load in place or, for PDFs, open in the desktop browser. dmLogin must be
 * called after construction: it reads a saved user and password from html/data.txt and loads the
 * login page with or without them. It then starts a 500 ms timer that polls the page for markers.
 * The shared currentState field keeps each marker's action from repeating on later ticks.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class Login extends JFrame {

	private JPanel contentPane;
	JEditorPane htmlPane; 
	Timer timerReadHtml;
	/**
	 * Set to "logout", "loginCookie" or "login" once the matching page marker has been handled.
	 */
	String currentState="";   
	String user="",password="";
	/**
	 * login becomes 1 only when the saved credentials file was read and its password decoded.
	 */
	int login=0,waitUpload=0;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is created and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Login frame = new Login();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Login() {
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
    	// Closing does nothing by default, so windowClosing gets to stop the polling timer before
    	// the frame goes away.
    	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened( WindowEvent e ){
            }
            @Override
            public void windowClosing(WindowEvent winEvt) {
            	// The page is no longer read once the window is closed
            	if (timerReadHtml != null) {
            		timerReadHtml.stop();
            	}
            	// JFrame applies the close operation after the listeners run, so switching here
            	// lets this same close event dispose the frame.
            	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
        });
		
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		// Initialize replaces the content pane built just above and resizes the frame to 900x600.
		Initialize();
	}
	
	private void Initialize(){
		setTitle("D.M. Design - Login to Store");
		setBounds(100, 100, 900, 600);
		
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		contentPane.setLayout( null);
		
		htmlPane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		htmlPane.setEditorKit(kit);
		
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				if   (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try   {

						if(event.getURL().toString().split("\\.")[ event.getURL().toString().split("\\.").length-1].split("\\?")[0].toLowerCase().matches("pdf")){
							// open PDF links with the desktop application
							try  {    
								URI linkFile= new URI( event.getURL().toString());
								if (Desktop.isDesktopSupported()){
									Desktop.getDesktop().browse(linkFile);
								} else {
									System.out.println("Awt Desktop is not supported!");
								}
							}  catch (Exception err) {
								htmlPane.setText("Error: " + err);
							}
						} else {
							// Every other link replaces the pane's current page.
							htmlPane.setPage(event.getURL());
						}
					} catch   (IOException e)   {
						htmlPane.setText("Error: " + e);
					}
				}
			}
		}); 
		htmlPane.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(htmlPane);        
		editorScrollPane.setBorder(null);
		htmlPane.setBackground(new Color(240,240,240));
		// A single cell with weight 1.0 in both directions makes the scroll pane fill the whole
		// window.
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[] {0};
		gbl_contentPane.rowHeights = new int[] {0};
		gbl_contentPane.columnWeights = new double[]{1.0};
		gbl_contentPane.rowWeights = new double[]{1.0};
		contentPane.setLayout(gbl_contentPane);

		GridBagConstraints gbc_labelStore = new GridBagConstraints();
		gbc_labelStore.fill = GridBagConstraints.BOTH;
		gbc_labelStore.gridwidth = 1;
		gbc_labelStore.gridx = 0;
		gbc_labelStore.gridy = 0;
		contentPane.add(editorScrollPane, gbc_labelStore);
		
	}

	public void dmLogin( final String type, final DMDesignGUI mainWindow, final DMFileExtract userFile){
		// The relative path is resolved against the process working directory.
		File file = new File("html/data.txt");
		try {
				BufferedReader input = new BufferedReader(new FileReader(file));
				// The first line holds the user and the second holds the encoded password.
				user = input.readLine();
				password = input.readLine();
				input.close();
				
				// the stored password is a comma-separated list of character codes
				try{
					// For example, "104,105" decodes to "hi". A missing second line or a
					// non-numeric code lands in the catch, which blanks the password and leaves
					// login unset.
					String [] passwordTemp = password.split(",");
					password="";
					for (int indexPass=0;indexPass<passwordTemp.length;indexPass++){
						password += (char)Integer.parseInt(passwordTemp[indexPass]);
					}
					login=1;
				}catch(Exception e){
					password="";
				}
		} catch (IOException ioException)     {
			System.out.print("File non trovato");
			login=0;
		}
		if (login==1){
			try{
				// The user goes into the query as is, while the password is URL-encoded as UTF-8.
				htmlPane.setPage(new URL(userFile.GetUrlStore()+ "login.php?user=" + user + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&cookie=true"));
			} catch (Exception err){
				htmlPane.setText("Error: " + err);
			}
		} else {
			try{
				// Without saved credentials, the plain login form is shown.
				htmlPane.setPage(new URL(userFile.GetUrlStore()+ "login.php"));
			} catch (Exception err){
				htmlPane.setText("Error: " + err);
			}
		}
		
		// Swing's Timer fires on the event dispatch thread, and on each tick only the first
		// matching marker, checked in the order logout, loggedcookie, logged, is acted on.
		timerReadHtml = new Timer(500, new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
				try{
					// On logout the form is reloaded and the saved file deleted, so the next
					// dmLogin starts without credentials.
					if (htmlPane.getText().indexOf("<logout>")!=-1 && currentState!="logout" ){
						htmlPane.setPage(new URL(userFile.GetUrlStore()+ "login.php"));
						currentState="logout";
						try{
							File file = new File("html/data.txt");
							file.delete();
						} catch (Exception err) {}
					} else if (htmlPane.getText().indexOf("<loggedcookie")!=-1 && currentState!="loginCookie" ){
						currentState="loginCookie";
						// matches needs the whole string to equal "upload" or "myStore". Any other
						// type opens no window, but the timer still stops and the frame closes.
						if (type.matches("upload")){
							DMStore uploadStoreGUI = new DMStore(userFile,user);
							uploadStoreGUI.SetParameter(mainWindow);
							uploadStoreGUI.setVisible(true);
						} else if (type.matches("myStore")){
							MyStore myStoreGUI = new MyStore(userFile,user);
							myStoreGUI.SetParameter(mainWindow);
							myStoreGUI.setVisible(true);
						}
						timerReadHtml.stop();
						dispose();
					} else if (htmlPane.getText().indexOf("<logged ")!=-1 && currentState!="login" ){
						PrintStream fw = null;
						try{
							FileOutputStream fout = new FileOutputStream("html/data.txt");
							fw = new PrintStream(fout);
							// For a page containing <logged parameters="alice,secret, the first
							// comma field gives the user "alice" and the second gives the password
							// "secret".
							user=htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[0];
							fw.println(user);
							password = htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[1];
							char [] passwordChar = password.toCharArray();
							String passwordTemp="";
							// Each character is written as its decimal code followed by a comma,
							// so "hi" becomes "104,105," before the trailing comma is cut. This is
							// the format dmLogin decodes.
							for (int indexChar=0;indexChar<passwordChar.length;indexChar++){
								passwordTemp+=Integer.toString(passwordChar[indexChar])+",";
							}
							passwordTemp=passwordTemp.substring(0, passwordTemp.length()-1);
							fw.println(passwordTemp);
							fw.close();
							// Reloads the page with the just-saved credentials, the same request
							// the saved-login path makes.
							htmlPane.setPage(new URL(userFile.GetUrlStore()+ "login.php?user=" + user + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&cookie=true"));
						} catch (IOException errorFile)     {
							errorFile.printStackTrace();
						} finally {
							if (fw != null) {
								fw.close();
							}
						}
						currentState="login";
					}
				}catch(Exception err){
					// An exception during a tick is only printed, and the timer keeps polling.
					System.out.println("ERROR: " + err.getMessage());
					err.printStackTrace();
				}
			}
		});
		timerReadHtml.start();
		contentPane.repaint();
	}
}
