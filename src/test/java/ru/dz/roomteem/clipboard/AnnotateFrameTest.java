/*
 * Checks the Annotate job. With an image in the clipboard, it opens a frame whose drawing and Copy
 * return an edited image; without one, it only shows a balloon.
 */
package ru.dz.roomteem.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.dz.roomteem.TrayDriver.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnnotateFrameTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Test
    public void drawingChangesOnlyTheLineAndCopyPutsTheImageIntoTheClipboard() throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 10; y++)
                image.setRGB(x, y, 0xff00ff00 + x * 10 + y);
        setClipboard(new ClipTransferable(image));
        click("Annotate");
        final AnnotateFrame frame = visible(AnnotateFrame.class);
        EventQueue.invokeAndWait(() -> {
            // The press at (2,5) and drag to (12,5) draw one horizontal stroke. invokeAndWait lets
            // this stroke and Copy finish before the clipboard is read.
            frame.canvas.dispatchEvent(new MouseEvent(frame.canvas, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, 2, 5, 1, false, MouseEvent.BUTTON1));
            frame.canvas.dispatchEvent(new MouseEvent(frame.canvas, MouseEvent.MOUSE_DRAGGED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, 12, 5, 0, false, MouseEvent.NOBUTTON));
            frame.copyButton.doClick();
        });
        BufferedImage copy = (BufferedImage) clipboard().getTransferData(DataFlavor.imageFlavor);
        assertEquals(20, copy.getWidth());
        assertEquals(10, copy.getHeight());
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 10; y++)
                assertEquals(x + "," + y, y == 5 && x >= 2 && x <= 12, copy.getRGB(x, y) != image.getRGB(x, y));
    }

    @Test
    public void withoutAnImageABalloonSaysSoAndNoFrameOpens() throws Exception {
        // Frames left visible, such as an AnnotateFrame from the other test, are hidden so the
        // final check only sees a frame this click would open.
        for (Window w : Window.getWindows())
            if (w instanceof javax.swing.JFrame)
                w.setVisible(false);
        setClipboard(new StringSelection("no picture"));
        click("Annotate");
        balloon("Annotate|[icon]|There is no image in the clipboard|");
        for (Window w : Window.getWindows())
            assertFalse(w instanceof AnnotateFrame && w.isVisible());
    }
}
