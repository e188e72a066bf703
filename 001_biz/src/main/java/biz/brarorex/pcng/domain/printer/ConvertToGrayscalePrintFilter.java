/*
 * Marks print jobs for grayscale conversion and never denies one. It follows the same load, save
 * and group rules as the duplex conversion filter. When active, it converts every job, or only
 * jobs from users in a loaded group list, and held events pass unchanged. A forced-grayscale
 * setting is handed to the event's conversion call. load and save neither read nor write it, so
 * only its setter changes it.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertToGrayscalePrintFilter extends PrintEventFilter {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    private static final Logger logger = LoggerFactory.getLogger(ConvertToGrayscalePrintFilter.class);

    private static final String ATTR_PREFIX = "filter.convert-to-grayscale.";

    private static final String ATTR_GROUPS = ATTR_PREFIX + "groups";

    // -----------------------------------------------------------------------
    // Instance Data
    // -----------------------------------------------------------------------

    private boolean _limitToGroups;

    private List<String> _convertGroups = new ArrayList<String>();

    /**
     * Starts false and lives only on this instance, outside the printer attributes.
     */
    private boolean forcedToGrayscale = false;

    // -----------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void load(Printer p) {
        loadActiveFlag(p);
        if (!isActive()) {
            // Returning early leaves the group list and limit flag from before, an empty list and
            // false on a fresh instance.
            return; // DO NOT LOAD attributes if our filter isn't active
        }

        List<String> convertGroups = splitMultiLineValue(p.getAttributes().getLongString(
                ATTR_GROUPS, StringUtils.EMPTY));
        setConvertGroups(convertGroups);
        // An empty split list turns group limiting off, so every job is converted.
        setLimitToGroups(!convertGroups.isEmpty());
    }

    /**
     * {@inheritDoc}
     */
    public void save(Printer p) {
        if (isActive()) {
            String convertGroups = StringUtils.EMPTY;
            if (isLimitToGroups()) {
                convertGroups = StringUtils.join(getConvertGroups().iterator(), "\n");
            }
            // Names are saved one per line; an empty value is written when group limiting is off.
            p.getAttributes().setLongString(ATTR_GROUPS, convertGroups, 1000);
        }
        saveActiveFlag(p);
    }

    /**
     * {@inheritDoc}
     */
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer p,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {

        boolean doConversion = false;

        if (isActive()) {
            if (isLimitToGroups()) {
                for (Group group : associatedUser.getGroups()) {
                    // Names are compared exactly, and the loop keeps going after a match, logging
                    // each matching group; conversion still happens once below.
                    if (getConvertGroups().contains(group.getGroupName())) {
                        logger.debug(
                                "Marking event {} for conversion to grayscale as user is in convert group: {}", printEvent.getEventID(), group.getDisplayName()); //$NON-NLS-1$
                        doConversion = true;
                    }
                }
            } else {
                // The isDebugEnabled guard skips building the concatenated message when debug
                // logging is off; the other debug calls use placeholders instead.
                if (logger.isDebugEnabled())
                    logger.debug("Marking event " +printEvent.getEventID() + " for conversion to grayscale."); //$NON-NLS-1$
                doConversion = true;
            }
        }

        if (doConversion) {
            // The forced flag is passed through unchanged; its effect lies in
            // PrintEvent.convertToGrayscale.
            printEvent.convertToGrayscale(isForcedToGrayscale());
        }

        return FilterResult.ALLOWED;
    }

    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer p,
            RecentPrintEventHistoryStore printerHistoryStore, User associatedUser) {
        // Held events are neither converted nor denied by this filter.
        return FilterResult.ALLOWED;
    }

    /**
     * {@inheritDoc}
     */
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    public List<String> getConvertGroups() {
        return _convertGroups;
    }

    public void setConvertGroups(List<String> convertGroups) {
        this._convertGroups = convertGroups;
    }

    public boolean isLimitToGroups() {
        return _limitToGroups;
    }

    public void setLimitToGroups(boolean limitToGroups) {
        this._limitToGroups = limitToGroups;
    }

    /** {@inheritDoc} */
    public String toString() {
        // This output leaves out both the active flag and the forced-grayscale flag.
        return ObjectUtils.createToStringBuilder(this).append("limitGroups", _limitToGroups) //$NON-NLS-1$
                .append("convertGroups", _convertGroups).toString(); //$NON-NLS-1$
    }

	public boolean isForcedToGrayscale() {
		return forcedToGrayscale;
	}

	public void setForcedToGrayscale(boolean forcedToGrayscale) {
		this.forcedToGrayscale = forcedToGrayscale;
	}
}
