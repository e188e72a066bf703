/*
 * Binds the Windows secur32 library through JNA so callers can read the calling thread's user name
 * in a chosen name format.
 */
package biz.brarorex.pcng.client.uit;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

public interface WinSecur32Utils extends Secur32 {
    /**
     * Default options map the call to the Unicode or ANSI export.
     */
    WinSecur32Utils INSTANCE = Native.loadLibrary("secur32", WinSecur32Utils.class,
            W32APIOptions.DEFAULT_OPTIONS);

    /**
     * nSize carries the buffer length in characters and returns the length written.
     */
    boolean GetUserNameEx(
            int nameFormat,
            char[] nameBuffer,
            IntByReference nSize
    );
}
