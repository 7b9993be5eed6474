/*
 * Holds the layout, button wiring and background sending that each upload tab shares; subclasses
 * supply fields, listeners and saved history through five abstract hooks, which the constructor
 * calls in a fixed order. startUpload saves history, marks the panel started and runs the uploader
 * on a thread named Upload. When the uploader returns, that thread clears the flag on the event
 * thread and shows either the Done text or the exception's message. Progress reaches the bar
 * through progressCallback, which the uploader updates from its own thread.
 */
package ru.dz.roomteem.upload;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Transferable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import ru.dz.roomteem.misc.VisualHelpers;

/**
 * One tab of the upload dialog: its fields, Start, Stop and a progress bar.
 */
public abstract class GenericUploadPanel extends JPanel {
    private static final Logger log = Logger.getLogger(GenericUploadPanel.class.getName());

    protected final UploadDialog parent;
    protected final GridBagConstraints gbc = new GridBagConstraints();
    protected JButton startButton;
    protected JButton stopButton;
    protected JProgressBar progressBar;
    protected boolean isStarted = false;

    /** Given to each uploader; the progress bar follows it. */
    protected final ProgressCallback progressCallback = new ProgressCallback() {
        @Override
        public void setBytesDone(long bytesDone) {
            super.setBytesDone(bytesDone);
            // Multiplying before dividing keeps the percentage from truncating to zero: 500 of
            // 2000 bytes gives 50000 / 2000 = 25. A total of zero or less shows 0 instead of
            // dividing by zero.
            final int percent = bytesTotal > 0 ? (int) (100 * bytesDone / bytesTotal) : 0;
            // setBytesDone is called on the upload thread, so the bar is changed through the event
            // queue.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    progressBar.setValue(percent);
                }
            });
        }
    };

    public GenericUploadPanel(UploadDialog parent) {
        this.parent = parent;
        setLayout(new GridBagLayout());
        // populatePanel must come first because it creates startButton, stopButton and
        // progressBar, which setActions and hideUnhide use.
        populatePanel(this);
        setActions();
        loadHistory();
        hideUnhide();
    }

    protected abstract void populatePanel(JPanel p);

    protected abstract void setActions();

    abstract void saveHistory();

    protected abstract void loadHistory();

    protected abstract void hideUnhide();

    protected void populateStartStopPanel(JPanel p) {
        p.add(startButton = new JButton(Messages.getString("GenericUploadPanel.Start"))); //$NON-NLS-1$
        p.add(stopButton = new JButton(Messages.getString("GenericUploadPanel.Stop"))); //$NON-NLS-1$
        p.add(progressBar = new JProgressBar(0, 100));
    }

    /**
     * Sends the dialog's clipboard on a background thread, then tells the user how it went.
     */
    protected void startUpload(final Uploader uploader) {
        saveHistory();
        final Transferable clipboard = parent.getClipboard();
        uploader.setProgressCallback(progressCallback);
        progressBar.setValue(0);
        isStarted = true;
        hideUnhide();
        new Thread(new Runnable() {
            public void run() {
                String result = Messages.getString("GenericUploadPanel.Done"); //$NON-NLS-1$
                try {
                    uploader.send(clipboard);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Upload failed", e); //$NON-NLS-1$
                    result = e.getMessage();
                }
                // isStarted and the controls are reset on the event thread whether the send
                // succeeded or threw.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        isStarted = false;
                        hideUnhide();
                    }
                });
                VisualHelpers.showMessageDialog(GenericUploadPanel.this, result);
            }
        }, "Upload").start(); //$NON-NLS-1$
    }
}
