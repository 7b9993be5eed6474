/*
 * Drives Send, Get, Show and the neighbour settings with this host as its own neighbour, so every
 * clipboard sent is also received here. sendAndGet is the round trip used for text, an image and a
 * file. It sends from the clipboard, waits for the balloon naming the item and overwrites the
 * clipboard, then takes the item back with Get in the wanted flavour. The last test adds a
 * neighbour on a closed port and restores the list afterwards.
 */
package ru.dz.roomteem.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.dz.roomteem.TrayDriver.*;

import java.awt.Menu;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.clipboard.ClipPreviewPane;
import ru.dz.roomteem.clipboard.ClipTransferable;
import ru.dz.roomteem.clipboard.ListFrame;

/** Send, Get, Show and Settings, with this host as its own neighbour. */
public class NeighbourhoodTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String host = RoomTeemMain.getHostname();

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    private static boolean holdsText(String text) throws Exception {
        Transferable t = clipboard();
        return t.isDataFlavorSupported(DataFlavor.stringFlavor) && text.equals(t.getTransferData(DataFlavor.stringFlavor));
    }

    /** Sends t with the tray's Send, waits for it to arrive, then takes it with Get. */
    private static Object sendAndGet(Transferable t, String description, DataFlavor flavor) throws Exception {
        setClipboard(t);
        click("Send");
        balloon(host + "|[icon]|" + description + "|");
        // Each received clipboard is listed as host: description, the same text the balloon shows.
        assertTrue(RoomTeemMain.getNeighbourhood().getReceivedList().contains(host + ": " + description));
        // The placeholder lets the wait below tell when Get has replaced the clipboard.
        setClipboard(new StringSelection("placeholder"));
        click("Get", host);
        waitFor("Get", () -> !holdsText("placeholder"));
        return clipboard().getTransferData(flavor);
    }

    @Test
    public void textImageAndFileArriveAndGetPutsThemIntoTheClipboard() throws Exception {
        assertEquals("héllo", sendAndGet(new StringSelection("héllo"), "héllo", DataFlavor.stringFlavor));

        BufferedImage image = new BufferedImage(6, 3, BufferedImage.TYPE_INT_ARGB);
        // A half-transparent pixel in the far corner checks that alpha and the image edge survive
        // the trip; the description 6x3 is width by height.
        image.setRGB(5, 2, 0x80abcdef);
        BufferedImage got = (BufferedImage) sendAndGet(new ClipTransferable(image), "6x3", DataFlavor.imageFlavor);
        assertEquals(0x80abcdef, got.getRGB(5, 2));

        File file = folder.newFile("report.bin");
        // The bytes include 0 and -1, so any change to raw bytes along the way would show in the
        // comparison below.
        Files.write(file.toPath(), new byte[] { 1, 2, 3, 0, -1 });
        List<?> files = (List<?>) sendAndGet(new ClipTransferable(Collections.singletonList(file)), "report.bin",
                DataFlavor.javaFileListFlavor);
        File received = (File) files.get(0);
        assertEquals("report.bin", received.getName());
        assertNotSame(file, received);
        assertArrayEquals(new byte[] { 1, 2, 3, 0, -1 }, Files.readAllBytes(received.toPath()));
        // The Get menu is expected to hold one entry, the only neighbour being this host.
        assertEquals(1, ((Menu) item("Get")).getItemCount());
    }

    @Test
    public void showAndTheMessageIconListTheReceivedClipboards() throws Exception {
        setClipboard(new StringSelection("shown"));
        click("Send");
        balloon("|shown|");
        fire(icon(false).getActionListeners(), "OPEN");
        ListFrame list = visible(ListFrame.class);
        list.setVisible(false);
        click("Show");
        assertSame(list, visible(ListFrame.class));
        // Emptying the clipboard first shows that selecting the entry in the list is what puts
        // shown back into it.
        setClipboard(new StringSelection(""));
        find(list, JList.class).setSelectedValue(host + ": shown", false);
        assertTrue(holdsText("shown"));
        assertEquals("shown", find(list, ClipPreviewPane.class).getTransferable().getTransferData(DataFlavor.stringFlavor));
    }

    @Test
    public void anUnreachableNeighbourGetsAnErrorBalloonAndTheOthersStillReceive() throws Exception {
        Neighbourhood neighbourhood = RoomTeemMain.getNeighbourhood();
        // freePort closes its socket before returning, so nothing listens on that port and sending
        // to it fails.
        String dead = "localhost:" + freePort();
        // The icon loop is stopped first so its next tick cannot remove the error balloon.
        stopIconLoop();
        neighbourhood.configure(port, dead + "\nlocalhost:" + port);
        try {
            setClipboard(new StringSelection("despite one"));
            click("Send");
            assertTrue(balloon(dead).startsWith("Can't send to " + dead + "|[icon]|"));
            balloon("|despite one|");
        } finally {
            // The single-neighbour list is restored even when an assertion fails, because the
            // other tests share the running program.
            neighbourhood.configure(port, "localhost:" + port);
        }
    }
}
