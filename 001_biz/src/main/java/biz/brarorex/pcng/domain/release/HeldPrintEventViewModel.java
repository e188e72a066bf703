/*
 * Builds a HeldPrintEvent for display that can point at a physical printer other than the one
 * recorded in the event. When the given physical printer display name is empty or already matches
 * the event's server and printer, the event is passed on unchanged. Otherwise a serialized copy of
 * the event gets the server and printer names split from that display name, and the copy is
 * wrapped in its place. All other arguments go straight to the HeldPrintEvent constructor.
 */
package biz.brarorex.pcng.domain.release;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;

import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;

import javax.annotation.Nullable;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeldPrintEventViewModel
        extends HeldPrintEvent
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(HeldPrintEventViewModel.class);

    public HeldPrintEventViewModel(
            final PrintEvent printEvent,
            final PrintEventActionEnum action,
            final String redirectingToDisplayName,
            final boolean canRelease,
            final boolean canCancel,
            final boolean denied,
            final PrintDeniedReasonEnum deniedReason,
            final String documentName,
            final String physicalPrinterDisplayName,
            @Nullable final PrintSettingUpdates printSettingUpdates,
            @Nullable final Double modifiedCost) {
        super(generateWithParentPrinterIfNeeded(printEvent, physicalPrinterDisplayName), action, redirectingToDisplayName, canRelease, canCancel, denied, deniedReason, documentName, printSettingUpdates, modifiedCost);
    }

    /**
     * Returns either the caller's own event or a modified copy, never a modified original.
     */
    private static PrintEvent generateWithParentPrinterIfNeeded(PrintEvent event, String physicalPrinterDisplayName) {
        if (isPhysicalPrinterEvent(event, physicalPrinterDisplayName)) {
            return event;
        }
        // The serialization clone gives a separate object, so the setPrinter call below leaves the
        // caller's event unchanged.
        PrintEvent viewablePrintEvent = (PrintEvent)SerializationUtils.clone(event);
        viewablePrintEvent.getEventID();
        // Index 0 is passed as the server name and index 1 as the printer name, in setPrinter's
        // argument order.
        String[] serverAndPrinterNames = Printer.getServerAndPrinterNameFromDisplayName(physicalPrinterDisplayName);
        viewablePrintEvent.setPrinter(serverAndPrinterNames[0], serverAndPrinterNames[1]);
        logger.debug("HeldPrintEvent (event id: {}) transformed for viewing of the original printer name: {} and server name: {} to a view of the parent printer name: {} and server name: {}", event.getEventID(), event.getPrinterName(), event.getServerName(), viewablePrintEvent.getPrinterName(), viewablePrintEvent.getServerName());
        return viewablePrintEvent;
    }

    private static boolean isPhysicalPrinterEvent(PrintEvent event, String physicalPrinterDisplayName) {
        // A null or empty display name counts as a match, so no rewrite happens. Otherwise the
        // event's rebuilt display name must equal the given one exactly.
        return (StringUtils.isEmpty(physicalPrinterDisplayName)) || (StringUtils.equals(Printer.makeDisplayName(event.getServerName(), event.getPrinterName()), physicalPrinterDisplayName));
    }
}
