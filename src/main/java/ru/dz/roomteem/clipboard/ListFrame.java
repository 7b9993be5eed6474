/*
 * Lets the user pick one of the received clipboards. The JList shows the neighbourhood's
 * receivedList model directly, so new or updated senders appear without a refresh. A selected row
 * is looked up in Neighbourhood by the same position.
 */
package ru.dz.roomteem.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.misc.VisualHelpers;
import ru.dz.roomteem.net.Neighbourhood;

/**
 * The clipboards received from the neighbours, one a sender. Selecting one puts it into the
 * system clipboard and shows it.
 */
public class ListFrame extends JFrame {
    protected final JList<String> list;
    protected final ClipPreviewPane previewPane = new ClipPreviewPane();

    public ListFrame(final Neighbourhood neighbourhood) {
        setTitle(Messages.getString("ListFrame.Title")); //$NON-NLS-1$
        setIconImage(VisualHelpers.getApplicationIconImage());
        list = new JList<String>(neighbourhood.getReceivedList());
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips the intermediate events of a drag selection and the index -1 reported when
                // the selection is cleared.
                if (e.getValueIsAdjusting() || list.getSelectedIndex() < 0)
                    return;
                // Works because received updates the map and receivedList together, one entry per
                // sender in the same order.
                Transferable t = neighbourhood.getReceived(list.getSelectedIndex());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
                previewPane.setTransferable(t);
            }
        });
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), previewPane));
        setSize(600, 300);
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }
}
