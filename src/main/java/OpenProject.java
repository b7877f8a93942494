import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Window holding a file chooser for *.dma: the chosen project is opened and shown in the main
 * window. The window closes either way.
 */
public class OpenProject extends JFrame {

	private DMDesignGUI mainWindow = null;

	public OpenProject(final DMFileExtract userFile) {
		setTitle("D.M. Design - Open Project");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(150, 150, 600, 400);
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("D.M. Design project (*.dma)", "dma"));
		fileChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
					File file = fileChooser.getSelectedFile();
					try {
						userFile.LoadProject(file);
						mainWindow.LoadState();
						mainWindow.SetProgramTitle(file.getName());
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage(), "D.M. Design - Open Project", JOptionPane.ERROR_MESSAGE);
					}
				}
				dispose();
			}
		});
		getContentPane().add(fileChooser, BorderLayout.CENTER);
	}

	public void SetParameter(DMDesignGUI mainWindowInt) {
		mainWindow = mainWindowInt;
	}
}
