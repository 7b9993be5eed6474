/*
 * Drives the running tray program through its Settings dialog to check two things: a port that is
 * not a number is refused with a message and leaves the listening port as it was, and a valid new
 * port takes effect as soon as Save is pressed. The program is started once for the class. The
 * test moves the neighbourhood to a free port, sends a clip over it, and puts the original port
 * back afterwards.
 */
package ru.dz.roomteem.setup;

import static org.junit.Assert.assertEquals;
import static ru.dz.roomteem.TrayDriver.*;
import static ru.dz.roomteem.setup.ConfigurationFactory.*;

import java.awt.datatransfer.StringSelection;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.net.Neighbourhood;

public class ConfigurationFactoryTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Test
    public void saveAppliesAtOnceAndAPortThatIsNoNumberIsRefused() throws Exception {
        Neighbourhood neighbourhood = RoomTeemMain.getNeighbourhood();
        click("Settings");
        waitFor("settings", () -> portField != null && portField.isShowing());
        assertEquals(String.valueOf(port), portField.getText());
        portField.setText("12ab");
        fire(saveButton.getActionListeners(), "");
        assertEquals("The port must be a number", dialogMessage());
        assertEquals(port, neighbourhood.getPort());

        int moved = freePort();
        try {
            portField.setText(String.valueOf(moved));
            neighboursField.setText("localhost:" + moved);
            fire(saveButton.getActionListeners(), "");
            waitFor("saved", () -> !portField.isShowing());
            assertEquals(moved, neighbourhood.getPort());
            setClipboard(new StringSelection("over the moved port"));
            click("Send");
            balloon("|over the moved port|");
            // Connecting to the original port must fail with ConnectException; if the connect
            // succeeds, the old listener was not closed and the test fails.
            try (Socket s = new Socket("localhost", port)) {
                throw new AssertionError("the old port still listens");
            } catch (ConnectException expected) {
            }
        } finally {
            // Restores the original port and a neighbour list pointing back at it, so later tests
            // in the same run still reach the program.
            neighbourhood.configure(port, "localhost:" + port);
        }
    }
}
