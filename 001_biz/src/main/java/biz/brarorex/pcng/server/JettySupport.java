package biz.brarorex.pcng.server;

import biz.brarorex.pcng.server.config.web.WebAppInitializer;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.ServerSocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jasper.servlet.JspServlet;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnectionStatistics;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty configuration code
 *
 */
class JettySupport {

    private static final Logger logger = LoggerFactory.getLogger(JettySupport.class);

    private static final String PROP_PAPERCUT_CONTEXT_DIR = "papercut.context.dir";
    private static final String PROP_DEV_ONLY_USE_WAR = "dev.only-use-war";

    // Jar patterns to limit Jetty annotation scanning
    private static final String SCANNED_JAR_PATTERN = ".*/spring[^/]*\\.jar$|.*/classes/.*";
    private static final String PAPERCUT_JAR_PATTERN = ".*/papercut-.+\\.jar$|.*/classes/.*";

    // Eclipse compiler package, prefixed with '-' to exclude it from the server classes
    private static final String ECJ_PACKAGE_NAME = "-org.eclipse.jdt.";

    private static final String JETTY_PRECOMPILED_JSP_FLAG = "org.eclipse.jetty.jsp.precompiled";

    static Server createEmbeddedServerWithConnectors(ServerConfig config) {
        // This is set before any Jetty object is created, so Jetty's logging picks SLF4J when it
        // first initialises.
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.Slf4jLog");

        // create server without a port connector just yet
        Server jetty = new Server();

        // now configure a connector and add it to the server
        jetty.setConnectors(createConnectors(jetty, config));

        // Add globally visible classes to the web app
        setupWebAppVisibleClasses(jetty);

        // Register our MBeans with JMX
        registerWithJMX(jetty);

        return jetty;
    }

    private static Connector[] createConnectors(Server jetty, ServerConfig config) {
        logger.debug("Creating Jetty connectors from configuration...");

        // The plain HTTP connector on the server port is always created. Every other connector
        // depends on configuration or on whether its port is free.
        List<Connector> connectors = Lists.newArrayList(
                createConnector(jetty, config.getServerPort(), config)
        );

        File sslKeyStore = new File(config.getServerSslKeystore());
        if (sslKeyStore.exists()) {
            // if "-Djavax.net.debug" is set, we will create timestamped System.* streams for debugging info
            if (System.getProperty("javax.net.debug") != null) {
                enableTimestampedSystemStreamLogging();
            }

            // create a SSL connector
            try {
                connectors.add(createSslSocketConnector(jetty, config.getServerSslPort(), config));
            } catch (Exception e) {
                // This -1 is read again in createConnectors by the 443 check, so it must be set
                // before that check runs.
                config.setServerSslPort(-1);  // HACK: fudge the SSL listener port so we don't listen
                logger.error("Error setting up SSL listener. {}", e.getMessage(), e);
            }
        } else {
            config.setServerSslPort(-1);  // HACK: fudge the SSL listener port so we don't listen
            logger.warn("Unable to find defined SSL keystore file:{}. HTTPS not configured." +
                    " Create a keystore using the 'create-ssl-keystore' utility.", sslKeyStore.getAbsolutePath());
        }

        if (config.getOfferHTTPOnPort80()) {
            if (checkPortOKForListening(80)) {
                // if offerHTTPOnPort80 create an additional HTTP listener
                connectors.add(createConnector(jetty, 80, config));
            } else {
                logger.error("Unable to listen on port 80.  Is it already in use by another application?");
                config.setOfferHTTPOnPort80(false);
            }
        }

        // HTTPS on 443 is only attempted when the main SSL listener was set up. Both failure
        // branches above set the SSL port to -1, which is what makes this check false.
        if (config.getOfferHTTPSOnPort443() && config.getServerSslPort() > 0) {
            // Unlike the main SSL connector, an exception while building this 443 connector is not
            // caught here. It propagates out of createConnectors.
            if (checkPortOKForListening(443)) {
                // if offerHTTPSOnPort443 create an additional HTTPS listener
                connectors.add(createSslSocketConnector(jetty, 443, config));
            } else {
                logger.error("Unable to listen on port 443.  Is it already in use by another application?");
                config.setOfferHTTPOnPort443(false);
            }
        }
        return connectors.toArray(new Connector[0]);
    }

    /**
     * The "-" prefix exempts the ECJ package from Jetty's hidden server classes. This lets the web
     * app load it for JSP compilation, and it applies to contexts on this server.
     */
    private static void setupWebAppVisibleClasses(Server jetty) {
        // Remove the Eclipse compiler (used for JSP compilation) from the server classes
        WebAppContext.addServerClasses(jetty, new String[]{ECJ_PACKAGE_NAME});
    }

    private static ServerConnector createConnector(Server jetty, int serverPort, ServerConfig config) {
        logger.debug("Creating connector for port: {}", serverPort);
        HttpConfiguration httpConfiguration = createHttpConfiguration(config, false);
        QueuedThreadPool threadPool = createThreadPool(config, "http");
        // The two -1 values let Jetty choose the acceptor and selector counts. Each connector gets
        // its own thread pool.
        ServerConnector connector = new ServerConnector(jetty, threadPool, null, null,
                -1, -1, new HttpConnectionFactory(httpConfiguration));
        connector.setPort(serverPort);
        setConnectorDefaults(connector, config);
        return connector;
    }

    private static QueuedThreadPool createThreadPool(ServerConfig config, String name) {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName(name);
        // TODO consider setting max queue size here new ArrayBlockingQueue<Runnable>(maxThreads)
        // see QueuedThreadPool(int maxThreads, int minThreads, int idleTimeout, BlockingQueue<Runnable> queue)
        threadPool.setMinThreads(config.getServerMinThreads());
        threadPool.setMaxThreads(config.getServerMaxThreads());
        // Threads above the minimum exit after 10 seconds idle.
        threadPool.setIdleTimeout(10 * 1000); // 10 seconds
        logger.debug("Creating thread pool '{}', MinThreads: {} MaxThreads: {}", name, threadPool.getMinThreads(), threadPool.getMaxThreads());
        return threadPool;
    }

    private static HttpConfiguration createHttpConfiguration(ServerConfig config, boolean isSSL) {
        HttpConfiguration httpConfiguration = new HttpConfiguration();

        // If running behind a proxy that is adding additional header information, it is highly likely the default buffer size is too small to cope
        if (config.getRequestHeaderSize() > 0) {
            logger.info("Server configured to use a HTTP request header buffer size of {} bytes", (Object) config.getRequestHeaderSize());
            httpConfiguration.setRequestHeaderSize(config.getRequestHeaderSize());
        }

        // If a host header is being forced then setup the forwarding customizer.
        if (StringUtils.isNotBlank(config.getForceHostHeader())) {
            ForwardedRequestCustomizer forwardedRequestCustomizer = new ForwardedRequestCustomizer();
            // setCustomizers replaces the whole list. It has to run here, before the SSL path
            // calls addCustomizer, or the SecureRequestCustomizer would be dropped.
            httpConfiguration.setCustomizers(Collections.<HttpConfiguration.Customizer>singletonList(forwardedRequestCustomizer));
            int port = config.getRedirectPort(isSSL);
            // The forced host always carries an explicit port for this scheme. For example, host
            // "myhost" with redirect port 9192 gives "myhost:9192".
            String hostHeader = config.getForceHostHeader() + ":" + port;
            forwardedRequestCustomizer.setForcedHost(hostHeader); // force server to use this value in host header
            logger.info("Forced HostHeader: {}", hostHeader);
        }

        httpConfiguration.setSendDateHeader(true); // send correct "Date" header to requests
        httpConfiguration.setSendServerVersion(false); // don't send the "Server" header
        httpConfiguration.setCookieCompliance(CookieCompliance.RFC2965);
        return httpConfiguration;
    }

    private static ServerConnector createSslSocketConnector(Server jetty, int port, ServerConfig config) {
        logger.debug("Creating connector for port: {}", port);

        // Define a new HTTP configuration for secure requests
        HttpConfiguration httpsConfig = createHttpConfiguration(config, true);
        httpsConfig.setSecurePort(port);

        boolean sniHostCheckEnabled = config.getSSLConfig().isServerSslSniHostCheckEnabled();
        boolean hstsEnabled = config.getServerSslHstsConfig().isServerSslHstsEnabled();
        // The customizer is added if either feature is on. Its constructor argument alone decides
        // whether the SNI host check runs.
        if (sniHostCheckEnabled || hstsEnabled) {
            SecureRequestCustomizer src = new SecureRequestCustomizer(sniHostCheckEnabled);
            if (hstsEnabled) {
                logger.info("Enable HSTS: {}", config.getServerSslHstsConfig());
                src.setStsMaxAge(config.getServerSslHstsConfig().isServerSslHstsMaxAge());
                src.setStsIncludeSubDomains(config.getServerSslHstsConfig().isServerSslHstsIncludeSubDomains());
            }
            httpsConfig.addCustomizer(src);
        }

        QueuedThreadPool threadPool = createThreadPool(config, "https");
        ServerConnector sslSocketConnector = new ServerConnector(jetty,
                threadPool,
                null,
                null,
                -1, -1,
                AbstractConnectionFactory.getFactories(createSslContextFactory(config), new HttpConnectionFactory(httpsConfig)));
        sslSocketConnector.setPort(port);
        setConnectorDefaults(sslSocketConnector, config);
        return sslSocketConnector;
    }

    private static SslContextFactory createSslContextFactory(ServerConfig config) {
        SslContextFactory sslContextFactory = createSslContextFactoryWithDefaults(config);

        // Get the default settings in order to decide whether
        // to override the setting or not
        String[] defaultCipherSuites = sslContextFactory.getIncludeCipherSuites();
        String[] defaultProtocols = sslContextFactory.getIncludeProtocols();

        SSLParams sslParams = new SSLParams.Builder(defaultCipherSuites, defaultProtocols)
                .enableProtocols(config.getSSLConfig().getServerSslProtocols())
                .disableProtocols(config.getSSLConfig().getServerSslDisabledProtocols())
                .includeOnlyCipherSuites(config.getSSLConfig().getServerSslCipherSuites())
                .disableCipherSuites(config.getSSLConfig().getServerSslDisabledCipherSuites())
                .create();

        // A null from SSLParams means "no override", so the include list set from
        // SecurityProtocols stays in force. The same holds for ciphers below.
        if (sslParams.getConfiguredProtocols() != null) {
            logger.info("Override SSL protocols: {} => {}", Arrays.toString(defaultProtocols), Arrays.toString(sslParams.getConfiguredProtocols()));
            sslContextFactory.setIncludeProtocols(sslParams.getConfiguredProtocols());

        }

        if (sslParams.getConfiguredCiphers() != null) {
            logger.info("Override SSL ciphers: {} => {}", Arrays.toString(defaultCipherSuites), Arrays.toString(sslParams.getConfiguredCiphers()));
            sslContextFactory.setIncludeCipherSuites(sslParams.getConfiguredCiphers());
        }

        logger.info("Configured SSL settings with protocols: {} and {} ciphers",
                Arrays.toString(Optional.ofNullable(sslParams.getConfiguredProtocols()).orElse(defaultProtocols)),
                Optional.ofNullable(sslParams.getConfiguredCiphers()).orElse(defaultCipherSuites).length);

        return sslContextFactory;
    }

    private static SslContextFactory createSslContextFactoryWithDefaults(ServerConfig config) {
        SslContextFactory sslContextFactory = new SslContextFactory(config.getServerSslKeystore());
        // Don't exclude protocols explicitly
        sslContextFactory.setExcludeProtocols(new String[0]);
        // Don't exclude ciphers explicitly
        sslContextFactory.setExcludeCipherSuites(new String[0]);
        sslContextFactory.setKeyStorePassword(config.getServerSslKeystorePassword());
        // The key manager uses the same password as the keystore.
        sslContextFactory.setKeyManagerPassword(config.getServerSslKeystorePassword());
        sslContextFactory.setIncludeCipherSuites(SecurityProtocols.ciphersEnabledByDefault());
        sslContextFactory.setIncludeProtocols(SecurityProtocols.protocolsEnabledByDefault());
        // The flag is inverted. Following the client's cipher order means not enforcing the
        // server's order.
        sslContextFactory.setUseCipherSuitesOrder(!config.getSSLConfig().isServerSslFollowClientCipherOrder());
        return sslContextFactory;
    }

    private static void enableTimestampedSystemStreamLogging() {
        // Replacing System.out and System.err needs a permission under a security manager, so the
        // replacement runs privileged.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                System.setOut(new TimestampPrintStream(System.out)); // add timestamps to system out/err streams
                System.setErr(new TimestampPrintStream(System.err)); // to assist with debugging
                return null;
            }
        });
    }

    private static void setConnectorDefaults(AbstractNetworkConnector connector, ServerConfig config) {
        connector.setIdleTimeout(config.getServerIdleTime());

        // bind to a given interface?
        String listenInterface = null;
        if (StringUtils.isNotBlank(config.getListenInterface())) {
            listenInterface = config.getListenInterface();
            // The host is set only when an interface is configured. Otherwise the connector
            // listens on all interfaces.
            connector.setHost(listenInterface);
        }

        logger.info("Starting server listener with configuration (Port: {} IdleTime: {} Connector: {}{})",
                new Object[]{
                        connector.getPort(),
                        connector.getIdleTimeout(),
                        connector.getClass().getSimpleName(),
                        (listenInterface == null) ? "" : " ListenInterface: " + listenInterface
                });
    }

    /**
     * Allows calling code to create a Connector to a specific port.  The method intentionally ignores
     * all further server configuration.
     *
     * @param jetty the server the connector belongs to
     * @param port port to open connector on
     * @return the created connector
     */
    static ServerConnector createConnectorWithPort(Server jetty, int port) {
        logger.debug("Creating connector for port: {}", port);
        // This is a plain connector with Jetty defaults: no thread pool, timeout or interface
        // settings from ServerConfig.
        ServerConnector connector = new ServerConnector(jetty);
        connector.setPort(port);
        return connector;
    }

    /**
     * Allows calling code to create a Jetty server with a single connector.  The server created does not
     * include any additional essential configuration, so extra care needs to be taken when using this.
     *
     * @param serverPort the port to open the connector on
     * @return the created server
     */
    static Server createServerWithConnectorPort(int serverPort) {
        Server jetty = new Server();

        ServerConnector connector = createConnectorWithPort(jetty, serverPort);

        jetty.setConnectors(new Connector[]{connector});

        return jetty;
    }

    /**
     * Probes the port by binding a throwaway socket on all interfaces, then closing it at once.
     * The answer only says the port was free at that moment. A BindException means "in use". Any
     * other I/O failure is rethrown as ApplicationException instead of returning false.
     */
    private static boolean checkPortOKForListening(int port) {
        try {
            SocketAddress localport = new InetSocketAddress(port);
            try (ServerSocketChannel tcpserver = ServerSocketChannel.open()) {
                tcpserver.socket().bind(localport);
            }
            return true; // yes we can listen on this port
        } catch (BindException e) {
            return false; // no we can't listen on this port
        } catch (IOException e) {
            throw new ApplicationException(e); // other error
        }
    }

    private static void enableJspSupport(ServerConfig serverConfig, WebAppContext context) {
        if (serverConfig.isRunningInDevelopmentEnvironment()) {
            // Set the Java version level used by the JSP compiler to the running JVM's specification version.
            String javaVersion = System.getProperty("java.specification.version", "1.8");
            logger.debug("Enabling JSP support with java version level: {}...", javaVersion);
            try {
                ServletHolder jspServlet = new ServletHolder("jsp", JspServlet.class);
                // Init order 0 loads the JSP servlet at startup rather than on the first request.
                jspServlet.setInitOrder(0);
                jspServlet.setInitParameter("logVerbosityLevel", "DEBUG");
                jspServlet.setInitParameter("compilerSourceVM", javaVersion);
                jspServlet.setInitParameter("compilerTargetVM", javaVersion);
                jspServlet.setInitParameter("strictQuoteEscaping", "false"); // allow other encoding forms

                context.addServlet(jspServlet, "*.jsp");

                // Don't use the JSR 199 compiler for JSPs
                System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
            } catch (Throwable th) {
                logger.error("Failed to enable JSP support", th);
            }
        } else {
            // Outside development, JSPs must already be precompiled. This flag tells Jetty to use
            // the compiled classes.
            context.setInitParameter(JETTY_PRECOMPILED_JSP_FLAG, "true"); // use pre-compiled JSPs
        }
    }

    private static WebAppContext createWebAppContext(String appDir, boolean extractWar) {
        WebAppContext context = new WebAppContext(appDir, "/");

        // Large limit on posted form data size. Large data sizes are used in the harvester and API.
        context.setMaxFormContentSize(100 * 1024 * 1024); // 100MB

        context.setMaxFormKeys(0);

        // These patterns limit the annotation scan. Inside the web app only spring jars and class
        // directories are scanned, and on the container classpath only papercut- jars and class
        // directories. For example, ".../lib/spring-web.jar" matches the first pattern and
        // ".../lib/commons-io.jar" matches neither.
        context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", SCANNED_JAR_PATTERN);
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", PAPERCUT_JAR_PATTERN);

        context.setExtractWAR(extractWar);

        // Disable default servlet support as we configure our own servlets
        context.setDefaultsDescriptor(null);

        // Session inactivity timeout of 24 minutes
        context.getSessionHandler().setMaxInactiveInterval(60 * 24);

        return context;
    }

    private static String setupWebAppContextPath(ServerConfig config) throws IOException {
        String appDir = null;
        // if in development mode load web app from either context path or war file
        if (System.getProperty(PROP_DEV_ONLY_USE_WAR) == null) {
            String contextDir = System.getProperty(PROP_PAPERCUT_CONTEXT_DIR);
            if (contextDir != null) {
                appDir = contextDir;
            } else if (new File("src", "web").exists()) {
                appDir = "./src/web";
            } else if (new File(config.getServerHome(), "web").exists()) {
                appDir = "./web";
            }
        }

        // did we get one?
        if (appDir == null) {
            appDir = extractAndSetupWAR(config.getServerHome());
        }
        return appDir;
    }

    private static String extractAndSetupWAR(String serverHome) throws IOException {
        String webAppTempDir = getWebAppTempDir();

        // go find latest WAR file
        String latestWAR = findLatestAppWAR(new File(serverHome, "lib"));

        // extract web app
        extractWAR(webAppTempDir, latestWAR);

        // extract web app extensions
        File[] files = (File[]) ArrayUtils.addAll(new File(serverHome, "lib").listFiles(), new File(serverHome, "lib-ext").listFiles());
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.getName().endsWith(".web-ext") && file.isFile()) {
                try {
                    logger.info("Setting up web extension: {}", file.getName());
                    // extract web app extensions
                    extractWAR(webAppTempDir, file.getAbsolutePath());
                } catch (Exception e) {
                    logger.error("Error setting up extension: {}. {}", file.getName(), e.getMessage(), e);
                }
            }
        }

        return webAppTempDir;
    }

    /**
     * Creates and returns a directory to use for the web app.  This method also iterates over a temp directory
     * and removes any older application instances that are no longer running.  This helps keep the system temp
     * directory from filling up with old application instances.
     *
     * @return the temp directory for the web app
     */
    private static String getWebAppTempDir() {
        ApplicationInfo appInfo = ApplicationInfo.getInstance();
        // The directory name is keyed by build ID. A restart of the same build reuses the
        // directory, and extractWAR skips unchanged files there. A new build gets a fresh
        // directory.
        String dirSuffix = appInfo.getBuildID();
        String currentDirName = "webapp-" + dirSuffix;

        // delete any old app instances from previous runs
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File[] files = tempDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            // Every "webapp-" directory in java.io.tmpdir except the current build's is deleted,
            // whichever process created it.
            if (file.isDirectory()
                    && file.getName().startsWith("webapp-")
                    && !file.getName().equals(currentDirName)) {
                logger.debug("Deleting old web app directory: {}", file.getAbsolutePath());
                IOUtils.deleteRecursive(file);
            }
        }

        // now create web app dir
        File webAppDir = new File(tempDir, currentDirName);
        makeDirectory(webAppDir);
        String webAppDirName = webAppDir.getAbsolutePath();
        logger.debug("Using web app temp dir: {}", webAppDirName);
        return webAppDirName;
    }

    private static void extractWAR(String toDirectoryName, String warFileName) throws IOException {
        logger.debug("Extracting WAR {} to {}", warFileName, toDirectoryName);
        try (FileInputStream fin = new FileInputStream(warFileName);
             JarInputStream jin = new JarInputStream(fin)) {
            JarEntry entry;

            while ((entry = jin.getNextJarEntry()) != null) {
                File file = new File(toDirectoryName, entry.getName());

                if (entry.isDirectory()) {
                    makeDirectory(file);
                    continue;
                }

                // The file is skipped only when both its timestamp and its size match the entry.
                // getSize() is -1 when the size is not in the entry header, so such entries are
                // always rewritten.
                if (file.exists()
                        && file.lastModified() == entry.getTime()
                        && file.length() == entry.getSize()) {
                    // nothing changed, skip
                    continue;
                }

                // create directory structure if necessary
                File dir = new File(file.getParent());
                makeDirectory(dir);

                try (FileOutputStream fout = new FileOutputStream(file)) {
                    IOUtils.copy(jin, fout, true);
                }

                // The entry time is copied onto the file so that the next run's comparison above
                // can skip it. A negative time means unknown, and nothing is set then.
                if (entry.getTime() >= 0 && !file.setLastModified(entry.getTime())) {
                    logger.debug("Didn't set last modified date on: {}", file.getAbsolutePath());
                }
            }
        }
    }

    private static void makeDirectory(File dir) {
        if (!dir.exists()) {
            // A failure to create a directory is only logged. Writes into it then fail later with
            // an IOException.
            if (!dir.mkdirs()) {
                logger.error("Failed to create directory: {}", dir);
            }
        }
    }

    private static String findLatestAppWAR(File inDir) {
        // The match ignores case and surrounding whitespace, so "App.WAR " is accepted.
        File[] matches = inDir.listFiles((dir, fileName) -> {
            fileName = fileName.trim().toLowerCase();
            return fileName.endsWith(".war");
        });

        if ((matches == null) || (matches.length == 0)) {
            throw new ApplicationException("Unable to find application WAR file.  Cannot start application.");
        }

        // The newest file by modification time wins. The sort is stable, so among equal times the
        // first in listing order wins. The result is never null here because the array is
        // non-empty.
        File latest = findLastModified(matches);
        String latestWAR = latest.getAbsolutePath();
        logger.debug("Latest WAR file: {}", latestWAR);
        return latestWAR;
    }

    /**
     * Using the supplied files, finds the latest -> last modified -> file.
     *
     * @param files set of files to use
     * @return the latest file or null if not present
     */
    private static File findLastModified(File[] files) {
        return Arrays.stream(files)
                .sorted(Comparator.comparing(File::lastModified).reversed())
                .findFirst()
                .orElse(null);
    }

    private static RequestLogHandler createWebLogRequestLogHandler(File webLogFile) {
        RequestLogHandler requestLogHandler = new RequestLogHandler();

        NCSARequestLog requestLog = new NCSARequestLog(webLogFile.getAbsolutePath());
        requestLog.setRetainDays(30);
        requestLog.setAppend(true);
        requestLog.setExtended(true);
        requestLog.setLogLatency(true); // log how long it took to fulfil the request
        requestLog.setLogTimeZone(TimeZone.getDefault().getID()); // use the machine's default time zone
        requestLogHandler.setRequestLog(requestLog);

        return requestLogHandler;
    }

    private static RequestLogHandler createErrorRequestLogHandler() {
        // NB this is not a request logger for all web requests, only bad ones
        RequestLogHandler errorWebRequestLogger = new RequestLogHandler();
        errorWebRequestLogger.setRequestLog(new RequestLog() {
            public void log(Request req, Response resp) {
                // The debug check comes first, so nothing is formatted when debug is off.
                if (logger.isDebugEnabled()) {
                    // ignore successful and redirect responses
                    switch (resp.getStatus()) {
                        // These success and redirect codes are not logged. Every other status is
                        // logged, including 201, 206 and all 4xx and 5xx codes, except for paths
                        // under "/archive/".
                        case 200:
                        case 202:
                        case 204:
                        case 301:
                        case 302:
                        case 304:
                        case 307:
                            break;
                        default:
                            if (req.getHttpURI().getPath().startsWith("/archive/")) {
                                // access to "/archive/" is not logged
                            } else {
                                logger.debug(toString(req, resp));
                            }
                            break;
                    }
                }
            }

            private String toString(Request req, Response resp) {
                StringBuilder sb = new StringBuilder();
                sb.append("Web request status ").append(resp.getStatus()).append(": ").append(req.getMethod()).append(' ').
                        append(req.getHttpURI()).append(' ').append(req.getProtocol()).
                        append(" Status: ").append(resp.getStatus()).append(" RemoteAddr: ").append(req.getRemoteAddr());
                String agent = req.getHeader(HttpHeader.USER_AGENT.asString());
                if (agent != null) {
                    sb.append(" UserAgent: ").append(agent);
                }
                return sb.toString();
            }
        });
        return errorWebRequestLogger;
    }

    private static HandlerWrapper createAllRequestLogHandler(WebAppContext context) {
        HandlerWrapper logHandler = new DefaultRequestLogHandler(); // all web requests
        logHandler.setHandler(context);
        return logHandler;
    }

    /**
     * Create and setup the web app context for this app
     *
     * @param config     application config
     * @param extractWar flag to extract the war file
     * @return web app context
     * @throws IOException in case of error
     */
    static WebAppContext setupWebAppContext(ServerConfig config, boolean extractWar) throws IOException {
        String appDir = setupWebAppContextPath(config);
        logger.debug("Using web application: {}", appDir);

        WebAppContext context = createWebAppContext(appDir, extractWar);

        configureSessionHandling(context.getSessionHandler(), config.cookieConfig());
        configureCookieRewriting(context, config.cookieConfig());

        // create short and long term cache servlets
        ServletHolder servletShortCache = new ServletHolder(DefaultServlet.class);
        servletShortCache.setName("DefaultServletShortCache");
        servletShortCache.setInitParameter("dirAllowed", "false");
        servletShortCache.setInitParameter("cacheControl", "max-age=600,public"); // 600 seconds == 10 minutes

        ServletHolder servletLongCache = new ServletHolder(DefaultServlet.class);
        servletLongCache.setName("DefaultServletLongCache");
        servletLongCache.setInitParameter("dirAllowed", "false");
        servletLongCache.setInitParameter("cacheControl", "max-age=31536000,public"); // 31536000 seconds == 365 days

        // "/" is the servlet-spec default mapping. The extension mappings below take precedence
        // over it, so images, CSS and JS get the one-year cache and everything else unmatched gets
        // ten minutes.
        context.addServlet(servletShortCache, "/");

        // add long cache URI patterns - for long cache pages
        // these need to match how the page mark up looks when it includes cachable resources
        context.addServlet(servletLongCache, "*.png");
        context.addServlet(servletLongCache, "*.jpg");
        context.addServlet(servletLongCache, "*.gif");
        context.addServlet(servletLongCache, "*.css");
        context.addServlet(servletLongCache, "*.js");

        // override error handler
        context.setErrorHandler(new ErrorHandler() {
            protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks) throws IOException {
                // default handler only shows message, not URI, so use standard logic, but add URI if possible
                String uri = request.getRequestURI();
                writeErrorPageMessage(request, writer, code, message, uri);
                if (showStacks) {
                    writeErrorPageStacks(request, writer);
                }
                // add "invisible" padding at bottom to prevent IE-8 replacing page with error message
                writer.write("<hr />");
                for (int i = 0; i < 20; i++) {
                    writer.write("<br/>                                                \n");
                }
            }
        });

        enableJspSupport(config, context);

        // This order follows Jetty's configuration sequence. Annotation scanning relies on the
        // WEB-INF, web.xml and fragment metadata gathered by the earlier entries, and
        // jetty-web.xml is applied last.
        context.setConfigurations(new Configuration[]{
                new WebInfConfiguration(),
                new WebXmlConfiguration(),
                new MetaInfConfiguration(),
                new FragmentConfiguration(),
                new AnnotationConfiguration() {

                    @Override
                    public void preConfigure(WebAppContext context) throws Exception {
                        super.preConfigure(context);
                        // In development, when no "/classes/" entry is on the context class
                        // loader, the annotation scan cannot find WebAppInitializer. The
                        // inheritance map is seeded so it is still listed as a
                        // WebApplicationInitializer.
                        if (config.isRunningInDevelopmentEnvironment() && !devClassesPresentInClasspath()) {
                            enableDevWebInitializerWorkaround(context);
                        }
                    }

                    private boolean devClassesPresentInClasspath() {
                        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                        // A context loader that is not a URLClassLoader counts as having no
                        // development classes, so the workaround is enabled.
                        return ((contextClassLoader instanceof URLClassLoader)
                                && Stream.of(((URLClassLoader) contextClassLoader).getURLs())
                                .map(URL::getPath)
                                .anyMatch(p -> p.contains("/classes/")));
                    }

                    private void enableDevWebInitializerWorkaround(WebAppContext context) {
                        logger.warn("Development classes not found on the classpath, enabling development mode workaround for dynamic classpath...");
                        ConcurrentHashSet<String> value = new ConcurrentHashSet<>();
                        value.add(WebAppInitializer.class.getName());
                        AnnotationConfiguration.ClassInheritanceMap map = new AnnotationConfiguration.ClassInheritanceMap();
                        map.put("org.springframework.web.WebApplicationInitializer", value);
                        context.setAttribute("org.eclipse.jetty.classInheritanceMap", map);
                    }

                    @Override
                    public void configure(WebAppContext context) throws Exception {
                        logger.debug("Starting annotation configuration...");
                        Stopwatch stopWatch = Stopwatch.createStarted();
                        super.configure(context);
                        logger.debug("Finished annotation configuration in {}ms.", stopWatch.elapsed(TimeUnit.MILLISECONDS));
                    }

                },
                new JettyWebXmlConfiguration()
        });

        return context;
    }

    private static void configureSessionHandling(SessionHandler sessionHandler, ServerConfig.CookieConfig cookieConfig) {
        if (cookieConfig.requireCookiesForLogin()) {
            // Only enable cookies as a means of tracking session IDs. This prevents session Ids from appearing
            // in URLs, improving security. Clients with web browsers set to NOT accept cookies will have issues.
            sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
        } else {
            logger.info("Cookies are not required for login, session Ids can appear in URLs and be compromised...");
        }

        SessionCookieConfig sessionCookieConfig = sessionHandler.getSessionCookieConfig();

        sessionCookieConfig.setHttpOnly(true);

        // Per the servlet spec, browsers should use secure session cookies if served over HTTPS.
        sessionHandler.setSecureRequestOnly(true);

        // If configured, force flagging the session cookie as secure.
        // This will tell the browser that the session cookie should only be used over secure connections.
        if ((boolean) cookieConfig.getForceSecure().orElse(false)) {
            if (cookieConfig.requireCookiesForLogin()) {
                // With cookies required and always Secure, a session cannot be kept over plain
                // HTTP.
                logger.warn("Forcing secure setting on session cookie and cookies set as required. Login will be possible from secure port only...");
            } else {
                logger.info("Forcing secure setting on session cookie");
            }
            sessionCookieConfig.setSecure(true);
        }

        logger.debug("Session tracking modes: {}", sessionHandler.getEffectiveSessionTrackingModes());
        logger.debug("Session cookies: required={}, httpOnly={}, secure={}, secureIfPossible={}",
                cookieConfig.requireCookiesForLogin(),
                sessionCookieConfig.isHttpOnly(),
                sessionCookieConfig.isSecure(),
                sessionHandler.isSecureRequestOnly());
    }

    private static void configureCookieRewriting(WebAppContext context, ServerConfig.CookieConfig cookieConfig) {
        FilterHolder filterHolder = context.getServletHandler()
                .addFilterWithMapping(CookieFilter.class, "/*",
                        EnumSet.of(DispatcherType.REQUEST));
        // BooleanUtils turns an absent Optional into a null init parameter, not "false".
        filterHolder.setInitParameter("forceHttpOnly",
                BooleanUtils.toStringTrueFalse(cookieConfig.getForceHttpOnly().orElse(null)));
        filterHolder.setInitParameter("forceSecure",
                BooleanUtils.toStringTrueFalse(cookieConfig.getForceSecure().orElse(null)));
    }

    /**
     * The resulting chain is Statistics, then Gzip, then the collection. A HandlerCollection
     * passes every request to each child in turn. Only the first child wraps the web app context;
     * the log handlers after it wrap nothing.
     */
    static HandlerWrapper createHandlers(Server jetty, ServerConfig config, WebAppContext context) {
        // setup handlers
        HandlerCollection handlers = new HandlerCollection();

        // add DEBUG logging handler for all requests (if enabled)
        HandlerWrapper requestIDHandler = createAllRequestLogHandler(context);
        handlers.addHandler(requestIDHandler);

        if (config.getServerLogWebRequests()) {
            // add NCSA web request logger (the HTTP request log)
            File webLogDir = new File(config.getServerLogsDir(), "web/");
            makeDirectory(webLogDir);
            // NCSARequestLog replaces "yyyy_mm_dd" in the file name with the current date and
            // rolls over daily. Files older than 30 days are removed.
            File webLogFile = new File(webLogDir, "request-yyyy_mm_dd.log");
            logger.info("Enabled web request logging to directory: {}", webLogDir.getAbsolutePath());
            handlers.addHandler(createWebLogRequestLogHandler(webLogFile));
        }

        // add request logger for error requests
        handlers.addHandler(createErrorRequestLogHandler());

        jetty.setHandler(handlers);

        // Apply GZIP compression to the server
        GzipHandler gzipHandler = new GzipHandler();
        // Each wrapper takes the current root as its child before replacing it. Reordering these
        // steps changes which handler sees requests first.
        gzipHandler.setHandler(jetty.getHandler());
        gzipHandler.addIncludedMethods("GET", "POST", "PUT", "DELETE", "PATCH");
        gzipHandler.addIncludedMimeTypes(compressibleMimeTypes());
        gzipHandler.addIncludedPaths("/*");
        jetty.setHandler(gzipHandler);

        // add basic statistics collection
        StatisticsHandler rootHandler = new StatisticsHandler();
        rootHandler.setServer(jetty); // so we can access statistics later
        rootHandler.setHandler(jetty.getHandler());
        jetty.setHandler(rootHandler);

        // add connection statistics
        ServerConnectionStatistics.addToAllConnectors(jetty);

        return rootHandler;
    }

    private static String[] compressibleMimeTypes() {
        return Stream.of(
                MimeTypes.Type.TEXT_HTML,
                MimeTypes.Type.TEXT_HTML_UTF_8,
                MimeTypes.Type.TEXT_HTML_8859_1,
                MimeTypes.Type.TEXT_PLAIN,
                MimeTypes.Type.TEXT_PLAIN_UTF_8,
                MimeTypes.Type.TEXT_PLAIN_8859_1,
                MimeTypes.Type.TEXT_XML,
                MimeTypes.Type.TEXT_XML_UTF_8,
                MimeTypes.Type.TEXT_XML_8859_1,
                "application/xhtml+xml",
                "text/css",
                "application/javascript",
                "application/x-javascript",
                "image/svg+xml"
        )
                .map(Object::toString)
                .toArray(String[]::new);
    }

    static String getJspApiVersion() {
        JspFactory jspFactory = JspFactory.getDefaultFactory();
        // With no JSP engine initialised yet, the factory is null and "N/A" is returned.
        return (jspFactory == null) ? "N/A" : jspFactory.getEngineInfo().getSpecificationVersion();
    }

    private static void registerWithJMX(Server server) {
        // setup JMX registration
        MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        // The container is both a listener and a bean, so Jetty components are registered as they
        // are added. The logger is exposed too.
        server.addEventListener(mbContainer);
        server.addBean(mbContainer);
        server.addBean(Log.getLog());
    }

    static void registerFilterForServletPaths(List<String> pluginServletPaths, FilterHolder filter, ServletHandler servletHandler) {
        for (String path : pluginServletPaths) {
            try {
                // With a null filter, this throws on every path. Each failure is logged at debug
                // and no path gets the filter.
                Preconditions.checkNotNull(filter, "Filter not present in application deployment");
                servletHandler.addFilterWithMapping(filter, path, EnumSet.of(DispatcherType.REQUEST));
            } catch (Exception e) {
                logger.debug("Unable to enable Hibernate filter on path: {}", path, e);
            }
        }
    }

    static NetworkConnector[] getRegisteredConnectors(Server jetty) {
        Preconditions.checkNotNull(jetty, "Jetty must be initialised prior to use");
        // Only network connectors are returned. Other connector kinds are dropped.
        return Arrays.stream(jetty.getConnectors())
                .filter(c -> c instanceof NetworkConnector)
                .map(NetworkConnector.class::cast)
                .toArray(NetworkConnector[]::new);
    }

    static Map<Integer, NetworkConnector> getConnectorsAndPorts(Server jetty) {
        // Map of configured ports and connectors. Duplicates return the original connector.
        Preconditions.checkNotNull(jetty, "Jetty not initialised");

        // The map is sorted by configured port. When two connectors share a port, the first one
        // registered is kept.
        Map<Integer, NetworkConnector> connectorsByPort = Arrays.stream(getRegisteredConnectors(jetty))
                .collect(Collectors.toMap(NetworkConnector::getPort, nc -> nc, (ncOld, ncNew) -> {
                    logger.debug("Ignoring duplicate connector: {}", ncNew);
                    return ncOld;
                }, TreeMap::new));
        logger.debug("Configured {} connectors on ports {}", connectorsByPort.size(), connectorsByPort.keySet());
        return connectorsByPort;
    }

    /**
     * getLocalPort is the actually bound port and is negative while a connector is not open.
     * Before the server starts, this therefore matches no real port.
     */
    static boolean isConnectorPortInUse(Server jetty, int port) {
        return Arrays.stream(getRegisteredConnectors(jetty))
                .mapToInt(NetworkConnector::getLocalPort)
                .anyMatch(connectorPort -> connectorPort == port);
    }

    /**
     * Debug logging handler for incoming requests. Sets an MDC request ID while the request is handled
     * and logs the request on entry and on return.
     * <p/>
     * It's main function is to monitor request durations that are otherwise difficult to debug.
     */
    private static class DefaultRequestLogHandler extends HandlerWrapper {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
            // filter unnecessary logging entries
            if (isLoggable(target)) {
                logger.debug(">>> {} {} {} {}", request.getRemoteAddr(), baseRequest.getHttpVersion(), baseRequest.getMethod(), request.getPathInfo());
                try {
                    // The MDC request ID exists only while the request is handled. It is removed
                    // in finally so that a pooled thread does not carry it into the next request.
                    MdcValue.REQUEST_ID.put("%s - %s", request.getMethod(), request.getPathInfo());
                    super.handle(target, baseRequest, request, response);
                } finally {
                    MdcValue.REQUEST_ID.remove();
                }
                // If the wrapped handler throws, this line is never reached and no "<<<" entry is
                // logged. The latency is measured from the request's arrival timestamp.
                long latency = System.currentTimeMillis() - baseRequest.getTimeStamp();// calculate request latency
                logger.debug("<<< {} {} {} {} => Status: {}, Content-Type: {}, Took {}ms",
                        request.getRemoteAddr(), baseRequest.getHttpVersion(), baseRequest.getMethod(), request.getPathInfo(), response.getStatus(),
                        MoreObjects.firstNonNull(response.getContentType(), "N/A"), latency);
            } else {
                // skip debug logging, just process the request
                super.handle(target, baseRequest, request, response);
            }
        }

        /**
         * Check whether we should log this resource or not
         *
         * @param target pathinfo
         * @return true or false, false for images, js, and css,'
         */
        private boolean isLoggable(String target) {
            // When debug is off, nothing is logged and no MDC value is set. When it is on, paths
            // under the static folders are skipped, and so are names whose extension maps to CSS,
            // JS or an image type. For example, "/app/logo.png" gives image/png and is not logged.
            // A name with no known extension gives null and is logged.
            if (logger.isDebugEnabled()) {
                // for debug mode, filter out images, js, and css
                if (StringUtils.startsWithAny(target, new String[]{"/css/", "/js/", "/images/"})) {
                    return false;
                }
                String mimeType = MimeTypes.getDefaultMimeByExtension(FilenameUtils.getName(target));
                return (mimeType == null) || !StringUtils.startsWithAny(mimeType, new String[]{"text/css", "application/javascript", "image/"});
            }
            return false;
        }
    }
}
