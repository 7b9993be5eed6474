/*
 * Starts the program and keeps its shared objects in static fields, so the other packages reach
 * the network, tray and chat window through these static methods. main starts the updater, builds
 * the chat frame and the tray, and then opens the listening socket. If listening fails, the
 * failure is logged and shown as a tray error rather than thrown out of main. The list, broadcast
 * and annotate frames and the upload dialog are built on first open and reused after that, because
 * closing them only hides them.
 */
package ru.dz.roomteem;

import java.awt.Menu;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.dz.roomteem.clipboard.AnnotateFrame;
import ru.dz.roomteem.clipboard.ListFrame;
import ru.dz.roomteem.net.BroadcastFrame;
import ru.dz.roomteem.net.ChatFrame;
import ru.dz.roomteem.net.Neighbourhood;
import ru.dz.roomteem.update.UpdaterRunner;
import ru.dz.roomteem.upload.UploadDialog;

/**
 * The program's start. Holds the one instance of each part and the frames the tray opens.
 */
public class RoomTeemMain {
    private static final Logger log = Logger.getLogger(RoomTeemMain.class.getName());

    private static final UpdaterRunner updaterRunner = new UpdaterRunner();
    private static final Neighbourhood neighbourhood = new Neighbourhood();
    private static TrayManager trayManager;
    private static ChatFrame chatFrame;
    private static BroadcastFrame broadcastFrame;
    private static ListFrame listFrame;
    private static AnnotateFrame annotateFrame;
    private static UploadDialog uploadDialog;

    public static void main(String[] args) {
        updaterRunner.start();
        // Made before any chat line can arrive, so none is lost while it is not shown.
        chatFrame = new ChatFrame(neighbourhood);
        // The tray must exist before listen, since incoming messages and the error below go
        // through getTrayManager and showErrorMessage.
        trayManager = new TrayManager();
        try {
            neighbourhood.listen();
        } catch (IOException e) {
            log.log(Level.SEVERE, "Can't listen", e);
            showErrorMessage(Messages.getString("RoomTeemMain.ListenFailed"), e.getMessage());
        }
    }

    public static TrayManager getTrayManager() {
        return trayManager;
    }

    public static Neighbourhood getNeighbourhood() {
        return neighbourhood;
    }

    public static ChatFrame getChatFrame() {
        return chatFrame;
    }

    public static UpdaterRunner getUpdaterRunner() {
        return updaterRunner;
    }

    /**
     * Used as the sender name in every outgoing message and in local chat lines; when the local
     * host name can't be resolved, the fixed name localhost is used.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost"; //$NON-NLS-1$
        }
    }

    /**
     * Requires main to have created the tray; before that, trayManager is null.
     */
    public static void showErrorMessage(String head, String message) {
        trayManager.showErrorMessage(head, message);
    }

    public static void sendClipboardAction(Transferable transferable) {
        neighbourhood.sendClipboard(transferable);
    }

    public static Menu getReceiveHostsMenu() {
        return neighbourhood.getReceiveHostsMenu();
    }

    /**
     * Built on the first call; later calls show the same frame again, and it keeps its selection.
     */
    public static void openListFrame() {
        if (listFrame == null)
            listFrame = new ListFrame(neighbourhood);
        listFrame.setVisible(true);
    }

    public static void openChatFrame() {
        chatFrame.setVisible(true);
    }

    public static void openBroadcastFrame() {
        if (broadcastFrame == null)
            broadcastFrame = new BroadcastFrame(neighbourhood);
        broadcastFrame.setVisible(true);
    }

    /**
     * openWithClipboard rereads the clipboard on every call, so a reused frame is refreshed with
     * the current image each time it opens.
     */
    public static void openAnnotateFrame() {
        if (annotateFrame == null)
            annotateFrame = new AnnotateFrame();
        annotateFrame.openWithClipboard();
    }

    public static void openUploadDialog() {
        // The dialog shows itself when made; closing only hides it.
        if (uploadDialog == null)
            uploadDialog = new UploadDialog();
        else
            uploadDialog.setVisible(true);
    }
}
