/*
 * Enforces a per-printer duplex policy. It denies jobs printed simplex when only duplex is
 * allowed, and duplex jobs when only simplex is allowed. The mode and active flag are loaded from
 * and saved to printer attributes under the duplexmode prefix. Print events and held events are
 * both judged by the shared filter method, which uses pages per copy and the duplex setting.
 * DuplexModeEnum supplies the two policy values.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DuplexModePrintFilter extends PrintEventFilter {
	
	private static final String ATTR_PREFIX = "filter.duplexmode.";
	
    private static final String ATTR_DUPLEX_MODE = ATTR_PREFIX + "mode";
    
    private static final PrintEventFilter.FilterResult DENIED =
    		new PrintEventFilter.FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_DUPLEX_MODE);
    
    public static final DuplexModeEnum MODE_DUPLEX_ONLY = DuplexModeEnum.DUPLEX_ONLY;
    public static final DuplexModeEnum MODE_SIMPLEX_ONLY = DuplexModeEnum.SIMPLEX_ONLY;
    
    /**
     * Defaults to duplex-only, and load passes this current value as the fallback when no mode is
     * stored.
     */
    private DuplexModeEnum _duplexMode = DuplexModeEnum.DUPLEX_ONLY;
    
    @Override
	public void load(Printer printer) {

		Attributes<PrinterAttribute> attribs = printer.getAttributes();

		setDuplexMode(attribs.getEnum(ATTR_DUPLEX_MODE, DuplexModeEnum.class, _duplexMode));

		loadActiveFlag(printer);
	}
    
    @Override
    public void save(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // Only an active filter persists its mode; saving while inactive leaves the stored mode
        // unchanged.
        if (isActive()) {
        	attribs.setEnum(ATTR_DUPLEX_MODE, getDuplexMode());
        }

        saveActiveFlag(printer);
    }
    
    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }
    
    @Override
	public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
		// Total pages are divided by copies using integer division, e.g. 10 pages over 2 copies
		// gives 5 pages per copy.
		return filter(
				printEvent.getTotalPages() / printEvent.getCopies(),
				printEvent.isDuplex());
	}
    
    @Override
	public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
		// Uses the held job's own copies, pages and duplex flag rather than those of its wrapped
		// print event.
		return filter(heldEvent.getTotalPages() / heldEvent.getCopies(), heldEvent.isDuplex());
	}
    
    private FilterResult filter(int pagesPerCopy, boolean duplex) {

    	if (!isActive()) {
            return FilterResult.ALLOWED;
        }
    	
    	// A single page per copy can't be duplexed, so the mode doesn't apply
    	if (pagesPerCopy == 1) {
    		return FilterResult.ALLOWED;
    	}
    	
    	// With only two modes, at most one of these two checks can deny a given job; a job that
    	// matches the configured mode falls through to allowed.
    	if (duplex && getDuplexMode().equals(MODE_SIMPLEX_ONLY)) {
    		return DENIED;
    	}

    	if (!duplex && getDuplexMode().equals(MODE_DUPLEX_ONLY)) {
    		return DENIED;
    	}

        return FilterResult.ALLOWED;
    }
    
    public DuplexModeEnum getDuplexMode() {
        return _duplexMode;
    }

    public void setDuplexMode(DuplexModeEnum duplexMode) {
        _duplexMode = duplexMode;
    }
    
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
                .append("active", isActive())
                .append("duplexMode", (getDuplexMode() == null ? "" : getDuplexMode().getName()))
                .toString();
    }

	/**
	 * Fixed set of policy values built on LocalizedEnum. The private constructor limits instances
	 * to the two constants, and the static helpers look them up by code or list them through the
	 * base class.
	 */
	public static final class DuplexModeEnum extends LocalizedEnum {
        public static final DuplexModeEnum 
            DUPLEX_ONLY = new DuplexModeEnum("DUPLEX_ONLY"),
            SIMPLEX_ONLY = new DuplexModeEnum("SIMPLEX_ONLY");
        
        private DuplexModeEnum(String name) {
            super(name);
        }

        public static DuplexModeEnum getEnum(String code) {
        	return (DuplexModeEnum)getEnum(DuplexModeEnum.class, code);
        }
        
        public static Map<String, DuplexModeEnum> getEnumMap() {
        	return getEnumMap(DuplexModeEnum.class);
        }
        
        public static List<DuplexModeEnum> getEnumList() {
        	return getEnumList(DuplexModeEnum.class);
        }

        public static Iterator<DuplexModeEnum> iterator() {
        	return iterator(DuplexModeEnum.class);
        }
    }
}
