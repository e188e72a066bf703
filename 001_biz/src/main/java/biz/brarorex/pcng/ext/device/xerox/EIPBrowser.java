/*
 * Lists the device browser generations from oldest to newest, and offers ways to parse, compare
 * and pick the newest of them.
 */
package biz.brarorex.pcng.ext.device.xerox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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

    /**
     * Compares by declaration order, so the constants must stay listed oldest first; for example
     * thirdGenEIPBrowser.atLeast(secondGenEIPBrowser) is true.
     */
    public boolean atLeast(final EIPBrowser browser) {
        return this.compareTo(browser) >= 0;
    }

    /**
     * Unknown names, names in the wrong case and null entries become null in nameToEipBrowser and
     * are dropped, and duplicates collapse in the set.
     */
    public static Set<EIPBrowser> parse(final Collection<String> browserNames) {

        return browserNames.stream().map(EIPBrowser::nameToEipBrowser).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    public static Optional<EIPBrowser> latest(final Collection<EIPBrowser> eipBrowsers) {

        if (eipBrowsers.isEmpty()) {
            return Optional.empty();
        }

        // Sorts a copy, so the caller's collection is left as it is; for example
        // {firstGenEIPBrowser, thirdGenEIPBrowser} gives thirdGenEIPBrowser.
        List<EIPBrowser> snapshot = new ArrayList<>(eipBrowsers);
        snapshot.sort(Collections.reverseOrder(Comparator.<EIPBrowser>naturalOrder()));
        return Optional.of(snapshot.getFirst());
    }

    public static EIPBrowser defaultBrowser() {
        return firstGenEIPBrowser;
    }

    @Nullable
    private static EIPBrowser nameToEipBrowser(final String browserName) {
        try {
            return valueOf(browserName);
        } catch (Exception e) {
            return null;
        }
    }
}
