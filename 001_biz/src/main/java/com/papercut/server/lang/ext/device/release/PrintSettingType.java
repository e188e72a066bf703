package com.papercut.server.lang.ext.device.release;

import java.io.Serializable;

/**
 * A print setting a user may change on a held job, typed by the value it takes. Settings are compared by name.
 *
 * @param <T> the type of the setting's value
 */
public final class PrintSettingType<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final PrintSettingType<String> PAPER_SIZE = new PrintSettingType<>("PAPER_SIZE");
    public static final PrintSettingType<Boolean> GRAYSCALE = new PrintSettingType<>("GRAYSCALE");
    public static final PrintSettingType<Boolean> DUPLEX = new PrintSettingType<>("DUPLEX");
    public static final PrintSettingType<Integer> COPIES = new PrintSettingType<>("COPIES");
    public static final PrintSettingType<AccountInfo> ACCOUNT_INFO = new PrintSettingType<>("ACCOUNT_INFO");

    private final String _name;

    private PrintSettingType(String name) {
        _name = name;
    }

    public String name() {
        return _name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrintSettingType && ((PrintSettingType<?>) o)._name.equals(_name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }
}
