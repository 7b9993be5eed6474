package ru.dz.roomteem.clipboard;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/**
 * Carries an image or a file list into the clipboard; Java itself has only StringSelection.
 */
public class ClipTransferable implements Transferable {
    private final DataFlavor flavor;
    private final Object data;

    public ClipTransferable(Image image) {
        flavor = DataFlavor.imageFlavor;
        data = image;
    }

    public ClipTransferable(List<File> files) {
        flavor = DataFlavor.javaFileListFlavor;
        data = files;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { flavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f))
            throw new UnsupportedFlavorException(f);
        return data;
    }

    /**
     * A copy of the image, with its alpha, that can be drawn on and written as PNG.
     */
    public static BufferedImage copyOf(Image image) {
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
