import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Window that edits the site and store addresses (html/settings.txt).
 */
public class Settings extends JFrame {

	private DMFileExtract userFile = null;
	private JTextField textSite = new JTextField();
	private JTextField textStore = new JTextField();

	public Settings() {
		setTitle("D.M. Design - Settings");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(150, 150, 460, 160);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel labelSite = new JLabel("Site address:");
		labelSite.setBounds(10, 10, 110, 23);
		contentPane.add(labelSite);
		textSite.setBounds(120, 10, 315, 23);
		contentPane.add(textSite);
		JLabel labelStore = new JLabel("Store address:");
		labelStore.setBounds(10, 45, 110, 23);
		contentPane.add(labelStore);
		textStore.setBounds(120, 45, 315, 23);
		contentPane.add(textStore);

		JButton btnSave = new JButton("Save");
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					userFile.SaveUrl(textSite.getText(), textStore.getText());
					dispose();
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage(), "D.M. Design - Settings", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		btnSave.setBounds(335, 80, 100, 23);
		contentPane.add(btnSave);
	}

	public void SetParameter(DMFileExtract userFileInt) {
		userFile = userFileInt;
		textSite.setText(userFile.GetUrlSite());
		textStore.setText(userFile.GetUrlStore());
	}
}
