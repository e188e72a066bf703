package com.papercut.server.lang;

import java.util.Arrays;

/**
 * Names of the Spring profiles the server runs under.
 */
public final class Profiles {

    /** Active in tests only. */
    public static final String TEST = "test";

    private Profiles() {
    }

    /**
     * @return true if the test profile is among the given active profiles
     */
    public static boolean isTest(String... activeProfiles) {
        return Arrays.asList(activeProfiles).contains(TEST);
    }
}
