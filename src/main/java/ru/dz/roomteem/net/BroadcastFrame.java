/*
 * Collects a notice and sends it as a NOTICE message to every configured neighbour. On the
 * receiving side, receive shows a notice as a plain tray balloon instead of adding it to the chat
 * log.
 */
package ru.dz.roomteem.net;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.misc.VisualHelpers;

/**
 * A notice to every neighbour, shown there as a plain balloon.
 */
public class BroadcastFrame extends JFrame {
    protected final JTextArea text = new JTextArea(6, 40);
    protected final JButton sendButton = new JButton(Messages.getString("BroadcastFrame.Send")); //$NON-NLS-1$

    public BroadcastFrame(final Neighbourhood neighbourhood) {
        setTitle(Messages.getString("BroadcastFrame.Title")); //$NON-NLS-1$
        setIconImage(VisualHelpers.getApplicationIconImage());
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Blank or whitespace-only text is not sent; other text is sent untrimmed, encoded
                // as UTF-8.
                if (text.getText().trim().isEmpty())
                    return;
                neighbourhood.send(Neighbourhood.NOTICE, "", text.getText().getBytes(Neighbourhood.UTF8)); //$NON-NLS-1$
                // The text is cleared as soon as send returns. Delivery happens on a background
                // thread, so a failure shows up later as an error balloon for that neighbour.
                text.setText(""); //$NON-NLS-1$
            }
        });
        getContentPane().add(new JScrollPane(text));
        getContentPane().add(sendButton, BorderLayout.SOUTH);
        pack();
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }
}
