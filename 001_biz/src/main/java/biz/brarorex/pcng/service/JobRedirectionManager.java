package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public interface JobRedirectionManager {

    /**
     * Performs a single step to choose the best printer for a printjob, from the requested targets if supplied.
     * @param printEvent
     * @param requestedTargets
     * @return response holding the chosen printer or the reason none was found
     */
    BestPrinterResponse chooseBestPrinter(PrintEvent printEvent, @Nullable List<String> requestedTargets);

    /**
     * Returns the printers available for redirection from the given source printer, to the given user
     * @param sourcePrinter
     * @param userName
     */
    List<Printer> getAvailableRedirectPrintersForUser(Printer sourcePrinter, @Nullable String userName);

    /**
     * Generates a redirect UID for the job/userName/targetPrinter
     * @param jobID
     * @param userName
     * @param targetPrinterName
     */
    String generateRedirectUID(String jobID, String userName, String targetPrinterName);

    /**
     * Validates redirect UID for the given userName
     * @param redirectUID
     * @param userName
     */
    boolean validateAndRegisterRedirectUID(String redirectUID, String userName);

    class BestPrinterResponse {

        public enum NoPrinterError {
            InvalidConfiguration,
            RequestedTargetsInvalid,
            AllDisabled
        }

        private final Printer source;
        private final Printer target;
        private final NoPrinterError errorReason;

        public static BestPrinterResponse of(Printer printer) {
            return new BestPrinterResponse(printer, printer, null);
        }

        public static BestPrinterResponse of(Printer source, Printer target) {
            return new BestPrinterResponse(source, target, null);
        }

        public static BestPrinterResponse error(NoPrinterError reason) {
            return new BestPrinterResponse(null, null, reason);
        }

        private BestPrinterResponse(@Nullable Printer source, @Nullable Printer target, @Nullable NoPrinterError errorReason) {
            this.source = source;
            this.target = target;
            this.errorReason = errorReason;
        }

        /**
         * @return The Source printer.
         */
        public @Nullable Printer getSource() {
            return source;
        }

        /**
         * @return The best (Target) printer.
         */
        public @Nullable Printer getTarget() {
            return target;
        }

        public @Nullable NoPrinterError getErrorReason() {
            return errorReason;
        }

        /**
         * @return True if the Source and Target printers are not the same.
         */
        public boolean isRedirect() {
            return source != null && !Objects.equals(source, target);
        }
    }
}
