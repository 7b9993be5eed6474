/*
 * Chat window used for both directions: its listener sends typed lines through Neighbourhood, and
 * Neighbourhood calls addLine for each incoming CHAT message. RoomTeemMain creates the frame at
 * start while it is still hidden, so the log fills up before the user opens it.
 */
package ru.dz.roomteem.net;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.misc.VisualHelpers;

/**
 * A read-only log of the chat and an input line, whose Enter or Send sends it to every neighbour.
 */
public class ChatFrame extends JFrame {
    protected final JTextArea chatLog = new JTextArea(12, 40);
    protected final JTextField input = new JTextField();
    protected final JButton sendButton = new JButton(Messages.getString("ChatFrame.Send")); //$NON-NLS-1$

    public ChatFrame(final Neighbourhood neighbourhood) {
        setTitle(Messages.getString("ChatFrame.Title")); //$NON-NLS-1$
        setIconImage(VisualHelpers.getApplicationIconImage());
        chatLog.setEditable(false);
        // One listener serves both Enter in the input field and the Send button, so the two behave
        // the same way.
        ActionListener send = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String line = input.getText();
                if (line.trim().isEmpty())
                    return;
                neighbourhood.send(Neighbourhood.CHAT, "", line.getBytes(Neighbourhood.UTF8)); //$NON-NLS-1$
                // Your own line is added locally under this host's name right away, before the
                // background send finishes, so it appears even if delivery to a neighbour fails.
                addLine(RoomTeemMain.getHostname(), line);
                input.setText(""); //$NON-NLS-1$
            }
        };
        input.addActionListener(send);
        sendButton.addActionListener(send);
        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.add(input);
        inputPanel.add(sendButton, BorderLayout.EAST);
        getContentPane().add(new JScrollPane(chatLog));
        getContentPane().add(inputPanel, BorderLayout.SOUTH);
        pack();
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    public void addLine(String sender, String text) {
        // Each entry reads sender: text; addLine("pc1", "hi") appends pc1: hi followed by a
        // newline.
        chatLog.append(sender + ": " + text + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
