/*
 * Runs the application's system-tray presence: a permanent send icon carrying the full popup menu,
 * and a second icon that is in the tray only while balloons or pending indicators need it.
 * Indicator images are kept in the icons vector, and a 500 ms Swing timer steps through them,
 * showing the default red image once per cycle; it stops itself and drops the second icon once the
 * vector empties. Clicking the send icon hands the clipboard contents to RoomTeemMain. Clicking
 * the second icon opens chat or list views depending on which indicators were set, then clears
 * them. Tooltips are rebuilt from the version constants, the host name and indexed status lines.
 */
package ru.dz.roomteem;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import ru.dz.roomteem.misc.AboutFrame;
import ru.dz.roomteem.misc.VisualHelpers;
import ru.dz.roomteem.setup.ConfigurationFactory;

public class TrayManager {
    private static final Logger log = Logger.getLogger(TrayManager.class
            .getName());

    /**
     * Obtained at construction; SystemTray.getSystemTray throws UnsupportedOperationException
     * where the platform has no tray, so creating a TrayManager fails there.
     */
    private SystemTray tray = SystemTray.getSystemTray();
    /**
     * Second icon: it carries balloons and the cycling indicators, has no popup menu, and is in
     * the tray only while messageIconAdded is true.
     */
    private TrayIcon messageIcon;
    private TrayIcon sendIcon;
    /**
     * Created stopped in setupIconLoop; iconChangeLoop starts it when the icons vector is
     * non-empty and stops it when the vector empties.
     */
    private Timer iconLoopTimer;

    private BufferedImage defaultIconImage;

    /**
     * Shown on the second icon whenever the loop passes its last entry or the vector is empty.
     */
    private BufferedImage messageIconDefaultImage;

    public TrayManager() {
        // The menu is built first because sendIcon takes it at construction; sendAction and
        // openAction are already set because field initializers run before this body.
        PopupMenu menu = createPopupMenu();

        defaultIconImage = VisualHelpers.getApplicationIconImage();
        messageIconDefaultImage = VisualHelpers
                .loadImage("icons_001_tray_red_message.png");

        // Only created here; it reaches the tray later through enableSeparateMessageIcon(true).
        messageIcon = new TrayIcon(messageIconDefaultImage, "", null);
        messageIcon.addActionListener(openAction);
        messageIcon.setActionCommand("OPEN");

        sendIcon = new TrayIcon(defaultIconImage, "", menu);
        sendIcon.addActionListener(sendAction);
        sendIcon.setActionCommand("SEND");
        try {
            // If adding fails, the error is logged and construction continues without a visible
            // send icon.
            tray.add(sendIcon);
        } catch (AWTException e) {
            log.log(Level.SEVERE, "Error adding tray icon", e);
        }
        // Runs after both icons exist because it sets a tooltip on each.
        setupTrayTooltip();
        // Only creates the timer; nothing cycles until addIconToLoop calls iconChangeLoop.
        setupIconLoop();
    }

    private final AbstractAction sendAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            sendClipboardAction();
        }
    };

    /**
     * Reads the system clipboard at click time and forwards its Transferable to RoomTeemMain.
     */
    private void sendClipboardAction() {
        RoomTeemMain.sendClipboardAction(Toolkit.getDefaultToolkit()
                .getSystemClipboard().getContents(null));
    }

    private final AbstractAction openAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            openViewsAction();
        }
    };


    /**
     * Chooses views from the indicator flags: message only opens chat; clipboard only opens the
     * list; both open chat and then the list; neither opens just the list. Clearing a flag also
     * removes its image from the loop.
     */
    protected void openViewsAction() {
        boolean thenShowNeighbourhood = true; // if both false
        if (iconMessageShown) {
            setIcon_Message(false);
            RoomTeemMain.openChatFrame();
            thenShowNeighbourhood = false;
        }

        if (iconClipboardShown) {
            setIcon_Clipboard(false);
            thenShowNeighbourhood = true;
        }
        if (thenShowNeighbourhood)
            RoomTeemMain.openListFrame();

        // Drops the second icon right away when no indicators remain, rather than waiting for the
        // next timer tick to see the empty vector.
        checkIfRemoveMessageIcon();
    }

    /**
     * The balloon belongs to messageIcon, so the icon is put into the tray first; that call does
     * nothing when the icon is already there.
     */
    public void notifyAboutReception(String head, String message) {
        enableSeparateMessageIcon(true);

        messageIcon.displayMessage(head, message, TrayIcon.MessageType.INFO);
    }

    /**
     * Same as notifyAboutReception but with the error balloon type.
     */
    public void showErrorMessage(String head, String message) {
        enableSeparateMessageIcon(true);
        messageIcon.displayMessage(head, message, TrayIcon.MessageType.ERROR);
    }

    public void showPlainMessage(String head, String message) {

        enableSeparateMessageIcon(true);
        messageIcon.displayMessage(head, message, TrayIcon.MessageType.NONE);
    }

    /**
     * Static, so one About window is shared by all TrayManager instances and reused rather than
     * created again on each click.
     */
    private static AboutFrame about = null;

    /**
     * Builds the Help submenu: web help, About, a separator, then the update options and an
     * on-demand update check.
     */
    private Menu createHelpMenu() {
        Menu menuHelp = new Menu();
        menuHelp.setLabel(Messages.getString("TrayManager.HelpMenuItem"));
        MenuItem menuCheckForUpdates = new MenuItem();
        menuCheckForUpdates.setLabel(Messages
                .getString("TrayManager.CheckForUpdates"));

        menuCheckForUpdates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Any exception from the check is shown as an error balloon with its message
                    // text instead of propagating out of the listener.
                    RoomTeemMain.getUpdaterRunner().runCheckNow();
                } catch (Exception e1) {
                    RoomTeemMain.showErrorMessage(Messages
                            .getString("TrayManager.Updater"), e1
                            .getMessage());
                }
            }
        });

        MenuItem menuUpdatesOptions = new MenuItem();
        menuUpdatesOptions.setLabel(Messages
                .getString("TrayManager.UpdatesOptions"));
        menuUpdatesOptions.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.getUpdaterRunner().runConfigure();
            }
        });


        MenuItem helpItem = new MenuItem(Messages.getString("TrayManager.WebHelpMenuItem"));
        helpItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    VisualHelpers.openUrl(new URI("http://vendor.example/help"));
                } catch (IOException e1) {
                    // A failure to open the browser is logged and also shown to the user under the
                    // web help label.
                    log.log(Level.SEVERE, "Can't open web help", e1);
                    RoomTeemMain.showErrorMessage(Messages
                            .getString("TrayManager.WebHelpMenuItem"), e1.getMessage());
                } catch (URISyntaxException e1) {
                }
            }
        });
        
        // Label is the localized About text followed directly by the product name.
        MenuItem aboutItem = new MenuItem(Messages
                .getString("TrayManager.AboutMenuItem")
                + Version.NAME);
        aboutItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (about == null)
                    about = new AboutFrame();
                about.setVisible(true);
            }
        });
        menuHelp.add(helpItem);
        menuHelp.add(aboutItem);
        menuHelp.addSeparator();
        menuHelp.add(menuUpdatesOptions);
        menuHelp.add(menuCheckForUpdates);
        return menuHelp;
    }

    /**
     * Lays out send, the receive-hosts submenu and show, then chat and broadcast, annotate and
     * upload, settings, and finally Help and exit, with separators between the groups; listeners
     * are attached after the layout.
     */
    private PopupMenu createPopupMenu() {
        PopupMenu menu = new PopupMenu();
        MenuItem sendItem = new MenuItem(Messages
                .getString("TrayManager.SendMenuItem"));
        // The submenu object comes from RoomTeemMain; only its label is set here.
        Menu getMenu = RoomTeemMain.getReceiveHostsMenu();
        getMenu.setLabel(Messages.getString("TrayManager.GetMenuItem"));

        MenuItem showItem = new MenuItem(Messages
                .getString("TrayManager.ShowMenuItem"));
        menu.add(sendItem);
        menu.add(getMenu);
        menu.add(showItem);

        MenuItem chatItem = new MenuItem(Messages
                .getString("TrayManager.ChatMenuItem"));
        MenuItem broadcastItem = new MenuItem(Messages
                .getString("TrayManager.BroadcastMenuItem"));

        menu.addSeparator();
        menu.add(chatItem);
        menu.add(broadcastItem);

        MenuItem annotateItem = new MenuItem(Messages
                .getString("TrayManager.AnnotateMenuItem"));
        MenuItem uploadItem = new MenuItem(Messages
                .getString("TrayManager.UploadMenuItem"));

        menu.addSeparator();
        menu.add(annotateItem);
        menu.add(uploadItem);

        MenuItem configItem = new MenuItem(Messages
                .getString("TrayManager.SettingsMenuItem"));
        menu.addSeparator();
        menu.add(configItem);

        MenuItem exitItem = new MenuItem(Messages
                .getString("TrayManager.ExitMenuItem"));
        menu.addSeparator();
        menu.add(createHelpMenu());
        menu.add(exitItem);

        chatItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.openChatFrame();
            }
        });

        broadcastItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.openBroadcastFrame();
            }
        });

        annotateItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.openAnnotateFrame();
            }
        });

        uploadItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.openUploadDialog();
            }
        });
        
        // Shares sendAction with a click on the send icon, so both paths send the clipboard the
        // same way.
        sendItem.addActionListener(sendAction);
        sendItem.setActionCommand("SEND");

        showItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RoomTeemMain.openListFrame();
            }
        });
        exitItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both icons leave the tray before exit, and messageIconAdded is reset so the flag
                // matches the tray.
                tray.remove(messageIcon);
                messageIconAdded = false;
                tray.remove(sendIcon);
                System.exit(0);
            }
        });

        configItem.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConfigurationFactory.startConfig();
            }
        });

        return menu;
    }

    /**
     * One loop entry: an image plus an absolute expiry time in milliseconds, where 0 means it
     * never expires.
     */
    public class IconLoopItem {
        private final Image image;
        private long finalTime;

        public IconLoopItem(Image image, int secondsToLive) {
            if (secondsToLive < 0)
                throw new IllegalArgumentException("secondsToLive < 0");

            // The expiry below multiplies by 1000L, so the product is a long and large second
            // counts don't overflow int; for example 30 seconds gives now + 30000 ms.
            this.image = image;
            // 0 means the item never expires
            finalTime = secondsToLive == 0 ? 0 : (System.currentTimeMillis() + secondsToLive * 1000L);
        }

        /**
         * Merges a duplicate of the same image by keeping the longer life: an incoming 0 (never)
         * always wins, an incoming later time replaces an earlier finite one, and an item that
         * never expires stays so. For example 5000 vs 8000 becomes 8000, and 5000 vs 0 becomes 0.
         */
        public void coalesce(IconLoopItem ii) {
            if (!image.equals(ii.image)) return;
            if(ii.finalTime == 0 || (ii.finalTime > finalTime && finalTime != 0)) finalTime = ii.finalTime;
        }
        
        public boolean sameImage(IconLoopItem ii){
            return image.equals(ii.image);
        }
        /**
         * Matching relies on Image.equals, so callers pass the same Image instances kept in the
         * iconMessage and iconClipboard fields.
         */
        public boolean sameImage(Image ii){
            return image.equals(ii);
        }

        public Image getImage() {
            return image;
        }
        
        /**
         * Checked only when the loop displays the item, so an expired entry is shown once more
         * before it is dropped.
         */
        public boolean outdated() {
            if(finalTime == 0) return false;
            return System.currentTimeMillis() > finalTime;
        }
    }

    private final Image iconMessage = VisualHelpers
            .loadImage("icons_001_tray_blue_message.png");
    /**
     * Read by openViewsAction to choose between the chat and list views.
     */
    private boolean iconMessageShown = false;

    /**
     * Sets the flag and adds the blue image to the loop or removes it.
     */
    public void setIcon_Message(boolean on) {
        iconMessageShown = on;
        setOnOff(iconMessage, on);
    }
    
    private final Image iconClipboard = VisualHelpers
            .loadImage("icons_001_tray_clipboard.png");
    private boolean iconClipboardShown = false;

    public void setIcon_Clipboard(boolean on) {
        iconClipboardShown = on;
        setOnOff(iconClipboard, on);
    }

    private void setOnOff(Image icon, boolean on) {
        if (on) {
            addIconToLoop(icon);
        } else {
            removeIconFromLoop(icon);
        }
    }

    /**
     * Tracks whether messageIcon is in the tray, since SystemTray.add throws
     * IllegalArgumentException for an icon already added.
     */
    private boolean messageIconAdded = false;

    /**
     * Idempotent both ways: after the first call, repeated enables or disables do nothing.
     */
    public void enableSeparateMessageIcon(boolean enable) {
        if (enable) {
            try {
                if (!messageIconAdded) {
                    tray.add(messageIcon);
                    messageIconAdded = true;
                }
            } catch (AWTException e) {
                log.log(Level.SEVERE,"Can't add tray icon", e);
            }
        } else {
            if (messageIconAdded) {
                tray.remove(messageIcon);
                messageIconAdded = false;
            }
        }
    }

    /**
     * Guarded by its own monitor in addIconToLoop and removeIconFromLoop; the timer tick reads it
     * on the event thread.
     */
    private final Vector<IconLoopItem> icons = new Vector<IconLoopItem>();

    private void setupIconLoop() {
        // Half-second step; n images repeat every (n+1)*500 ms because the default image takes one
        // step too, so two images cycle every 1.5 s.
        int delay = 500;
        ActionListener iconLoopTick = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    iconChangeLoop();
                } catch (Throwable e) {
                    // well do nothing
                }
            }
        };

        iconLoopTimer = new Timer(delay, iconLoopTick);
        // Coalescing merges ticks that queue up while the event thread is busy into one.
        iconLoopTimer.setCoalesce(true);
        iconLoopTimer.setRepeats(true);
        iconLoopTimer.stop();
    }

     
    private void checkIfRemoveMessageIcon(){
        if(icons.size() == 0){
            enableSeparateMessageIcon(false);
        }
    }
    
    /**
     * -1 means the next step shows the first entry; when entries are removed it stays as it is,
     * and the bounds check in iconChangeLoop resets it.
     */
    private int iconLoopCursor = -1;

    /**
     * Advances one step per call. Trace with [A, B] and the cursor at -1: A, then B, then the
     * cursor passes the end, resets to -1 and the default image shows, then A again. The maxLoop
     * guard gives up after about 20 null entries.
     */
    private void iconChangeLoop() {
        checkIfRemoveMessageIcon();
        if (icons.size() == 0) {
            messageIcon.setImage(messageIconDefaultImage);
            if (iconLoopTimer.isRunning())
                iconLoopTimer.stop();
            return;
        }

        IconLoopItem iconLoopItem = null;
        int maxLoop = 0;
        Image selected = null;
        // advance to the next icon; after the last one the default image is shown
        do {
            iconLoopCursor++;
            if (iconLoopCursor >= icons.size()) {
                iconLoopCursor = -1;
                selected = messageIconDefaultImage;
                break;
            } else {
                iconLoopItem = icons.get(iconLoopCursor);
                if (iconLoopItem != null)
                    selected = iconLoopItem.getImage();
            }
            if (maxLoop++ > 20) return;
        } while (iconLoopItem == null);

        // The first non-empty step starts the timer and puts the second icon in the tray; later
        // steps find the timer running and skip this.
        if (!iconLoopTimer.isRunning()) {
            iconLoopTimer.start();
            enableSeparateMessageIcon(true);
        }
        messageIcon.setImage(selected);
        // An expired item is removed after being displayed this step; on the default-image step
        // iconLoopItem stays null, so nothing is removed.
        if(iconLoopItem != null && iconLoopItem.outdated()){
            removeIconFromLoop(iconLoopItem.getImage());
        }
    }

    /**
     * Adds image to icons to be shown, coalesces icons
     * if image already in tray.
     */
    private void addIconToLoop(Image image) {
        synchronized (icons) {
            // New entries never expire (0 seconds); they stay until setOnOff(false) removes them.
            IconLoopItem ii = new IconLoopItem(image, 0);
            for (IconLoopItem ili : icons) {
                if (ili.sameImage(ii)) {
                    ili.coalesce(ii);
                    // Returns without stepping the loop, since the image is already cycling.
                    return;
                }
            }
            icons.add(ii);
            // Steps at once, under the lock, so the icon and the timer start without waiting for a
            // tick.
            iconChangeLoop();
        }
    }

    /**
     * Removes every entry with this image. Removing inside a for-each would make the iterator
     * throw ConcurrentModificationException, so each removal restarts the scan, and the lock is
     * released between scans. An absent image ends after one pass.
     */
    private void removeIconFromLoop(Image ii) {
        retry: for (;;) {
            synchronized (icons) {
                for (IconLoopItem ili : icons) {
                    if (ili.sameImage(ii)) {
                        icons.remove(ili);
                        continue retry;
                    }
                }
            }
            break retry;
        }
    }

    /**
     * Indexed status lines appended to the second icon's tooltip; null slots are skipped.
     */
    private Vector<String> trayMessages = new Vector<String>();

    /**
     * Update tooltips to show new state
     */
    @Deprecated
    private void setupTrayTooltip() {
        // First line holds Version.COMPANY, NAME and VERSION; the second holds the host name.
        StringBuilder tooltip = new StringBuilder(String.format("%s %s ver. %s\n%s",
                Version.COMPANY, Version.NAME, Version.VERSION,
                "Host: " + RoomTeemMain.getHostname()));

        if (trayMessages != null)
            for (String msg : trayMessages)
                if (msg != null) {
                    tooltip.append('\n');
                    tooltip.append(msg);
                }
        messageIcon.setToolTip(tooltip.toString());
        sendIcon.setToolTip(Messages.getString("TrayManager.TraySendToolTip"));
    }

    @Deprecated
    public void updateTrayData() {
        setupTrayTooltip();
    }

    @Deprecated
    public void setTrayMessage(int i, String message) {
        // Grows the vector with null slots so index i exists: from empty, i=2 gives [null, null,
        // message], and only the message reaches the tooltip. A negative i makes set throw
        // ArrayIndexOutOfBoundsException.
        trayMessages.setSize(Math.max(trayMessages.size(), i+1));
        trayMessages.set(i, message);
        setupTrayTooltip();
    }


}
