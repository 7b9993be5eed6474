/*
 * Builds a single Settings frame on first use and keeps it in static fields for reuse. Each
 * startConfig call refills the fields from the stored values, so edits left unsaved in a closed
 * frame are discarded on the next open. Save parses the port and passes both values to configure.
 * The frame is hidden only when that succeeds; otherwise it stays open with a message.
 */
package ru.dz.roomteem.setup;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.misc.VisualHelpers;
import ru.dz.roomteem.net.Neighbourhood;

/**
 * The Settings frame: this host's port and its neighbours, host:port one a line. Save stores them
 * and applies them at once.
 */
public class ConfigurationFactory {
    private static JFrame frame;
    static JTextField portField;
    static JTextArea neighboursField;
    static JButton saveButton;

    public static void startConfig() {
        final Neighbourhood neighbourhood = RoomTeemMain.getNeighbourhood();
        if (frame == null) {
            frame = new JFrame(Messages.getString("ConfigurationFactory.Title")); //$NON-NLS-1$
            frame.setIconImage(VisualHelpers.getApplicationIconImage());
            portField = new JTextField(6);
            neighboursField = new JTextArea(6, 30);
            saveButton = new JButton(Messages.getString("ConfigurationFactory.Save")); //$NON-NLS-1$
            saveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Only the port is trimmed; the neighbour text is stored exactly as typed,
                        // and send later splits it on whitespace.
                        neighbourhood.configure(Integer.parseInt(portField.getText().trim()),
                                neighboursField.getText());
                        frame.setVisible(false);
                    } catch (NumberFormatException e1) {
                        VisualHelpers.showMessageDialog(frame, Messages.getString("ConfigurationFactory.PortNotANumber")); //$NON-NLS-1$
                    } catch (IOException e1) {
                        VisualHelpers.showMessageDialog(frame, Messages.getString("ConfigurationFactory.ListenFailed") + e1.getMessage()); //$NON-NLS-1$
                    }
                }
            });
            JPanel top = new JPanel();
            top.add(new JLabel(Messages.getString("ConfigurationFactory.Port"))); //$NON-NLS-1$
            top.add(portField);
            top.add(new JLabel(Messages.getString("ConfigurationFactory.Neighbours"))); //$NON-NLS-1$
            frame.getContentPane().add(top, BorderLayout.NORTH);
            frame.getContentPane().add(new JScrollPane(neighboursField));
            frame.getContentPane().add(saveButton, BorderLayout.SOUTH);
            frame.pack();
            // No close operation is set, so the JFrame default hides the frame and keeps it for
            // the next startConfig.
            frame.setLocationByPlatform(true);
        }
        // Runs on every call, not just the first, so the fields show the values currently stored.
        portField.setText(String.valueOf(neighbourhood.getPort()));
        neighboursField.setText(neighbourhood.getNeighbours());
        frame.setVisible(true);
    }
}
