/*
 * Holds constant product identity strings read by the tray tooltip and About label.
 */
package ru.dz.roomteem;

public class Version {
    public static final String COMPANY = "Example Company";

    public static final String NAME = "RoomTeem";

    public static final String VERSION = "1.1";
    public static final String SVN_REVISION = "$Revision: 171 $";
}
