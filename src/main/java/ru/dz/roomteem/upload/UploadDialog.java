/*
 * Frame for uploading clipboard contents. The left column holds FTP and Picasa tabs above a panel
 * with get and send buttons, and a clipboard preview fills the right side. Get reloads the preview
 * from the clipboard and, for a file list, gives the first file's name to both upload panels; send
 * passes the previewed Transferable to RoomTeemMain.sendClipboardAction. The constructor builds
 * the layout, wires the buttons, shows the frame and clicks get once, so the preview is filled on
 * opening.
 */
package ru.dz.roomteem.upload;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.clipboard.ClipPreviewPane;
import ru.dz.roomteem.misc.VisualHelpers;

public class UploadDialog extends JFrame {
    protected static final Logger log = Logger.getLogger(UploadDialog.class.getName());
	/**
	 * Column count the upload panels give their short text fields.
	 */
	static final int FIELD_WIDTH_CHARS = 12;
	
	private JButton getButton;
	private JButton sendButton;

	protected ClipPreviewPane previewPane;

	private JLabel dataTypeField;

	private FtpUploadPanel ftpUploadPanel;

	private PicasaUploadPanel picasaUploadPanel;
	
	
	public UploadDialog() {
		super();
		
		setTitle("RoomTeem"+Messages.getString("UploadDialog.Title"));

		// A one-cell GridLayout makes the inner panel fill the frame.
		getContentPane().setLayout(new GridLayout());
		setSize(500, 300);
		setMinimumSize(new Dimension(550,350));
		setLocationByPlatform(true);
		// Closing hides the frame instead of disposing it, so the same instance can be shown
		// again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
        setIconImage(VisualHelpers.getApplicationIconImage());

        JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setLayout(new GridBagLayout());
		getContentPane().add(panel);

		populate(panel);
		// The buttons are created in populate, so listeners can only be added after it.
		setActions();

		pack();
		setVisible(true);
		// Must come after setActions: the programmatic click, held for 500 ms, runs getAction
		// through the listener.
		getButton.doClick(500);
	}

	private void setActions() {

		getButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				getAction();
			} } );

		sendButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				RoomTeemMain.sendClipboardAction(previewPane.getTransferable());
			} } );
	}

	private void populate(JPanel panel) {
		// The left column holds the tabs in row 0 and the clipboard buttons in row 1, which takes
		// the spare height. The preview in column 1 spans both rows and takes the spare width.
		GridBagConstraints lgbc = new GridBagConstraints();
		lgbc.fill = GridBagConstraints.BOTH;
		lgbc.anchor = GridBagConstraints.NORTHWEST;
		
		lgbc.gridy=0; lgbc.gridx=0; 
		lgbc.weightx=0;
		lgbc.weighty=0;

		
		ftpUploadPanel = new FtpUploadPanel(this);
		picasaUploadPanel = new PicasaUploadPanel(this);
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("FTP", null, ftpUploadPanel, Messages.getString("UploadDialog.FtpUploadTooltip"));
		tabs.addTab("Picasa", null, picasaUploadPanel, Messages.getString("UploadDialog.PicasaUploadTooltip")); 
		panel.add(tabs, lgbc);
		
		lgbc.gridy=1; lgbc.gridx=0;
		lgbc.weightx=0; lgbc.weighty=1;
		lgbc.fill=GridBagConstraints.BOTH;
		JPanel clipboardPanel = new JPanel();
		clipboardPanel.setBorder(BorderFactory .createEtchedBorder());
		panel.add(clipboardPanel, lgbc);
		populateClipboardPanel(clipboardPanel);
		

		// lgbc is reused, so gridheight 2 and both weights are set anew for the preview cell.
		lgbc.gridy=0; lgbc.gridx=1; 
		lgbc.gridheight=2;
		lgbc.weightx=1; lgbc.weighty=1;
		JPanel previewPanel = new JPanel();
		previewPanel.setLayout(new GridBagLayout());
		previewPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		panel.add(previewPanel, lgbc);
		populatePreviewPanel(previewPanel);
		
	}

	private void populateClipboardPanel(JPanel clipboardPanel) {

		clipboardPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor=GridBagConstraints.NORTH;
		gbc.weightx=1;
		gbc.weighty=0;
		gbc.insets = new Insets(8,8,8,8);
		gbc.fill=GridBagConstraints.HORIZONTAL;

		
		// 0
		gbc.gridy=0; gbc.gridx=0;
		clipboardPanel.add(getButton = new JButton(),gbc);
		getButton.setToolTipText(Messages.getString("UploadDialog.ClipGetTooltip"));
		getButton.setIcon(VisualHelpers.loadIcon("icons_001_paste.png"));
		// 1
		gbc.gridx=1;
		clipboardPanel.add(sendButton = new JButton(),gbc);
		sendButton.setToolTipText(
				Messages.getString("UploadDialog.SendDataTooltip1")+"RoomTeem"+Messages.getString("UploadDialog.SendDataTooltip2")
				);
		sendButton.setIcon(VisualHelpers.loadIcon("icons_001_roomteem_broadcast.png"));
	}

	private void populatePreviewPanel(JPanel previewPanel) {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor=GridBagConstraints.NORTH;
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.insets = new Insets(8,8,8,8);
		gbc.fill=GridBagConstraints.HORIZONTAL;
				
		gbc.gridy=0; gbc.gridx=0;
		// The preview pane fills its cell in both directions; this later fill replaces the
		// HORIZONTAL one set above.
		gbc.fill=GridBagConstraints.BOTH;
		previewPanel.add(previewPane = new ClipPreviewPane(),gbc);
	}

	protected void getAction() {
		previewPane.getClipboard();
		Transferable transferable = previewPane.getTransferable();
        if( transferable != null ) {
            // Only a file list updates the source names; any other contents, or a failure reading
            // the list, leave them as they were.
            if( transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ) try {
				@SuppressWarnings("unchecked")
				List<File> fList =  (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				File fFile = fList.get(0);
				// Only the bare name is passed, without the directory; the Picasa panel's uploader
				// uses it to pick the image type.
				ftpUploadPanel.setSourceFileName( fFile.getName() );
				picasaUploadPanel.setSourceFileName( fFile.getName() );
				
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
			}
        }
	}

	
	/**
	 * @return clipboard contents shown in the preview pane
	 */
	public Transferable getClipboard() {
		// Returns what the preview already holds, without reading the clipboard again as getAction
		// does.
		return previewPane.getTransferable();
	}
	
}
