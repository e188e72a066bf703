package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import javax.annotation.Nullable;

/**
 * How the server talks to a network card reader: the generic protocol or one of the reader models with their own.
 */
public final class NetworkCardReaderConnectionMode extends LocalizedEnum {
    private static final long serialVersionUID = 1L;

    public static final NetworkCardReaderConnectionMode GENERIC = new NetworkCardReaderConnectionMode("GENERIC", true);
    public static final NetworkCardReaderConnectionMode RFIDEAS_241 = new NetworkCardReaderConnectionMode("RFIDEAS_241", false);
    public static final NetworkCardReaderConnectionMode ELATEC_TCP3 = new NetworkCardReaderConnectionMode("ELATEC_TCP3", false);

    private final boolean _supportsPortNo;

    private NetworkCardReaderConnectionMode(String name, boolean supportsPortNo) {
        super(name);
        _supportsPortNo = supportsPortNo;
    }

    /**
     * @return true if the reader is reached on a configured port; the web modes are reached through the reader's
     *         web interface and take no port number
     */
    public boolean isSupportsPortNo() {
        return _supportsPortNo;
    }

    /**
     * @return the mode with the given name, or null if there is none.
     */
    @Nullable
    public static NetworkCardReaderConnectionMode getEnum(@Nullable String name) {
        return (NetworkCardReaderConnectionMode) LocalizedEnum.getEnum(NetworkCardReaderConnectionMode.class, name);
    }

    public static NetworkCardReaderConnectionMode getDefault() {
        return GENERIC;
    }

    @SuppressWarnings("unchecked")
    public static List<NetworkCardReaderConnectionMode> getEnumList() {
        return LocalizedEnum.getEnumList(NetworkCardReaderConnectionMode.class);
    }
}
