/*
 * Denies print and held jobs by document name, checking it against a list of entries stored as a
 * string-array printer attribute. An entry wrapped in slashes is a regular expression that must
 * match the whole name; any other entry denies a name that contains it. load passes the stored
 * list through the normalizing setter and loads the active flag, deactivating the filter when no
 * entries remain. save writes the list only while active, and a CSV getter and setter present the
 * same list as comma-separated text.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Denies jobs whose document name matches any listed entry. Matching ignores case: plain entries and
 * the name are lowercased, and pattern entries match case-insensitively.
 */
public class DocumentNamePrintFilter extends PrintEventFilter {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    private static final Logger logger = LoggerFactory.getLogger(DocumentNamePrintFilter.class);

    private static final String ATTR_PREFIX = "filter.docnames.";

    private static final String ATTR_DENIED_NAMES_VALUE = ATTR_PREFIX + "names";

    // -----------------------------------------------------------------------
    // Instance Data
    // -----------------------------------------------------------------------

    private String _deniedDocumentNames[];

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void load(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        setDeniedDocumentNames(attribs.getStringArray(ATTR_DENIED_NAMES_VALUE, new String[0]));
        loadActiveFlag(p);
        // This follows normalization and loadActiveFlag, so a stored list such as {" ", ""}, which
        // normalizes to nothing, turns the filter off despite a stored active flag.
        if (getDeniedDocumentNames().length == 0) {
            this.setActive(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void save(Printer p) {
        Attributes<PrinterAttribute> attribs = p.getAttributes();
        if (isActive()) {
            attribs.setStringArray(ATTR_DENIED_NAMES_VALUE, getDeniedDocumentNames());
        }
        saveActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(pd.getPrinterName(), printEvent.getDocumentName());
    }

    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer pd,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        // Held events take the name from the PrintEvent they wrap.
        return filter(pd.getPrinterName(), heldEvent.getPrintEvent().getDocumentName());
    }

    private FilterResult filter(String printerName, String documentName) {
        String[] deniedDocs = getDeniedDocumentNames();
        // The null test covers an instance whose list was never set, since the field starts null.
        if (isActive() && deniedDocs != null) {

            // A null, blank or whitespace-only name becomes empty and is allowed before any entry
            // is tried.
            String docName = StringUtils.trimToEmpty(documentName).toLowerCase();
            if (StringUtils.isEmpty(docName)) {
                // huh print job with no name at all. We'll be nice and allow it.
                return FilterResult.ALLOWED;
            }

            /*
             * Now iterate the doc names.
             */
            for (String deniedDoc : deniedDocs) {
                try {
                    // The length test keeps a lone "/" from counting as a regex, so it is matched
                    // as plain text. For example, "/.*\.pdf/" compiles ".*\.pdf", which matches
                    // "report.pdf" but not "report.pdf.old", because matches() needs the whole
                    // name.
                    if (deniedDoc.length() >= 2 && deniedDoc.startsWith("/") //$NON-NLS-1$
                            && deniedDoc.endsWith("/")) { //$NON-NLS-1$
                        if (Pattern.compile(deniedDoc.substring(1, deniedDoc.length() - 1),
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(docName).matches()) {
                            return new FilterResult(false,
                                    PrintDeniedReasonEnum.DISALLOWED_DOC_NAME);
                        }
                    } else {
                        // Plain entries are substring tests: the entry "secret" denies a job named
                        // "Top Secret Plan", whose lowercased name contains it.
                        if (docName.contains(deniedDoc.toLowerCase())) {
                            return new FilterResult(false,
                                    PrintDeniedReasonEnum.DISALLOWED_DOC_NAME);
                        }
                    }
                } catch (Exception e) {
                    // A pattern that fails to compile, or any other error on one entry, is logged
                    // and skipped, and the remaining entries are still tried.
                    logger.error("Bad Document Name filter on printer \"" + printerName //$NON-NLS-1$
                            + "\". Filter: \"" + deniedDoc + "\". Error: \"" + e.getMessage() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }

            return FilterResult.ALLOWED;
        }
        return FilterResult.ALLOWED;
    }

    public String[] getDeniedDocumentNames() {
        return _deniedDocumentNames;
    }

    /**
     * Entries are trimmed and lowercased, and blank ones are dropped. For example, {" Foo ", "",
     * "BAR"} becomes {"foo", "bar"}. Regex entries keep their case.
     */
    public void setDeniedDocumentNames(String[] deniedDocumentNames) {
        List<String> docList = new ArrayList<String>();

        for (String deniedDocumentName : deniedDocumentNames) {
            String string = StringUtils.stripToEmpty(deniedDocumentName);
            // The regex test uses the stripped value, so " /Abc/ " is kept as the case-preserved
            // regex "/Abc/".
            if (!(string.length() >= 2 && string.startsWith("/") && string.endsWith("/"))) { //$NON-NLS-1$ //$NON-NLS-2$
                string = string.toLowerCase();
            }
            if (StringUtils.isNotEmpty(string)) {
                docList.add(string);
            }
        }

        String[] docs = new String[docList.size()];
        for (int i = 0; i < docList.size(); i++) {
            docs[i] = docList.get(i);
        }

        this._deniedDocumentNames = docs;
    }

    public String getDeniedDocumentNamesCSV() {
        // Entries are joined with ", "; the CSV setter splits on commas and strips each part, so a
        // list whose entries contain no comma comes back unchanged.
        return StringUtils.join(getDeniedDocumentNames(), ", ");
    }

    public void setDeniedDocumentNamesCSV(String deniedDocumentNames) {
        // StringUtils.split drops empty tokens and the setter strips the rest, so "foo, ,Bar"
        // becomes {"foo", "bar"}. A blank string gives an empty list, and neither branch changes
        // the active flag.
        if (StringUtils.isNotBlank(deniedDocumentNames))
            setDeniedDocumentNames(StringUtils.split(deniedDocumentNames, ','));
        else
            setDeniedDocumentNames(new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    /** {@inheritDoc} */
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive()) //$NON-NLS-1$
                .append("deniedDocs", getDeniedDocumentNames()).toString(); //$NON-NLS-1$
    }
}
