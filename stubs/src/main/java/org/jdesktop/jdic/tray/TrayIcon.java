// Stand-in for the JDIC desktop-integration library's org.jdesktop.jdic.tray.TrayIcon (the JDIC
// native tray is not served by a public registry). It holds only the members this project calls
// and works by handing over to java.awt.TrayIcon; the Swing pop-up menu is shown on the
// platform's pop-up mouse gesture.

package org.jdesktop.jdic.tray;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** An icon in the desktop's notification area with a tool tip, a pop-up menu and balloon messages. */
public class TrayIcon {

    public static final int INFO_MESSAGE_TYPE = 0;
    public static final int ERROR_MESSAGE_TYPE = 1;
    public static final int WARNING_MESSAGE_TYPE = 2;
    public static final int NONE_MESSAGE_TYPE = 3;

    private final java.awt.TrayIcon _awtTrayIcon;
    private JPopupMenu _popupMenu;

    public TrayIcon(Icon icon) {
        _awtTrayIcon = new java.awt.TrayIcon(toImage(icon));
        _awtTrayIcon.setImageAutoSize(true);
        _awtTrayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
    }

    private void showPopup(final MouseEvent e) {
        final JPopupMenu menu = _popupMenu;
        if (menu == null || !e.isPopupTrigger()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                menu.setLocation(e.getXOnScreen(), e.getYOnScreen());
                menu.setInvoker(menu);
                menu.setVisible(true);
            }
        });
    }

    private static Image toImage(Icon icon) {
        if (icon instanceof ImageIcon) {
            return ((ImageIcon) icon).getImage();
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        return image;
    }

    java.awt.TrayIcon awtTrayIcon() {
        return _awtTrayIcon;
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        _popupMenu = popupMenu;
    }

    public void setToolTip(String toolTip) {
        _awtTrayIcon.setToolTip(toolTip);
    }

    /** Listeners are told when the icon is activated (clicked or double-clicked, as the desktop does it). */
    public void addActionListener(ActionListener listener) {
        _awtTrayIcon.addActionListener(listener);
    }

    public void displayMessage(String caption, String text, int type) {
        final java.awt.TrayIcon.MessageType messageType;
        switch (type) {
            case INFO_MESSAGE_TYPE:
                messageType = java.awt.TrayIcon.MessageType.INFO;
                break;
            case ERROR_MESSAGE_TYPE:
                messageType = java.awt.TrayIcon.MessageType.ERROR;
                break;
            case WARNING_MESSAGE_TYPE:
                messageType = java.awt.TrayIcon.MessageType.WARNING;
                break;
            default:
                messageType = java.awt.TrayIcon.MessageType.NONE;
        }
        _awtTrayIcon.displayMessage(caption, text, messageType);
    }
}
