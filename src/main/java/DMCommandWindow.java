/*
 * Builds a Swing form for editing or inserting one instruction line of an assembler-style source
 * file held in memory, then rewrites that file. The constructor reads the command definitions from
 * ComandiEN.h. Callers then pass in the file's lines, the target line index, the file name, the
 * variable lists and the state list through the setter methods, and call ViewMask with the current
 * instruction text and a mode. ViewMask finds the command's parameter types and comments, lays out
 * one widget per parameter and preselects the existing arguments. The Add Instruction button calls
 * AddInstruction, which reads the widgets back in the same order and writes the file with the new
 * line replacing or following the chosen one.
 */
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class DMCommandWindow extends JFrame {

	/**
	 * Entries for the J16 selector, added verbatim in list order. Set through StateList; it must
	 * be non-null before ViewMask meets a J16 parameter.
	 */
	private ArrayList<String> dmaStateList = null;	
	private String InternalFileName="";
	private DMCodeWindow Father=null;
	/**
	 * Mode used by AddInstruction: 0 replaces line indexFile, 1 inserts the new line right after
	 * it.
	 */
	private int Type=0;
	
	private ArrayList<String> dmaGlobalVariablesList = null;
	private ArrayList<String> dmaVariablesList = null;
	private ArrayList<String> dmaOutputList = null;
	private ArrayList<String> dmaInputList = null;
	/**
	 * Index in dmaFileCodeList of the line being edited, set through FileIndex.
	 */
	int indexFile=0;
	private ArrayList<String> dmaFileCodeList = null;
	
	/**
	 * Raw lines of ComandiEN.h, kept only while LoadValue parses them.
	 */
	private ArrayList<String> dmaCodeList = null;
	private ArrayList<String> dmaCommandList = null;
	private ArrayList<String> dmaParamList = null;
	private ArrayList<String> dmaParamCommentList = null;
	/**
	 * Each COMMAND_ definition with the prefix removed, still holding its quoted parameter list;
	 * ViewMask searches these by command name.
	 */
	private ArrayList<String> dmaCommandTempList = null;
	
	private File openedFile = null;
	
	
	/**
	 * First space-delimited word of the instruction passed to ViewMask; it starts every line that
	 * AddInstruction builds.
	 */
	private String Command="";
	
	private JPanel contentPane;
	/**
	 * Each widget array has three slots, so a command can show at most three parameters of each
	 * kind. The counters in ViewMask and AddInstruction index these arrays in the same order.
	 */
	private Choice[] RegisterSelector = new Choice[3];
	private Choice[] StringSelector = new Choice[3];
	private JTextField[] FreeText = new JTextField[3];
	private Choice[] FreeSelectorText = new Choice[3];
	private Choice StateSelector;
	
	private JTextArea[] labelRegisterSelector = new JTextArea[3];
	private JTextArea[] labelStringSelector = new JTextArea[3];
	private JTextArea[] labelFreeText = new JTextArea[3];
	private JTextArea labelStateSelector;
	private JTextArea textAreaComments;
	private JTextArea textAreaTypes;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DMCommandWindow frame = new DMCommandWindow();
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
	public DMCommandWindow() {
		setBounds(100, 100, 1091, 443);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// A null layout means every widget is placed by the absolute bounds given at creation.
		contentPane.setLayout(null);
		
		textAreaComments = new JTextArea();
		textAreaComments.setBounds(442, 345, 159, 60);
		contentPane.add(textAreaComments);
		
		textAreaTypes = new JTextArea();
		textAreaTypes.setBounds(33, 345, 159, 60);
		contentPane.add(textAreaTypes);
		
		JButton btnAddInstruction = new JButton("Add Instruction");
		btnAddInstruction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				AddInstruction();
			}
		});
		btnAddInstruction.setBounds(846, 120, 126, 23);
		contentPane.add(btnAddInstruction);
				
		// Definitions are read again each time a window is constructed, before any setter runs.
		LoadValue();
		
		
		
		
	}
	/**
	 * Reads ComandiEN.h from the working directory. Any exception is swallowed, so a missing file
	 * leaves every list empty and ViewMask then finds no parameters.
	 */
	private void LoadValue(){
		dmaCodeList = new ArrayList<String>();
		dmaCommandTempList = new ArrayList<String>();
		dmaCommandList = new ArrayList<String>();
		dmaParamList = new ArrayList<String>();
		dmaParamCommentList = new ArrayList<String>();
		try {
		FileInputStream fstream = new FileInputStream("ComandiEN.h");
		  DataInputStream in = new DataInputStream(fstream);
		  BufferedReader br = new BufferedReader(new InputStreamReader(in));
		  String strLine;
		  while ((strLine = br.readLine()) != null)   {
		    dmaCodeList.add(strLine);
		  }
		  in.close();
		} catch (Exception e){
		
		}
		for (int dmaCodeListIdx=0; dmaCodeListIdx < dmaCodeList.size();dmaCodeListIdx++){
			String line=dmaCodeList.get(dmaCodeListIdx);
			// Keeps only the text before the first semicolon, then trims the line and cuts it at
			// the first // so that trailing comments are dropped.
			line=line.split(";", -1)[0];
			line=line.replaceAll( "(\\r\\n|\\r|\\n)", "" );
			line=line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");			
			
			line = line.split("//", -1)[0];
			if (!line.matches("^\\s*$")){

				if ((line.matches("#define COMMAND_.*$"))){

					// The temp list keeps the full tail after the prefix, while the lines below
					// reduce it to the bare name. For example, a tail ADD("RIn"...) is cut at the
					// first quote and then at the first parenthesis, giving ADD.
					dmaCommandTempList.add(line.split("#define COMMAND_")[1]);
					line=line.split("#define COMMAND_")[1];
					line=line.split("\"")[0];
					line=line.split("\\(")[0];

					line=line.replaceAll( "(\\r\\n|\\r|\\n)", "" );
					line=line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");		
					dmaCommandList.add(line);
				}	
			}
		}
		
	}
	/**
	 * Rebuilds the form for CommandInt, an instruction such as ADD R1,R2 whose first word is the
	 * command and whose other words are existing arguments. TypeInt is only stored here for
	 * AddInstruction. dmaGlobalVariablesList and dmaVariablesList must already be set when the
	 * command has register or string parameters.
	 */
	public void ViewMask(String CommandInt,int TypeInt){
		
		textAreaTypes.setText(CommandInt+"\n");
		Type=TypeInt;
		Command=CommandInt.split(" ")[0];
		dmaParamList.clear();
		dmaParamCommentList.clear();
		for (int dmaCodeListIdx=0; dmaCodeListIdx < dmaCommandTempList.size();dmaCodeListIdx++){
			// The underscore put back in front lets the name test below anchor on the start of the
			// definition.
			String line="_"+dmaCommandTempList.get(dmaCodeListIdx);
			line=line.split(";")[0];
			line=line.replaceAll( "(\\r\\n|\\r|\\n)", "" );
			line=line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");			
			line = line.split("//")[0];

			if (!line.matches("^\\s*$")){
				// The first space-delimited token of the definition is matched as a regular
				// expression built from the command word.
				if ((line.split(" ")[0].matches("^_"+CommandInt.split(" ")[0]+"*$"))){		
					// Splitting on the text before the first parenthesis keeps what follows it,
					// and substring(1) then drops the opening parenthesis itself.
					line=line.split(line.split("\\(")[0])[1];
					line=line.replaceAll( "(\\r\\n|\\r|\\n)", "" );
					line=line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
					line=line.substring(1);
					// Pieces between double quotes alternate between a type and its comment. The
					// loop skips the last piece, the text after the final quote.
					String[] parametri = line.split("\""); 
					
					for (int i=0;i<parametri.length-1;i++){
						int indice=i/2;
						// One leading space is removed first and then one leading comma, in that
						// order, before the piece is stored.
						parametri[i]=parametri[i].replaceAll("^ ", "");
						parametri[i]=parametri[i].replaceAll("^,", "");
						// Even indices hold types and go to dmaParamList; odd indices hold
						// comments, so comment i/2 belongs to type i/2.
						if (indice*2==i){
							textAreaTypes.setText(textAreaTypes.getText()+parametri[i]+"\n");
							dmaParamList.add(parametri[i]);
						}
						else{
							dmaParamCommentList.add(parametri[i]);
							textAreaComments.setText(textAreaComments.getText()+parametri[i]+"\n");

						}
					}
				}					
			}
		}
	
		int NumberRegister=0;
		int NumberString=0;
		int NumberText=0;
        String[] VettCommand = CommandInt.split(" ");
        String CommandTemp="";
        
        // The arguments are glued together with no separator and then split on commas. For
        // example, ADD R1, R2 gives the tokens ADD, R1, and R2, joined as R1,R2 and split into R1
        // and R2.
        for (int IndexInt=0;IndexInt<VettCommand.length-1;IndexInt++){
      	  CommandTemp=CommandTemp+VettCommand[IndexInt+1];
        }
        String[] VettCommandParam=CommandTemp.replaceAll(" ", "").split(",");
        int IndexVett=0;
        // IndexVett advances once for every type, whatever its kind, so the nth existing argument
        // is matched against the nth parameter.
        for (int dmaCodeListIdx=0; dmaCodeListIdx < dmaParamList.size();dmaCodeListIdx++){
			if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("RIn"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("ROut"))){
				
				labelRegisterSelector[NumberRegister]=new JTextArea("RegisterSelector");
				labelRegisterSelector[NumberRegister].setBackground(SystemColor.control);
				labelRegisterSelector[NumberRegister].setEditable(false);
				labelRegisterSelector[NumberRegister].setWrapStyleWord(true);
				labelRegisterSelector[NumberRegister].setLineWrap(true);
				
				// Each further widget of the same kind moves down one row. Labels move 105 pixels
				// per row and the widgets beneath them move 95.
				labelRegisterSelector[NumberRegister].setBounds(33, 12+105*NumberRegister, 196, 50);
				contentPane.add(labelRegisterSelector[NumberRegister]);
				labelRegisterSelector[NumberRegister].setText(dmaParamCommentList.get(dmaCodeListIdx));
				
				
			    RegisterSelector[NumberRegister] = new Choice();
			    RegisterSelector[NumberRegister].setBounds(33, 75+95*NumberRegister, 196, 20);
				contentPane.add(RegisterSelector[NumberRegister]);
				
				// Offers global and then local variables declared as number, with the number
				// prefix removed.
				for (int Indice=0;Indice<dmaGlobalVariablesList.size();Indice++){
					if (dmaGlobalVariablesList.get(Indice).matches("^number .*$")){
						RegisterSelector[NumberRegister].add(dmaGlobalVariablesList.get(Indice).split("^number ")[1]);
					}
				}
				for (int Indice=0;Indice<dmaVariablesList.size();Indice++){
					if (dmaVariablesList.get(Indice).matches("^number .*$")){
						RegisterSelector[NumberRegister].add(dmaVariablesList.get(Indice).split("^number ")[1]);
					}
				}
				
				
				
		        if (VettCommand.length>1){
					for (int indexSelector=0;indexSelector<RegisterSelector[NumberRegister].getItemCount();indexSelector++){
						// The item's first word is used as a regular expression against the
						// existing argument. When several items match, the last one stays
						// selected.
						if (RegisterSelector[NumberRegister].getItem(indexSelector).split(" ")[0].matches(VettCommandParam[IndexVett])){
							RegisterSelector[NumberRegister].select(RegisterSelector[NumberRegister].getItem(indexSelector));
						}
					}
		        }
				
				
				
		
				NumberRegister++;
			}
			if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("SIn"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("SOut"))){
				
				labelStringSelector[NumberString]=new JTextArea("StringSelector");
				labelStringSelector[NumberString].setBackground(SystemColor.control);
				labelStringSelector[NumberString].setEditable(false);
				labelStringSelector[NumberString].setWrapStyleWord(true);
				labelStringSelector[NumberString].setLineWrap(true);
				
				labelStringSelector[NumberString].setBounds(309, 12+105*NumberString, 196, 50);
				contentPane.add(labelStringSelector[NumberString]);
				labelStringSelector[NumberString].setText(dmaParamCommentList.get(dmaCodeListIdx));
				
				
			    StringSelector[NumberString] = new Choice();
			    StringSelector[NumberString].setBounds(309, 75+95*NumberString, 196, 20);
				contentPane.add(StringSelector[NumberString]);
				
				
				
				for (int Indice=0;Indice<dmaGlobalVariablesList.size();Indice++){
					if (dmaGlobalVariablesList.get(Indice).matches("^string .*$")){
						
						StringSelector[NumberString].add(dmaGlobalVariablesList.get(Indice).split("^string ")[1]);
					}
				}
				for (int Indice=0;Indice<dmaVariablesList.size();Indice++){
					if (dmaVariablesList.get(Indice).matches("^string .*$")){
						StringSelector[NumberString].add(dmaVariablesList.get(Indice).split("^string ")[1]);
					}
				}
				if (VettCommand.length>1){
					for (int indexSelector=0;indexSelector<StringSelector[NumberString].getItemCount();indexSelector++){
						if (StringSelector[NumberString].getItem(indexSelector).split(" ")[0].matches(VettCommandParam[IndexVett])){
							StringSelector[NumberString].select(StringSelector[NumberString].getItem(indexSelector));
						}
					}
		        }
				NumberString++;
			}
			if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("In8"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("In16"))){
				
				labelFreeText[NumberText]=new JTextArea("StringSelector");
				labelFreeText[NumberText].setBackground(SystemColor.control);
				labelFreeText[NumberText].setEditable(false);
				labelFreeText[NumberText].setWrapStyleWord(true);
				labelFreeText[NumberText].setLineWrap(true);
				
				labelFreeText[NumberText].setBounds(572, 12+105*NumberText, 196, 50);
				contentPane.add(labelFreeText[NumberText]);
				labelFreeText[NumberText].setText(dmaParamCommentList.get(dmaCodeListIdx));
				
				
				
				
				// A type with parenthesised options, for example In8(0:off,1:on), gets a drop-down
				// with the options 0:off and 1:on. That drop-down is not preselected; any other
				// In8 or In16 gets a text field holding the existing argument.
				if (dmaParamList.get(dmaCodeListIdx).split("\\(").length>1){
					
					FreeSelectorText[NumberText] = new Choice();
					FreeSelectorText[NumberText].setBounds(572, 75+95*NumberText, 196, 20);
					contentPane.add(FreeSelectorText[NumberText]);
					
					
					String[] TextValue=dmaParamList.get(dmaCodeListIdx).split("\\(")[1].split("\\)")[0].split(",");
					for (int InternalIndex=0;InternalIndex<TextValue.length;InternalIndex++){
						TextValue[InternalIndex]=TextValue[InternalIndex].replaceAll( "(\\r\\n|\\r|\\n)", "" );
						TextValue[InternalIndex]=TextValue[InternalIndex].replaceAll("^\\s*", "").replaceAll("\\s*$", "");					

						FreeSelectorText[NumberText].add(TextValue[InternalIndex]);
					}
					
				}
				else{
					
					FreeText[NumberText] = new JTextField();
					FreeText[NumberText].setBounds(572, 75+95*NumberText, 196, 20);
					contentPane.add(FreeText[NumberText]);
					if (VettCommand.length>1){
						FreeText[NumberText].setText(VettCommandParam[IndexVett]);
					}

				}
				
				NumberText++;
			}
			// A J16 type is compared whole, with no parenthesis split, and there is a single state
			// selector for the whole form.
			if ((dmaParamList.get(dmaCodeListIdx).matches("J16"))){
				
				
				StateSelector = new Choice();
				StateSelector.setBounds(835, 68, 196, 20);
				contentPane.add(StateSelector);
				
				
				labelStateSelector=new JTextArea("StateSelector");
				labelStateSelector.setBackground(SystemColor.control);
				labelStateSelector.setEditable(false);
				labelStateSelector.setWrapStyleWord(true);
				labelStateSelector.setLineWrap(true);
				
				labelStateSelector.setBounds(835, 23, 100, 22);
				contentPane.add(labelStateSelector);
				labelStateSelector.setText(dmaParamCommentList.get(dmaCodeListIdx));
				
				

				
				
				for (int Indice=0;Indice<dmaStateList.size();Indice++){
					StateSelector.add(dmaStateList.get(Indice));
				}

				// Choice.select with a string picks the matching item.
				if (VettCommand.length>1){
					StateSelector.select((VettCommandParam[IndexVett]));
		        }
			}
			IndexVett++;
        }		
	}
	/**
	 * Depends on ViewMask having set Command and dmaParamList and created the widgets, and walks
	 * the types in the same order ViewMask did. For a command with no parameters the result is the
	 * command followed by one space.
	 */
	private void AddInstruction(){
		
		int SelectionError=0;
		int Stato=0;
		int NumberRegister=0;
		int NumberString=0;
		int NumberText=0;
		String NewCommand=Command+" ";	
			
		for (int dmaCodeListIdx=0; dmaCodeListIdx < dmaParamList.size();dmaCodeListIdx++){
					if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("RIn"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("ROut"))){
						
						// An empty register or string list is treated as an error. The other kinds
						// are read unchecked.
						if (RegisterSelector[NumberRegister].getItemCount()==0){
							SelectionError=1;
							break;
						}
						// Only the text before the first parenthesis of the chosen item is
						// written.
						NewCommand=NewCommand+RegisterSelector[NumberRegister].getItem(RegisterSelector[NumberRegister].getSelectedIndex()).split("\\(")[0]+",";
						NumberRegister++;
					}
					
					if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("SIn"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("SOut"))){
						if (StringSelector[NumberString].getItemCount()==0){
							SelectionError=1;
							break;
						}
						NewCommand=NewCommand+StringSelector[NumberString].getItem(StringSelector[NumberString].getSelectedIndex()).split("\\(")[0]+",";
						NumberString++;
					}

					if ((dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("In8"))||(dmaParamList.get(dmaCodeListIdx).split("\\(")[0].matches("In16"))){
						if (dmaParamList.get(dmaCodeListIdx).split("\\(").length>1){
							// Only the text before the colon is written, so the option 1:on
							// contributes 1.
							NewCommand=NewCommand+FreeSelectorText[NumberText].getItem(FreeSelectorText[NumberText].getSelectedIndex()).split(":")[0]+",";
						}
						else{
							NewCommand=NewCommand+FreeText[NumberText].getText()+",";
						}
						NumberText++;
					}
					
					if ((dmaParamList.get(dmaCodeListIdx).matches("J16"))){
						NewCommand=NewCommand+StateSelector.getItem(StateSelector.getSelectedIndex()).split("\\(")[0]+",";

					}
		
        }
		// Drops the comma left after the last argument, so ADD R1,R2, becomes ADD R1,R2.
		if (NewCommand.substring(NewCommand.length()-1).matches("\\,")){
			NewCommand=NewCommand.substring(0,NewCommand.length()-1);
		}
		
		if (SelectionError==0){
			try {
				// Overwrites the target file completely from dmaFileCodeList, which the caller
				// must have set through FileCode.
				FileWriter fstream = new FileWriter(InternalFileName, false);
				BufferedWriter fbw = new BufferedWriter(fstream);
				
				for (int dmaCodeListIdx=0; dmaCodeListIdx < dmaFileCodeList.size();dmaCodeListIdx++){
					String line=dmaFileCodeList.get(dmaCodeListIdx); 
					if ((indexFile+Type)==dmaCodeListIdx){
						// For the number command the line is built from the first free-text field
						// instead of from NewCommand.
						if (Command.matches("number")){
							fbw.write("\tnumber " + FreeText[0].getText());
							fbw.newLine();	
						}
						else{
							fbw.write("\t"+NewCommand);
							fbw.newLine();							
						}
					}
					
					
					// && binds before ||, so Type 1 copies every original line, while Type 0
					// copies all but line indexFile.
					if (((Type)==1)||((Type)==0)&&((indexFile+Type)!=dmaCodeListIdx)){
						fbw.write(dmaFileCodeList.get(dmaCodeListIdx));
						fbw.newLine();
					}
					
					// When the second free-text field is filled, a LOAD_CONST_REGISTER line is
					// added once, after the first //#Output marker found below indexFile. The
					// marker is copied before this check, so the new line follows it, and Stato
					// stops any later marker from adding another.
					if (Command.matches("number")&&!(FreeText[1].getText().matches("^\\s*$"))){
						if ((dmaCodeListIdx>indexFile)&&(Stato==0)){
							
							line=line.replaceAll( "(\\r\\n|\\r|\\n)", "" );
							line=line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");

							if (line.matches("//#Output")){
								fbw.write("\tLOAD_CONST_REGISTER " + FreeText[0].getText()+","+FreeText[1].getText());
								fbw.newLine();
								Stato=1;
							}
						}
					}								
				}

		   	fbw.close();
		   	// The window closes only after a successful write. On an exception it stays open and
		   	// the error is shown.
		   	this.dispose();

		}
		catch (Exception e){
			JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "D.M. Design", JOptionPane.ERROR_MESSAGE);
		}
	}
	else{
		JOptionPane.showConfirmDialog(null, "Null selection! Check selections.", "D.M. Design", JOptionPane.YES_NO_OPTION);
	}
	}
	
	/**
	 * Keeps the caller's list itself, so AddInstruction writes whatever that list holds when the
	 * button is pressed.
	 */
	public void FileCode(ArrayList<String> ArrayFile){
		dmaFileCodeList = ArrayFile;
	
	}
	public void FileIndex(int indexFileInt){
		indexFile = indexFileInt;
		
		
	}
	/**
	 * Only the global and local lists are read, by ViewMask, to fill the register and string
	 * selectors.
	 */
	public void Parameter(ArrayList<String> dmaGlobalVariablesListInt,ArrayList<String> dmaVariablesListInt,ArrayList<String> dmaOutputListInt,ArrayList<String> dmaInputListInt){
		dmaGlobalVariablesList = dmaGlobalVariablesListInt;
		dmaVariablesList = dmaVariablesListInt;
		dmaOutputList = dmaOutputListInt;
		dmaInputList = dmaInputListInt;
	}
	public void FileName(String FileNameInt){
		InternalFileName=FileNameInt;
	}
	public void StateList(ArrayList<String> StateListInt){
		dmaStateList=StateListInt;
		
		
	}
	public void ParentWindow(DMCodeWindow FatherInt){
		Father=FatherInt;
		
		
	}
	/**
	 * Returns the file chosen earlier if there is one. Otherwise it shows an open dialog filtered
	 * to directories and files whose extension is h.
	 */
	private File ChoseFile (){
		
		if(openedFile != null)
		      return openedFile;

		JFileChooser selectFile = new JFileChooser();
		

		// Add a custom file filter for .h files.
		    FileFilter filter = new FileFilter() {
		      public String getDescription() {
		        return "DM Assembler Files (*.h)";
		      }

		      public boolean accept(File f) {
		        if (f.isDirectory()) {
		          return true;
		        }
		        String extension = DMCompilerGUI.getExtension(f);
		        if (extension != null && extension.equals("h")) {
		          return true;
		        } else {
		          return false;
		        }
		      }
		    };
		    selectFile.setFileFilter(filter);
		 // Show it.
		    if (selectFile.showOpenDialog(this)
		        ==  JFileChooser.APPROVE_OPTION)
		            openedFile = selectFile.getSelectedFile();
		   // Stays null when the dialog is cancelled, so the next call shows the dialog again.
		   return openedFile;
	}
	

}
