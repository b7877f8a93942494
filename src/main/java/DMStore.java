/*
 * Embeds the store's web pages in a Swing window and drives uploads from them. dmSetPath loads the
 * login page, using a saved login from html/data.txt when one can be read. It then starts a Swing
 * timer that checks the page text every 500 ms for marker tags. A `<logged ` tag saves the
 * credentials, a `<logout>` tag deletes the saved file, and a `<fileupload ` tag posts the project
 * file, its .dmi sibling, an image and an attachment to the store. Links to PDFs open in the
 * desktop browser, while other links load inside the pane.
 */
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

/**
 * Nothing is loaded until dmSetPath runs, either directly or through SetParameter, which needs the
 * two-argument constructor so that userFile is set.
 */
public class DMStore extends JFrame {

	private JPanel contentPane;
	
	JEditorPane htmlPane;

	/**
	 * Built and started by dmSetPath, so it stays null until that call; the close handler checks
	 * for this.
	 */
	Timer timerReadHtml;
	
	/**
	 * Holds "login" or "logout" after the matching tag has been handled, so the same tag is not
	 * acted on again on every tick while the page still shows it.
	 */
	String currentState = "";
	
	/**
	 * Kept between ticks because each later store request puts them in its query string.
	 */
	String user = "";
	String password = "";
	
	/**
	 * Set to 1 only when the saved password decodes without error; 0 shows the plain login page.
	 */
	int login = 0;
	
	int waitUpload = 0;
	String urlStore = "http://www.shop.example/";
	/**
	 * Set only by the two-argument constructor; SetParameter needs it.
	 */
	DMFileExtract userFile;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DMStore window = new DMStore();
					window.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	
	public DMStore() {
		this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		// Overrides the original window listener
		addWindowListener(new WindowAdapter(){
    		@Override
    		// Stop reading the page and close the window
    		public void windowClosing(WindowEvent winEvt){
    			// The timer only exists once dmSetPath has been called
    			if (timerReadHtml != null) {
    				timerReadHtml.stop();
    			}
    			// JFrame applies the close operation after the listeners run, so changing it here
    			// makes this same close dispose the frame once the timer has stopped.
    			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    		}
    	});
		
		initialize();

		
	}

	/**
	 * Calls this() first so the pane and layout exist, then replaces the default store address
	 * with the one from the user file.
	 */
	public DMStore(DMFileExtract userFile, String user) {
		this();
		urlStore = userFile.GetUrlStore();
		this.userFile = userFile;
		this.user = user;
	}

	/**
	 * Loads the store for the project file that userFile names.
	 */
	public void SetParameter(DMDesignGUI mainWindow) {
		dmSetPath(userFile.GetProjectFile());
	}
	
	private void initialize() {
		setTitle("D.M. Design - Upload Store");
		setBounds(100, 100, 900, 600);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		htmlPane = new JEditorPane();

		HTMLEditorKit kit = new HTMLEditorKit();

		htmlPane.setEditorKit(kit);
		// Runs only for ACTIVATED events, meaning clicks; hover events are ignored.
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
		public void hyperlinkUpdate(HyperlinkEvent event) 
		{
			if(event.getEventType() ==
			HyperlinkEvent.EventType.ACTIVATED)
			{
			try 
			{
			String link = event.getURL().toString();
			// Takes the text after the last dot, cuts it at "?" and lowercases it, so
			// "doc.PDF?v=1" gives "pdf".
			String pdf = link.split("\\.")[link.split("\\.").length - 1].split("\\?")[0].toLowerCase();
			// matches needs the whole string to equal "pdf", so "pdfx" loads inside the pane
			// instead.
			if(pdf.matches("pdf"))
			{
				try {
					URI linkFile = new URI(event.getURL().toString());
					if (Desktop.isDesktopSupported())
					{
						Desktop.getDesktop().browse(linkFile);
					}
					else 
					{
						System.out.println("Awt Desktop is not supported!");
					}
					} catch (Exception ec) {
						htmlPane.setText("Error: " + ec);
					}
			}
			else
			{
				htmlPane.setPage(event.getURL());
			}
			} 
			catch (IOException ec) 
			{
			htmlPane.setText("Error: " + ec);
			}
			}
		}
		});
		htmlPane.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(htmlPane);		
		editorScrollPane.setBorder(null);
		htmlPane.setBackground(new Color(240, 240, 240));
		
		// A single cell with weight 1.0 in both directions, filled BOTH, makes the scroll pane
		// fill the frame as it resizes.
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{0};
		gbl_contentPane.rowHeights = new int[]{0};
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
	
	
	/**
	 * Must run on the event dispatch thread after initialize, because it touches htmlPane and the
	 * Swing timer.
	 */
	public void dmSetPath(final File pathFile)
	{
		
		/* Check if there is another user 
			 * logged in otherwise goes to default
			 * page */

			File nameFileLogin = new File("html/data.txt");
        	
					/* If there isn't a saved login, the default
					 * login page is shown */
			try {
				// The file holds the user on its first line and the encoded password on its
				// second; a missing file lands in the IOException branch.
				BufferedReader input = new BufferedReader(new FileReader(nameFileLogin));
			    user = input.readLine();
			    password = input.readLine();
			    input.close();
			    String[] passwordTemp;	
			    try 
			    {
			    	passwordTemp = this.password.split(",");
			    	this.password = "";
			    	for (int indexPass = 0; indexPass < passwordTemp.length; indexPass++)
			    	{
			    		// The saved password is a list of character codes separated by commas, so
			    		// "97,98" decodes to "ab"; any part that is not a number drops into the
			    		// catch and leaves login at 0.
			    		char lett = (char) Integer.parseInt(passwordTemp[indexPass]); 
			    		this.password += lett;
			    	}
			    	login = 1;
			    }
			    catch (Exception ec)
			    {
			    	this.password = "";
			    }
			}
			catch(IOException ex)
			{
				System.out.print("File non trovato");
				login = 0;
			}
			if (login == 1)
			{
				try 
				{
			        // The password is URL-encoded but the user name is not, so a user name holding
			        // characters such as & changes the query.
			        htmlPane.setPage(new URL(urlStore + "login.php?user=" + user + "&pass=" + URLEncoder.encode(this.password, "UTF-8") + "&cookie=true"));
				} catch (Exception e1) {
					htmlPane.setText("Error: " + e1);
				}
			}   
			else 
			{		
			try 
			{
		        htmlPane.setPage(new URL(urlStore + "login.php"));
			} catch (Exception e1) {
				htmlPane.setText("Error: " + e1);
			}
			}
        	
    		// Every handler below runs on the event dispatch thread, so each upload blocks the
    		// window until it finishes.
    		timerReadHtml = new Timer(500, new ActionListener(){
    			@Override
    			public void actionPerformed(ActionEvent e){
    				try {
    					
    					/* Check through the file that has been
    					 * sent from the server and recognizes some
    					 * commands */
    					
    					/* Check if the user has clicked on 
    					 * Upload dmx */
    					if ((htmlPane.getText().indexOf("<fileupload ") != -1) && waitUpload == 0)
    					{
    						// Stopping here keeps further ticks from acting on the same tag during
    						// the uploads; every path below restarts the timer.
    						timerReadHtml.stop();
        					System.out.print("ciao");
        					
        					/* Read from htmlPane.getText the paramaters
        					 * needed for it */
        					String fileImage = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[0];
        					String fileAttach = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[1];
        					String fileName = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[2];
        					
        					
        						/* Upload dmx, dmi, image and attachment */
        						System.out.print(fileImage + "\n" + fileAttach);
        						// Changes backslashes to slashes and strips quotes from the two
        						// paths; fileName keeps any quotes it has.
        						fileImage = fileImage.replace("\\", "/").replace("\"", "");
        						fileAttach = fileAttach.replace("\\", "/").replace("\"", "");	        						
        							        						
        						
        						
        						
        			                String charset = "UTF-8";
        			                File uploadImage = new File(fileImage);
        			                File uploadAttach = new File(fileAttach);
        			                String requestURL = urlStore + "UploadFile.php?" + 
        			                		"FileName=" + fileName + "&user=" + user + "&pass=" + URLEncoder.encode(password, charset);
        			                
        			                try {
        			                	// The image and the attachment that the page names must lie in the project's folder
        			                	String projectFolder = pathFile.getCanonicalFile().getParent() + File.separator;
        			                	// The folder ends in a separator, so a sibling folder such
        			                	// as /p2/ does not pass as being inside /p/.
        			                	if (!uploadImage.getCanonicalPath().startsWith(projectFolder) || !uploadAttach.getCanonicalPath().startsWith(projectFolder)) {
        			                		throw new IOException("The image and the attachment must be in the project folder");
        			                	}
        			                	
        			                	//Upload dmx
        			                	
        			                    MultipartUtility multipart = new MultipartUtility(requestURL, charset);
        			                     
        			                    multipart.addFormField("description", "Cool pix");
        			                    // The four requests go out one after another; if one
        			                    // fails, the later ones are skipped, but files already
        			                    // sent stay on the server.
        			                    multipart.addFilePart("fileToUpload", pathFile);
        			                     
        			                    multipart.finish();
        			                    
        			                  //Upload dmi
			                            
					       	             multipart = new MultipartUtility(requestURL, charset);
					       	             multipart.addFormField("description", "Cool pix");
					       	             // Swaps the last character of the project path for "i",
					       	             // so proj.dmx becomes proj.dmi.
					       	             File pathDmiFile = new File(pathFile.getPath().substring(0, pathFile.getPath().length() - 1) + "i");
					       	             multipart.addFilePart("fileToUpload", pathDmiFile);
					       	             multipart.finish();

				                            
				       	          //Upload image
			       	             multipart = new MultipartUtility(requestURL, charset);
			       	             multipart.addFormField("description", "Cool pix");
			       	             multipart.addFilePart("fileToUpload", uploadImage);
			       	             multipart.finish();		       	             		        			                     
        			                     
        			                     //Upload attachment
				       	             multipart = new MultipartUtility(requestURL, charset);
				       	             multipart.addFormField("description", "Cool pix");
				       	             multipart.addFilePart("fileToUpload", uploadAttach);
				       	             multipart.finish();
        			                         
        			                    
        			                    //Go back to normal page
        			                    htmlPane.setPage(new URL(urlStore + "login.php?user=" + user + "&pass=" + URLEncoder.encode(password, charset)));
        			                    // Restarted only after the page is asked to reload, so the
        			                    // next tick reads the new page instead of the tag again.
        			                    timerReadHtml.start();
        			                } catch (IOException ex) {
        			                    System.out.println("ERROR: " + ex.getMessage());
        			                    ex.printStackTrace();
        			                    htmlPane.setText("Error: " + ex);
        			                    timerReadHtml.start();
        			                }
        					} 
    					else if ((htmlPane.getText().indexOf("<logout>") != -1) && currentState != "logout")
    					{
    						// If logout, so if the user clicked on logout
        					htmlPane.setPage(new URL(urlStore + "login.php"));
        					// The saved file is deleted so that the next dmSetPath shows the plain
        					// login page.
        					currentState = "logout";
        					try {
        						File nameFileLogin = new File("html/data.txt");
        						nameFileLogin.delete();
        					}
        					catch (Exception ecLog)
        					{
        						
        					}
        				
    					}
    					else if ((htmlPane.getText().indexOf("<logged ") != -1) && currentState != "login")
    					{
    						// This is the case if user has logged in
    						
    						PrintStream fw = null;
    						try 
    						{
    							// Set the file where there will be stored
    							// all the needed data
    							FileOutputStream nameFileLogin = new FileOutputStream("html/data.txt");
    							fw = new PrintStream(nameFileLogin);
    							
    							
    							/* Read from htmlPane.getText what it is needed */
    							user = htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[0];
					        	fw.println(user);
					        	password = htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[1];
					        	char[] passwordChar = password.toCharArray(); 
					        	String passwordTemp = "";
					        	for (int indexChar = 0; indexChar < passwordChar.length; indexChar++)
					        	{
					        		// Writes each character as its code followed by a comma, so
					        		// "ab" becomes "97,98," before the last comma is trimmed; the
					        		// read side in dmSetPath reverses this.
					        		passwordTemp += Integer.toString(passwordChar[indexChar]) + ",";
					        	}
					        	// An empty password leaves passwordTemp empty, and substring(0,
					        	// -1) then throws, which falls to the outer catch.
					        	passwordTemp = passwordTemp.substring(0, passwordTemp.length() - 1);
					        	fw.println(passwordTemp);
					        	fw.close();
    							htmlPane.setPage(new URL(urlStore + "login.php?user=" + user + "&pass=" + URLEncoder.encode(password, "UTF-8") + "&cookie=true"));
    							
    							
    						} 
    						catch (IOException errorFile) 
    						{
    							// Error in case file isn't still created
					        	
    							errorFile.printStackTrace();
    						}
    						finally
    						{
    							if (fw != null)
    							{
    								fw.close();
    							}
    						}
    						
    						// Set even when writing the file failed, so a failed save is not
    						// retried while the page keeps showing the tag.
    						currentState = "login";
    					}
    					
    				} catch(Exception err)
    				{
    					System.out.println("ERROR: " + err.getMessage());
    					err.printStackTrace();
    					htmlPane.setText("Error: " + err);
    					// Restarts the timer after any error, including one from the upload branch
    					// that had stopped it.
    					timerReadHtml.start();
    				}
    				
    			}
    		});
    		// Nothing stops the timer before this, so calling dmSetPath again leaves the earlier
    		// timer still running.
    		timerReadHtml.start();
    		
    		contentPane.repaint();
	}
	
}
