/*
 * Tests Chat and Broadcast with this host as its only neighbour, so each message sent comes
 * straight back as a received one with a balloon. Each test starts from the chat frame opened
 * through the menu. The message icon's loop is stopped first so its next tick cannot remove the
 * balloon a test waits for.
 */
package ru.dz.roomteem.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.dz.roomteem.TrayDriver.*;

import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;

import org.junit.Before;
import org.junit.Test;

import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.clipboard.ListFrame;

/** Chat and Broadcast, with this host as its own neighbour. */
public class ChatTest {
    private static final String host = RoomTeemMain.getHostname();
    private ChatFrame chat;

    /**
     * Opens the chat, with the message icon's loop stopped and no other frame shown.
     */
    @Before
    public void openChat() throws Exception {
        start();
        stopIconLoop();
        click("Chat");
        chat = visible(ChatFrame.class);
        // Hiding every JFrame means a later visible() call finds only windows that the test's own
        // steps show again.
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof javax.swing.JFrame)
                w.setVisible(false);
    }

    private void say(String line) {
        chat.input.setText(line);
        // Firing the input's action listeners stands in for pressing Enter in the field.
        fire(chat.input.getActionListeners(), "");
    }

    @Test
    public void aChatLineArrivesInTheLogAndTheMessageIconCyclesWithABalloon() throws Exception {
        say("hello there");
        balloon(host + "|[icon]|hello there|");
        String line = host + ": hello there\n";
        // From its first appearance, the log must hold exactly two copies of the line, since this
        // host both sends it and receives it back.
        assertEquals(line + line, chat.chatLog.getText().substring(chat.chatLog.getText().indexOf(line)));
        TrayIcon messageIcon = icon(false);
        Image shown = messageIcon.getImage();
        // A changed image shows that the message icon has moved on to its next frame.
        waitFor("the next icon", () -> messageIcon.getImage() != shown);
    }

    @Test
    public void activatingTheMessageIconOpensTheChatAndStopsTheCycling() throws Exception {
        say("open me");
        balloon("|open me|");
        fire(icon(false).getActionListeners(), "OPEN");
        visible(ChatFrame.class);
        waitFor("the icon to leave the tray", () -> icon(false) == null);
    }

    @Test
    public void withAClipboardWaitingTooItOpensTheChatAndTheList() throws Exception {
        say("and a clipboard");
        balloon("|and a clipboard|");
        setClipboard(new StringSelection("waiting"));
        click("Send");
        balloon("|waiting|");
        fire(icon(false).getActionListeners(), "OPEN");
        visible(ChatFrame.class);
        assertNotNull(visible(ListFrame.class));
    }

    @Test
    public void aBroadcastShowsAsAPlainBalloon() throws Exception {
        click("Broadcast");
        BroadcastFrame broadcast = visible(BroadcastFrame.class);
        broadcast.text.setText("lunch is served");
        broadcast.sendButton.doClick();
        // No [icon] part means the broadcast balloon has type NONE, unlike a chat balloon.
        assertEquals(host + "|lunch is served|", balloon("lunch is served"));
    }

    @Test
    public void anEmptyLineOrTextSendsNothing() throws Exception {
        String log = chat.chatLog.getText();
        say("   ");
        say("after the empty one");
        balloon("|after the empty one|");
        // Only the two copies of the second line are added, so the blank line sent nothing.
        assertEquals(log + host + ": after the empty one\n" + host + ": after the empty one\n", chat.chatLog.getText());
        click("Broadcast");
        BroadcastFrame broadcast = visible(BroadcastFrame.class);
        broadcast.text.setText(" \n ");
        broadcast.sendButton.doClick();
        // The whitespace-only text is left in the field, which the test takes as nothing having
        // been sent.
        assertEquals(" \n ", broadcast.text.getText());
    }
}
