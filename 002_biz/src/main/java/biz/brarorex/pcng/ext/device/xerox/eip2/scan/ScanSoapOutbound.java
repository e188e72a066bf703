/*
 * Fetches scanned image files from a Xerox device's SOAP scan service. One static ScanService,
 * built once from a bundled WSDL, gives every port it creates a handler chain. That chain fills in
 * missing namespaces on fault sub-codes and logs payloads. Each getProxy call creates a new port
 * aimed at the device's HTTPS endpoint with the instance timeout. getNextImage sends a request
 * made from the job's ID and optional token through that port. The port is created under a
 * temporary context class loader that redirects the JAX-WS transport tube factory lookup to a
 * resource next to this class.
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
     * createScanService can read the string constants declared below this line because they are
     * compile-time constants and are inlined.
     */
    private static final ScanService SCAN_SERVICE = createScanService();
    private static final String PAYLOAD_LOGGER_STYLESHEET = "xerox-scan-soap-payload-stylesheet.xsl";

    private static final String NAMESPACE_URI = "http://www.xerox.com/webservices/scanservice/2";

    /**
     * getResources matches any requested resource name that ends with this class name, which
     * catches a service-provider lookup for this type.
     */
    private static final String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME =
            TransportTubeFactory.class.getName();

    private final String hostname;
    private final long deviceId;
    /**
     * getProxy multiplies this by 1000 when it configures the port.
     */
    private final int timeout;

    public ScanSoapOutbound(final long deviceId, final String hostname, final int timeout) {
        this.deviceId = deviceId;
        this.hostname = hostname;
        this.timeout = timeout;
    }

    /**
     * Each call builds a new port, always on HTTPS port 443 at a fixed path, so no port state
     * carries over between requests.
     */
    protected ScanServicePortType getProxy() throws Exception {
        final URL url;
        try {
            url = new URL("https",
                    hostname, 443,
                    "/webservices/ScanService/2");
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // The caller's loader is captured first so that loadClass can delegate to it and
        // runWithClassLoader can restore it afterwards.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        final ScanServicePortType port =
                runWithClassLoader(cl, new ClassLoader() {
                    @Override
                    public Enumeration<URL> getResources(final String name)
                            throws IOException {
                        // The resource is resolved relative to this class's package, and
                        // Preconditions.checkNotNull throws NullPointerException if it is absent.
                        if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
                            final URL resource = ScanSoapOutbound.class.getResource(
                                    JAX_WS_TRANSPORT_TUBE_FACTORY_NAME
                            );
                            Preconditions.checkNotNull(
                                    resource,
                                    "Custom SPI configuration for JAX-WS not found: " + JAX_WS_TRANSPORT_TUBE_FACTORY_NAME
                            );
                            return Collections.enumeration(Collections.singletonList(resource));
                        }

                        // The no-argument ClassLoader constructor uses the system class loader as
                        // parent, so all other resource lookups go through it and not through the
                        // caller's loader.
                        return super.getResources(name);
                    }

                    @Override
                    public Class<?> loadClass(final String name)
                            throws ClassNotFoundException {
                        // Classes still load through the captured loader, so only the resource
                        // lookup above differs from normal behaviour.
                        return cl.loadClass(name);
                    }
                }, SCAN_SERVICE::getScanServicePort);
        XeroxUtil.configurePort((BindingProvider) port, url, timeout * 1000);
        return port;
    }

    private static <V> V runWithClassLoader(
            final ClassLoader original,
            final ClassLoader override,
            final Callable<V> callable) throws Exception {

        try {
            // The override is active only while the port is created; the finally block restores
            // the original loader even if the call throws.
            Thread.currentThread().setContextClassLoader(override);
            return callable.call();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Returns empty when the service returns a null response.
     */
    protected Optional<GetImageFileResponse> getNextImage(final XeroxScanJob scanJob) throws Exception {
        final GetImageFileRequest request = new GetImageFileRequest();
        request.setJobID(scanJob.getId());
        // The token is set only when the job has one; otherwise the request carries no token.
        scanJob.getToken().ifPresent(request::setToken);
        return Optional.ofNullable(this.getProxy().getImageFile(request));
    }

    protected static ScanService createScanService() {
        final ScanService scanService = new ScanService(
                ScanService.class.getResource("WSDL/WS-ScanService.wsdl"),
                new QName(NAMESPACE_URI, "ScanService")
        );
        // JAX-WS asks the resolver for a chain as each port is created, so every port gets fresh
        // handler instances and its own stylesheet stream.
        scanService.setHandlerResolver(
                (portInfo -> ImmutableList.of(
                            /*
                             * As soapfault sub-codes can only be QName's and these
                             * sub-codes aren't always populated with the qualified
                             * namespace, we use a custom SOAP fault handler to check
                             * if the QName has a namespace, if not supply the one for
                             * this web service
                             */
                        new SoapFaultSubCodeHandler(NAMESPACE_URI),
                        SOAPLogMessageHandler.payloadLogger(
                                ScanSoapOutbound.class.getResourceAsStream(PAYLOAD_LOGGER_STYLESHEET)
                        )
                ))
        );

        return scanService;
    }
}
