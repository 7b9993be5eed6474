/*
 * Lets the user mark up a copy of the clipboard image and copy the result back. openWithClipboard
 * must run before any drawing, since it fills image, which the mouse handlers draw into and the
 * Copy button puts into the clipboard. Each open replaces image with a fresh copy, so marks from
 * the last session are dropped.
 */
package ru.dz.roomteem.clipboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import ru.dz.roomteem.Messages;
import ru.dz.roomteem.RoomTeemMain;
import ru.dz.roomteem.misc.VisualHelpers;

/**
 * Shows a copy of the clipboard's image; dragging the mouse draws red lines on it, and Copy puts
 * it into the clipboard.
 */
public class AnnotateFrame extends JFrame {
    /**
     * The drawable copy shown by canvas; the ImageIcon wraps this same object, so drawing into it
     * and then repainting updates the view.
     */
    private BufferedImage image;
    /**
     * End of the previous segment: a press sets it and each drag moves it, so consecutive drag
     * events join into one continuous stroke.
     */
    private Point last;
    protected final JLabel canvas = new JLabel();
    protected final JButton copyButton = new JButton(Messages.getString("AnnotateFrame.Copy")); //$NON-NLS-1$

    public AnnotateFrame() {
        setTitle(Messages.getString("AnnotateFrame.Title")); //$NON-NLS-1$
        setIconImage(VisualHelpers.getApplicationIconImage());
        // The image sits at the label's corner, so mouse points are image points.
        canvas.setVerticalAlignment(SwingConstants.TOP);
        canvas.setHorizontalAlignment(SwingConstants.LEFT);
        MouseAdapter draw = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                last = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Each drag event draws one straight segment from the previous point to the
                // current one; a press at (10,10) followed by drags to (12,15) and (20,15) draws
                // two segments.
                Graphics2D g = image.createGraphics();
                g.setColor(Color.RED);
                g.drawLine(last.x, last.y, e.getX(), e.getY());
                g.dispose();
                last = e.getPoint();
                canvas.repaint();
            }
        };
        canvas.addMouseListener(draw);
        canvas.addMouseMotionListener(draw);
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // ClipTransferable offers only the image flavour; the null owner means no callback
                // when another program later replaces the contents.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ClipTransferable(image), null);
            }
        });
        getContentPane().add(new JScrollPane(canvas));
        getContentPane().add(copyButton, BorderLayout.SOUTH);
        setLocationByPlatform(true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Shows the clipboard's current image; without one, an error balloon and no frame.
     */
    public void openWithClipboard() {
        try {
            // copyOf redraws into an ARGB BufferedImage so the marks never touch the clipboard's
            // own image; any failure, including a clipboard with no image, goes to the catch
            // below.
            image = ClipTransferable.copyOf((Image) Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.imageFlavor));
        } catch (Exception e) {
            RoomTeemMain.showErrorMessage(getTitle(), Messages.getString("AnnotateFrame.NoImage")); //$NON-NLS-1$
            return;
        }
        canvas.setIcon(new ImageIcon(image));
        // pack resizes the frame to fit the new image on every open.
        pack();
        setVisible(true);
    }
}
