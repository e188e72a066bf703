/*
 * Defines the small event value types that carry printer, toner, database, startup, export and
 * print-job data between parts of the service. Each type is built through a static factory
 * (create, of, onPrinter, onPrinters or using) or a plain constructor, and holds its data in final
 * fields. Some types override equals and hashCode so that duplicate events compare equal under a
 * rule specific to that type, while the others keep identity equality. The four print-job event
 * types each wrap a snapshot of a PrintEvent taken when the event is created.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.status.DatabaseHealthChecker;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.TonerInformation;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Event Object collections
 */
public class Events {

    /**
     * Private so the outer class is never instantiated; it only serves as a namespace for the
     * nested event types.
     */
    private Events() {}

    /**
     * Carries one connection-metrics snapshot from DatabaseHealthChecker; it overrides only
     * toString, so two instances are equal only when they are the same object.
     */
    public static class DatabaseMetrics {

        public final DatabaseHealthChecker.ConnectionMetrics metrics;

        /**
         * Package-private, so code outside this package has to go through create.
         */
        DatabaseMetrics(final DatabaseHealthChecker.ConnectionMetrics metrics) {
            this.metrics = metrics;
        }

        public static DatabaseMetrics create(final DatabaseHealthChecker.ConnectionMetrics metrics) {
            return new DatabaseMetrics(metrics);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                          .add("metrics", metrics)
                          .toString();
        }
    }

    public static class SystemStarted {

        public final Instant startTime;

        private SystemStarted(final Instant now) {
            this.startTime = now;
        }

        /**
         * Stamps the event with the current instant; an Instant has no zone, so the clock's
         * default zone does not change the value, only the system time does.
         */
        public static SystemStarted create() {
            return new SystemStarted(
                    Instant.now(Clock.systemDefaultZone())
            );
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                          .add("startTime", startTime)
                          .toString();
        }
    }

    /**
     * Requests a toner refresh for one or more printers; the force flag is carried exactly as
     * given for whoever handles the event.
     */
    public static class PrinterTonerUpdate {

        public final List<BasicPrinterWithAttributes> printers;

        public final boolean force;

        private PrinterTonerUpdate(final boolean force, final BasicPrinterWithAttributes... printers) {
            // An empty array fails with IllegalArgumentException, so onPrinters with an empty
            // collection throws rather than producing an event with no targets.
            Preconditions.checkArgument(printers.length > 0, "Event requires target printers");
            this.force = force;
            // Guava's copyOf makes an immutable list, so later changes to the caller's collection
            // do not reach the event, and a null printer element throws NullPointerException.
            this.printers = ImmutableList.copyOf(printers);
        }

        /**
         * Every factory ends here; the collection is turned into an array for the varargs
         * constructor, so its iteration order becomes the list order.
         */
        public static PrinterTonerUpdate onPrinters(Collection<BasicPrinterWithAttributes> printers, boolean force) {
            return new PrinterTonerUpdate(force, printers.toArray(new BasicPrinterWithAttributes[0]));
        }

        public static PrinterTonerUpdate onPrinter(BasicPrinterWithAttributes printer, boolean force) {
            return onPrinters(Collections.singletonList(printer), force);
        }

        /**
         * Converts the full Printer to its BasicPrinterWithAttributes form, then wraps it in a
         * one-element list.
         */
        public static PrinterTonerUpdate onPrinter(Printer printer, boolean force) {
            return onPrinter(printer.toBasicPrinter(), force);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof PrinterTonerUpdate)) return false;
            final PrinterTonerUpdate that = (PrinterTonerUpdate) o;
            // The printer lists are compared in order, so the same printers in a different order
            // with the same force flag are not equal.
            return force == that.force &&
                   Objects.equals(printers, that.printers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(printers, force);
        }
    }

    /**
     * Announces a printer registration; equality and hash depend only on the printer, so
     * registrations of equal printers collapse into one entry in hash-based collections.
     */
    public static class PrinterRegistration {

        public final BasicPrinterWithAttributes printer;

        private PrinterRegistration(final BasicPrinterWithAttributes printer) {
            this.printer = printer;
        }

        public static PrinterRegistration of(Printer printer) {
            return of(printer.toBasicPrinter());
        }

        public static PrinterRegistration of(BasicPrinterWithAttributes printer) {
            return new PrinterRegistration(printer);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof PrinterRegistration)) return false;
            final PrinterRegistration that = (PrinterRegistration) o;
            return Objects.equals(printer, that.printer);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(printer);
        }
    }

    /**
     * Carries a printer and its new toner information; equals is not overridden, so two events
     * holding the same data are still distinct.
     */
    public static class TonerLevelUpdatedEvent {
        private final BasicPrinter printer;
        private final TonerInformation newTonerInformation;

        public TonerLevelUpdatedEvent(@Nonnull BasicPrinter printer, @Nonnull TonerInformation tonerInformationNewValue) {
            this.printer = printer;
            this.newTonerInformation = tonerInformationNewValue;
        }

        public BasicPrinter getPrinter(){
            return printer;
        }

        public TonerInformation getNewTonerInformation() {
            return newTonerInformation;
        }
    }

    /**
     * Wraps one usage log for export, together with whether the job was watermarked and whether
     * conversions were applied.
     */
    public static class IronbarkExporterPrintEvent {

        public final PrinterUsageLog printerUsageLog;
        public final boolean watermarked;
        public final boolean conversionsApplied;

        private IronbarkExporterPrintEvent(PrinterUsageLog printLog, boolean watermarked, boolean conversionsApplied) {
            this.printerUsageLog = printLog;
            this.watermarked = watermarked;
            this.conversionsApplied = conversionsApplied;
        }

        public static IronbarkExporterPrintEvent using(PrinterUsageLog printLog, boolean watermarked, boolean conversionsApplied) {
            return new IronbarkExporterPrintEvent(
                    printLog,
                    watermarked,
                    conversionsApplied
            );
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof IronbarkExporterPrintEvent)) return false;
            final IronbarkExporterPrintEvent that = (IronbarkExporterPrintEvent) o;
            // Equality rests on the job ID alone and ignores both flags. The other event's job ID
            // must be non-null, so two events whose logs both lack a job ID are equal only when
            // they are the same instance. For example, events for job J1 with watermarked true and
            // watermarked false compare equal.
            return that.printerUsageLog.getJobID() != null && Objects.equals(printerUsageLog.getJobID(), that.printerUsageLog.getJobID());
        }

        @Override
        public int hashCode() {
            // Hashes the job ID so that events equal by job ID land in the same bucket; an event
            // with no log hashes to 0.
            return printerUsageLog == null ? 0 : Objects.hashCode(printerUsageLog.getJobID());
        }
    }

    /**
     * Wraps a list of usage logs; the constructor keeps the given list reference as it is.
     */
    public static class IronbarkExporterExtDeviceEvent {

        public final List<PrinterUsageLog> printerUsageLogs;

        private IronbarkExporterExtDeviceEvent(List<PrinterUsageLog> printerUsageLogs) {
            this.printerUsageLogs = printerUsageLogs;
        }

        public static IronbarkExporterExtDeviceEvent using(List<PrinterUsageLog> printerUsageLogs) {
            return new IronbarkExporterExtDeviceEvent(
                    printerUsageLogs
            );
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof IronbarkExporterExtDeviceEvent)) return false;
            final IronbarkExporterExtDeviceEvent that = (IronbarkExporterExtDeviceEvent) o;
            // Checks that each log ID in the other event appears among this event's log IDs,
            // ignoring order and repeats. For example, this event with IDs 1, 2, 3 equals another
            // with only ID 2, but comparing that other event back against this one gives false,
            // because IDs 1 and 3 are missing from it.
            return that.printerUsageLogs != null
                    && that.printerUsageLogs.stream().map(PrinterUsageLog::getId).allMatch(printerUsageLogs.stream().map(PrinterUsageLog::getId).toList()::contains);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(printerUsageLogs);
        }
    }

    /**
     * Signals that a print job was printed; like the held, cancelled and released events below, it
     * holds only an ImmutablePrintEvent, so the class alone tells these four apart.
     */
    public static class PrintJobPrintedEvent {
        public final ImmutablePrintEvent printEvent;

        private PrintJobPrintedEvent(ImmutablePrintEvent printEvent) {
            this.printEvent = printEvent;
        }

        /**
         * The snapshot is taken here, so the event keeps the PrintEvent's values from the moment
         * it is created.
         */
        public static PrintJobPrintedEvent using(PrintEvent printEvent) {
            return new PrintJobPrintedEvent(
                    new ImmutablePrintEvent(printEvent)
            );
        }
    }

    public static class PrintJobHeldEvent {
        public final ImmutablePrintEvent printEvent;

        private PrintJobHeldEvent(ImmutablePrintEvent printEvent) {
            this.printEvent = printEvent;
        }

        public static PrintJobHeldEvent using(PrintEvent printEvent) {
            return new PrintJobHeldEvent(
                    new ImmutablePrintEvent(printEvent)
            );
        }
    }

    public static class PrintJobCancelledEvent {
        public final ImmutablePrintEvent printEvent;

        private PrintJobCancelledEvent(ImmutablePrintEvent printEvent) {
            this.printEvent = printEvent;
        }

        public static PrintJobCancelledEvent using(PrintEvent printEvent) {
            return new PrintJobCancelledEvent(
                    new ImmutablePrintEvent(printEvent)
            );
        }
    }

    public static class PrintJobReleasedEvent {
        public final ImmutablePrintEvent printEvent;

        private PrintJobReleasedEvent(ImmutablePrintEvent printEvent) {
            this.printEvent = printEvent;
        }

        public static PrintJobReleasedEvent using(PrintEvent printEvent) {
            return new PrintJobReleasedEvent(
                    new ImmutablePrintEvent(printEvent)
            );
        }
    }

    /**
     * Copies six values out of a PrintEvent into final fields, so holders of the event read fixed
     * values whatever later happens to the source object.
     */
    public static class ImmutablePrintEvent {
        public final int totalPages;
        public final boolean convertedToDuplex;
        public final boolean convertedToGrayscale;
        public final PrintJobType printJobType;
        public final String jobID;
        public final String eventId;


        /**
         * Reads every value from the given PrintEvent once, at construction; a null argument fails
         * here with NullPointerException.
         */
        public ImmutablePrintEvent (PrintEvent printEvent) {
            this.totalPages = printEvent.getTotalPages();
            this.convertedToDuplex = printEvent.isConvertingToDuplex();
            this.convertedToGrayscale = printEvent.isConvertingToGrayscale();
            this.printJobType = printEvent.getPrintJobType();
            this.jobID = printEvent.getJobID();
            this.eventId = printEvent.getEventID();
        }
    }
}
