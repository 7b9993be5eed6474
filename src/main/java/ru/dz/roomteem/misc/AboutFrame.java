/*
 * Builds a frame that hides on close and shows four Version strings in an HTML label, the first
 * two as a heading.
 */
package ru.dz.roomteem.misc;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.Version;

public class AboutFrame extends JFrame {
    public AboutFrame() {
        setTitle(Messages.getString("AboutFrame.Title") + Version.NAME); //$NON-NLS-1$
        setIconImage(VisualHelpers.getApplicationIconImage());
        JLabel label = new JLabel(String.format("<html><h2>%s %s</h2>%s<br>%s</html>", //$NON-NLS-1$
                Version.NAME, Version.VERSION, Version.COMPANY, Version.SVN_REVISION));
        // The 12-pixel empty border keeps the text away from the frame edges.
        label.setBorder(new EmptyBorder(12, 12, 12, 12));
        getContentPane().add(label);
        pack();
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }
}
