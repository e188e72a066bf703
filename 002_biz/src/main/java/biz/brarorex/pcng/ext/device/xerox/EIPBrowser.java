/*
 * Ranks three browser generations by their declaration order so callers can compare them. It also
 * turns a collection of name strings into a set of known generations and picks the newest one from
 * a set.
 */
package biz.brarorex.pcng.ext.device.xerox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public enum EIPBrowser {
    firstGenEIPBrowser,
    secondGenEIPBrowser,
    thirdGenEIPBrowser;

    public boolean atLeast(EIPBrowser browser) {
        // Relies on ordinal order, so thirdGenEIPBrowser.atLeast(secondGenEIPBrowser) is true;
        // reordering the constants changes every comparison and the result of latest.
        return compareTo(browser) >= 0;
    }

    public static Set<EIPBrowser> parse(Collection<String> browserNames) {
        return browserNames.stream()
                .map(EIPBrowser::nameToEipBrowser)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public static Optional<EIPBrowser> latest(Collection<EIPBrowser> eipBrowsers) {
        if (eipBrowsers.isEmpty()) {
            return Optional.empty();
        }

        List<EIPBrowser> snapshot = new ArrayList<>(eipBrowsers);
        // Sorting a copy in descending ordinal order leaves the caller's collection untouched and
        // puts the newest generation at index 0.
        snapshot.sort(Collections.reverseOrder());
        return Optional.of(snapshot.get(0));
    }

    public static EIPBrowser defaultBrowser() {
        return firstGenEIPBrowser;
    }

    @Nullable
    private static EIPBrowser nameToEipBrowser(String browserName) {
        try {
            // valueOf matches the exact constant name, case-sensitively; an unknown or null name
            // throws, and that becomes null, which parse then filters out.
            return EIPBrowser.valueOf(browserName);
        } catch (Exception e) {
            return null;
        }
    }
}
