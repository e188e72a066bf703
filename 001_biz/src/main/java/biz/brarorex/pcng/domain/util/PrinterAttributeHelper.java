/*
 * Turns a printer's attributes into display rows of name and value. It keeps only "ext-device"
 * keys, drops auth keys, keeps only the count among price-line keys, drops anything in
 * HIDDEN_KEYS, and can narrow the rows by a substring. It also checks, through the device config
 * option registry, whether an attribute key belongs to a device type's non-propagating options.
 * Both methods are static, and the only state they share is the fixed HIDDEN_KEYS set.
 */
package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PrinterAttributeHelper {

    /**
     * Entries are compared against the lowercased attribute name, so they must be written in
     * lowercase to ever match.
     */
    private static final Set<String> HIDDEN_KEYS = new HashSet<>();
    static {
        HIDDEN_KEYS.add("ext-device.show-account-confirmation");
        HIDDEN_KEYS.add("ext-device.allow-release-all");
        HIDDEN_KEYS.add("ext-device.admin.username");
        HIDDEN_KEYS.add("ext-device.admin.password");
        HIDDEN_KEYS.add("ext-device.assoc-printers");
        HIDDEN_KEYS.add("ext-device.staged-device.staged");
        HIDDEN_KEYS.add("ext-device.hostname");
        HIDDEN_KEYS.add("ext-device.language-selection.locales");
        HIDDEN_KEYS.add("ext-device.language-selection.option");
        HIDDEN_KEYS.add("slave-offline-start-allowed");
        HIDDEN_KEYS.add("ext-device.price-line-debug");
        HIDDEN_KEYS.add("ext-device.release-all-on-login");
        HIDDEN_KEYS.add("ext-device.release-mode");
        HIDDEN_KEYS.add("ext-device.find-me-release-mode");
        HIDDEN_KEYS.add("ext-device.net-card-reader.enabled");
        HIDDEN_KEYS.add("ext-device.self-association-with-card-enabled");
        HIDDEN_KEYS.add("ext-device.swipe-logout-allowed");
        HIDDEN_KEYS.add("ext-device.offline-allowed");
        HIDDEN_KEYS.add("ext-device.offline-delay-seconds");
        HIDDEN_KEYS.add("ext-device.offline-unlock-required");
        HIDDEN_KEYS.add("ext-device.offline-unlock-code");
        HIDDEN_KEYS.add("ext-device.integrated-scanning.enabled");
        HIDDEN_KEYS.add("ext-device.remote-logging.enabled");
        HIDDEN_KEYS.add("ext-device.allow-release-on-error");
        HIDDEN_KEYS.add("ext-device.releases-on");
        HIDDEN_KEYS.add("ext-device.use-high-security-port");
        HIDDEN_KEYS.add("snmpv3.enabled");
        HIDDEN_KEYS.add("snmpv3.auth-password");
        HIDDEN_KEYS.add("snmpv3.auth-protocol");
        HIDDEN_KEYS.add("snmpv3.privacy-password");
        HIDDEN_KEYS.add("snmpv3.privacy-protocol");
        HIDDEN_KEYS.add("snmpv3.username");
        HIDDEN_KEYS.add("ext-device.canon.embedded.version");
    }

    private PrinterAttributeHelper() {
        // prevent instantiation
    }
    
    /**
     * Rows come out in the order of getNames(), each holding the original-case name and its string
     * value, or "" when the value is absent; for example, "ext-device.price-line.count" is kept
     * while "ext-device.price-line.1" is dropped.
     */
    public static List<String[]> filterAttribs(Printer p, @Nullable String quickFind) {
        Attributes<PrinterAttribute> attr = p.getAttributes();
        // The capacity is set to the total attribute count, which is an upper bound on the rows.
        List<String[]> l = new ArrayList<>(attr.size());
        // A null or blank quickFind becomes null, which means no narrowing; otherwise it is
        // trimmed and lowercased, so "  Price " becomes "price".
        quickFind = StringUtils.lowerCase(StringUtils.trimToNull(quickFind));
        for (String attrName : attr.getNames()) {
            String attrNameLower = attrName.toLowerCase();
            
            // Filtering out legacy auth attributes
            // Only showing price-lines count and not the actual data
            if (attrNameLower.startsWith("ext-device") && !attrNameLower.startsWith("ext-device.auth")
                && (!attrNameLower.startsWith("ext-device.price-line.") || attrNameLower.equals("ext-device.price-line.count"))
                && !HIDDEN_KEYS.contains(attrNameLower)) {
                // The match is on the lowercased attribute name only, never on the value.
                if (quickFind != null && !attrNameLower.contains(quickFind)) {
                    continue;
                }

                l.add(new String[] { attrName, attr.getString(attrName).orElse("") });
            }
        }
        return l;
    }

    /**
     * Determines whether a config option is one whose value should not propagate down to
     * devices that are slaves.
     *
     * @param deviceType the name of the device type to fetch config options for.
     * @param key the key attrib name.
     * @return true if the key ends with the key of a non-propagating config option of the
     *     device type.
     */
    public static boolean isNonPropagateDeviceAttribute(String deviceType, String key) {
        // A null result from the registry and an empty collection both mean the device type has no
        // non-propagating options.
        Collection<ExtDeviceConfigOption> getNonPropagateOptions = ExtDeviceConfigOptionRegistry.getNonPropagateOptions(deviceType);
        if (getNonPropagateOptions == null || getNonPropagateOptions.isEmpty()) {
            return false;
        }
        // The key only has to end with the option's key, so anything before that suffix is
        // allowed.
        return getNonPropagateOptions.stream().anyMatch(option -> key.endsWith(option.getKey()));
    }
}
