/*
 * Denies a print event when its trimmed, lowercased document name matches any configured denied
 * entry. Entries wrapped in slashes are used as case-insensitive regular expressions that must
 * match the whole name; all other entries are plain substring checks. load reads the list from
 * printer attributes and normalizes it through setDeniedDocumentNames, and save writes it back
 * only while the filter is active. While the array is still null, filterPrintEvent allows every
 * event.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Filters documents by name, based on regexp as well as "contains".
 * The filtering can be based on a CSV list of regular expression
 * patterns surrounded by "/" marks OR simple containment checks.
 */
public class DocumentNamePrintFilter extends PrintEventFilter
{
    private static final String ATTR_PREFIX = "filter.docnames.";

    /**
     * Attribute key under which the denied entries are stored as a string array.
     */
    private static final String ATTR_DENIED_NAMES_VALUE =
        ATTR_PREFIX + "names";
    
    /**
     * After setDeniedDocumentNames, entries are trimmed and non-empty; all but regex entries are lowercased.
     */
    private String _deniedDocumentNames[];

    public void load(final Printer printer)
    {
        final Attributes attribs = printer.getAttributes();
        
        // A missing attribute yields an empty array, which the check below turns into an inactive
        // filter.
        setDeniedDocumentNames(attribs.getStringArray(
            ATTR_DENIED_NAMES_VALUE, new String[]{}));

        // The stored active flag is read first, so an empty list still overrides it and switches
        // the filter off.
        loadActiveFlag(printer);
        // Disable the filter if no denied names is specified...
        if (getDeniedDocumentNames().length == 0)
        {
            setActive(false);
        }
    }
    
    public void save(final Printer printer)
    {
        final Attributes attribs = printer.getAttributes();
        if (isActive())
        {
            // Names are written only while active; an inactive filter leaves whatever names were
            // stored before.
            attribs.setStringArray(
                ATTR_DENIED_NAMES_VALUE, getDeniedDocumentNames());
        }
        
        saveActiveFlag(printer);
    }

    public FilterResult filterPrintEvent(
        PrintEvent printEvent, Printer printer, 
        RecentPrintEventHistoryStore printHistoryStore, final User associatedUser)
    {
        final String[] deniedDocs = getDeniedDocumentNames();

        if (!isActive() || deniedDocs == null)
        {
            return FilterResult.ALLOWED;
        }
        
        // A null document name becomes an empty string and is allowed below instead of failing on
        // toLowerCase.
        final String docName = StringUtils.trimToEmpty(
            printEvent.getDocumentName()).toLowerCase();
        if (StringUtils.isEmpty(docName))
        {
            return FilterResult.ALLOWED;
        }

        for (int i = 0; i < deniedDocs.length; i++)
        {
            if ((deniedDocs[i].startsWith("/")) &&
                (deniedDocs[i].endsWith("/")))
            {
                // Handle regexp filters.
                if (Pattern.compile(
                    deniedDocs[i].substring(1, deniedDocs[i].length() - 1),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(docName).matches())
                {
                    // The first matching entry decides, so the order of entries only affects which
                    // check fires.
                    return new FilterResult(
                        false, PrintDeniedReasonEnum.DISALLOWED_DOC_NAME);
                }
            }
            else
            {
                // Handle simple containment checks for filter value.
                if (docName.indexOf(deniedDocs[i].toLowerCase()) >= 0)
                {
                    // If we get here we have rejected a document name.
                    return new FilterResult(
                        false, PrintDeniedReasonEnum.DISALLOWED_DOC_NAME);
                }
            }
        }
        
        return FilterResult.ALLOWED;
    }

    public String[] getDeniedDocumentNames()
    {
        return _deniedDocumentNames;
    }

    public void setDeniedDocumentNames(String[] deniedDocumentNames)
    {
        // Remove all empty entries.
        final List<String> docList = new ArrayList<String>();
        for( int i = 0; i < deniedDocumentNames.length; i++ )
        {
            String name = StringUtils.stripToEmpty(deniedDocumentNames[i]);
            // Regex entries keep their case because lowercasing could change escapes such as \S
            // into \s; the pattern is compiled case-insensitive anyway.
            if (!(name.startsWith("/") && name.endsWith("/")))
            {
                name = name.toLowerCase();
            }
            // Emptiness is tested after stripping, so whitespace-only entries are dropped too.
            if( StringUtils.isNotEmpty( name ) )
            {
                docList.add( name );
            }
        }
        final String[] docs = new String[docList.size()];
        for(int i = 0; i < docList.size(); i++ )
            docs[i] = docList.get(i);

        _deniedDocumentNames = docs;
    }

    public String getDeniedDocumentNamesCSV()
    {
        return StringUtils.join(getDeniedDocumentNames(), ", ");
    }
    
    public void setDeniedDocumentNamesCSV(String deniedDocumentNames)
    {
        // Blank or null input clears the list rather than producing a single empty entry.
        if (StringUtils.isNotBlank(deniedDocumentNames))
        {
            setDeniedDocumentNames(
                StringUtils.split(deniedDocumentNames, ','));
        }
        else
        {
            setDeniedDocumentNames(new String[] {});
        }
    }

    public String getAttributePrefix()
    {
        return ATTR_PREFIX;
    }
    
    public String toString()
    {
        String[] docs = getDeniedDocumentNames();
        
        return ObjectUtils.createToStringBuilder(this)
          .append("active", isActive())
          .append("deniedDocs", docs)
          .toString();
    }
}
