/*
 * Unchecked exception raised when a report design declares scriptlets; it carries the scriptlet
 * names so callers can report which ones were found.
 */
package biz.brarorex.pcng.service.customreports;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CustomReportContainsScriptlets extends RuntimeException {
    private static final long serialVersionUID = -4907387199202508602L;

    private final List<String> scriptletNames;

    public CustomReportContainsScriptlets(final @NotNull List<String> scriptletNames) {
        this.scriptletNames = scriptletNames;
    }

    public List<String> getScriptletNames() { return scriptletNames; }
}
