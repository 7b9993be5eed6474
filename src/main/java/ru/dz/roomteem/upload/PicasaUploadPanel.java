/*
 * Swing tab that uploads the current source file to a Picasa account. populatePanel lays out the
 * credential, title, description and album fields. setActions makes start build a PicasaUploader
 * from those fields and hand it to startUpload, makes stop request cancellation, and makes leaving
 * the password field fetch the account's albums on a background thread. saveHistory and
 * loadHistory keep the user name and album in user Preferences, and hideUnhide enables or disables
 * the controls by isStarted.
 */
package ru.dz.roomteem.upload;

import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.util.ServiceException;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ru.dz.roomteem.misc.VisualHelpers;

public class PicasaUploadPanel extends GenericUploadPanel {
    protected static final Logger log = Logger.getLogger(FtpUploadPanel.class.getName());
	/**
	 * Stays null until setSourceFileName is called; PicasaUploader picks the image type from its
	 * extension and sends as PNG when it is null.
	 */
	protected String srcFileName = null;

	public PicasaUploadPanel(UploadDialog parent) {
		super(parent);
	    
	}

	protected JTextField userNameField;
	protected JPasswordField passwordField;
	protected JTextField titleField;
	protected JTextField descriptionField;
	private JComboBox albumField;


	@Override
	protected void populatePanel(JPanel p) {
		
		gbc.anchor=GridBagConstraints.NORTHWEST;
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridy=0; gbc.gridx=0;
		gbc.insets = new Insets(8,8,8,4);

		// Rows 0 to 4 each put a label in column 0 with no fill and its field in column 1,
		// stretched horizontally.
		gbc.gridy=0; gbc.gridx=0; gbc.fill=GridBagConstraints.NONE;
		p.add(new JLabel(Messages.getString("PicasaUploadPanel.UserNameLabel")),gbc);
		gbc.gridx=1; gbc.fill=GridBagConstraints.HORIZONTAL;
		p.add(userNameField = new JTextField(UploadDialog.FIELD_WIDTH_CHARS),gbc);

		gbc.gridy=1; gbc.gridx=0; gbc.fill=GridBagConstraints.NONE;
		p.add(new JLabel(Messages.getString("PicasaUploadPanel.PasswordLabel")),gbc);
		gbc.gridx=1; gbc.fill=GridBagConstraints.HORIZONTAL;
		p.add(passwordField = new JPasswordField(UploadDialog.FIELD_WIDTH_CHARS),gbc);
		
		gbc.gridy=2; gbc.gridx=0; gbc.fill=GridBagConstraints.NONE;
		p.add(new JLabel(Messages.getString("PicasaUploadPanel.TitleLabel")),gbc);
		gbc.gridx=1; gbc.fill=GridBagConstraints.HORIZONTAL;
		p.add(titleField = new JTextField(),gbc);
		
		gbc.gridy=3; gbc.gridx=0; gbc.fill=GridBagConstraints.NONE;
		p.add(new JLabel(Messages.getString("PicasaUploadPanel.DescriptionLabel")),gbc);
		gbc.gridx=1; gbc.fill=GridBagConstraints.HORIZONTAL;
		p.add(descriptionField = new JTextField(),gbc);
		gbc.gridy=4; gbc.gridx=0; gbc.fill=GridBagConstraints.NONE;
		p.add(new JLabel(Messages.getString("PicasaUploadPanel.AlbumLabel")),gbc);
		gbc.gridx=1; gbc.fill=GridBagConstraints.HORIZONTAL;
		p.add(albumField = new JComboBox(),gbc);
		// Starts disabled; getAlbums fills it from the account and enables it.
		albumField.setEnabled(false);
		
		JPanel ssp = new JPanel();
		populateStartStopPanel(ssp);
		
		// The start/stop panel takes row 5 across both columns, with no insets.
		gbc.gridy=5; gbc.gridx=0; 
		gbc.gridwidth=2;
		gbc.fill=GridBagConstraints.BOTH;
		gbc.insets = new Insets(0,0,0,0);
		p.add(ssp, gbc);
	

		
	}


	@Override
	protected void setActions() {
		
		stopButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				progressCallback.requestCancel();
			} } );

		startButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Throwable is caught so that any failure while building or starting the uploader
				// shows a message with its text instead of escaping the listener.
				try {
					PicasaUploader uploader = new PicasaUploader(userNameField.getText(), passwordField.getText(),
							srcFileName, titleField.getText(), descriptionField.getText());
					// The cast holds because every item this class puts in the combo is a String.
					uploader.setAlbum((String) albumField.getSelectedItem());
					startUpload(uploader);
				} catch (Throwable e1) {
					VisualHelpers.showMessageDialog(null, Messages.getString("PicasaUploadPanel.UploadFailureMessage")+e1.getMessage());
					log.log(Level.SEVERE, "URL problem", e1);
				}
			} } );

		// Albums are fetched when the password field loses focus, so the fetch uses the
		// credentials entered so far.
		passwordField.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {
			}
			@Override
			public void focusLost(FocusEvent e) {
				getAlbums();
			}
		});
		
	}


	@Override
	void saveHistory() {
        // Only the user name and the album are stored, in this package's user node; the password
        // is not saved.
        Preferences userNodeForPackage = Preferences.userNodeForPackage(PicasaUploadPanel.class);
        userNodeForPackage.put("user", userNameField.getText());
        // Stores the chosen album; with none chosen the saved one stays.
        if (albumField.getSelectedItem() != null)
            userNodeForPackage.put("album", (String)albumField.getSelectedItem());
	}

	@Override
	protected void loadHistory() {
        Preferences userNodeForPackage = Preferences.userNodeForPackage(PicasaUploadPanel.class);
        userNameField.setText(userNodeForPackage.get("user", ""));
        // The saved album goes in at index 0, as an empty string when none was saved; a later
        // getAlbums replaces all items.
        albumField.insertItemAt(userNodeForPackage.get("album", ""), 0);
	}


	@Override
	protected void hideUnhide() {
		// The album combo is not switched here; getAlbums sets its enabled state.
		startButton.setEnabled(! isStarted );
		stopButton.setEnabled(isStarted);
		progressBar.setEnabled(isStarted);
		
		userNameField.setEnabled(! isStarted);
		passwordField.setEnabled(! isStarted);
		titleField.setEnabled(! isStarted);
		descriptionField.setEnabled(! isStarted);
		repaint(100);
	}


	public void setSourceFileName(String name) {
		srcFileName = name;
	}
	
	
	/**
	 * The lock and the flag keep at most one album fetch running. The test and the set happen
	 * under the lock, and the flag is volatile because the worker clears it without the lock.
	 */
	private final Object getAlbumsStartSema = new Object();
	private volatile boolean isGetAlbumsStarted = false;
	private void getAlbums() {
		synchronized(getAlbumsStartSema) {
			if( isGetAlbumsStarted ) {
				return;
			}
			isGetAlbumsStarted = true;
		}
		
		// Logs in with the field values and reads the album list, then rebuilds the combo through
		// invokeLater, because Swing components are updated on the event thread.
		Runnable runnable = new Runnable() { public void run() {
		try {
			PicasawebService service = new PicasawebService("Digital Zone-RoomTeem-1.1");
			final PicasawebClient picasa = new PicasawebClient(service, 
					userNameField.getText(), passwordField.getText());
			final List<AlbumEntry> albums = picasa.getAlbums();
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					albumField.removeAllItems();
					// A "default" entry always comes first, followed by each album name in the
					// order returned.
					albumField.addItem("default");
					for (AlbumEntry ae : albums) {
						albumField.addItem(ae.getName());
					}
					albumField.setEnabled(true);
				}
			});
		} catch (IllegalArgumentException e) {
			// Failures are logged at FINER only, and the combo is left as it was.
			log.log(Level.FINER, "Can't get albums", e);
		} catch (IOException e) {
			log.log(Level.FINER, "Can't get albums", e);
		} catch (ServiceException e) {
			log.log(Level.FINER, "Can't get albums", e);
		} finally {
			// Cleared in finally, after success or failure, so a later focus loss can try again.
			isGetAlbumsStarted = false;
		}
		}}; // runnable
		
		Thread thread = new Thread(runnable);
		// Daemon, so a slow fetch does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
		
	} // get albums
	
	
		
}
