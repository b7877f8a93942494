import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Window that creates a new project: it asks a folder and a name, creates name.dma there holding
 * the global state, and shows it in the main window.
 */
public class NewProject extends JFrame {

	private DMDesignGUI mainWindow = null;
	private DMFileExtract userFile = null;
	private JTextField textFolder = new JTextField();
	private JTextField textName = new JTextField();

	public NewProject() {
		setTitle("D.M. Design - New Project");
		setBounds(150, 150, 460, 160);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel labelFolder = new JLabel("Folder:");
		labelFolder.setBounds(10, 10, 100, 23);
		contentPane.add(labelFolder);
		textFolder.setBounds(110, 10, 205, 23);
		contentPane.add(textFolder);
		JButton btnBrowse = new JButton("Browse...");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(textFolder.getText());
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					textFolder.setText(fileChooser.getSelectedFile().getPath());
				}
			}
		});
		btnBrowse.setBounds(320, 10, 115, 23);
		contentPane.add(btnBrowse);

		JLabel labelName = new JLabel("Project name:");
		labelName.setBounds(10, 45, 100, 23);
		contentPane.add(labelName);
		textName.setBounds(110, 45, 205, 23);
		contentPane.add(textName);

		JButton btnCreate = new JButton("Create");
		btnCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					userFile.CreateProject(new File(textFolder.getText(), textName.getText() + ".dma"));
					mainWindow.LoadState();
					mainWindow.SetProgramTitle(textName.getText());
					setVisible(false);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage(), "D.M. Design - New Project", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		btnCreate.setBounds(335, 80, 100, 23);
		contentPane.add(btnCreate);
	}

	/** The main window and the project to create; openedFile and compiler are not needed here. */
	public void SetParameter(DMDesignGUI mainWindowInt, DMFileExtract userFileInt, File openedFile, DMCompiler compiler) {
		mainWindow = mainWindowInt;
		userFile = userFileInt;
		textName.setText("");
	}
}
