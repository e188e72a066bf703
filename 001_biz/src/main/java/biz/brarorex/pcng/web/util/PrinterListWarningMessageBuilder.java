package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.tapestry.IComponent;
import org.owasp.encoder.Encode;
import org.springframework.stereotype.Component;

/**
 * Builds the HTML warnings shown beside the print queue lists of a device's release settings: a
 * message of the calling page or component followed by the list of the printers concerned.
 */
@Component
public class PrinterListWarningMessageBuilder {

    /**
     * @return the warning about source queues that don't hold jobs for release, or null if there
     *         are none
     */
    @Nullable
    public String nonHoldReleaseWarning(IComponent component, List<BasicPrinterWithAttributes> printers) {
        return warning(component, "print-release.non-hold-release-queues-warning", printers);
    }

    /**
     * @return the warning about virtual source queues none of whose redirect queues is among the
     *         destinations, or null if there are none
     */
    @Nullable
    public String virtualQueueNoMatchWarning(IComponent component, List<BasicPrinterWithAttributes> printers) {
        return warning(component, "print-release.virtual-queue-no-match-warning", printers);
    }

    @Nullable
    private static String warning(IComponent component, String messageKey, List<BasicPrinterWithAttributes> printers) {
        if (printers.isEmpty()) {
            return null;
        }
        final StringBuilder html = new StringBuilder(Encode.forHtml(component.getMessages().getMessage(messageKey)));
        html.append("<ul>");
        for (BasicPrinterWithAttributes printer : printers) {
            html.append("<li>").append(Encode.forHtml(printer.getDisplayName())).append("</li>");
        }
        return html.append("</ul>").toString();
    }
}
