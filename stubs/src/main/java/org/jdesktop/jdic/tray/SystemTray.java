// Stand-in for the JDIC desktop-integration library's org.jdesktop.jdic.tray.SystemTray (the JDIC
// native tray is not served by a public registry). It holds only the members this project calls
// and works by handing over to java.awt.SystemTray.

package org.jdesktop.jdic.tray;

import java.awt.AWTException;

/** The desktop's notification area, where tray icons are shown. */
public class SystemTray {

    private static final SystemTray DEFAULT = new SystemTray();

    private SystemTray() {
    }

    /**
     * The tray of this desktop.
     *
     * @throws UnsupportedOperationException when the desktop has no tray
     */
    public static SystemTray getDefaultSystemTray() {
        if (!java.awt.SystemTray.isSupported()) {
            throw new UnsupportedOperationException("The desktop has no system tray.");
        }
        return DEFAULT;
    }

    public void addTrayIcon(TrayIcon trayIcon) {
        try {
            java.awt.SystemTray.getSystemTray().add(trayIcon.awtTrayIcon());
        } catch (AWTException e) {
            throw new IllegalStateException("Unable to add the tray icon: " + e.getMessage(), e);
        }
    }

    public void removeTrayIcon(TrayIcon trayIcon) {
        java.awt.SystemTray.getSystemTray().remove(trayIcon.awtTrayIcon());
    }
}
