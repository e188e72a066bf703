/*
 * Configures an RF IDeas Ethernet card reader over HTTP so that it sends card reads to this
 * server, then keeps that configuration in place. start asks the device for its own IP on the
 * calling thread and runs run on a new thread. That thread retries configureHost until it
 * succeeds, registers the listener with WebNetworkCardReaderManager under the device IP, and then
 * checks the device settings every 30 seconds, rewriting them when they drift. stop interrupts the
 * worker, unregisters the listener and sets the flag that ends both loops; once stopped, the
 * helper cannot be started again.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web.rfideas;

import biz.brarorex.pcng.ext.device.netcardreader.CardReaderListener;
import biz.brarorex.pcng.ext.device.netcardreader.CardReaderStatus;
import biz.brarorex.pcng.ext.device.netcardreader.NetworkCardReaderHelperAsync;
import biz.brarorex.pcng.ext.device.netcardreader.web.WebNetworkCardReaderManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfIdeasWebNetworkCardReaderHelperAsync implements NetworkCardReaderHelperAsync {

    /**
     * These values are posted to the device's comm_mode and ssl form fields and are expected back
     * when the settings are validated.
     */
    private final static int CLIENT_MODE = 0;
    private final static int ENABLED = 1;
    /**
     * Both strings are posted verbatim as init_str and data_str and later compared character for
     * character with what the device reports. If either is changed, readers holding the old text
     * fail their next check and are rewritten.
     */
    private final static String INIT_STR = "/api/rfideas241/initReader?csn=$1&bits=$a&mac=$2&luid=$3&seq=$4&ip=$5&devmac=$6&devip=$7&rdr=$8";
    private final static String DATA_STR = "/api/rfideas241/cardRead?csn=$1&bits=$a&mac=$2&luid=$3&seq=$4&ip=$5&devmac=$6&devip=$7&rdr=$8";

    private static final Logger logger = LoggerFactory.getLogger(RfIdeasWebNetworkCardReaderHelperAsync.class);

    private final String _host;
    private final CardReaderListener _listener;

    private final ConfigManager _configManager;
    private final ServerConfig _serverConfig;
    private final WebNetworkCardReaderManager _webNetworkCardReaderManager;

    private final OkHttpClient _client;
    private final ObjectMapper _objectMapper;

    /**
     * _thread and _stopped are guarded by this object's monitor: stop and isStopped are
     * synchronized, so the worker sees a flag set from another thread.
     */
    private Thread _thread;
    private boolean _stopped;

    /**
     * Volatile because the worker replaces it while getStatus is called from other threads; each
     * update swaps in a whole new object.
     */
    private volatile CardReaderStatus _status;
    /**
     * Holds the device's self-reported IP, set by start. Listener registration and removal use
     * this value rather than _host, which may be a hostname or carry a port.
     */
    private String _ipAddress;

    public RfIdeasWebNetworkCardReaderHelperAsync(ConfigManager configManager, WebNetworkCardReaderManager webNetworkCardReaderManager,
                                                  String host, CardReaderListener listener) {
        Preconditions.checkArgument(configManager != null);
        Preconditions.checkArgument(webNetworkCardReaderManager != null);
        Preconditions.checkArgument(host != null);
        Preconditions.checkArgument(listener != null);

        _configManager = configManager;
        _webNetworkCardReaderManager = webNetworkCardReaderManager;
        _serverConfig = ServerConfig.getInstance();

        _client = new OkHttpClient();
        // Device replies carry more fields than the small data classes declare; disabling this
        // lets Jackson ignore those fields instead of failing the parse.
        _objectMapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        _host = host;
        _listener = listener;

        _status = new CardReaderStatus(false, "", "Starting ...", null);
    }

    @Override
    public synchronized void start() {
        if (isStopped())
            throw new IllegalStateException("Cannot start async helper.  It's already been stopped.");

        // This HTTP call runs on the caller's thread while the monitor is held. An IOException
        // yields null, and the helper then stops itself.
        _ipAddress = getIPAddressOfNetworkCardReader();
        if (StringUtils.isEmpty(_ipAddress)) {
            logger.error("Could not resolve IP address of the RfIdeas Ethernet 241, stopping the network card reader device.");
            // After this self-stop, any later call to start throws IllegalStateException.
            stop();
        } else {
            _thread = Runnables.startInDaemonThread("rfideas-web-net-card-reader-" + _host, this::run);
        }
    }

    @Override
    public void run() {
        logger.debug("Starting thread to listen for Web Network card reads.");

        // Attempt to connect to host as part of startup sequence
        while (!isStopped()) {
            // Returns false if not successful then we re-try
            if (tryConfigureHost()) {
                break;
            }
        }

        // Setup the listener so we receive card read events
        synchronized (this) {
            // Checking and adding under the same lock as stop means stop cannot run between them,
            // so a stopped helper never leaves a listener registered.
            if (!isStopped())
                _webNetworkCardReaderManager.addCardReadListener(_ipAddress, _listener);
        }

        // Host is configured, now periodically check it is still active / configured consistently
        // Each check waits 30 seconds to reduce hammering the device
        while (!isStopped())
            tryCheckAndReConfigHost();

        // Clear status so we don't send error+
        _status = new CardReaderStatus(false, "", "Stopped.", null);
    }

    @Override
    public synchronized void stop() {
        logger.debug("Stop requested for Web Network Card Reader (host: {}). Stopping...", _host);

        if (_thread != null) {
            // The interrupt wakes the worker from Thread.sleep. tryCommunicateWithHost catches the
            // resulting InterruptedException, records an error and pauses 5 seconds before the
            // loop sees the stopped flag.
            _thread.interrupt();
        }

        // This is empty when start could not resolve the IP, in which case no listener was ever
        // added.
        if (!StringUtils.isEmpty(_ipAddress)) {
            _webNetworkCardReaderManager.removeCardReadListener(_ipAddress);
        }

        // Clear status so we don't send error+
        _status = new CardReaderStatus(false, "", "Stopped.", null);

        _stopped = true;

        logger.debug("Successfully stopped Web Network Card Reader for host: {}", _host);
    }

    @Override
    public CardReaderStatus getStatus() {
        return _status;
    }

    @Override
    public Optional<String> getReaderName() {
        return Optional.of("RF IDeas (Client Mode)");
    }

    @Override
    public void loginSuccessful(int jobsReleased) throws IOException {
        logger.debug("Notified of successful login with {} jobs released", jobsReleased);
        // Not required
    }

    @Override
    public void loginNoJobsAvailable() throws IOException {
        logger.debug("Notified of successful login with no jobs released");
        // Not required
    }

    @Override
    public void loginFailed() throws IOException {
        logger.debug("Notified of failed login with jobs released");
        // Not required
    }

    /**
     * Returns false after any failure, once an error status is set and a 5 second pause has
     * passed, so run's first loop retries after that pause.
     */
    private boolean tryConfigureHost() {
        String cfgErrMsg = "Error starting RFIDeas Client Mode card reader. Retrying... Error: ";
        Callable<Void> configHost = () -> {configureHost(); return null;};
        return tryCommunicateWithHost(configHost, cfgErrMsg);
    }

    private void tryCheckAndReConfigHost() {
        String comErrMsg = "Error communicating with card reader. Reconnecting... Error: ";

        // A mismatch sets an interim status and rewrites the device. In either case the status
        // then reads connected and the thread waits 30 seconds before the next check. An exception
        // skips both steps and leaves the error status set by tryCommunicateWithHost.
        Callable<Void> checkAndReConfigHostIfNeeded = () -> {
            if (!validateHostConfig()) {
                _status = new CardReaderStatus(false, "", "Error RFIDeas config is incorrect. Reconfiguring...", null);
                configureHost();
            }
            _status = new CardReaderStatus(true, "RFIDeas: Client Mode", "", null);
            Thread.sleep(30000);
            return null;
        };

        tryCommunicateWithHost(checkAndReConfigHostIfNeeded, comErrMsg);
    }

    /**
     * Executes functional code and returns true if successful
     */
    private boolean tryCommunicateWithHost(Callable<Void> code, String baseErrMsg) {
        // Catch order matters: UnknownHostException is an IOException and must come before the
        // general Exception branch. IllegalArgumentException comes from HostAndPort parsing the
        // host string.
        try {
            code.call();
            return true;
        } catch (UnknownHostException e) {
            setErrorStatusAndSleep(baseErrMsg + "Could not find host: " + _host, e, 5000);
        } catch (IllegalArgumentException e) {
            setErrorStatusAndSleep(baseErrMsg + "Could not parse HostName / IP: " + _host, e, 5000);
        } catch (Exception e) {
            setErrorStatusAndSleep(baseErrMsg + e.getMessage(), e, 5000);
        } catch (Throwable t) {
            // Errors that are not Exceptions cannot be stored in the status, so the Throwable is
            // logged separately.
            setErrorStatusAndSleep(baseErrMsg + "Unexpected error occurred when configuring", null, 5000);
            logger.error("Unexpected error occurred when configuring", t);
        }
        return false;
    }

    private void configureHost() throws IOException, InterruptedException {
        logger.debug("Configuring Network Card Reader at: {}", _host);
        updateHostConfig();

        // Make sure the update works otherwise try it again
        Thread.sleep(1000);
        // There is no attempt limit: post and check repeat at one second intervals until the
        // device reports the expected settings. Only an exception, including InterruptedException
        // from the sleep, ends the loop early. The pause gives the device time to apply the form
        // before it is read back.
        while (!validateHostConfig()) {
            updateHostConfig();
            Thread.sleep(1000);
        }

        logger.debug("Successful configuration of Network Card Reader at: {}", _host);
    }

    private synchronized boolean isStopped() {
        return _stopped;
    }

    private void setErrorStatusAndSleep(String errorMessage, @Nullable Exception e, int sleepTime) {
        _status = new CardReaderStatus(false, "", errorMessage, e);
        logger.error(errorMessage, e);
        // Guava's uninterruptible sleep is not cut short by stop's interrupt; it restores the
        // thread's interrupt flag afterwards.
        Uninterruptibles.sleepUninterruptibly(sleepTime, TimeUnit.MILLISECONDS);
    }

    private boolean validateHostConfig() throws IOException {
        logger.debug("Validating config for network card reader at {}", _host);
        logger.debug("Expected config: {}", getConfigStr());

        // Makes three separate GETs to the device's ajax endpoint; the parsed values are then
        // compared in isHostConfigCorrect.
        String serverConfigStr = readHostResponseFor("serverData");
        String ipConfigStr = readHostResponseFor("ipData");
        String portConfigStr = readHostResponseFor("portData");

        IpData ipData = _objectMapper.readValue(ipConfigStr, IpData.class);
        PortData portData = _objectMapper.readValue(portConfigStr, PortData.class);
        ServerData serverData = _objectMapper.readValue(serverConfigStr, ServerData.class);

        if (!isHostConfigCorrect(ipData, portData, serverData)) {
            logger.error("Error Unexpected config: {}", getUnexpectedConfigStr(ipData, portData, serverData));
            return false;
        } else {
            logger.debug("Config matched expected result.");
            return true;
        }
    }

    private void updateHostConfig() throws IOException {
        logger.debug("Sending config for Network Card Reader at {}", _host);
        logger.debug("Sending config: {}", getConfigStr());

        // The device's response is only logged and closed; success is judged afterwards by reading
        // the settings back.
        String url = "http://" + sanitizeHostValue(_host) + "/INDEX.htm";

        // The same server address goes to the init and data servers, and the same plain port to
        // both, alongside the SSL port; all are taken from ServerConfig and getLocalAddr.
        RequestBody formBody = new FormBody.Builder()
                .add("comm_mode", Integer.toString(CLIENT_MODE))
                .add("ssl", Integer.toString(ENABLED))
                .add("ssl_port", Integer.toString(_serverConfig.getServerSslPort()))
                .add("init_serv_addr", getLocalAddr())
                .add("data_serv_addr", getLocalAddr())
                .add("init_serv_port", Integer.toString(_serverConfig.getServerPort()))
                .add("data_serv_port", Integer.toString(_serverConfig.getServerPort()))
                .add("init_str", INIT_STR)
                .add("data_str", DATA_STR)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        try (Response response = _client.newCall(request).execute()) {
            logger.debug("Configuring returned response: {}", response);
        }
    }

    private String readHostResponseFor(String endpoint) throws IOException {
        String url = "http://" + sanitizeHostValue(_host) + "/ajax.htm?request=" + endpoint;

        Request request = new Request.Builder()
                .url(url)
                .build();

        logger.debug("Sending GET request to network card reader: {}", url);

        StringBuilder responseStr = new StringBuilder();

        try (Response response = _client.newCall(request).execute()) {
            // Lines are joined without separators, which drops line breaks but leaves a JSON reply
            // parseable.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(response.body().byteStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    responseStr.append(inputLine);
                }
            }
        }

        logger.debug("Received response from GET {}, {}", url, responseStr);
        return responseStr.toString();
    }

    private boolean isHostConfigCorrect(IpData ipData, PortData portData, ServerData serverData) {
        // All nine values must match, and a single difference fails validation and triggers a
        // rewrite. getLocalAddr is read again on each call, so a change to the configured network
        // address also counts as drift.
        return (ipData.commMode == CLIENT_MODE) &&
                (portData.ssl == ENABLED) &&
                (portData.sslPort == _serverConfig.getServerSslPort()) &&
                (serverData.initServAddr.equals(getLocalAddr())) &&
                (serverData.dataServAddr.equals(getLocalAddr())) &&
                (serverData.initServPort == _serverConfig.getServerPort()) &&
                (serverData.dataServPort == _serverConfig.getServerPort()) &&
                (serverData.initStr.equals(INIT_STR)) &&
                (serverData.dataStr.equals(DATA_STR));
    }

    private String getLocalAddr() {
        // An admin-set system.network-address takes priority; a blank or missing value falls back
        // to NetworkUtils.getIpAddress.
        String serverNetAddress = _configManager.getString("system.network-address", "");
        if (StringUtils.isBlank(serverNetAddress)) {
            serverNetAddress = NetworkUtils.getIpAddress();
            logger.debug("Using auto-detected system network address: {}", serverNetAddress);
        } else {
            logger.debug("Using admin configured system network address: {}", serverNetAddress);
        }
        return serverNetAddress;
    }

    private String getConfigStr() {
        return "{comm_mode : " + CLIENT_MODE +
                ", ssl : " + ENABLED +
                ", ssl_port : " + _serverConfig.getServerSslPort() +
                ", init_serv_addr : " + getLocalAddr() +
                ", data_serv_addr : " + getLocalAddr() +
                ", init_server_port : " + _serverConfig.getServerPort() +
                ", data_server_port : " + _serverConfig.getServerPort() +
                ", init_str : " + INIT_STR +
                ", data_str : " + DATA_STR +
                "}";
    }

    /**
     * Pairs each value the device reported with the expected one for the error log, in the same
     * field order as getConfigStr.
     */
    private String getUnexpectedConfigStr(IpData ipData, PortData portData, ServerData serverData) {
        return "{ comm_mode : " + ipData.commMode + " + (expected " + CLIENT_MODE +
                "), ssl : " + portData.ssl + " + (expected " + ENABLED +
                "), ssl_port : " + portData.sslPort + " (expected " + _serverConfig.getServerSslPort() +
                "), init_serv_addr : " + serverData.initServAddr + " (expected " + getLocalAddr() +
                "), data_serv_addr : " + serverData.dataServAddr + " (expected " + getLocalAddr() +
                "), init_server_port : " + serverData.initServPort + " (expected " + _serverConfig.getServerPort() +
                "), data_server_port : " + serverData.dataServPort + " (expected " + _serverConfig.getServerPort() +
                "), init_str : " + serverData.initStr + " (expected " + INIT_STR +
                "), data_str : " + serverData.dataStr + " (expected " + DATA_STR +
                ")}";
    }

    private String sanitizeHostValue(String host) {
        HostAndPort hostAndPort = HostAndPort.fromString(host);
        return hostAndPort.hasPort() ? hostAndPort.getHost() + ":" + hostAndPort.getPort() : hostAndPort.getHost();
    }

    private String getIPAddressOfNetworkCardReader() {
        try {
            // Jackson parse errors are IOExceptions, so a malformed reply also yields null here.
            InterfaceStatus interfaceStatus = _objectMapper.readValue(readHostResponseFor("interfaceStatus"), InterfaceStatus.class);
            return interfaceStatus.networkIp;
        } catch (IOException e) {
            logger.error("Could not retrieve the IP address so returning null");
            return null;
        }
    }
}
