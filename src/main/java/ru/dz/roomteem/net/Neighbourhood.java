/*
 * Carries clipboards, chat lines and notices between hosts over TCP. Outgoing messages go to each
 * host:port in the stored neighbour list, and incoming ones arrive through a single listening
 * socket. listen starts an accept thread that decodes each connection in receive. Chat and notices
 * go to the chat frame and the tray, while clipboards go through received, which, on the event
 * thread, keeps the newest clipboard per sender and updates the list model and the receive-hosts
 * menu. Port and neighbour list are kept in user Preferences; configure writes them and then calls
 * listen.
 */
package ru.dz.roomteem.net;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.TrayManager;
import ru.dz.roomteem.clipboard.ClipTransferable;

/**
 * This host's listener and its neighbours. A message is one TCP connection, written with
 * DataOutputStream: its kind, the sender's name, a file's name (else empty), then the data.
 */
public class Neighbourhood {
    private static final Logger log = Logger.getLogger(Neighbourhood.class.getName());

    /**
     * Used when no port is stored and for a neighbour entry written without :port.
     */
    public static final int DEFAULT_PORT = 5959;
    /**
     * Kind strings written first in each message; receive treats any kind not matched as CHAT,
     * NOTICE, IMAGE or FILE as text.
     */
    static final String TEXT = "text", IMAGE = "image", FILE = "file", CHAT = "chat", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            NOTICE = "notice"; //$NON-NLS-1$
    /**
     * Both sides encode and decode all text payloads with this charset.
     */
    static final Charset UTF8 = Charset.forName("UTF-8"); //$NON-NLS-1$

    private final Preferences prefs = Preferences.userNodeForPackage(Neighbourhood.class);
    private final Menu receiveHostsMenu = new Menu();
    /** The latest clipboard of each sender, in the order the senders first came. */
    private final Map<String, Transferable> received = new LinkedHashMap<String, Transferable>();
    /** "sender: description", one line a sender, in the order of received. */
    private final DefaultListModel<String> receivedList = new DefaultListModel<String>();
    /**
     * Current listening socket; only listen replaces it, and listen is synchronized.
     */
    private ServerSocket serverSocket;

    public int getPort() {
        return prefs.getInt("port", DEFAULT_PORT); //$NON-NLS-1$
    }

    /** host:port entries, one a line. */
    public String getNeighbours() {
        return prefs.get("neighbours", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Stores the settings and moves the listener to the port. */
    public void configure(int port, String neighbours) throws IOException {
        prefs.putInt("port", port); //$NON-NLS-1$
        prefs.put("neighbours", neighbours); //$NON-NLS-1$
        listen();
    }

    public Menu getReceiveHostsMenu() {
        return receiveHostsMenu;
    }

    public DefaultListModel<String> getReceivedList() {
        return receivedList;
    }

    /**
     * Copies the values in insertion order so they can be indexed; the order matches
     * receivedList's rows because received changes the map and the list together.
     */
    public Transferable getReceived(int index) {
        return new ArrayList<Transferable>(received.values()).get(index);
    }

    /** One thread accepts the connections, one message each. Called again, it moves to a changed port. */
    public synchronized void listen() throws IOException {
        // On the same port there is nothing to do, so configure can call listen without disturbing
        // a working listener. Otherwise the old socket is closed first, which makes its accept
        // thread fail and stop.
        if (serverSocket != null && serverSocket.getLocalPort() == getPort())
            return;
        if (serverSocket != null)
            serverSocket.close();
        // The local ss ties each accept thread to its own socket, so an old thread stops when its
        // socket closes even after serverSocket points to a new one.
        final ServerSocket ss = serverSocket = new ServerSocket(getPort());
        Thread listener = new Thread(new Runnable() {
            public void run() {
                // Connections are handled one at a time on this thread, so a slow sender delays
                // the next connection.
                while (!ss.isClosed()) {
                    try (Socket s = ss.accept()) {
                        receive(new DataInputStream(new BufferedInputStream(s.getInputStream())));
                    } catch (IOException e) {
                        // An error after the socket was closed is the expected end of the loop, so
                        // it is not logged.
                        if (!ss.isClosed())
                            log.log(Level.WARNING, "Receive failed", e); //$NON-NLS-1$
                    }
                }
            }
        }, "Neighbour listener"); //$NON-NLS-1$
        // A daemon thread, so this thread alone does not keep the JVM running.
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Image as PNG, else text, else the first file of a list: the order of Uploader.send.
     */
    public void sendClipboard(Transferable t) {
        try {
            // The image is redrawn into ARGB first so that ImageIO can write it as PNG whatever
            // the source image's type.
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(ClipTransferable.copyOf((Image) t.getTransferData(DataFlavor.imageFlavor)), "PNG", png); //$NON-NLS-1$
                send(IMAGE, "", png.toByteArray()); //$NON-NLS-1$
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                send(TEXT, "", ((String) t.getTransferData(DataFlavor.stringFlavor)).getBytes(UTF8)); //$NON-NLS-1$
            } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // Only the first file is sent, read whole into memory; an empty list throws and
                // ends in the error balloon below. Content with none of the three flavours sends
                // nothing and shows no error.
                File f = (File) ((List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
                send(FILE, f.getName(), Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't read the clipboard", e); //$NON-NLS-1$
            RoomTeemMain.showErrorMessage(Messages.getString("Neighbourhood.ClipboardFailed"), String.valueOf(e.getMessage())); //$NON-NLS-1$
        }
    }

    /**
     * Sends to every neighbour on a background thread. One that can't be reached gets an error
     * balloon naming it; the others still get the message.
     */
    void send(final String kind, final String name, final byte[] data) {
        // The list is read now, on the caller's thread, and split on any whitespace.
        // "pc1\npc2:6000" gives pc1 on DEFAULT_PORT and pc2 on port 6000; an empty list gives one
        // empty entry, which the loop skips.
        final String[] neighbours = getNeighbours().trim().split("\\s+"); //$NON-NLS-1$
        new Thread(new Runnable() {
            public void run() {
                for (String n : neighbours) {
                    if (n.isEmpty())
                        continue;
                    // lastIndexOf takes the text after the last colon as the port; a non-numeric
                    // port throws NumberFormatException, which the catch below handles like a
                    // connection error.
                    int colon = n.lastIndexOf(':');
                    try (Socket s = colon < 0 ? new Socket(n, DEFAULT_PORT)
                            : new Socket(n.substring(0, colon), Integer.parseInt(n.substring(colon + 1)))) {
                        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                        // The field order must match the reads in receive: kind, sender, name,
                        // then the data with its length prefix. writeUTF limits each of the first
                        // three fields to 65535 encoded bytes.
                        out.writeUTF(kind);
                        out.writeUTF(RoomTeemMain.getHostname());
                        out.writeUTF(name);
                        out.writeInt(data.length);
                        out.write(data);
                        // The flush is needed because closing the socket at the end of the try
                        // block doesn't flush the buffered stream, so the buffered bytes would be
                        // lost.
                        out.flush();
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Can't send to " + n, e); //$NON-NLS-1$
                        RoomTeemMain.showErrorMessage(Messages.getString("Neighbourhood.SendFailed") + n, String.valueOf(e.getMessage())); //$NON-NLS-1$
                    }
                }
            }
        }, "Neighbour sender").start(); //$NON-NLS-1$
    }

    private void receive(DataInputStream in) throws IOException {
        // Reads fields in the order send writes them; a short or cut-off stream throws
        // EOFException to the accept loop, which logs it.
        final String kind = in.readUTF(), sender = in.readUTF(), name = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        // Decoded for every kind, though only chat, notice and text messages use it.
        final String text = new String(data, UTF8);
        final TrayManager tray = RoomTeemMain.getTrayManager();
        // Chat and notice update Swing and the tray, so they run on the event thread; a notice
        // only shows a balloon and is not added to the chat log.
        if (CHAT.equals(kind) || NOTICE.equals(kind)) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (NOTICE.equals(kind)) {
                        tray.showPlainMessage(sender, text);
                        return;
                    }
                    RoomTeemMain.getChatFrame().addLine(sender, text);
                    tray.setIcon_Message(true);
                    tray.notifyAboutReception(sender, text);
                }
            });
        } else if (IMAGE.equals(kind)) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            // The description is the image size; an 800 by 600 PNG is listed as 800x600.
            received(sender, new ClipTransferable(image), image.getWidth() + "x" + image.getHeight()); //$NON-NLS-1$
        } else if (FILE.equals(kind)) {
            // Each sender gets its own folder under the system temp directory, so equal file names
            // from different senders don't collide; a repeated name from the same sender
            // overwrites the earlier file.
            File dir = new File(System.getProperty("java.io.tmpdir"), "roomteem-" + sender); //$NON-NLS-1$ //$NON-NLS-2$
            dir.mkdirs();
            // Only the last element of the sent name is kept, so the file is written directly
            // inside dir.
            File file = new File(dir, new File(name).getName());
            Files.write(file.toPath(), data);
            received(sender, new ClipTransferable(Collections.singletonList(file)), file.getName());
        } else {
            // Any other kind, TEXT included, becomes plain text; the description keeps the first
            // 40 characters and appends ... when the text is longer, so a 50-character text shows
            // 40 characters and then ....
            received(sender, new StringSelection(text), text.length() > 40 ? text.substring(0, 40) + "..." : text); //$NON-NLS-1$
        }
    }

    /** Keeps the latest clipboard of the sender, lists it, and tells the user. */
    private void received(final String sender, final Transferable clip, final String description) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The index is taken before put. Putting an existing key keeps its position in a
                // LinkedHashMap, so index is also that sender's row in receivedList.
                int index = new ArrayList<String>(received.keySet()).indexOf(sender);
                received.put(sender, clip);
                if (index >= 0) {
                    receivedList.set(index, sender + ": " + description); //$NON-NLS-1$
                } else {
                    receivedList.addElement(sender + ": " + description); //$NON-NLS-1$
                    // A menu item is added only the first time a sender appears; it looks up
                    // received when clicked, so it puts that sender's latest clipboard into the
                    // system clipboard.
                    MenuItem item = new MenuItem(sender);
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(received.get(sender), null);
                        }
                    });
                    receiveHostsMenu.add(item);
                }
                TrayManager tray = RoomTeemMain.getTrayManager();
                tray.setIcon_Clipboard(true);
                tray.notifyAboutReception(sender, description);
            }
        });
    }
}
