/*
 * Starts and stops an external on-screen keyboard program for the current platform. The
 * constructor fixes the executable path, using the platform default when none is given, and the
 * file name used to find the process by name. show launches the program only when no process with
 * that name is already running. hide ends the process this instance launched and, on Windows and
 * Linux, also kills the program by name. Both methods lock the instance, which guards the tracked
 * process, and a disabled instance makes both do nothing.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple class to show and hide on-screen keyboards. Uses a platform default executable when no path is given.
 */
public class OnScreenKeyboard {

    protected static final Log logger = LogFactory.getLog(OnScreenKeyboard.class);

    private final boolean _enabled;
    @Nullable
    private final String _name;
    @Nullable
    private final String _path;

    @Nullable
    @GuardedBy("this")
    private Process _process;

    OnScreenKeyboard(final boolean enabled, @Nullable final String path) {
        _enabled = enabled;
        if (enabled) {
            // For an enabled keyboard on a platform without a default,
            // getDefaultExecutableForPlatform throws IllegalStateException from here. The name is
            // the last path part, so '/usr/bin/matchbox-keyboard' gives 'matchbox-keyboard'.
            _path = (path == null) ? getDefaultExecutableForPlatform() : path;
            _name = new File(_path).getName();
        } else {
            _path = null;
            _name = null;
        }
    }

    /**
     * An enabled keyboard of its own for each caller, so each owner tracks only the process it
     * launched.
     */
    public static OnScreenKeyboard getInstance(@Nullable final String oskPath) {
        return new OnScreenKeyboard(true, oskPath);
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public synchronized void show() {
        if (!_enabled) {
            return;
        }

        // never run two OSK's at the same time!
        if (!ReleaseStationUtils.isProcessRunning(_name)) {
            // A stale tracked process is destroyed before the new launch replaces it. launchOSK
            // may store null if the launch fails.
            if (_process != null) {
                _process.destroy();
            }
            _process = launchOSK();
        }
    }

    synchronized void hide() {
        if (!_enabled) {
            return;
        }
        // Nothing happens unless this instance tracked a process, so a keyboard started elsewhere
        // is not killed by name here.
        if (_process != null) {
            _process.destroy();
            _process = null;

            // The tracked process is the cmd.exe or sh wrapper started by launchOSK, so the
            // keyboard is also killed by its executable name.
            if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_LINUX) {
                ReleaseStationUtils.killProcess(_name);
            }
        }
    }

    /**
     * Closes a keyboard this instance launched.
     */
    public void close() {
        hide();
    }

    /**
     * Returns the OSK path based on operating system.
     * @return The full qualified path to the OSK application.
     */
    private static String getDefaultExecutableForPlatform() {
        final String path;
        if (SystemUtils.IS_OS_WINDOWS) {
            path = String.format("%s\\System32\\osk.exe", System.getenv("windir"));
        } else if (SystemUtils.IS_OS_LINUX) {
            path = "/usr/bin/matchbox-keyboard";
        } else {
            throw new IllegalStateException("Can't find on-screen keyboard path to use.");
        }
        return path;
    }

    @Nullable
    private Process launchOSK() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {

                    // The Sysnative cmd.exe is tried first. On CreateProcess error 2 or 3 the
                    // launch falls back to System32\cmd.exe, and any other IOException is rethrown
                    // to the outer catch.
                    return Runtime.getRuntime().exec(new String[] { String.format("%s\\Sysnative\\cmd.exe", System.getenv("windir")), "/c", _path });
                } catch (final IOException e) {
                    if (e.getMessage().matches(".*CreateProcess error=[2-3],.*")) {

                        return Runtime.getRuntime().exec(new String[] { String.format("%s\\System32\\cmd.exe", System.getenv("windir")), "/c", _path });
                    } else {

                        throw e;
                    }
                }

            } else if (SystemUtils.IS_OS_LINUX) {

                // The path is passed as $0 and run as "$0", so the shell does not split a path
                // that contains spaces.
                return Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "\"$0\"", _path });
            } else {

                throw new IllegalStateException("Can't find on-screen keyboard path to use.");
            }
        } catch (final IOException ioe) {
            // A failed launch is logged and yields null, leaving no tracked process.
            logger.error("Failed to launch on screen keyboard: " + _path + ": " + ioe.getMessage(), ioe);
        }

        return null;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("enabled", _enabled).append("path", _path).toString();
    }

}
