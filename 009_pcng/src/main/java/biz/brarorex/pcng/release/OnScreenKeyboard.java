package biz.brarorex.pcng.release;

import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controls the on-screen keyboard process. getInstance returns a new instance on every call, so
 * each owner tracks only the process it launched.
 */
public class OnScreenKeyboard {


    protected static final Log logger = LogFactory.getLog(OnScreenKeyboard.class);

    @Nonnull
    private final String _name;
    @Nonnull
    private final String _path;
    private volatile Process _process;

    private OnScreenKeyboard() {
        this(null);
    }

    @SuppressWarnings({"FeatureEnvy"})
    private OnScreenKeyboard(@Nullable final String path) {
        // With no path given, the keyboard is osk.exe under %windir%\System32. _name is just the
        // file name, for example "osk.exe", and is used to find and kill the process by name.
        _path = (path == null)
                ? String.format("%s\\System32\\osk.exe", System.getenv("windir"))
                : path;
        _name = new File(_path).getName();
    }

    @Nonnull
    public static OnScreenKeyboard getInstance(@Nullable final String oskPath) {
        return new OnScreenKeyboard(oskPath);
    }

    /**
     * Launches only when no process with that name is running. A handle left from a process that
     * has since exited is destroyed before relaunching.
     */
    public synchronized void show() { //if we have a handle to the process then keep it
        if (!ReleaseStationUtils.isProcessRunning(_name)) {
            if (_process != null) {
                //the process was somehow closed but is still the current process -
                // reset it and try again
                _process.destroy();
            }
            _process = launchOSK();
        }
    }

    /**
     * Does nothing unless this instance launched a keyboard. Otherwise it also kills by name,
     * which ends any process with that name.
     */
    public synchronized void close() {
        if (_process != null) { //make sure we've got a handle to the process
            _process.destroy();
            _process = null;
            ReleaseStationUtils.killProcess(_name);    //make sure it dies
        }
    }

    @Nullable
    private Process launchOSK() {
        try {
            //if we're not a Windows PC, disable OSK (don't want to spawn off a hidden Linux process somehow)
            if (!ReleaseStationUtils.isWindows()) {
                logger.info("On Screen Keyboard is only supported on Windows");
            } else {
                //launch the on screen keyboard
                try {
                    // cmd.exe is tried from Sysnative first. CreateProcess errors 2 and 3 fall
                    // back to System32. Any other IOException is logged and null is returned.
                    return Runtime.getRuntime().exec(String.format("%s\\Sysnative\\cmd.exe /c %s", System.getenv("windir"), _path));
                } catch (IOException e) {
                    if (e.getMessage().matches(".*CreateProcess error=[2-3],.*")) { //file was not found or no permissions
                        //Sysnative may not exist, so fall back to System32
                        return Runtime.getRuntime().exec(String.format("%s\\System32\\cmd.exe /c %s", System.getenv("windir"), _path));
                    }
                    throw e;
                }
            }
        } catch (IOException ioe) {
            logger.error("Failed to launch on screen keyboard: " + _path + ": " + ioe.getMessage());
        }
        return null;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("path", _path).toString();
    }
}
