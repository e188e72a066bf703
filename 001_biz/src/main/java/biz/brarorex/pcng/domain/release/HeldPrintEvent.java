/*
 * Wraps a held PrintEvent together with the release decisions made for it (action, release and
 * cancel permission, denial and its reason) and optional per-job setting overrides. Copies,
 * grayscale, duplex and account details are read from the PrintSettingUpdates first and from the
 * wrapped event otherwise. Cost comes from modifiedCost when it is set. The static comparators
 * order lists of jobs by these effective values, with buildPrintEventsComparator choosing one from
 * a sort-field name. toPrintSettings gathers the effective values into a PrintSettings object.
 */
package biz.brarorex.pcng.domain.release;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.release.AccountInfo;
import com.papercut.server.lang.ext.device.release.PrintSettingType;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.ext.device.release.PrintSettings;
import com.papercut.server.lang.ext.device.release.SharedAccountInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class HeldPrintEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each comparator applies Comparator.naturalOrder to a getter's result. A null String or Date
     * in the first argument makes compare throw NullPointerException; the int and double getters
     * are boxed and are never null.
     */
    private static final Comparator<HeldPrintEvent> PRINTER_COMPARATOR;
    private static final Comparator<HeldPrintEvent> USERNAME_COMPARATOR;
    private static final Comparator<HeldPrintEvent> CREATE_TIME_COMPARATOR;
    private static final Comparator<HeldPrintEvent> TOTAL_PAGES_COMPARATOR;
    private static final Comparator<HeldPrintEvent> JOB_SOURCE_NAME_COMPARATOR;
    private static final Comparator<HeldPrintEvent> COST_COMPARATOR;
    private static final Comparator<HeldPrintEvent> DOCUMENT_NAME_COMPARATOR;

    // sorts by server name first, then by printer name
    static {
        // Server name decides first and printer name only breaks ties, so ("alpha","z") sorts
        // before ("beta","a"), and ("srv","a") before ("srv","b").
        Comparator<HeldPrintEvent> byServerName = (o1, o2) -> Comparator.<String>naturalOrder().compare(o1.getServerName(), o2.getServerName());
        Comparator<HeldPrintEvent> byPrinterName = (o1, o2) -> Comparator.<String>naturalOrder().compare(o1.getPrinterName(), o2.getPrinterName());
        PRINTER_COMPARATOR = byServerName.thenComparing(byPrinterName);
    }

    static {
        USERNAME_COMPARATOR = (o1, o2) -> Comparator.<String>naturalOrder().compare(o1.getAssociatedUser(), o2.getAssociatedUser());
        CREATE_TIME_COMPARATOR = (o1, o2) -> Comparator.<Date>naturalOrder().compare(o1.getEventTime(), o2.getEventTime());
        // Compares the effective page count from getTotalPages, which is rescaled when copies are
        // overridden, not the event's raw count.
        TOTAL_PAGES_COMPARATOR = (o1, o2) -> Comparator.<Integer>naturalOrder().compare(o1.getTotalPages(), o2.getTotalPages());
        JOB_SOURCE_NAME_COMPARATOR = (o1, o2) -> Comparator.<String>naturalOrder().compare(o1.getJobSourceName(), o2.getJobSourceName());
        // Compares getCost, so a modifiedCost takes the place of the event's cost in the ordering.
        COST_COMPARATOR = (o1, o2) -> Comparator.<Double>naturalOrder().compare(o1.getCost(), o2.getCost());
        DOCUMENT_NAME_COMPARATOR = (o1, o2) -> Comparator.<String>naturalOrder().compare(o1.getDocumentName(), o2.getDocumentName());
    }

    /**
     * Matches sortField case-insensitively: "user" or "username", "printer", "time" or "date",
     * "pages", "client", "cost", "document". A null or unrecognised field gets newest-first by
     * event time with no tie-breakers, and sortDescending is ignored in that case.
     */
    public static Comparator<HeldPrintEvent> buildPrintEventsComparator(@Nullable String sortField, boolean sortDescending) {
        Comparator<HeldPrintEvent> comparator = null;

        if (sortField != null) {
            if (sortField.equalsIgnoreCase("user") || sortField.equalsIgnoreCase("username")) {
                comparator = USERNAME_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("printer")) {
                comparator = PRINTER_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("time") || sortField.equalsIgnoreCase("date")) {
                comparator = CREATE_TIME_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("pages")) {
                comparator = TOTAL_PAGES_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("client")) {
                comparator = JOB_SOURCE_NAME_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("cost")) {
                comparator = COST_COMPARATOR;
            } else if (sortField.equalsIgnoreCase("document")) {
                comparator = DOCUMENT_NAME_COMPARATOR;
            }
        }
        if (comparator != null) {
            if (sortDescending) {
                // Reversal happens before the tie-breakers are chained, so only the primary key is
                // descending. For "pages" descending, a 10-page job comes before a 5-page one,
                // while two 5-page jobs stay in ascending server, printer and user order.
                comparator = comparator.reversed();
            }
            // Use printer, then user, as secondary ordering
            comparator = comparator.thenComparing(PRINTER_COMPARATOR)
                    .thenComparing(USERNAME_COMPARATOR);
        } else {
            // By default if no property is selected, print events will be displayed with most recent first
            comparator = CREATE_TIME_COMPARATOR.reversed();
        }
        return comparator;
    }

    private final PrintEvent printEvent;
    private final PrintEventActionEnum action;
    private final String redirectingToDisplayName;
    private final boolean canRelease;
    private final boolean canCancel;
    private final boolean denied;
    private final PrintDeniedReasonEnum deniedReason;
    private final String documentName;
    /**
     * Null means no overrides, and every getter then reads the wrapped event.
     */
    @Nullable
    private final PrintSettingUpdates printSettingUpdates;
    /**
     * Null means the event's own cost applies; see getCost.
     */
    @Nullable private final Double modifiedCost;

    /**
     * Stores every argument as given, with no null or consistency checks.
     */
    public HeldPrintEvent(
            final PrintEvent printEvent,
            final PrintEventActionEnum action,
            final String redirectingToDisplayName,
            final boolean canRelease,
            final boolean canCancel,
            final boolean denied,
            final PrintDeniedReasonEnum deniedReason,
            final String documentName,
            @Nullable final PrintSettingUpdates printSettingUpdates,
            @Nullable final Double modifiedCost) {
        this.printEvent = printEvent;
        this.action = action;
        this.redirectingToDisplayName = redirectingToDisplayName;
        this.canRelease = canRelease;
        this.canCancel = canCancel;
        this.denied = denied;
        this.deniedReason = deniedReason;
        this.documentName = documentName;
        this.printSettingUpdates = printSettingUpdates;
        this.modifiedCost = modifiedCost;
    }

    public PrintEvent getPrintEvent() {
        return printEvent;
    }

    public double getCost() {
        // A non-null modifiedCost always wins. For example, a modifiedCost of 0.0 yields 0.0 even
        // when the event cost is 1.5.
        return modifiedCost != null ? modifiedCost : printEvent.getCost();
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getJobSourceName() {
        return printEvent.getJobSourceName();
    }

    public Date getEventTime() {
        return printEvent.getEventTime();
    }

    public String getEventID() {
        return printEvent.getEventID();
    }

    public String getAssociatedUser() {
        return printEvent.getAssociatedUser();
    }

    /**
     * Takes the COPIES override when the updates hold one, and the event's copy count otherwise.
     */
    public int getCopies() {
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.COPIES))
                .orElse(printEvent.getCopies());
    }

    public int getTotalPages() {
        int copies = getCopies();
        // When copies are unchanged, the stored total is returned as is, without the integer
        // division below.
        if (copies != printEvent.getCopies()) {
            // Rescales by pages per copy. With 12 total pages and 3 copies, that gives 4 per copy,
            // and an override of 5 copies yields 20. Division truncates, and an event with 0
            // copies and a different override throws ArithmeticException.
            return printEvent.getTotalPages() / printEvent.getCopies() * copies;
        }
        return printEvent.getTotalPages();
    }

    public String getPrinterName() {
        return printEvent.getPrinterName();
    }

    public String getServerName() {
        return printEvent.getServerName();
    }

    public String getJobID() {
        return printEvent.getJobID();
    }

    /**
     * An ACCOUNT_INFO override maps to SHARED or PERSONAL by isShared. If there is no override, or
     * the override's value is empty, the event's value is used.
     */
    public PersonalOrSharedEnum getChargedTo() {
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.ACCOUNT_INFO))
                .map((accountInfo) -> accountInfo.isShared() ? PersonalOrSharedEnum.SHARED : PersonalOrSharedEnum.PERSONAL)
                .orElseGet(printEvent::getChargedTo);
    }

    @Nullable
    public Long getSharedAccountId() {
        // Once ACCOUNT_INFO is in the updates, the event's account id is ignored. A personal
        // account, or an empty entry, gives null instead of falling back.
        if (isAccountOverridden()) {
            return getPrintSettingUpdates()
                    .flatMap((updates) -> updates.get(PrintSettingType.ACCOUNT_INFO))
                    .flatMap(AccountInfo::sharedAccount)
                    .map(SharedAccountInfo::getAccountId)
                    .orElse(null);
        }
        return printEvent.getSharedAccountId();
    }

    @Nullable
    public String getComment() {
        // Unlike getSharedAccountId, this falls back to the event's comment whenever the override
        // lacks a shared account or a comment. The event's comment is read in every case, since
        // orElse evaluates its argument eagerly.
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.ACCOUNT_INFO))
                .flatMap(AccountInfo::sharedAccount)
                .flatMap(SharedAccountInfo::getComment)
                .orElse(printEvent.getComment());
    }

    public boolean isInvoice() {
        // Follows the same fallback chain as getComment, using the shared account's invoiced flag.
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.ACCOUNT_INFO))
                .flatMap(AccountInfo::sharedAccount)
                .flatMap(SharedAccountInfo::getInvoiced)
                .orElse(printEvent.isInvoice());
    }

    public PaperSizeEnum getPaperSize() {
        return printEvent.getPaperSize();
    }

    public String getPaperSizeName() {
        return printEvent.getPaperSizeName();
    }

    public boolean isGrayScale() {
        // Takes the GRAYSCALE override if present, otherwise the event's setting.
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.GRAYSCALE))
                .orElse(printEvent.isGrayScale());
    }

    public String getRedirectingToDisplayName() {
        return redirectingToDisplayName;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public boolean isCanRelease() {
        return canRelease;
    }

    public PrintEventActionEnum getAction() {
        return action;
    }

    public boolean isDenied() {
        return denied;
    }

    public PrintDeniedReasonEnum getDeniedReason() {
        return deniedReason;
    }

    /**
     * Tells whether this should be printed duplex or not.
     *
     * @return {@code true} if it should be duplex, {@code false}
     * otherwise.
     */
    public boolean isDuplex() {
        // Takes the DUPLEX override if present, otherwise the event's flag.
        return getPrintSettingUpdates()
                .flatMap((updates) -> updates.get(PrintSettingType.DUPLEX))
                .orElse(printEvent.isDuplex());
    }

    @Override
    public String toString() {
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(this)
                .append("event", printEvent)
                .append("action", action);
        // The redirect target is printed only when it is non-blank.
        if (StringUtils.isNotBlank(this.redirectingToDisplayName)) {
            sb.append("redirectTo", redirectingToDisplayName);
        }
        sb.append("canRelease", canRelease)
                .append("canCancel", canCancel)
                .append("denied", denied);
        if (deniedReason != null) {
            // Appends the reason name as a bare value with no field label.
            sb.append(deniedReason.getName());
        }
        return sb.toString();
    }

    public Optional<PrintSettingUpdates> getPrintSettingUpdates() {
        return Optional.ofNullable(printSettingUpdates);
    }

    public boolean isAccountOverridden() {
        // Checks only whether the key is present. The key can be present while its value is empty,
        // and isAccountAssigned treats that case separately.
        return printSettingUpdates != null && printSettingUpdates.contains(PrintSettingType.ACCOUNT_INFO);
    }

    public boolean isAccountAssigned() {
        if (isAccountOverridden()) {
            // An override whose account value is empty means no account is assigned, and the
            // event's own assignment is not consulted.
            return printSettingUpdates.get(PrintSettingType.ACCOUNT_INFO)
                    .isPresent();
        }
        return printEvent.isAccountAssigned();
    }

    /**
     * Builds the settings from the effective getters, so every override is applied. The charged
     * account is added only when isAccountAssigned holds; its id may still be null for a personal
     * account override.
     */
    public PrintSettings toPrintSettings() {
        final PrintSettings.Builder builder = PrintSettings.builder()
                .paperSize(getPaperSizeName())
                .grayscale(isGrayScale())
                .copies(getCopies())
                .duplex(isDuplex());
        if (isAccountAssigned()) {
            builder.chargedAccount(getSharedAccountId(), getComment(), isInvoice());
        }
        return builder.build();
    }
}
