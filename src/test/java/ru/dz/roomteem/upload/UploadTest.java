/*
 * Exercises the Upload dialog end to end. One class-wide setup starts three things, the FTP and
 * Picasa servers each on a free port: the program, an FTP server through pyftpdlib, and a Python
 * script that answers the Picasa tab's requests. It then opens the dialog from the tray once, and
 * all tests share that dialog. Each test fills a tab's fields, puts content into the system
 * clipboard, presses Get and Start through the upload helper, and checks the result message. Where
 * it can, it also checks the files the server wrote into its temporary directory. Both server
 * processes are destroyed after the class.
 */
package ru.dz.roomteem.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.dz.roomteem.TrayDriver.*;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.clipboard.ClipTransferable;

/** The Upload dialog, its FTP tab against a real FTP server and its Picasa tab against the stand-in. */
public class UploadTest {
    /**
     * Per-test folder for local files that are offered through the clipboard; it is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Process ftpServer, picasaServer;
    private static File ftpRoot, albums;
    private static int ftpPort, picasaPort;
    /**
     * Opened once and reused by every test, so field values carry over between tests; each test
     * sets the fields it relies on before acting.
     */
    private static UploadDialog dialog;
    /**
     * Captured during setup so the first test can check what the dialog showed on opening, before
     * other tests replace the clipboard.
     */
    private static Transferable firstPreview;

    /**
     * Starts command as a child process sharing this JVM's console, then tries a TCP connect to
     * port every 100 ms, up to 100 times (about ten seconds). It returns on the first connect that
     * succeeds; otherwise it fails and leaves the process running.
     */
    private static Process serve(int port, String... command) throws Exception {
        Process server = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return server;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no server on " + port);
    }

    @BeforeClass
    public static void startServersAndDialog() throws Exception {
        start();
        ftpRoot = Files.createTempDirectory("ftp").toFile();
        ftpPort = freePort();
        // Write access is enabled and the login bob/pw matches what ftpPanel types in; the FTP
        // root is ftpRoot, where the assertions read uploaded files.
        ftpServer = serve(ftpPort, "/usr/bin/python3", "-m", "pyftpdlib", "-w", "-i", "127.0.0.1", "-d",
                ftpRoot.getPath(), "-u", "bob", "-P", "pw", "-p", String.valueOf(ftpPort));
        albums = Files.createTempDirectory("albums").toFile();
        // The album test expects three entries with Work last, one entry ahead of these two
        // folders.
        new File(albums, "Holidays").mkdir();
        new File(albums, "Work").mkdir();
        picasaPort = freePort();
        picasaServer = serve(picasaPort, "python3", "stubs/picasa_stub.py", String.valueOf(picasaPort),
                albums.getPath(), "alice", "secret");
        // Points the Picasa code at the local server through a system property, set before the
        // dialog is opened.
        System.setProperty("roomteem.picasa.url", "http://localhost:" + picasaPort);
        setClipboard(new StringSelection("first clipboard"));
        click("Upload");
        dialog = visible(UploadDialog.class);
        // The assignment inside the condition keeps the first non-null preview the dialog
        // produced.
        waitFor("preview", () -> (firstPreview = dialog.getClipboard()) != null);
    }

    @AfterClass
    public static void stopServers() {
        ftpServer.destroy();
        picasaServer.destroy();
    }

    @Test
    public void uploadOpensTheDialogWithTheClipboard() throws Exception {
        assertEquals("first clipboard", firstPreview.getTransferData(DataFlavor.stringFlavor));
    }

    /** Puts t into the clipboard, presses Get, and runs the tab's Start; returns the result message. */
    private String upload(Transferable t, final GenericUploadPanel panel) throws Exception {
        setClipboard(t);
        // invokeAndWait runs the Get step on the event dispatch thread and returns only after it
        // finishes, so Start acts on the new clipboard.
        EventQueue.invokeAndWait(() -> dialog.getAction());
        fire(panel.startButton.getActionListeners(), "");
        return dialogMessage();
    }

    /**
     * Resets every FTP field the upload reads, because the dialog is shared. An empty path writes
     * into the server's root, which is ftpRoot.
     */
    private FtpUploadPanel ftpPanel(String host, String fileName) {
        FtpUploadPanel ftp = find(dialog, FtpUploadPanel.class);
        ftp.hostField.setText(host);
        ftp.pathField.setText("");
        ftp.userNameField.setText("bob");
        ftp.passwordField.setText("pw");
        ftp.fileNameField.setText(fileName);
        return ftp;
    }

    @Test
    public void ftpUploadsTextImageAndFile() throws Exception {
        FtpUploadPanel ftp = ftpPanel("localhost:" + ftpPort, "note.txt");
        assertEquals("Upload done", upload(new StringSelection("some text"), ftp));
        assertEquals("some text", new String(Files.readAllBytes(new File(ftpRoot, "note.txt").toPath())));

        // A 7x5 image with one marked pixel at (3,2). Masking the read-back value with 0xffffff
        // drops the alpha byte, so only RGB is compared.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 2, 0x123456);
        ftp.fileNameField.setText("shot.png");
        assertEquals("Upload done", upload(new ClipTransferable(image), ftp));
        assertEquals(0x123456, ImageIO.read(new File(ftpRoot, "shot.png")).getRGB(3, 2) & 0xffffff);

        File file = folder.newFile("data.bin");
        byte[] bytes = new byte[40000];
        // Seed 1 yields the same 40000 bytes on every run.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        assertEquals("Upload done", upload(new ClipTransferable(Collections.singletonList(file)), ftp));
        // A file list in the clipboard replaces the name field with the file's own name,
        // overwriting shot.png from the previous step.
        assertEquals("data.bin", ftp.fileNameField.getText());
        assertArrayEquals(bytes, Files.readAllBytes(new File(ftpRoot, "data.bin").toPath()));
        assertEquals(100, ftp.progressBar.getValue());
    }

    @Test
    public void ftpRefusesAnEmptyHostAndAForbiddenFileName() throws Exception {
        StringSelection text = new StringSelection("x");
        // A host of a single space is reported as empty, so whitespace-only input counts as no
        // host.
        assertEquals("Upload failed: Host name is empty", upload(text, ftpPanel(" ", "a.txt")));
        assertEquals("Upload failed: File name contains forbidden characters",
                upload(text, ftpPanel("localhost:" + ftpPort, "a;b")));
    }

    /**
     * Fills the Picasa fields and hands a focus-lost event straight to the password field's
     * listeners on the event thread. That triggers sign-in and album loading without moving real
     * focus.
     */
    private PicasaUploadPanel signIn(String password) throws Exception {
        final PicasaUploadPanel picasa = find(dialog, PicasaUploadPanel.class);
        picasa.userNameField.setText("alice");
        picasa.passwordField.setText(password);
        picasa.titleField.setText("Sea");
        EventQueue.invokeAndWait(() -> {
            for (FocusListener l : picasa.passwordField.getFocusListeners())
                l.focusLost(new FocusEvent(picasa.passwordField, FocusEvent.FOCUS_LOST));
        });
        return picasa;
    }

    @Test
    public void picasaListsTheAlbumsAndUploadsIntoTheChosenOne() throws Exception {
        PicasaUploadPanel picasa = signIn("secret");
        final JComboBox<?> albumField = find(picasa, JComboBox.class);
        // Albums arrive asynchronously after sign-in, so the test polls until all three items are
        // present.
        waitFor("albums", () -> albumField.getItemCount() == 3);
        assertTrue(albumField.isEnabled());
        assertEquals("Work", albumField.getItemAt(2));
        albumField.setSelectedItem("Work");
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff00ff);
        assertEquals("Upload done", upload(new ClipTransferable(image), picasa));
        // The server stores each upload as a file inside the album folder, so the chosen album
        // must hold exactly one file.
        File[] stored = new File(albums, "Work").listFiles();
        assertEquals(1, stored.length);
        assertEquals(0xff00ff, ImageIO.read(stored[0]).getRGB(1, 1) & 0xffffff);
    }

    @Test
    public void picasaStoresNothingWhenTheUploadIsCancelled() throws Exception {
        // Built without the dialog. Cancellation is requested before send, so send must throw
        // IOException and the Holidays folder must stay empty.
        PicasaUploader uploader = new PicasaUploader("alice", "secret", "part.png", "Part", "");
        uploader.setAlbum("Holidays");
        ProgressCallback progress = new ProgressCallback();
        uploader.setProgressCallback(progress);
        progress.requestCancel();
        try {
            uploader.send(new ByteArrayInputStream(new byte[10000]));
            fail();
        } catch (IOException e) {
            assertEquals(0, new File(albums, "Holidays").list().length);
        }
    }

    @Test
    public void picasaWithAWrongPasswordShowsTheFailure() throws Exception {
        // Only the prefix is checked, since the rest of the message comes from the server's reply.
        String message = upload(new StringSelection("x"), signIn("wrong"));
        assertTrue(message, message.startsWith("Upload failed: "));
    }

    @Test
    public void sendButtonSendsThePreview() throws Exception {
        setClipboard(new StringSelection("from the dialog"));
        EventQueue.invokeAndWait(() -> dialog.getAction());
        find(dialog, JButton.class, "Send the clipboard to the RoomTeem neighbours").doClick();
        // The neighbour list points back at this same program, so the sent preview shows up in its
        // own received list.
        waitFor("the preview at the neighbour", () -> RoomTeemMain.getNeighbourhood().getReceivedList().toString().contains("from the dialog"));
    }
}
