/*
 * Names the navigation sections of the interface and maps each group of section names to the page
 * that opens it. Each key of SECTIONS is a set built by sectionNames, so one page could answer for
 * several sections, though every entry here uses a single name. NEW_SECTION lists sections flagged
 * as having new content and is currently empty.
 */
package biz.brarorex.pcng.web.components;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public interface UISections {
    /**
     * As interface fields, these constants are implicitly public, static and final, and they serve
     * as the members of the key sets below.
     */
    String SECTION_DASHBOARD = "dashboard";
    String SECTION_USERS = "users";
    String SECTION_GROUPS = "groups";
    String SECTION_ACCOUNTS = "accounts";
    String SECTION_PRINTERS = "printers";
    String SECTION_EXT_DEVICES = "extdevices";
    String SECTION_ENABLE_PRINTING = "enableprinting";
    String SECTION_INTERNET = "internet";
    String SECTION_SERVERS = "servers";
    String SECTION_REPORTS = "reports";
    String SECTION_CARDS = "topupcards";
    String SECTION_OPTIONS = "options";
    String SECTION_LOGS = "logs";
    String SECTION_REMOTE_SUPPORT = "remotesupport";
    String SECTION_ABOUT = "about";
    String SECTION_HELP = "help";

    // Navigation sections mapped to their page names.
    // Note use of immutable objects, we do not want these mutated in some way.
    Map<Set<String>, String> SECTIONS = ImmutableMap.<Set<String>, String>builder()
            .put(sectionNames(SECTION_DASHBOARD), "Dashboard")
            .put(sectionNames(SECTION_USERS),
                    "UserList")
            .put(sectionNames(SECTION_GROUPS), "GroupList")
            .put(sectionNames(SECTION_ACCOUNTS), "AccountList")
            .put(sectionNames(SECTION_PRINTERS), "PrinterList")
            .put(sectionNames(SECTION_EXT_DEVICES), "DeviceList")
            .put(sectionNames(SECTION_ENABLE_PRINTING), "PrintDeploy")
            .put(sectionNames(SECTION_INTERNET), "NetSettings")
            .put(sectionNames(SECTION_SERVERS), "SiteServerList")
            .put(sectionNames(SECTION_REPORTS), "ReportsUser")
            .put(sectionNames(SECTION_CARDS), "TopUpCardList")
            .put(sectionNames(SECTION_OPTIONS), "OptionsGeneral")
            .put(sectionNames(SECTION_LOGS), "PrinterLog")
            .put(sectionNames(SECTION_REMOTE_SUPPORT), "RemoteSupport")
            .put(sectionNames(SECTION_ABOUT), "About")
            .put(sectionNames(SECTION_HELP), "Help")
            .build();

    // Sections that have some new content to view.
    Set<String> NEW_SECTION = ImmutableSet.of();

    // Convert to an immutable set to avoid mutability in sets.
    static Set<String> sectionNames(final String... names) {
        // Copying drops duplicate names and keeps first-seen order, and Guava rejects null names.
        // Because equal sets are equal keys, putting the same section twice in SECTIONS makes the
        // map builder throw when the interface is initialized.
        return ImmutableSet.copyOf(names);
    }
}
