/*
 * Brings windows to the front on Windows and shows Windows 8 style toast messages. The
 * window-opened listener calls forceWindowToTop. That method loads clientjni.dll and checks for
 * jawt.dll through ensureDllIsInitialised, calls the native top-most routine, and may then send a
 * print-system toast. If that path is unavailable, Swing's toFront is used instead.
 * makeWindowOnTopAndOnFocus is a separate path that uses JNA User32 calls instead of the DLL, and
 * toasts run an external helper from the client's lib directory on a background thread.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.io.CharStreams;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Microsoft Windows operations. On other operating systems
 * the window handling methods of this class do nothing Windows-specific.
 */
public final class MSWindowsUtils {
	private static final Logger logger = LoggerFactory.getLogger(MSWindowsUtils.class);

	/**
	 * Together these record the single load attempt. After either a success or a failure,
	 * ensureDllIsInitialised never tries again.
	 */
	private static boolean _initialised;
	private static boolean _initialiseFailed;

	private MSWindowsUtils() {
	}

	/**
	 * @return true if Windows version is Windows 8 or higher
	 */
	static boolean isWindows8OrHigher() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}

		String osVersion = SystemUtils.OS_VERSION;
		logger.info("Windows osVersion={}", osVersion);
		try {
			// Only a plain major.minor string is accepted. For example, 6.2 and 10.0 return true,
			// 6.1 returns false, and 6.2.1 fails the match and returns false.
			Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)$");
			Matcher m = p.matcher(osVersion);
			if (!m.matches()) {
				logger.debug("Windows version has unexpected format");
				return false;
			}
			int major = Integer.parseInt(m.group(1));
			int minor = Integer.parseInt(m.group(2));
			logger.debug("Windows version: major={},minor={}", major, minor);
			return (major == 6 && minor >= 2) || major > 6;
		} catch (Exception e) {
			logger.debug("Unable to decode Windows version: error = {}", e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Runs on its own thread. The message goes to stdin as UTF-8 and closing stdin ends it. Stderr
	 * is read only when the exit value is non-zero.
	 */
	private static void execToast(final String cmd, final String msg, final String iconPath) {
		// The helper is started and awaited on the new thread, so the caller returns at once and a
		// slow or stuck helper does not block it.
		Threads.start("exec-toast", () -> {
			try {
				logger.debug("Running Toast: cmd={}", cmd);
				logger.debug("msg='{}'", msg);
				String debugFlag = logger.isDebugEnabled() ? "--debug" : "";
				// The arguments are the helper path, the icon path and the debug flag. The message
				// itself goes through stdin, not the command line.
				Process p = Runtime.getRuntime().exec(new String[] { cmd, iconPath, debugFlag });
				OutputStream stdin = p.getOutputStream();
				try (InputStream stderr = p.getErrorStream()) {
					try (BufferedWriter input = new BufferedWriter(new OutputStreamWriter(stdin, StandardCharsets.UTF_8))) {
						input.write(msg);
					}
					logger.debug("Toast stdin sent");
					// waitFor is reached only after the writer above has closed stdin.
					int exitValue = p.waitFor();
					logger.debug("Toast exit value: {}", exitValue);
					if (exitValue != 0) {
						String errorMessage = CharStreams.toString(new InputStreamReader(stderr, StandardCharsets.UTF_8));
						logger.error("Toast failed: message= {}", errorMessage);
					}
				}
			} catch (IOException e) {
				logger.debug("Unable to run Toast, error = {}", e.getMessage(), e);
			} catch (InterruptedException e) {
				logger.debug("InterruptedException running Toast, error = {}", e.getMessage(), e);
			}
		});
	}

	static void sendWindows8Message(final String msg) {
		// Blank messages are rejected before any path work is done.
		if (StringUtils.isBlank(msg)) {
			throw new IllegalArgumentException("Invalid message");
		}

		File clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");
		// The application name becomes the first line, and each run of CR and LF becomes one
		// newline. For example, A\r\n\r\nB becomes A\nB.
		String fullMsg = ApplicationInfo.getInstance().getApplicationName() + "\n" + msg;
		fullMsg = fullMsg.replaceAll("[\r\n]+", "\n");
		String toastPath;
		String logoPath;
		try {
			toastPath = new File(clientLibDir, "pc-toast-notify.exe").getCanonicalPath();
			logoPath = new File(clientLibDir, "icon-toast-notify.png").getCanonicalPath();
			// A custom icon is used only when it resolves to a file URL; otherwise the bundled PNG
			// path stays. Any path error ends the call with no toast.
			File customLogoFile = UserClientUtils.getCustomIconImage();
			URL customLogoUrl = customLogoFile == null ? null : customLogoFile.toURI().toURL();
			if (customLogoUrl != null && "file".equalsIgnoreCase(customLogoUrl.getProtocol())) {
				logoPath = Paths.get(customLogoUrl.toURI()).toAbsolutePath().toString();
				logger.debug("Using custom icon image: {}", logoPath);
			} else {
				logger.debug("No customer logo defined. Using {}", logoPath);
			}
		} catch (IOException | URISyntaxException e) {
			logger.debug("Unable to construct toast command , error = {}", e.getMessage(), e);
			return;
		}

		execToast(toastPath, fullMsg, logoPath);
	}

	private static void sendWindows8PrintSystemAlert() {

		// Does nothing when the version check fails.
		if (!isWindows8OrHigher()) {
			return;
		}

		String msg = Messages.getString(MSWindowsUtils.class, "MSWindowsUtils.print-system-alert");
		sendWindows8Message(msg);

	}

	// Brings the window to the front when it is opened, forcing it on top on
	// Windows where possible.
	static void addWindowListenerToBringWindowToFrontOnOpen(final Window window, final boolean showWindows8Alert) {
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Falls back to Swing's toFront when not on Windows or when the DLL could not be
				// loaded.
				if (!forceWindowToTop(window, showWindows8Alert)) {
					window.toFront();
				}
			}
		});

	}

	// Older callers: always sends the print-system alert once the window is forced to the top.
	static void addWindowListenerToBringWindowToFrontOnOpen(final Window window) {
		addWindowListenerToBringWindowToFrontOnOpen(window, true);
	}

	private static boolean forceWindowToTop(Window window, boolean showWindows8Alert) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}
		if (!ensureDllIsInitialised()) {
			return false;
		}

		forceWindowToTopInternal(window);

		// The alert is sent only after the native call returns, and only when the caller asked for
		// it.
		if (showWindows8Alert) {
			sendWindows8PrintSystemAlert();
		}
		return true;
	}

	/**
	 * Synchronized, so windows opened at the same time cannot both attempt the load.
	 */
	private static synchronized boolean ensureDllIsInitialised() {

		if (!_initialised && !_initialiseFailed) {
			try {
				File clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");

				// Construct absolute path name for this DLL (System.load)
				String clientDllPath = new File(clientLibDir, "clientjni.dll").getCanonicalPath();
				logger.debug("Loading dll: {}", clientDllPath);

				System.load(clientDllPath);

				File javaHomeBin = new File(System.getProperty("java.home"), "bin");
				File jawtDllFile = new File(javaHomeBin, "jawt.dll");
				String jawtDllPath = jawtDllFile.getCanonicalPath();

				// jawt.dll must exist in the running Java's bin directory, because its path is
				// passed to the native initialise. A missing file counts as a failed load.
				if (!jawtDllFile.exists()) {
					throw new ApplicationException("Cannot find jawt.dll here: " + jawtDllPath);
				}
				initialise(jawtDllPath);
				_initialised = true;
			} catch (Throwable t) {
				logger.error("Error loading clientjni.dll: {}", t.getMessage(), t);
				_initialiseFailed = true;
			}
		}
		return _initialised;
	}

	/**
	 * Both natives are bound through clientjni.dll and are only reached after
	 * ensureDllIsInitialised returns true.
	 */
	private static native void initialise(String jawtDllPath);

	private static native void forceWindowToTopInternal(Window window);

	public static void makeWindowOnTopAndOnFocus(Window window) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}

		try {
			WinDef.HWND hwnd = getHwnd(window);

			WinDef.HWND fg = User32.INSTANCE.GetForegroundWindow();
			int fgthread = getWindowThreadId(fg);
			int lpdwProcessId = getWindowThreadId(hwnd);

			boolean attachedToForegroundThread = false;

			// Input is attached only when both thread ids are known and differ. Attaching lets the
			// focus calls below run with the foreground thread's input state.
			if ((fgthread != 0) && (lpdwProcessId != 0) && (fgthread != lpdwProcessId)) {
				attachedToForegroundThread = User32.INSTANCE.AttachThreadInput(new WinDef.DWORD(fgthread),
						new WinDef.DWORD(lpdwProcessId), true);
			}

			try {
				User32.INSTANCE.ShowWindow(hwnd, User32.SW_RESTORE);
				User32.INSTANCE.BringWindowToTop(hwnd);
				User32.INSTANCE.SetForegroundWindow(hwnd);
				User32.INSTANCE.SetFocus(hwnd);
			} finally {
				// Detaching runs in finally and only when the attach succeeded, so the input
				// queues are not left joined if a window call throws.
				if (attachedToForegroundThread) {
					User32.INSTANCE.AttachThreadInput(new WinDef.DWORD(fgthread), new WinDef.DWORD(lpdwProcessId),
							false);
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// JNA failures are logged as a warning and the window is left as it was.
			logger.warn("Could not force window to foreground using JNA", e);
		}
	}

	private static WinDef.HWND getHwnd(Window window) {
		WinDef.HWND hwnd = new WinDef.HWND();
		// Native.getComponentPointer supplies the window's native handle.
		hwnd.setPointer(Native.getComponentPointer(window));
		return hwnd;
	}

	private static int getWindowThreadId(WinDef.HWND hwnd) {
		// Returns 0 for a null handle or pointer, which makes the attach step skip. The process id
		// is written into a throwaway reference.
		if ((hwnd == null) || (hwnd.getPointer() == null)) {
			return 0;
		}
		return User32.INSTANCE.GetWindowThreadProcessId(hwnd, new IntByReference());
	}
}
