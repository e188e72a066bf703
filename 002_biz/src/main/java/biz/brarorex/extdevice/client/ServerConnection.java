/*
 * Wraps a server's external device API for one copier or scanner device. Each public method packs
 * its arguments into a Vector, sends them through execute() to the handler-prefixed method on a
 * lazily created RpcConnectionClient, and turns the reply (a Hashtable, List or Boolean) into
 * plain Java values or the nested value classes. registerDevice or registerDeviceWithCapabilities
 * must run first: it opens the session and stores the session id and the device id returned in the
 * reply. Later calls send the session id, and most also send the device id, as their leading
 * parameters. execute() is synchronized, so calls on one instance share one RPC client and run one
 * at a time, while scan file uploads go through the RestConnectionClient instead.
 */
package biz.brarorex.extdevice.client;

import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.extdevice.client.scan.ScanActionField;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Device-side client of the server's external device API. Each call goes through binary RPC to
 * the "extDeviceAPI" handler, with the session id and (once registered) the device id first.
 * Integrated-scan data goes through the REST client instead.
 */
public class ServerConnection {

    /**
     * Used only for the debug trace in execute, which is guarded so the message string is not
     * built when debug is off.
     */
    private static final Logger logger = Logger.getLogger(ServerConnection.class);

    /**
     * Prefixed to the method name in execute, so "beginSession" goes out as
     * "extDeviceAPI.beginSession"; the trailing dot separates the handler from the method.
     */
    private static final String HANDLER = "extDeviceAPI.";

    /**
     * Sent with beginSession. The server accepts any 1.x API version for protocol version 1.
     */
    private static final int PROTOCOL_VERSION = 1;

    /**
     * Sent with VENDOR_KEY and PROTOCOL_VERSION as the three positional parameters of
     * beginSession.
     */
    private static final String VENDOR_ID = "papercut";
    private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";

    /**
     * Info level 1 of the server's account, user and held-job lists: the fullest form.
     */
    private static final int INFO_LEVEL = 1;

    /**
     * Credentials are sent as they are; 1 would mean encrypted with the session key.
     */
    private static final int NO_ENCRYPTION = 0;

    /**
     * Relative REST path; streamIntegratedScanData appends the device id and scan job id to it.
     */
    private static final String SCAN_STREAM_SERVICE = "device/scan-file/stream/";

    /**
     * The constant names are the type tags written as the first element of each entry that
     * JobDetails.toServerFormat builds.
     */
    public enum JobType {
        COPY, SCAN, FAX
    }

    /**
     * Unchecked, so callers only catch it where they can react. A cause that is an IOException
     * marks a network problem rather than an error reported by the server.
     */
    public static class ConnectionException extends ClientException {
        private static final long serialVersionUID = 1L;

        public ConnectionException(String message) {
            super(message);
        }

        public ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * True when execute or streamIntegratedScanData wrapped an IOException; an exception built
         * with the message-only constructor has no cause and so returns false.
         */
        public boolean isNetworkError() {
            return getCause() instanceof IOException;
        }
    }

    /**
     * One RPC transport (plain socket or HTTPS) to the server's binary RPC endpoint.
     */
    public abstract static class RpcConnectionClient {
        /**
         * Kept so callers can see which port a created client uses; it is fixed at construction.
         */
        private final int _port;

        protected RpcConnectionClient(int port) {
            _port = port;
        }

        public int getPort() {
            return _port;
        }

        /**
         * Static, so it needs no client instance and can run before a factory picks a transport;
         * it passes the probe straight to SslHelper.
         */
        public static boolean isSslPort(String host, int port, String sslProtocol, int timeoutMillis)
                throws ConnectionException {
            return SslHelper.isSslPort(host, port, sslProtocol, timeoutMillis);
        }

        /**
         * Receives the fully qualified method name and positional parameters;
         * ServerConnection.execute treats an IOException from here as a broken transport and
         * discards this client.
         */
        public abstract Object execute(String methodName, Vector params) throws IOException, ConnectionException;

        /**
         * Called by ServerConnection.close, including after every IOException in execute, after
         * which this instance is no longer used.
         */
        public abstract void close();
    }

    /**
     * Called lazily by execute whenever no client is open, which is on first use and after a
     * failure closed the previous client; an IOException here is reported as a
     * ConnectionException, the same as a failed call.
     */
    public interface RpcConnectionClientFactory {
        RpcConnectionClient create(String hostName, int port) throws IOException;
    }

    /**
     * Paper size plus duplex and grayscale: the key of a copy price.
     */
    public static final class PriceLine implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String _paperSize;
        private final boolean _duplex;
        private final boolean _grayScale;

        public PriceLine(String paperSize, boolean duplex, boolean grayScale) {
            _paperSize = paperSize;
            _duplex = duplex;
            _grayScale = grayScale;
        }

        public String getPaperSize() {
            return _paperSize;
        }

        public boolean isDuplex() {
            return _duplex;
        }

        public boolean isGrayScale() {
            return _grayScale;
        }

        /**
         * Value equality on all three parts, with StringUtils.equals so that two null paper sizes
         * match; this lets calculateCopierPageCosts use PriceLine as a map key and lets
         * addCopyPages merge copies of the same price line.
         */
        public boolean equals(Object o) {
            if (!(o instanceof PriceLine)) {
                return false;
            }
            PriceLine other = (PriceLine) o;
            return StringUtils.equals(_paperSize, other._paperSize) && _duplex == other._duplex
                    && _grayScale == other._grayScale;
        }

        /**
         * Packs the two flags into the low bits, giving paper hash times 4, plus 2 for duplex,
         * plus 1 for grayscale, so A4 duplex gray and A4 simplex gray hash 2 apart; a null paper
         * size hashes as 0, which keeps this consistent with equals.
         */
        public int hashCode() {
            return (_paperSize == null ? 0 : _paperSize.hashCode()) * 4 + (_duplex ? 2 : 0) + (_grayScale ? 1 : 0);
        }

        public String toString() {
            return new ToStringBuilder("PriceLine").append("paperSize", _paperSize).append("duplex", _duplex)
                    .append("grayScale", _grayScale).toString();
        }
    }

    /**
     * Pages copied at one price line; JobDetails merges these by price line, so pages may be a
     * running total of several appends.
     */
    public static final class CopyDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        private final PriceLine _priceLine;
        private final int _pages;

        public CopyDetails(PriceLine priceLine, int pages) {
            _priceLine = priceLine;
            _pages = pages;
        }

        public CopyDetails(String paperSize, boolean duplex, boolean grayScale, int pages) {
            this(new PriceLine(paperSize, duplex, grayScale), pages);
        }

        public PriceLine getPriceLine() {
            return _priceLine;
        }

        public int getPages() {
            return _pages;
        }

        public boolean isGrayScale() {
            return _priceLine.isGrayScale();
        }

        public String toString() {
            return new ToStringBuilder("CopyDetails").append("priceLine", _priceLine).append("pages", _pages).toString();
        }
    }

    /**
     * Pages sent to one destination; the base of scan and fax details.
     */
    abstract static class DestinationJobDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String _destination;
        private final int _pages;

        DestinationJobDetails(String destination, int pages) {
            _destination = destination;
            _pages = pages;
        }

        public String getDestination() {
            return _destination;
        }

        public int getPages() {
            return _pages;
        }

        /**
         * Uses the runtime class name, so a scan entry prints as
         * biz.brarorex.extdevice.client.ServerConnection$ScanJobDetails rather than the base class
         * name.
         */
        public String toString() {
            return new ToStringBuilder(getClass().getName()).append("destination", _destination)
                    .append("pages", _pages).toString();
        }
    }

    /**
     * Adds no state; the distinct type keeps scans apart from faxes in JobDetails and selects the
     * ScanCostModel overload of calculateCost.
     */
    public static final class ScanJobDetails extends DestinationJobDetails {
        private static final long serialVersionUID = 1L;

        public ScanJobDetails(String destination, int pages) {
            super(destination, pages);
        }
    }

    public static final class FaxJobDetails extends DestinationJobDetails {
        private static final long serialVersionUID = 1L;

        public FaxJobDetails(String destination, int pages) {
            super(destination, pages);
        }
    }

    /**
     * Copies, scans and faxes of one device transaction. Details with the same price line (copies)
     * or destination (scans and faxes) are merged into one entry.
     */
    public static final class JobDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Each list holds at most one entry per price line or destination, and every entry has a
         * positive page count; addCopyPages and removeDestination keep this by replacing immutable
         * entries rather than editing them.
         */
        private final List<CopyDetails> _copies = new ArrayList<CopyDetails>();
        private final List<ScanJobDetails> _scans = new ArrayList<ScanJobDetails>();
        private final List<FaxJobDetails> _faxes = new ArrayList<FaxJobDetails>();

        public JobDetails() {
        }

        /**
         * Shares the immutable entries rather than cloning them; the other instance's lists are
         * read without taking its lock.
         */
        public JobDetails(JobDetails other) {
            _copies.addAll(other._copies);
            _scans.addAll(other._scans);
            _faxes.addAll(other._faxes);
        }

        /**
         * Null-tolerant form: a null job counts as empty, matching jobsToServerFormat, which sends
         * an empty list for null.
         */
        public static boolean isEmpty(JobDetails job) {
            return job == null || job.isEmpty();
        }

        /**
         * Every stored entry has positive pages, so a zero total means all three lists are empty.
         */
        public synchronized boolean isEmpty() {
            return getTotalPages() == 0;
        }

        public synchronized void clear() {
            _copies.clear();
            _scans.clear();
            _faxes.clear();
        }

        /**
         * Returns a snapshot, so callers can iterate while another thread appends or subtracts.
         */
        public synchronized List<CopyDetails> getCopies() {
            return new ArrayList<CopyDetails>(_copies);
        }

        public synchronized List<ScanJobDetails> getScans() {
            return new ArrayList<ScanJobDetails>(_scans);
        }

        public synchronized List<FaxJobDetails> getFaxes() {
            return new ArrayList<FaxJobDetails>(_faxes);
        }

        /**
         * Sums across all three kinds; for example, copies of 3 and 2 pages at different price
         * lines plus a 4-page scan give 9.
         */
        public synchronized int getTotalPages() {
            int total = 0;
            for (CopyDetails c : _copies) {
                total += c.getPages();
            }
            for (ScanJobDetails s : _scans) {
                total += s.getPages();
            }
            for (FaxJobDetails f : _faxes) {
                total += f.getPages();
            }
            return total;
        }

        /**
         * Merges with any existing entry for an equal price line; appending 3 pages of A4 simplex
         * gray to an existing 2 leaves one entry of 5, now at the end of the list.
         */
        public synchronized void appendCopyDetails(CopyDetails copy) {
            addCopyPages(copy.getPriceLine(), copy.getPages());
        }

        /**
         * Adds the negated count: 5 minus 2 leaves an entry of 3, while 5 minus 5, or minus more,
         * removes the entry because the merged total is not positive.
         */
        public synchronized void subtractCopyDetails(CopyDetails copy) {
            addCopyPages(copy.getPriceLine(), -copy.getPages());
        }

        /**
         * Takes out the destination's current entry, adds the new pages and re-adds a single entry
         * at the list end if the sum is positive.
         */
        public synchronized void appendScanDetails(ScanJobDetails scan) {
            int pages = removeDestination(_scans, scan.getDestination()) + scan.getPages();
            if (pages > 0) {
                _scans.add(new ScanJobDetails(scan.getDestination(), pages));
            }
        }

        /**
         * Removing more pages than are recorded, for example 3 minus 5, drops the destination
         * instead of storing -2.
         */
        public synchronized void subtractScanDetails(ScanJobDetails scan) {
            int pages = removeDestination(_scans, scan.getDestination()) - scan.getPages();
            if (pages > 0) {
                _scans.add(new ScanJobDetails(scan.getDestination(), pages));
            }
        }

        /**
         * Same merge as for scans; a fax with zero or negative pages and no prior entry leaves the
         * list unchanged.
         */
        public synchronized void appendFaxDetails(FaxJobDetails fax) {
            int pages = removeDestination(_faxes, fax.getDestination()) + fax.getPages();
            if (pages > 0) {
                _faxes.add(new FaxJobDetails(fax.getDestination(), pages));
            }
        }

        /**
         * Folds the pages of every entry equal to the price line into the delta while removing
         * those entries, then stores one entry if the sum is positive; the iterator's remove is
         * needed to delete during the loop without a ConcurrentModificationException; callers
         * already hold the instance lock.
         */
        private void addCopyPages(PriceLine priceLine, int pages) {
            for (Iterator<CopyDetails> it = _copies.iterator(); it.hasNext(); ) {
                CopyDetails c = it.next();
                if (c.getPriceLine().equals(priceLine)) {
                    pages += c.getPages();
                    it.remove();
                }
            }
            if (pages > 0) {
                _copies.add(new CopyDetails(priceLine, pages));
            }
        }

        /**
         * Removes the entry for the destination and returns its pages (0 if none).
         */
        private static int removeDestination(List<? extends DestinationJobDetails> list, String destination) {
            int pages = 0;
            for (Iterator<? extends DestinationJobDetails> it = list.iterator(); it.hasNext(); ) {
                DestinationJobDetails d = it.next();
                // StringUtils.equals lets a null destination match a stored null destination, so
                // both merge like any other name.
                if (StringUtils.equals(d.getDestination(), destination)) {
                    pages += d.getPages();
                    it.remove();
                }
            }
            return pages;
        }

        /**
         * The server's job details list: ["COPY", paperSize, duplex, grayScale, pages],
         * ["SCAN", destination, pages] and ["FAX", destination, pages].
         */
        synchronized Vector<Vector<Object>> toServerFormat() {
            Vector<Vector<Object>> r = new Vector<Vector<Object>>();
            for (CopyDetails c : _copies) {
                Vector<Object> v = new Vector<Object>();
                v.add(JobType.COPY.toString());
                v.add(c.getPriceLine().getPaperSize());
                // Booleans and pages are boxed because the RPC parameter Vector holds objects.
                v.add(Boolean.valueOf(c.getPriceLine().isDuplex()));
                v.add(Boolean.valueOf(c.getPriceLine().isGrayScale()));
                v.add(Integer.valueOf(c.getPages()));
                r.add(v);
            }
            // Entries are sent in the order copies, then scans, then faxes, each list in its
            // current insertion order.
            addDestinations(r, JobType.SCAN, _scans);
            addDestinations(r, JobType.FAX, _faxes);
            return r;
        }

        private static void addDestinations(Vector<Vector<Object>> r, JobType type, List<? extends DestinationJobDetails> list) {
            for (DestinationJobDetails d : list) {
                Vector<Object> v = new Vector<Object>();
                v.add(type.toString());
                // trimToEmpty sends a null destination as an empty string and strips surrounding
                // spaces, so " Inbox " is sent as "Inbox".
                v.add(StringUtils.trimToEmpty(d.getDestination()));
                v.add(Integer.valueOf(d.getPages()));
                r.add(v);
            }
        }

        public synchronized String toString() {
            return new ToStringBuilder("JobDetails").append("copies", _copies).append("scans", _scans)
                    .append("faxes", _faxes).toString();
        }
    }

    /**
     * A per-page cost with an optional lower cost past a page limit (a negative limit turns that
     * off), as the server's scan and fax cost models work.
     */
    abstract static class PerPageCostModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private final double _costPerPage;
        private final int _volumePageLimit;
        private final double _volumeCostPerPage;

        /**
         * Reads three numeric entries from the server's map; each is cast to Number, so a missing
         * key fails with NullPointerException and a non-numeric value with ClassCastException.
         */
        PerPageCostModel(Map<String, Object> model) {
            _costPerPage = ((Number) model.get("costPerPage")).doubleValue();
            _volumePageLimit = ((Number) model.get("volumePageLimit")).intValue();
            _volumeCostPerPage = ((Number) model.get("volumeCostPerPage")).doubleValue();
        }

        /**
         * Example with cost 0.10, limit 10 and volume cost 0.05: 25 pages cost 10*0.10 + 15*0.05 =
         * 1.75, 8 pages cost 0.80, and exactly 10 pages still use the plain rate; with limit -1,
         * all 25 pages cost 2.50.
         */
        public double calculateCost(int pages) {
            if (_volumePageLimit >= 0 && pages > _volumePageLimit) {
                return _volumePageLimit * _costPerPage + (pages - _volumePageLimit) * _volumeCostPerPage;
            }
            return pages * _costPerPage;
        }

        public String toString() {
            return new ToStringBuilder(getClass().getName()).append("costPerPage", _costPerPage)
                    .append("volumePageLimit", _volumePageLimit).append("volumeCostPerPage", _volumeCostPerPage)
                    .toString();
        }
    }

    public static final class ScanCostModel extends PerPageCostModel {
        private static final long serialVersionUID = 1L;

        ScanCostModel(Map<String, Object> model) {
            super(model);
        }

        /**
         * Only the page count affects the cost; the destination is ignored.
         */
        public double calculateCost(ScanJobDetails scan) {
            return calculateCost(scan.getPages());
        }
    }

    public static final class FaxCostModel extends PerPageCostModel {
        private static final long serialVersionUID = 1L;

        FaxCostModel(Map<String, Object> model) {
            super(model);
        }

        public double calculateCost(FaxJobDetails fax) {
            return calculateCost(fax.getPages());
        }
    }

    /**
     * The result of beginDeviceTransaction. A negative availableCredit means unlimited credit.
     */
    public static final class DeviceTransactionDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * isSuccess compares against "SUCCESS" case-sensitively, so a null status counts as
         * failure.
         */
        public String status;
        public String statusMessage;
        public String transactionId;
        /**
         * balance and availableCredit stay 0.0 when beginDeviceTransaction finds no value in the
         * reply.
         */
        public double balance;
        public double availableCredit;
        public String userName;
        public String sharedAccountId;
        public String cardNumber;

        public boolean isSuccess() {
            return "SUCCESS".equals(status);
        }

        public String toString() {
            return new ToStringBuilder("DeviceTransactionDetails").append("status", status)
                    .append("statusMessage", statusMessage).append("transactionId", transactionId)
                    .append("balance", balance).append("availableCredit", availableCredit)
                    .append("userName", userName).append("sharedAccountId", sharedAccountId).toString();
        }
    }

    public static final class SharedAccount implements Serializable {
        private static final long serialVersionUID = 1L;

        public String sharedAccountId;
        public String parentName;
        public String subName;
        public boolean enabled;
        public String parentCode;
        public String subCode;
        public int subAccountCount;
        /** AI, NI, UCI or UCNI (always, never, user choice on/off). */
        public String invoiceOption;
        /** CO, CR or NC (optional, required, no comment). */
        public String commentOption;

        /**
         * Parses the server's info level 1 account list entry, or returns null for an empty one.
         */
        static SharedAccount fromServerFormat(List<?> v) {
            if (v == null || v.isEmpty()) {
                return null;
            }
            SharedAccount a = new SharedAccount();
            // Positional entries 0 to 8 are id, parent name, sub name, enabled, parent code, sub
            // code, sub account count, invoice option and comment option; a shorter non-empty list
            // throws IndexOutOfBoundsException.
            a.sharedAccountId = (String) v.get(0);
            a.parentName = (String) v.get(1);
            a.subName = (String) v.get(2);
            // Anything other than Boolean.TRUE, including null, reads as disabled.
            a.enabled = Boolean.TRUE.equals(v.get(3));
            a.parentCode = (String) v.get(4);
            a.subCode = (String) v.get(5);
            a.subAccountCount = ((Number) v.get(6)).intValue();
            a.invoiceOption = (String) v.get(7);
            a.commentOption = (String) v.get(8);
            return a;
        }

        /**
         * "Parent\Sub", or just the parent name for a top-level account.
         */
        public String getFullAccountName() {
            // Parent "Sales" with sub "East" gives Sales\East; a sub name that is null, empty or
            // only spaces gives just Sales.
            return StringUtils.isBlank(subName) ? parentName : parentName + "\\" + subName;
        }

        /**
         * A disabled account reads, for example, Sales\East (disabled).
         */
        public String getFullAccountNameWithDisabledIndicator() {
            return enabled ? getFullAccountName() : getFullAccountName() + " (disabled)";
        }

        public String toString() {
            return new ToStringBuilder("SharedAccount").append("sharedAccountId", sharedAccountId)
                    .append("name", getFullAccountName()).append("enabled", enabled).toString();
        }
    }

    public static final class UserDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        public String userName;
        public String fullName;
        public String emailAddress;
        public String cardNumber;
        public double balance;
        public boolean restricted;
        public double costMultiplier;
        public boolean canChargePersonal;
        public boolean canChargeSharedWithCode;
        public boolean canChargeSharedFromList;
        public boolean hasAdvancedAccountOptions;
        public boolean canColorCopy;
        public boolean hasScanActions;
        /** Blank when no account is charged automatically. */
        public String autoChargeToSharedWithId;
        /** Null when the user has no default shared account. */
        public SharedAccount defaultSharedAccount;

        /**
         * True if the user is offered any shared account choice, for example on print release.
         */
        public boolean hasAccountSelectionChoices() {
            return canChargeSharedWithCode || canChargeSharedFromList || hasAdvancedAccountOptions;
        }

        /**
         * True if the user must pick an account before copying: a shared-account choice exists and
         * no account is charged automatically.
         */
        public boolean hasCopyAccountSelectChoices() {
            // A user who may pick from a list but has an auto-charge account id such as "123" gets
            // false, because the account is already fixed.
            return StringUtils.isBlank(autoChargeToSharedWithId) && hasAccountSelectionChoices();
        }

        public String toString() {
            return new ToStringBuilder("UserDetails").append("userName", userName).append("balance", balance)
                    .append("restricted", restricted).append("canChargePersonal", canChargePersonal)
                    .append("canChargeSharedWithCode", canChargeSharedWithCode)
                    .append("canChargeSharedFromList", canChargeSharedFromList)
                    .append("autoChargeToSharedWithId", autoChargeToSharedWithId).toString();
        }
    }

    public static final class HeldPrintJob implements Serializable {
        private static final long serialVersionUID = 1L;

        public String printJobId;
        public String documentName;
        public int pages;
        public String formattedCost;
        public String clientMachine;
        public String printedByUser;
        public String printerName;
        public double cost;
        public Date time;

        public String toString() {
            return new ToStringBuilder("HeldPrintJob").append("printJobId", printJobId)
                    .append("documentName", documentName).append("pages", pages).toString();
        }
    }

    /**
     * The server's answer to an integrated scan start or data upload.
     */
    public static final class IntegratedScanResponse {
        private final String _status;
        private final String _message;
        private final String _scanJobId;

        IntegratedScanResponse(String status, String message, String scanJobId) {
            _status = status;
            _message = message;
            _scanJobId = scanJobId;
        }

        public String getStatus() {
            return _status;
        }

        public String getMessage() {
            return _message;
        }

        public String getScanJobId() {
            return _scanJobId;
        }

        /**
         * Anything other than exactly "SUCCESS" counts as an error, including null and
         * "CANCELLED".
         */
        public boolean isErrorStatus() {
            return !"SUCCESS".equals(_status);
        }

        public String toString() {
            return new ToStringBuilder("IntegratedScanResponse").append("status", _status)
                    .append("message", _message).append("scanJobId", _scanJobId).toString();
        }
    }

    /**
     * Target of every RPC client the factory creates for this instance; duplicate passes the same
     * host and port on.
     */
    private final String _host;
    private final int _port;
    private final RpcConnectionClientFactory _rpcConnectionClientFactory;
    private final RestConnectionClient _restConnectionClient;

    /**
     * Created lazily in execute and cleared by close; both are synchronized, so this field is only
     * touched under the instance lock.
     */
    private RpcConnectionClient _rpcClient;
    /**
     * volatile because registration writes these ids outside the lock, while duplicate,
     * getDeviceId and other threads read them without it.
     */
    private volatile String _sessionId;
    private volatile String _deviceId;

    public ServerConnection(String host, int port, RpcConnectionClientFactory rpcConnectionClientFactory,
                            RestConnectionClient restConnectionClient) {
        _host = host;
        _port = port;
        _rpcConnectionClientFactory = rpcConnectionClientFactory;
        _restConnectionClient = restConnectionClient;
    }

    /**
     * For callers with no REST port of their own: REST calls go over plain HTTP once a port is set.
     */
    public ServerConnection(String host, int port, RpcConnectionClientFactory rpcConnectionClientFactory,
                            int timeoutMillis) {
        this(host, port, rpcConnectionClientFactory, RestConnectionClient.createHttpClient(host, timeoutMillis));
    }

    /**
     * A second connection with the same session and device, for use on another thread.
     */
    public ServerConnection duplicate() {
        // The copy has no RPC client until its first call, so it uses its own socket and lock; the
        // REST client object is shared, not copied.
        ServerConnection c = new ServerConnection(_host, _port, _rpcConnectionClientFactory, _restConnectionClient);
        c._sessionId = _sessionId;
        c._deviceId = _deviceId;
        return c;
    }

    /**
     * With no client open this does nothing; the session and device ids are kept, and the next
     * execute opens a new client.
     */
    public synchronized void close() {
        if (_rpcClient != null) {
            _rpcClient.close();
            _rpcClient = null;
        }
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public RestConnectionClient getRestConnectionClient() {
        return _restConnectionClient;
    }

    /**
     * These REST accessors delegate to the shared REST client, so a port set here is also seen by
     * any duplicate.
     */
    public boolean hasRestPortNumber() {
        return _restConnectionClient.hasPortNumber();
    }

    public void setRestPort(int port) {
        _restConnectionClient.setPort(port);
    }

    public int getScanningPortNumber() {
        return _restConnectionClient.getPort();
    }

    public boolean isScanningEndpointReachable() {
        return _restConnectionClient.isEndpointReachable();
    }

    // ---------------------------------------------------------------------
    // Registration and configuration
    // ---------------------------------------------------------------------

    public Hashtable<String, Object> registerDevice(String deviceName, String deviceType) {
        // Always opens a fresh session first, so registering again replaces _sessionId before the
        // device is registered under it.
        beginSession();
        return storeDeviceId((Hashtable<String, Object>) execute("registerDevice",
                params(_sessionId, deviceName, deviceType, "")));
    }

    public Hashtable<String, Object> registerDeviceWithCapabilities(String deviceName, String deviceType,
                                                                    Hashtable capabilities) {
        beginSession();
        return storeDeviceId((Hashtable<String, Object>) execute("registerDeviceWithCapabilities",
                params(_sessionId, deviceName, deviceType, capabilities)));
    }

    /**
     * _sessionId is assigned only when the call returns; if execute throws, the previous session
     * id is kept.
     */
    private void beginSession() {
        _sessionId = (String) execute("beginSession",
                params(VENDOR_ID, VENDOR_KEY, Integer.valueOf(PROTOCOL_VERSION)));
    }

    private Hashtable<String, Object> storeDeviceId(Hashtable<String, Object> result) {
        // A missing or blank deviceId leaves any earlier id in place; the server's map is returned
        // unchanged either way.
        String deviceId = (String) result.get("deviceId");
        if (StringUtils.isNotBlank(deviceId)) {
            _deviceId = deviceId;
        }
        return result;
    }

    public Hashtable<String, Object> getAllGlobalConfig() {
        // Global config needs only the session; the [name, value] pair list is flattened into a
        // map by toMap.
        return toMap((List) execute("getAllGlobalConfig", params(_sessionId)));
    }

    public Hashtable<String, String> getAllDeviceConfig() {
        return toMap((List) execute("getAllDeviceConfig", params(_sessionId, _deviceId)));
    }

    /**
     * toPairs sends every value through String.valueOf, so 5 is sent as "5" and null as "null".
     */
    public boolean setDeviceConfigs(Map<String, ?> configs) {
        return ((Boolean) execute("setDeviceConfigs", params(_sessionId, _deviceId, toPairs(configs)))).booleanValue();
    }

    public Hashtable<String, String> getAllDeviceMessages() {
        return toMap((List) execute("getAllDeviceMessages", params(_sessionId, _deviceId)));
    }

    public boolean setDeviceMessages(Map<String, ?> messages) {
        return ((Boolean) execute("setDeviceMessages", params(_sessionId, _deviceId, toPairs(messages)))).booleanValue();
    }

    public boolean setUserLocale(String locale) {
        return ((Boolean) execute("setUserLocale", params(_sessionId, _deviceId, locale))).booleanValue();
    }

    /**
     * Returns the time the device config was last changed on the server, so the caller can tell
     * when to reload it.
     */
    public String updateDeviceStatus(boolean inUse, boolean inError, boolean remoteLogging, String description) {
        Hashtable<String, Object> status = new Hashtable<String, Object>();
        status.put("in-use", Boolean.valueOf(inUse));
        status.put("in-error", Boolean.valueOf(inError));
        status.put("remote-logging", Boolean.valueOf(remoteLogging));
        // trimToEmpty turns a null description into an empty string and strips spaces, so " Jammed
        // " is sent as "Jammed".
        status.put("status-description", StringUtils.trimToEmpty(description));
        return (String) execute("updateDeviceStatus", params(_sessionId, _deviceId, status));
    }

    /**
     * Overload with remote logging turned off.
     */
    public String updateDeviceStatus(boolean inUse, boolean inError, String description) {
        return updateDeviceStatus(inUse, inError, false, description);
    }

    public boolean writeApplicationLog(String level, String message) {
        return ((Boolean) execute("writeApplicationLog", params(_sessionId, _deviceId, level, message))).booleanValue();
    }

    // ---------------------------------------------------------------------
    // Users
    // ---------------------------------------------------------------------

    public Hashtable<String, Object> authenticateUserWithPassword(String userName, String password) {
        return (Hashtable<String, Object>) execute("authenticateUserWithPassword",
                params(_sessionId, _deviceId, userName, password, Integer.valueOf(NO_ENCRYPTION)));
    }

    public Hashtable<String, Object> authenticateUserWithCard(String cardNumber, String pin) {
        // The server method name differs from this Java name: it calls authenticateUserWithCardNo,
        // and the ID variant below calls authenticateUserWithIDNo.
        return (Hashtable<String, Object>) execute("authenticateUserWithCardNo",
                params(_sessionId, _deviceId, cardNumber, pin, Integer.valueOf(NO_ENCRYPTION)));
    }

    public Hashtable<String, Object> authenticateUserWithID(String idNumber, String pin) {
        return (Hashtable<String, Object>) execute("authenticateUserWithIDNo",
                params(_sessionId, _deviceId, idNumber, pin, Integer.valueOf(NO_ENCRYPTION)));
    }

    /**
     * Logs in the device's configured auto-login user.
     */
    public Hashtable<String, Object> authenticateAutoLogin() {
        // Returns the server's reply map unparsed; callers read its keys themselves, as with the
        // other authenticate calls.
        return (Hashtable<String, Object>) execute("authenticateAsAutoLogin", params(_sessionId, _deviceId));
    }

    /**
     * Returns the status name, for example SUCCESS.
     */
    public String associateCardNoWithUserWithPassword(String userName, String password, String cardNumber) {
        return (String) execute("associateCardNoWithUserWithPassword",
                params(_sessionId, _deviceId, userName, password, cardNumber, Integer.valueOf(NO_ENCRYPTION)));
    }

    public Hashtable<String, String> resetUserCardPin(String cardNumber, String newPin) {
        return (Hashtable<String, String>) execute("resetUserCardPin",
                params(_sessionId, _deviceId, cardNumber, newPin, Integer.valueOf(NO_ENCRYPTION)));
    }

    public Hashtable<String, String> resetUserIDPin(String idNumber, String newPin) {
        return (Hashtable<String, String>) execute("resetUserIDPin",
                params(_sessionId, _deviceId, idNumber, newPin, Integer.valueOf(NO_ENCRYPTION)));
    }

    public UserDetails getUserDetails(String userName) {
        // Numeric fields are cast to Number and throw if absent, while flags read false when
        // absent or not Boolean.TRUE.
        Map<String, Object> r = (Map<String, Object>) execute("getUserDetails",
                params(_sessionId, _deviceId, userName, Integer.valueOf(INFO_LEVEL)));
        UserDetails ud = new UserDetails();
        // The user name is taken from the argument, not from the reply.
        ud.userName = userName;
        ud.fullName = (String) r.get("fullName");
        ud.emailAddress = (String) r.get("emailAddress");
        ud.balance = ((Number) r.get("balance")).doubleValue();
        ud.restricted = Boolean.TRUE.equals(r.get("restricted"));
        ud.costMultiplier = ((Number) r.get("costMultiplier")).doubleValue();
        ud.canChargePersonal = Boolean.TRUE.equals(r.get("canChargePersonal"));
        ud.canChargeSharedWithCode = Boolean.TRUE.equals(r.get("canChargeSharedWithCode"));
        ud.canChargeSharedFromList = Boolean.TRUE.equals(r.get("canChargeSharedFromList"));
        ud.hasAdvancedAccountOptions = Boolean.TRUE.equals(r.get("hasAdvancedAccountOptions"));
        ud.canColorCopy = Boolean.TRUE.equals(r.get("canColorCopy"));
        ud.hasScanActions = Boolean.TRUE.equals(r.get("hasScanActions"));
        ud.autoChargeToSharedWithId = StringUtils.trimToEmpty((String) r.get("autoChargeToSharedWithId"));
        // [id, parent name, sub name], or empty
        List<?> def = (List<?>) r.get("defaultSharedAccount");
        // The default account is kept only when the list has at least three entries; it is marked
        // enabled, and its codes, count and options stay null or zero because this short form does
        // not carry them.
        if (def != null && def.size() >= 3) {
            SharedAccount a = new SharedAccount();
            a.sharedAccountId = (String) def.get(0);
            a.parentName = (String) def.get(1);
            a.subName = (String) def.get(2);
            a.enabled = true;
            ud.defaultSharedAccount = a;
        }
        return ud;
    }

    // ---------------------------------------------------------------------
    // Shared accounts
    // ---------------------------------------------------------------------

    public List<SharedAccount> getUserSharedAccounts(String userName, boolean parentsOnly, int offset, int limit) {
        // toAccounts drops entries that arrive as empty lists, so the result can hold fewer
        // accounts than the server sent.
        return toAccounts((List) execute("getUserSharedAccounts", params(_sessionId, _deviceId, userName,
                Boolean.valueOf(parentsOnly), Integer.valueOf(INFO_LEVEL), Integer.valueOf(offset), Integer.valueOf(limit))));
    }

    public List<SharedAccount> searchUserSharedAccounts(String userName, boolean parentsOnly, String search,
                                                        boolean startsWith, int offset, int limit) {
        return toAccounts((List) execute("searchUserSharedAccountsByName", params(_sessionId, _deviceId, userName,
                Boolean.valueOf(parentsOnly), search, Boolean.valueOf(startsWith), Integer.valueOf(INFO_LEVEL),
                Integer.valueOf(offset), Integer.valueOf(limit))));
    }

    /**
     * Returns null if there is no such account.
     */
    public SharedAccount getSharedAccountById(String userName, String sharedAccountId) {
        // Unlike the other account calls, this parameter list carries no device id.
        return SharedAccount.fromServerFormat((List) execute("getSharedAccountById",
                params(_sessionId, userName, sharedAccountId, Integer.valueOf(INFO_LEVEL))));
    }

    /**
     * Looks the account up by its full code, for example "parent-code-sub-code". Returns null if
     * there is no such account.
     */
    public SharedAccount getSharedAccountByFullCode(String userName, String code) {
        return SharedAccount.fromServerFormat((List) execute("getSharedAccountByFullCode",
                params(_sessionId, _deviceId, userName, code, Integer.valueOf(INFO_LEVEL))));
    }

    private static List<SharedAccount> toAccounts(List<?> list) {
        List<SharedAccount> r = new ArrayList<SharedAccount>(list.size());
        for (Object o : list) {
            SharedAccount a = SharedAccount.fromServerFormat((List<?>) o);
            if (a != null) {
                r.add(a);
            }
        }
        return r;
    }

    // ---------------------------------------------------------------------
    // Device transactions and costs
    // ---------------------------------------------------------------------

    /**
     * A blank shared account id charges the user's personal account.
     */
    public DeviceTransactionDetails beginDeviceTransaction(String userName, String sharedAccountId) {
        // A null shared account id is sent as an empty string, but the returned details keep the
        // caller's value as given.
        Map<String, Object> r = (Map<String, Object>) execute("beginDeviceTransaction",
                params(_sessionId, _deviceId, userName, StringUtils.trimToEmpty(sharedAccountId)));
        DeviceTransactionDetails t = new DeviceTransactionDetails();
        t.status = (String) r.get("status");
        t.statusMessage = (String) r.get("statusMessage");
        t.transactionId = (String) r.get("transactionId");
        // Each amount is read only when the reply has it; otherwise it stays 0.0.
        if (r.get("balance") != null) {
            t.balance = ((Number) r.get("balance")).doubleValue();
        }
        if (r.get("availableCredit") != null) {
            t.availableCredit = ((Number) r.get("availableCredit")).doubleValue();
        }
        t.userName = userName;
        t.sharedAccountId = sharedAccountId;
        return t;
    }

    /**
     * A negative cost override lets the server work the cost out. A null invoiced leaves the
     * account's own setting.
     */
    public boolean completeDeviceTransaction(String transactionId, double costOverride, JobDetails job,
                                             String comment, Boolean invoiced) {
        // A null job is sent as an empty detail list, the comment is trimmed, and invoiced goes as
        // Y, N or an empty string.
        return ((Boolean) execute("completeDeviceTransaction", params(_sessionId, _deviceId, transactionId,
                Double.valueOf(costOverride), jobsToServerFormat(job), StringUtils.trimToEmpty(comment),
                invoicedToString(invoiced)))).booleanValue();
    }

    /**
     * Records work done while offline, against the card it was done with.
     */
    public boolean logDeviceTransaction(Date date, String cardNumber, String pin, double costOverride, JobDetails job,
                                        String comment, Boolean invoiced) {
        // Same job, comment and invoiced encoding as completeDeviceTransaction, but keyed by date,
        // card number and PIN instead of a transaction id.
        return ((Boolean) execute("logDeviceTransaction", params(_sessionId, _deviceId, date, cardNumber, pin,
                Double.valueOf(costOverride), jobsToServerFormat(job), StringUtils.trimToEmpty(comment),
                invoicedToString(invoiced)))).booleanValue();
    }

    private static Vector<Vector<Object>> jobsToServerFormat(JobDetails job) {
        // Lets callers pass null for a transaction with no recorded work.
        return job == null ? new Vector<Vector<Object>>() : job.toServerFormat();
    }

    private static String invoicedToString(Boolean invoiced) {
        // Three-way mapping: null gives "", TRUE gives "Y" and FALSE gives "N".
        return invoiced == null ? "" : invoiced.booleanValue() ? "Y" : "N";
    }

    public double calculateCopierPageCost(String userName, String paperSize, boolean grayScale, boolean duplex) {
        // This call sends grayScale before duplex, the reverse of the entry order in
        // calculateCopierPageCosts.
        return ((Number) execute("calculateCopierPageCost", params(_sessionId, _deviceId, userName, paperSize,
                Boolean.valueOf(grayScale), Boolean.valueOf(duplex)))).doubleValue();
    }

    /**
     * Returns the page cost (Double) of each price line, for the account of the active
     * transaction.
     */
    public Map<PriceLine, Double> calculateCopierPageCosts(String userName, Collection<PriceLine> priceLines) {
        Vector<Vector<Object>> configs = new Vector<Vector<Object>>();
        for (PriceLine pl : priceLines) {
            Vector<Object> v = new Vector<Object>();
            v.add(pl.getPaperSize());
            v.add(Boolean.valueOf(pl.isDuplex()));
            v.add(Boolean.valueOf(pl.isGrayScale()));
            configs.add(v);
        }
        // Each request entry is [paperSize, duplex, grayScale], matching the first three elements
        // the loop below reads back.
        List<?> r = (List<?>) execute("calculateCopierPageCosts", params(_sessionId, _deviceId, userName, configs));
        // Each reply entry is the request entry with the cost appended.
        Map<PriceLine, Double> costs = new Hashtable<PriceLine, Double>();
        // Keys are rebuilt from the reply; PriceLine has value equality, so callers can look costs
        // up with their own instances, and duplicate input lines collapse into one map entry.
        for (Object o : r) {
            List<?> v = (List<?>) o;
            costs.put(new PriceLine((String) v.get(0), Boolean.TRUE.equals(v.get(1)), Boolean.TRUE.equals(v.get(2))),
                    Double.valueOf(((Number) v.get(3)).doubleValue()));
        }
        return costs;
    }

    public ScanCostModel getScanCostModel(String userName) {
        // The reply map goes straight to the PerPageCostModel constructor, which needs
        // costPerPage, volumePageLimit and volumeCostPerPage to be present.
        return new ScanCostModel((Map<String, Object>) execute("getScanCostModel",
                params(_sessionId, _deviceId, userName)));
    }

    public FaxCostModel getFaxCostModel(String userName) {
        return new FaxCostModel((Map<String, Object>) execute("getFaxCostModel",
                params(_sessionId, _deviceId, userName)));
    }

    // ---------------------------------------------------------------------
    // Held print jobs
    // ---------------------------------------------------------------------

    /**
     * Offset and limit of -1 return all jobs.
     */
    public List<HeldPrintJob> getUserReleaseStationJobs(String userName, int offset, int limit) {
        // Each reply entry is positional, from 0 to 8; a short entry throws
        // IndexOutOfBoundsException.
        List<?> r = (List<?>) execute("getUserReleaseStationJobs", params(_sessionId, _deviceId, userName,
                Integer.valueOf(INFO_LEVEL), Integer.valueOf(offset), Integer.valueOf(limit)));
        List<HeldPrintJob> jobs = new ArrayList<HeldPrintJob>(r.size());
        for (Object o : r) {
            List<?> v = (List<?>) o;
            HeldPrintJob j = new HeldPrintJob();
            // String.valueOf accepts a numeric id too, so 1024 becomes "1024".
            j.printJobId = String.valueOf(v.get(0));
            j.documentName = (String) v.get(1);
            j.pages = ((Number) v.get(2)).intValue();
            j.formattedCost = (String) v.get(3);
            j.clientMachine = (String) v.get(4);
            j.printedByUser = (String) v.get(5);
            j.printerName = (String) v.get(6);
            j.cost = ((Number) v.get(7)).doubleValue();
            j.time = (Date) v.get(8);
            jobs.add(j);
        }
        return jobs;
    }

    public Hashtable<String, Object> releaseReleaseStationJob(String userName, String printJobId) {
        // The release reply is returned unparsed, as the server sent it.
        return (Hashtable<String, Object>) execute("releaseReleaseStationJob",
                params(_sessionId, _deviceId, userName, printJobId));
    }

    public Hashtable<String, Object> releaseAllReleaseStationJobs(String userName) {
        return (Hashtable<String, Object>) execute("releaseAllReleaseStationJobs",
                params(_sessionId, _deviceId, userName));
    }

    public boolean cancelReleaseStationJob(String userName, String printJobId) {
        return ((Boolean) execute("cancelReleaseStationJob",
                params(_sessionId, _deviceId, userName, printJobId))).booleanValue();
    }

    // ---------------------------------------------------------------------
    // Integrated scanning
    // ---------------------------------------------------------------------

    /**
     * Returns the user's scan actions (ScanAction, without fields or settings).
     */
    public List<ScanAction> getIntegratedScanActions(String userName, String sharedAccountId) {
        Map<String, Object> r = (Map<String, Object>) execute("getIntegratedScanActions",
                params(_sessionId, _deviceId, userName, StringUtils.trimToEmpty(sharedAccountId)));
        List<ScanAction> actions = new ArrayList<ScanAction>();
        // A reply without scanActions yields an empty list rather than null.
        List<?> list = (List<?>) r.get("scanActions");
        if (list != null) {
            for (Object o : list) {
                actions.add(toScanAction((Map<String, Object>) o));
            }
        }
        return actions;
    }

    /**
     * Returns the scan action with its fields and settings, or null if the server has none.
     */
    public ScanAction getIntegratedScanActionDetails(String userName, String sharedAccountId, String scanActionId) {
        Map<String, Object> r = (Map<String, Object>) execute("getIntegratedScanActionDetails",
                params(_sessionId, _deviceId, userName, StringUtils.trimToEmpty(sharedAccountId), scanActionId));
        Map<String, Object> a = (Map<String, Object>) r.get("scanAction");
        if (a == null) {
            return null;
        }
        ScanAction action = toScanAction(a);
        List<?> fields = (List<?>) a.get("fields");
        if (fields != null) {
            for (Object f : fields) {
                // Fields are added in the server's order, each built from its raw map.
                action.addField(new ScanActionField((Map) f));
            }
        }
        // The raw settings map is kept as the server sent it and is null when the reply has none.
        action.settings = (Map) a.get("settings");
        return action;
    }

    private static ScanAction toScanAction(Map<String, Object> a) {
        ScanAction action = new ScanAction();
        action.id = (String) a.get("id");
        action.type = (String) a.get("type");
        action.label = (String) a.get("label");
        // The server key is isEnabled; a missing value reads as disabled.
        action.enabled = Boolean.TRUE.equals(a.get("isEnabled"));
        return action;
    }

    /**
     * Registers a scan job about to start. The response carries the new scan job id.
     */
    public IntegratedScanResponse integratedScanJobStarted(String userName, String sharedAccountId, String scanActionId,
                                                           List fields, Map settings) {
        Hashtable<String, Object> userParams = new Hashtable<String, Object>();
        // Copies fields and settings into Vector and Hashtable; a null fields or settings argument
        // throws NullPointerException here, before any call is made.
        userParams.put("fields", new Vector(fields));
        userParams.put("settings", new Hashtable(settings));
        Map<String, Object> r = (Map<String, Object>) execute("integratedScanJobStarted", params(_sessionId, _deviceId,
                userName, StringUtils.trimToEmpty(sharedAccountId), scanActionId, userParams));
        return new IntegratedScanResponse((String) r.get("status"), (String) r.get("statusMessage"),
                (String) r.get("scanJobId"));
    }

    /**
     * status is SUCCESS, ERROR or CANCELLED.
     */
    public boolean integratedScanJobCompleted(String scanJobId, String status, String message) {
        return ((Boolean) execute("integratedScanJobCompleted", params(_sessionId, _deviceId, scanJobId, status,
                StringUtils.trimToEmpty(message)))).booleanValue();
    }

    /**
     * Uploads the scanned file of the job over the REST connection.
     */
    public IntegratedScanResponse streamIntegratedScanData(String scanJobId, InputStream data, long length) {
        JSONObject r;
        try {
            // The path is the service prefix, then the device id, a slash and the scan job id, for
            // example device/scan-file/stream/D1/42 for device D1 and job 42.
            r = _restConnectionClient.streamData(SCAN_STREAM_SERVICE + _deviceId + "/" + scanJobId, data, length);
        } catch (IOException e) {
            // Wrapped like execute's failures, so isNetworkError reports true; unlike execute,
            // nothing is closed here.
            throw new ConnectionException("Failed to upload scan data: " + e.getMessage(), e);
        }
        // A null reply becomes an ERROR response instead of an exception.
        if (r == null) {
            return new IntegratedScanResponse("ERROR", "No response from server", scanJobId);
        }
        // A missing or false success flag reads as an error, with errorMsg as the message, or an
        // empty string when the reply has no errorMsg.
        return r.optBoolean("success")
                ? new IntegratedScanResponse("SUCCESS", "", scanJobId)
                : new IntegratedScanResponse("ERROR", r.optString("errorMsg"), scanJobId);
    }

    // ---------------------------------------------------------------------
    // RPC helpers
    // ---------------------------------------------------------------------

    private static Vector<Object> params(Object... values) {
        // Keeps the argument order, which the server reads positionally; null arguments are added
        // as null elements.
        Vector<Object> v = new Vector<Object>(values.length);
        for (Object o : values) {
            v.add(o);
        }
        return v;
    }

    /**
     * Calls the method of the server's external device API. A transport failure closes the
     * client, so the next call opens a new one.
     */
    private synchronized Object execute(String method, Vector<Object> params) {
        if (logger.isDebugEnabled()) {
            logger.debug("Calling " + method);
        }
        try {
            // The client is created on first use and again after a failure has closed it.
            if (_rpcClient == null) {
                _rpcClient = _rpcConnectionClientFactory.create(_host, _port);
            }
            // The method name becomes fully qualified here, for example
            // "extDeviceAPI.getUserDetails".
            return _rpcClient.execute(HANDLER + method, params);
        } catch (IOException e) {
            // close() re-enters the lock this thread already holds; only IOExceptions are wrapped,
            // so other exceptions from the client pass through with the client left open.
            close();
            throw new ConnectionException("Failed to call " + method + " on " + _host + ":" + _port + ". "
                    + e.getMessage(), e);
        }
    }

    /**
     * [[name, value], ...] from the server to a map.
     */
    private static Hashtable toMap(List<?> pairs) {
        Hashtable r = new Hashtable();
        // A later pair with the same name overwrites an earlier one; Hashtable throws
        // NullPointerException for a null name or value.
        for (Object o : pairs) {
            List<?> pair = (List<?>) o;
            r.put(pair.get(0), pair.get(1));
        }
        return r;
    }

    private static Vector<Vector<String>> toPairs(Map<String, ?> map) {
        Vector<Vector<String>> r = new Vector<Vector<String>>(map.size());
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Vector<String> pair = new Vector<String>(2);
            pair.add(e.getKey());
            // String.valueOf turns a null value into "null" and other values into their toString
            // text.
            pair.add(String.valueOf(e.getValue()));
            r.add(pair);
        }
        return r;
    }
}
