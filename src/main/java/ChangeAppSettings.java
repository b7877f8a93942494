import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Window that edits the app's name and description, kept beside the open project as
 * name.dmi (two lines: name, description), the file uploaded to the store with the project.
 */
public class ChangeAppSettings extends JFrame {

	private File dmiFile = null;
	private JTextField textName = new JTextField();
	private JTextField textDescription = new JTextField();

	public ChangeAppSettings() {
		setTitle("D.M. Design - App Settings");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(150, 150, 460, 160);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel labelName = new JLabel("App name:");
		labelName.setBounds(10, 10, 100, 23);
		contentPane.add(labelName);
		textName.setBounds(110, 10, 325, 23);
		contentPane.add(textName);
		JLabel labelDescription = new JLabel("Description:");
		labelDescription.setBounds(10, 45, 100, 23);
		contentPane.add(labelDescription);
		textDescription.setBounds(110, 45, 325, 23);
		contentPane.add(textDescription);

		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Overwrites the whole file with exactly two lines, name then description,
					// which is the layout SetParameter reads back. dmiFile is set by SetParameter,
					// so that must run before Save is pressed.
					BufferedWriter fbw = new BufferedWriter(new FileWriter(dmiFile, false));
					fbw.write(textName.getText());fbw.newLine();
					fbw.write(textDescription.getText());fbw.newLine();
					fbw.close();
					// The window closes only after a complete write; on an error it stays open
					// with the typed values.
					dispose();
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage(), "D.M. Design - App Settings", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		btnSave.setBounds(335, 80, 100, 23);
		contentPane.add(btnSave);
	}

	/** Shows the saved values of the open project's .dmi; the other arguments are not needed here. */
	public void SetParameter(DMDesignGUI mainWindow, DMFileExtract userFile, File openedFile, DMCompiler compiler) {
		String path = userFile.GetProjectFile().getPath();
		// Replaces the last character of the project path with "i", so "demo.dma" gives "demo.dmi"
		// in the same folder.
		dmiFile = new File(path.substring(0, path.length() - 1) + "i");
		try {
			BufferedReader input = new BufferedReader(new FileReader(dmiFile));
			textName.setText(input.readLine());
			textDescription.setText(input.readLine());
			input.close();
		} catch (IOException e) {
			// No .dmi yet: the fields stay empty.
		}
	}
}
