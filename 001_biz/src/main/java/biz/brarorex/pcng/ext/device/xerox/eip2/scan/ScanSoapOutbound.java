/*
 * Fetches scanned images from a device over SOAP. One ScanService, built when the class
 * initialises with its WSDL and handler chain, is shared by every instance. Each getProxy call
 * creates a new port bound to an HTTPS endpoint on port 443 of the configured host. Port creation
 * runs under a swapped context class loader so that JAX-WS reads a transport tube configuration
 * stored beside this class. getNextImage builds a request from a scan job's id and optional token
 * and sends it through a new proxy.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;
import com.xerox.webservices.scanservice._2.GetImageFileRequest;
import com.xerox.webservices.scanservice._2.GetImageFileResponse;
import com.xerox.webservices.scanservice._2.ScanService;
import com.xerox.webservices.scanservice._2.ScanServicePortType;

import jakarta.xml.ws.BindingProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanSoapOutbound {

    private static final Logger logger = LoggerFactory.getLogger(ScanSoapOutbound.class);

    /**
     * Created once when the class initialises and shared by every instance; each getProxy call
     * asks it for a new port.
     */
    private static final ScanService SCAN_SERVICE = createScanService();

    private static final String PAYLOAD_LOGGER_STYLESHEET = "xerox-scan-soap-payload-stylesheet.xsl";

    private static final String NAMESPACE_URI = "http://www.xerox.com/webservices/scanservice/2";

    /**
     * The fully qualified class name, which is also the resource name the override loader matches
     * and looks up beside this class.
     */
    private static final String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME = TransportTubeFactory.class.getName();

    private final String hostname;

    private final long deviceId;

    /**
     * getProxy multiplies this by 1000 before configuring the port, so 30 becomes 30000.
     */
    private final int timeout;

    public ScanSoapOutbound(final long deviceId, final String hostname, final int timeout) {
        super();
        this.deviceId = deviceId;
        this.hostname = hostname;
        this.timeout = timeout;
    }

    protected ScanServicePortType getProxy() throws Exception {
        URL url;
        try {
            // Scheme, port and path are fixed and only the host varies; a host the URL class
            // rejects surfaces as an unchecked RuntimeException.
            url = new URL("https", this.hostname, 443, "/webservices/ScanService/2");
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // Captured before the swap so the override can delegate to it and runWithClassLoader can
        // restore it afterwards.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Serve a custom JAX-WS transport tube SPI configuration while the port is being created
        ScanServicePortType port = runWithClassLoader(cl, new ClassLoader(cl) {

            @Override
            public Enumeration<URL> getResources(final String name) throws IOException {
                // Any resource lookup whose name ends with the tube factory class name gets the
                // single file stored in this class's package, and a missing file fails with a
                // NullPointerException carrying the message below; all other lookups go to the
                // parent.
                if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
                    final URL resource = ScanSoapOutbound.class.getResource(JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
                    Preconditions.checkNotNull(resource, "Custom SPI configuration for JAX-WS not found: "
                            + JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
                    return Collections.enumeration(Collections.singletonList(resource));
                }
                return super.getResources(name);
            }

            @Override
            public Class<?> loadClass(final String name) throws ClassNotFoundException {
                // Class loading goes straight to the captured loader; only resource lookup is
                // altered.
                return cl.loadClass(name);
            }
        }, SCAN_SERVICE::getScanServicePort);
        // The endpoint address and the timeout are applied after creation, outside the swapped
        // loader.
        XeroxUtil.configurePort((BindingProvider) port, url, this.timeout * 1000);
        return port;
    }

    /**
     * The override is the thread's context loader only for the call; the finally block restores
     * the original even when the callable throws, so the swap does not carry over to later work on
     * the same thread.
     */
    private static <V> V runWithClassLoader(final ClassLoader original, final ClassLoader override,
            final Callable<V> callable) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(override);
            return callable.call();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    protected Optional<GetImageFileResponse> getNextImage(final XeroxScanJob scanJob) throws Exception {
        final GetImageFileRequest request = new GetImageFileRequest();
        request.setJobID(scanJob.getId());
        // The token is sent only when the job has one.
        scanJob.getToken().ifPresent(request::setToken);

        // Each call builds a new proxy; a null response becomes an empty Optional.
        return Optional.ofNullable(getProxy().getImageFile(request));
    }

    protected static ScanService createScanService() {
        final ScanService scanService = new ScanService(ScanService.class.getResource("WSDL/WS-ScanService.wsdl"),
                new QName(NAMESPACE_URI, "ScanService"));
        // The resolver returns new handler instances for each port and reopens the stylesheet
        // stream each time; the sub-code handler comes first in the list, then the payload logger.
        scanService.setHandlerResolver(portInfo -> ImmutableList.of(
                new SoapFaultSubCodeHandler(NAMESPACE_URI),
                SOAPLogMessageHandler.payloadLogger(ScanSoapOutbound.class.getResourceAsStream(PAYLOAD_LOGGER_STYLESHEET))
        ));
        return scanService;
    }
}
