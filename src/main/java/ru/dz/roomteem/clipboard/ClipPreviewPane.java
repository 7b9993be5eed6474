/*
 * Renders a Transferable as the scroll pane's view, choosing by flavour. getClipboard reads the
 * system clipboard, and setTransferable stores the Transferable and swaps in a matching view.
 */
package ru.dz.roomteem.clipboard;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows clipboard contents: text as text, an image as the image, a file list as the file names.
 */
public class ClipPreviewPane extends JScrollPane {
    private static final Logger log = Logger.getLogger(ClipPreviewPane.class.getName());

    private Transferable transferable;

    /**
     * Reads the system clipboard into the pane.
     */
    public void getClipboard() {
        setTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null));
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setTransferable(Transferable t) {
        transferable = t;
        // An empty read-only text area is installed first, so a null Transferable, an unsupported
        // flavour or a read error leaves a blank view instead of the previous contents.
        JTextArea text = new JTextArea();
        text.setEditable(false);
        setViewportView(text);
        if (t == null)
            return;
        try {
            // Image takes precedence over a file list, and a file list over text, so content
            // offering several flavours is shown in the first flavour of this order.
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                setViewportView(new JLabel(new ImageIcon((Image) t.getTransferData(DataFlavor.imageFlavor))));
            } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                for (Object f : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
                    text.append(((File) f).getName() + "\n"); //$NON-NLS-1$
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                text.setText((String) t.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't read the clipboard", e); //$NON-NLS-1$
        }
    }
}
