package ru.dz.roomteem;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ru.dz.roomteem.net.Neighbourhood;

/**
 * Starts the program once for all the tests, as its main does, with this host as its one
 * neighbour, and works it as a user would: tray menu, windows, balloons and dialogs.
 */
public class TrayDriver {
    public static int port;

    public static synchronized void start() throws Exception {
        if (port != 0)
            return;
        port = freePort();
        Preferences prefs = Preferences.userNodeForPackage(Neighbourhood.class);
        prefs.putInt("port", port);
        prefs.put("neighbours", "localhost:" + port);
        new java.io.File(System.getenv("ROOMTEEM_UPDATER_LOG")).delete();
        RoomTeemMain.main(new String[0]);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The icon with the menu when menu is set, else the message icon; null when not in the tray. */
    public static TrayIcon icon(boolean menu) {
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons())
            if ((icon.getPopupMenu() != null) == menu)
                return icon;
        return null;
    }

    /** The tray menu's item at this path of labels. */
    public static MenuItem item(String... path) {
        Menu menu = icon(true).getPopupMenu();
        MenuItem found = null;
        for (String label : path) {
            found = null;
            for (int i = 0; i < menu.getItemCount(); i++)
                if (label.equals(menu.getItem(i).getLabel()))
                    found = menu.getItem(i);
            if (found == null)
                fail("no menu item " + label);
            if (found instanceof Menu)
                menu = (Menu) found;
        }
        return found;
    }

    /** Runs the listeners as a click on the item does, on the event thread. */
    public static void click(String... path) {
        MenuItem item = item(path);
        fire(item.getActionListeners(), item.getActionCommand());
    }

    public static void fire(final ActionListener[] listeners, final String command) {
        EventQueue.invokeLater(() -> {
            for (ActionListener l : listeners)
                l.actionPerformed(new ActionEvent(TrayDriver.class, ActionEvent.ACTION_PERFORMED, command));
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Clears the message icon's flags and waits for its loop to stop: its next tick would take a
     * new balloon away with the icon.
     */
    public static void stopIconLoop() throws Exception {
        TrayIcon messageIcon = icon(false);
        if (messageIcon != null)
            fire(messageIcon.getActionListeners(), "OPEN");
        waitFor("the icon to leave the tray", () -> icon(false) == null);
        Thread.sleep(600);
    }

    public static <T> T visible(final Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (w.isVisible() && type.isInstance(w))
                    found[0] = w;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    public static <T> T find(Component c, Class<T> type) {
        return find(c, type, null);
    }

    /** The first component of the type in the tree, depth first, with this tooltip if not null. */
    public static <T> T find(Component c, Class<T> type, String toolTip) {
        if (type.isInstance(c) && (toolTip == null || toolTip.equals(((JComponent) c).getToolTipText())))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, toolTip);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Shown message dialog's message; the dialog is then closed. */
    public static String dialogMessage() throws Exception {
        final JOptionPane[] pane = new JOptionPane[1];
        waitFor("a message dialog", () -> {
            for (Window w : Window.getWindows())
                if (pane[0] == null && w.isVisible() && w instanceof JDialog)
                    pane[0] = find(w, JOptionPane.class);
            return pane[0] != null;
        });
        String message = String.valueOf(pane[0].getMessage());
        SwingUtilities.getWindowAncestor(pane[0]).dispose();
        return message;
    }

    private static void labels(Component c, StringBuilder text) {
        if (c instanceof Label)
            text.append(((Label) c).getText()).append('|');
        else if (c.getClass().getSimpleName().equals("IconCanvas") && c.getWidth() > 0)
            text.append("[icon]|");
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                labels(child, text);
    }

    private static String labels(Window w) {
        StringBuilder text = new StringBuilder();
        labels(w, text);
        return text.toString();
    }

    /**
     * The text of the tray balloon that contains part, as "head|message|", with "[icon]|" for
     * any type but NONE. A balloon is read once its text has stood for a poll; other balloons are
     * closed on the way.
     */
    public static String balloon(final String part) throws Exception {
        final String[] seen = new String[2];
        waitFor("balloon " + part, () -> {
            for (Window w : Window.getWindows())
                if (w.isVisible() && w.getClass().getSimpleName().equals("Balloon")) {
                    String text = labels(w);
                    if (!text.equals(seen[0])) {
                        seen[0] = text;
                        return false;
                    }
                    seen[0] = null;
                    w.setVisible(false);
                    // It hides on the event thread; hidden twice, it would also clear the next message.
                    waitFor("the balloon to close", () -> !w.isVisible() || !text.equals(labels(w)));
                    if (text.contains(part))
                        seen[1] = text;
                }
            return seen[1] != null;
        });
        return seen[1];
    }

    public static void setClipboard(Transferable t) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
    }

    public static Transferable clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    }
}
