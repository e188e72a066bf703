package biz.brarorex.pcng.service.impl.gcp;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.service.ServiceException;

/**
 * Sends notifications about new jobs in a Google Cloud Print account.
 * <p/>
 * This service takes control of an {@link XMPPConnection} to Google Cloud
 * Print's (GCP) XMPP server and waits for notifications about new jobs on
 * printers in a an account.
 * <p/>
 * When notified about new jobs, {@link GcpNotificationServiceImpl} posts
 * {@link GcpNewJobsOnPrinterEvent} for <em>every</em> printer that received a
 * job. It's upto the receiver of these events to determine whether a printer
 * is interesting.
 * <p/>
 * See {@link GcpNewJobsOnPrinterEvent}.
 *
 */
public interface GcpNotificationService {

    void start() throws ServiceException;

    void stop();

    /** An event posted for new jobs in an account on a GCP printer */
    class GcpNewJobsOnPrinterEvent {
        private final String _gcpPrinterId;

        public GcpNewJobsOnPrinterEvent(String gcpPrinterId) {
            _gcpPrinterId = gcpPrinterId;
        }

        /** @return may be null */
        public String getGcpPrinterId() {
            return _gcpPrinterId;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("", _gcpPrinterId)
                                              .toString();
        }
    }

    /** An event posted for printer deletions in an account */
    class GcpPrinterDeletedEvent {

        private final String _gcpPrinterId;

        public GcpPrinterDeletedEvent(String gcpPrinterId) {
            _gcpPrinterId = gcpPrinterId;
        }

        /** @return may be null */
        public String getGcpPrinterId() {
            return _gcpPrinterId;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("", _gcpPrinterId)
                                              .toString();
        }
    }
}
