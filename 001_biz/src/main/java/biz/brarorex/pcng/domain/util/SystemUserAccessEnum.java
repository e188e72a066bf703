/*
 * Names the system access accounts, such as "[system] (api)", as enum constants. A map built once
 * from every constant gives reverse lookup by exact, case-sensitive name.
 */
package biz.brarorex.pcng.domain.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum SystemUserAccessEnum {
    SYSTEM_ACCESS_USER("[system]"),

    ACCOUNT_ACCESS_USER("[system] (account)"),

    API_ACCESS_USER("[system] (api)"),

    CLIENT_ACCESS_USER("[system] (client)"),

    DEVICE_ACCESS_USER("[system] (device)"),

    NET_ACCESS_USER("[system] (net)"),

    PRINT_ACCESS_USER("[system] (print)"),

    RELEASE_ACCESS_USER("[system] (release)"),
    ;

    /**
     * Collectors.toMap throws on duplicate keys, so each constant's name must be unique, or class
     * initialization fails.
     */
    static final Map<String, SystemUserAccessEnum> _lookup =
            Arrays.stream(values()).collect(Collectors.toMap(SystemUserAccessEnum::getName, Function.identity()));

    private final String _name;
    SystemUserAccessEnum(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * An unknown name gives an empty Optional rather than an exception.
     */
    public static Optional<SystemUserAccessEnum> getByName(String name) {
        return Optional.ofNullable(_lookup.get(name));
    }
}
