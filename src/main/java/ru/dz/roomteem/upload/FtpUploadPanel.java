/*
 * Builds the FTP tab of the upload dialog: six labelled rows for host, path, user name, password,
 * file name and a binary flag, with the shared Start, Stop and progress strip beneath them. The
 * base constructor calls populatePanel, setActions, loadHistory and hideUnhide in that order, so
 * the fields and buttons exist before listeners are attached and saved values are filled in. Start
 * reads the fields into an FtpUploader and hands it to startUpload, which runs it on another
 * thread. Stop only raises the cancel flag on the shared progress callback. Host, path and user
 * name are kept in user preferences between runs; password and file name are not.
 */
package ru.dz.roomteem.upload;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ru.dz.roomteem.misc.VisualHelpers;

public class FtpUploadPanel extends GenericUploadPanel {
    protected static final Logger log = Logger.getLogger(FtpUploadPanel.class.getName());

    /**
     * These are assigned inside populatePanel while the super constructor runs. An initializer
     * here would run after that call and replace the component already placed in the panel.
     */
    protected JTextField hostField;
    protected JTextField pathField;
    protected JTextField userNameField;
    protected JPasswordField passwordField;
    protected JTextField fileNameField;
    protected JCheckBox binaryField;

    public FtpUploadPanel(UploadDialog parent) {
        super(parent);
    }

    /** Label in column 0 at its natural size, field in column 1 stretched. */
    private void addRow(JPanel p, int row, String labelKey, JComponent field) {
        // The shared gbc keeps every setting between calls, so each row resets gridx, gridy and
        // fill. Anchor, weightx and insets carry over from populatePanel.
        gbc.gridy = row; gbc.gridx = 0; gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel(Messages.getString(labelKey)), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(field, gbc);
    }

    @Override
    protected void populatePanel(JPanel p) {
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.insets = new Insets(4, 8, 4, 4);
        // These three are set before any row is added because addRow leaves them untouched. Only
        // the host field gets a column width; the others take their width from the horizontal fill
        // in column 1.
        addRow(p, 0, "FtpUploadPanel.HostLabel", hostField = new JTextField(UploadDialog.FIELD_WIDTH_CHARS)); //$NON-NLS-1$
        addRow(p, 1, "FtpUploadPanel.PathLabel", pathField = new JTextField()); //$NON-NLS-1$
        addRow(p, 2, "FtpUploadPanel.UserNameLabel", userNameField = new JTextField()); //$NON-NLS-1$
        addRow(p, 3, "FtpUploadPanel.PasswordLabel", passwordField = new JPasswordField()); //$NON-NLS-1$
        addRow(p, 4, "FtpUploadPanel.FileNameLabel", fileNameField = new JTextField()); //$NON-NLS-1$
        addRow(p, 5, "FtpUploadPanel.BinaryLabel", binaryField = new JCheckBox("", true)); //$NON-NLS-1$ //$NON-NLS-2$

        // Row 6 spans both columns with zero insets, so the buttons and progress bar sit under the
        // whole form.
        JPanel ssp = new JPanel();
        populateStartStopPanel(ssp);
        gbc.gridy = 6; gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        p.add(ssp, gbc);
    }

    @Override
    protected void setActions() {
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                progressCallback.requestCancel();
            }
        });
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Only a MalformedURLException from building the uploader is caught here.
                    // Failures during the transfer are reported by startUpload's thread.
                    startUpload(new FtpUploader(userNameField.getText(), new String(passwordField.getPassword()),
                            hostField.getText(), pathField.getText(), fileNameField.getText(), binaryField.isSelected()));
                } catch (MalformedURLException e1) {
                    VisualHelpers.showMessageDialog(null, Messages.getString("FtpUploadPanel.UploadFailureMessage") + e1.getMessage()); //$NON-NLS-1$
                    log.log(Level.SEVERE, "URL problem", e1); //$NON-NLS-1$
                }
            }
        });
    }

    @Override
    void saveHistory() {
        Preferences prefs = Preferences.userNodeForPackage(FtpUploadPanel.class);
        prefs.put("ftpHost", hostField.getText()); //$NON-NLS-1$
        prefs.put("ftpPath", pathField.getText()); //$NON-NLS-1$
        prefs.put("ftpUser", userNameField.getText()); //$NON-NLS-1$
    }

    @Override
    protected void loadHistory() {
        Preferences prefs = Preferences.userNodeForPackage(FtpUploadPanel.class);
        hostField.setText(prefs.get("ftpHost", "")); //$NON-NLS-1$ //$NON-NLS-2$
        pathField.setText(prefs.get("ftpPath", "")); //$NON-NLS-1$ //$NON-NLS-2$
        userNameField.setText(prefs.get("ftpUser", "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected void hideUnhide() {
        // This is called with isStarted true when an upload begins and false when it ends, so the
        // inputs are locked exactly while Start is disabled.
        startButton.setEnabled(!isStarted);
        stopButton.setEnabled(isStarted);
        progressBar.setEnabled(isStarted);
        for (JComponent field : new JComponent[] { hostField, pathField, userNameField, passwordField,
                fileNameField, binaryField })
            field.setEnabled(!isStarted);
    }

    public void setSourceFileName(String name) {
        fileNameField.setText(name);
    }
}
