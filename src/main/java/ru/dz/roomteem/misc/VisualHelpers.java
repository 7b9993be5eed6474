package ru.dz.roomteem.misc;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import ru.dz.roomteem.Version;

public class VisualHelpers {
    private static final Logger log = Logger.getLogger(VisualHelpers.class.getName());

    /**
     * Icons are resources under /icons. A missing one is logged and replaced by a blank 16x16.
     */
    public static BufferedImage loadImage(String name) {
        try {
            return ImageIO.read(VisualHelpers.class.getResource("/icons/" + name)); //$NON-NLS-1$
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't load icon " + name, e); //$NON-NLS-1$
            return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        }
    }

    public static BufferedImage getApplicationIconImage() {
        return loadImage("icons_001_roomteem.png"); //$NON-NLS-1$
    }

    public static Icon loadIcon(String name) {
        return new ImageIcon(loadImage(name));
    }

    /**
     * Where the desktop can't browse (a bare X server), xdg-open is asked instead.
     */
    public static void openUrl(URI uri) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(uri);
        else
            Runtime.getRuntime().exec(new String[] { "xdg-open", uri.toString() }); //$NON-NLS-1$
    }

    public static void showMessageDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, Version.NAME, JOptionPane.INFORMATION_MESSAGE);
    }
}
