/*
 * Exercises the tray menu's start-up, Help and Exit jobs against the single running program that
 * TrayDriver starts. The updater and the browser are observed through the files named by the
 * ROOMTEEM_UPDATER_LOG and BROWSER_LOG environment variables, each polled until an expected line
 * appears. The exit test blocks the exit with a security manager and then puts the tray icon back,
 * so the shared program stays usable for the other tests.
 */
package ru.dz.roomteem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.dz.roomteem.TrayDriver.*;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.dz.roomteem.misc.AboutFrame;

/** The start, Help and Exit jobs, from the tray menu. */
public class TrayJobsTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    private static void waitForLogLine(final String log, final String line) throws Exception {
        waitFor(line + " in " + log, () -> {
            File file = new File(System.getenv(log));
            // The whole file is joined into one list string, so the line may match anywhere in it.
            // A file that does not exist yet just makes the poll try again.
            return file.exists() && Files.readAllLines(file.toPath()).toString().contains(line);
        });
    }

    private static Thread updaterThread() {
        // Returns null if no live thread has that name.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("Updater runner"))
                return t;
        return null;
    }

    @Test
    public void startAndUpdateItemsRunTheUpdater() throws Exception {
        waitForLogLine("ROOMTEEM_UPDATER_LOG", " /silent");
        click("Help", "Updates options");
        waitForLogLine("ROOMTEEM_UPDATER_LOG", " /configure");
        click("Help", "Check for updates");
        waitForLogLine("ROOMTEEM_UPDATER_LOG", " /checknow");
    }

    @Test
    public void silentCheckRepeatsAfterItsSleep() throws Exception {
        waitForLogLine("ROOMTEEM_UPDATER_LOG", " /silent");
        updaterThread().interrupt(); // cuts the 50-minute sleep short
        final File log = new File(System.getenv("ROOMTEEM_UPDATER_LOG"));
        // start() deleted the log, so a count of two is the start-up check plus the repeat that
        // the interrupt brought forward.
        waitFor("a second silent check",
                () -> Files.readAllLines(log.toPath()).stream().filter(l -> l.endsWith(" /silent")).count() == 2);
    }

    @Test
    public void checkWhileTheUpdaterIsHeldShowsTheErrorBalloon() throws Exception {
        final Object runner = RoomTeemMain.getUpdaterRunner();
        // A check that has taken the updater and waits to start it holds it for the menu's.
        final Thread holder = new Thread(() -> {
            try {
                RoomTeemMain.getUpdaterRunner().runCheckNow();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // TIMED_WAITING means the updater thread is in its sleep rather than running a check.
        waitFor("the silent check to end", () -> updaterThread().getState() == Thread.State.TIMED_WAITING);
        // While the test holds the runner's monitor, the holder thread stays BLOCKED in
        // runCheckNow. That is the state the menu's check must meet for the already-running
        // balloon to appear.
        synchronized (runner) {
            holder.start();
            waitFor("the check to wait", () -> holder.getState() == Thread.State.BLOCKED);
            click("Help", "Check for updates");
            assertEquals("Updater|[icon]|The updater is already running, try again later|",
                    balloon("already running"));
        }
        // Leaving the synchronized block lets the held check go on; join waits for it so it does
        // not overlap the next test.
        holder.join();
    }

    @Test
    public void webHelpOpensTheBrowser() throws Exception {
        click("Help", "Web help");
        waitForLogLine("BROWSER_LOG", "http://vendor.example/help");
    }

    @Test
    public void aboutOpensOneFrame() throws Exception {
        click("Help", "About RoomTeem");
        AboutFrame about = visible(AboutFrame.class);
        assertTrue(find(about, JLabel.class).getText().contains(Version.VERSION));
        about.setVisible(false);
        click("Help", "About RoomTeem");
        assertSame(about, visible(AboutFrame.class));
    }

    @Test
    public void exitRemovesTheIconsAndEnds() throws Exception {
        TrayIcon sendIcon = icon(true);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The first listener is called directly on the test thread with a null event, so its
            // System.exit surfaces here as the SecurityException.
            item("Exit").getActionListeners()[0].actionPerformed(null);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
            assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        } finally {
            System.setSecurityManager(null);
            // Putting the send icon back restores the tray menu that item and click rely on in
            // later tests.
            SystemTray.getSystemTray().add(sendIcon);
        }
    }
}
