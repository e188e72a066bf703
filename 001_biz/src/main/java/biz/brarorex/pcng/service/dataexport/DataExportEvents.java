/*
 * Defines the event objects that start exports in DataExportEventHandler, each built through a
 * static using factory over a private constructor. DataExportEvent names a single type, the two
 * usage-log events carry the logs to write, and the nightly, environment and cleanup events carry
 * no data.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.PrinterUsageLog;

import java.util.List;

public class DataExportEvents {
    public static class DataExportEvent {
        /**
         * The handler reads this to choose the one loader and exporter to run.
         */
        public final DataExportEventHandler.Type<?> type;

        private DataExportEvent(final DataExportEventHandler.Type<?> type) {
            this.type = type;
        }

        public static DataExportEvent using(final DataExportEventHandler.Type<?> type) {
            return new DataExportEvent(type);
        }
    }

    public static class NightlyExportEvent {
        private NightlyExportEvent() {}

        public static NightlyExportEvent using() {
            return new NightlyExportEvent();
        }
    }

    public static class PrinterUsageLogEvent {
        /**
         * Passed to the exporter as a one-element list for today's date.
         */
        public final PrinterUsageLog printerUsageLog;

        private PrinterUsageLogEvent(final PrinterUsageLog printLog) {
            this.printerUsageLog = printLog;
        }

        public static PrinterUsageLogEvent using(final PrinterUsageLog printLog) {
            return new PrinterUsageLogEvent(printLog);
        }
    }

    public static class DeviceUsageLogEvent {
        /**
         * Stored as given; the handler reads this list later on its export thread and passes it to
         * the exporter unchanged.
         */
        public final List<PrinterUsageLog> usageLogs;

        private DeviceUsageLogEvent(final List<PrinterUsageLog> usageLogs) {
            this.usageLogs = usageLogs;
        }

        public static DeviceUsageLogEvent using(final List<PrinterUsageLog> usageLogs) {
            return new DeviceUsageLogEvent(usageLogs);
        }
    }

    public static class EnvironmentEvent {
        private EnvironmentEvent() {}

        public static EnvironmentEvent using() {
            return new EnvironmentEvent();
        }
    }

    public static class DataExportCleanup {
        private DataExportCleanup() {}

        public static DataExportCleanup using() {
            return new DataExportCleanup();
        }
    }
}
