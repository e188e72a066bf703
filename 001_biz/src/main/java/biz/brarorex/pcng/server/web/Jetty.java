package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.TimestampPrintStream;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.CookieFilter;
import biz.brarorex.pcng.web.CsrfOriginFilter;
import biz.brarorex.pcng.web.DenyStaticHtmlServlet;
import biz.brarorex.pcng.web.SecurityHeaderFilter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.jsp.JspFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee10.jsp.JettyJspServlet;
import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HostHeaderCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common place for Jetty configuration and initialisation code.
 */
public class Jetty {
  private static final Logger logger = LoggerFactory.getLogger(Jetty.class);

  private static final String PROP_PAPERCUT_CONTEXT_DIR = "papercut.context.dir";
  private static final String PROP_DEV_ONLY_USE_WAR = "dev.only-use-war";
  private static final String SCANNED_JAR_PATTERN = ".*/spring[^/]*\\.jar$|.*/classes/.*";
  private static final String PAPERCUT_JAR_PATTERN = ".*/papercut-.+\\.jar$|.*/classes/.*";
  private static final String ECJ_PACKAGE_NAME = "-org.eclipse.jdt.";
  private static final String JETTY_PRECOMPILED_JSP_FLAG = "org.eclipse.jetty.jsp.precompiled";
  private static final String PRECOMPILED_JSP_DESCRIPTOR = "/precompiled-jsp-web.xml";

  /**
   * Create a new Jetty server with connectors configured from the provided
   * {@link ServerConfig}.
   *
   * @param config The configuration object containing customisation settings for connectors
   * @return A new Jetty server instance ready to be started
   */
  static Server createServer(final ServerConfig config) {
    Server jetty = createEmbeddedServerWithConnectors(config);

    jetty.addEventListener(new LifeCycleLogger());
    // Registers a JVM shutdown hook that stops the server, allowing up to 10000 ms (10 s) for a
    // graceful stop.
    jetty.setStopAtShutdown(true);
    jetty.setStopTimeout(10000);
    return jetty;
  }

  private static Server createEmbeddedServerWithConnectors(final ServerConfig config) {
    // configure Jetty to use Slf4j
    System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.Slf4jLog");

    QueuedThreadPool threadPool = createThreadPool(config, "http");
    Server jetty = new Server(threadPool);
    jetty.setConnectors(createConnectors(jetty, config));
    setupWebAppVisibleClasses(jetty);
    registerWithJMX(jetty);

    return jetty;
  }

  private static NetworkConnector[] createConnectors(final Server jetty,
                                                     final ServerConfig config) {
    logger.debug("Creating Jetty connectors from configuration...");
    List<NetworkConnector> connectors = new ArrayList<>();

    String listenInterface = config.getListenInterface();
    int listenPort = config.getServerPort();
    // first create the HTTP connector according to the server port
    ServerConnector http = createConnector(jetty, listenInterface, listenPort, config);
    connectors.add(http);

    // specifying a listen interface means that we need to explicitly open connections
    // for the loop back interface so that the localhost/loopback URLs still work
    if (listenInterface != null) {
      // Each loopback connector reuses the main server port but is bound to a loopback address,
      // because the main connector is limited to the configured interface.
      for (String ip : NetworkUtils.getAllLoopbackIpAddresses()) {
        ServerConnector loopback = createConnector(jetty, ip, config.getServerPort(), config);
        connectors.add(loopback);
      }
    }

    // next set up the secure connectors or not...
    File sslKeyStore = new File(config.getServerSslKeystore());
    if (sslKeyStore.exists()) {
      // JSSE debug output goes to the standard streams, so timestamps are only added when that
      // tracing is switched on.
      if (System.getProperty("javax.net.debug") != null) {
        enableTimestampedSystemStreamLogging();
      }

      // Both HTTPS connectors would bind the same port, so this is rejected before either
      // connector is created.
      if (config.getServerSslPort() == config.getServerHighSecuritySslPort()) {
        String msg =
            "Using the same port for SSL port and high security SSL port. " +
                "This is an unsupported configuration, please use different port numbers.";
        logger.error(msg);
        throw new ApplicationException("Please use different port numbers for the SSL and high security SSL ports.");
      }

      try {
        ServerConnector ssl = createHTTPSConnector(jetty, listenInterface, config.getServerSslPort(), config);
        connectors.add(ssl);
      } catch (Exception e) {
        // A port of -1 marks the listener as unavailable. The port 443 block below relies on this
        // through its getServerSslPort() > 0 check.
        config.setServerSslPort(-1);
        logger.error("Error setting up SSL listener. {}", e.getMessage(), e);
      }

      try {
        ServerConnector highSecSsl =
            createHTTPSConnector(jetty, listenInterface, config.getServerHighSecuritySslPort(),
                config);
        connectors.add(highSecSsl);
      } catch (Exception e) {
        config.setServerHighSecuritySslPort(-1);
        logger.error("Error setting up high security SSL listener. {}", e.getMessage(), e);
      }
    } else {
      // Only the normal SSL port is cleared here; the high security SSL port value is left as
      // configured.
      config.setServerSslPort(-1);
      logger.warn(
          "Unable to find defined SSL keystore file:{}. HTTPS not configured. Create a keystore using the 'create-ssl-keystore' utility.",
          sslKeyStore.getAbsolutePath());
    }

    if (config.getOfferHTTPOnPort80()) {
      // check if the port is free
      if (checkPortOKForListening(80)) {
        ServerConnector port80 = createConnector(jetty, listenInterface, 80, config);
        connectors.add(port80);
      } else {
        logger.error("Unable to listen on port 80.  Is it already in use by another application?");
        config.setOfferHTTPOnPort80(false);
      }
    }

    if (config.getOfferHTTPSOnPort443()) {
      if (config.getServerSslPort() > 0) { // Guard against a config without an SSL listener
        // check if the port is free
        if (checkPortOKForListening(443)) {
          // Unlike the two SSL connectors above, a failure here is not caught and propagates out
          // of createConnectors.
          ServerConnector port443 = createHTTPSConnector(jetty, listenInterface, 443, config);
          connectors.add(port443);
        } else {
          logger.error("Unable to listen on port 443.  Is it already in use by another application?");
          config.setOfferHTTPOnPort443(false);
        }
      }
    }

    // last but not least, check if any of the configured connectors has issues binding to their configured ports
    connectors.forEach(Jetty::testPortCanListen);
    return connectors.toArray(new NetworkConnector[]{});
  }

  private static void testPortCanListen(NetworkConnector connector) {
    int serverPort = connector.getPort();
    if (checkPortOKForListening(serverPort)) {
      logger.debug("Server port available: {}", serverPort);
    } else {
      logger.error("Server port not available: {}", serverPort);
    }
  }

  private static void setupWebAppVisibleClasses(final Server jetty) {
    // exclude the ECJ packages from the server class patterns
    WebAppContext.addServerClasses(jetty, new String[]{ECJ_PACKAGE_NAME});
  }

  private static ServerConnector createConnector(final Server jetty,
                                                 final @Nullable String serverHostOrIp,
                                                 final int serverPort,
                                                 final ServerConfig config) {

    ServerConnector connector = createHTTPConnector(jetty, serverPort, config);

    setConnectorDefaults(connector, config, serverHostOrIp, serverPort);
    return connector;
  }

  private static void setConnectorDefaults(final ServerConnector connector,
                                           final ServerConfig config,
                                           final @Nullable String serverHostOrIp,
                                           final int serverPort) {

    if (serverHostOrIp != null) {
      connector.setHost(serverHostOrIp);
    }
    connector.setPort(serverPort);
    setConnectorDefaults(connector, config);
  }

  private static ServerConnector createHTTPConnector(final Server jetty,
                                                     final int serverPort,
                                                     final ServerConfig config) {
    logger.debug("Creating connector for port: {}", serverPort);
    HttpConfiguration httpConfiguration = createHttpConfiguration(config, false);
    httpConfiguration.setSendServerVersion(false);
    HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfiguration);

    // Create H2C Connector
    HTTP2CServerConnectionFactory h2c = new HTTP2CServerConnectionFactory(httpConfiguration);
    // Null executor, scheduler and buffer pool mean the server's shared ones are used, and -1 lets
    // Jetty choose the acceptor and selector counts. HTTP/1.1 is the first factory, so it is the
    // default protocol; h2c serves cleartext HTTP/2.
    return new ServerConnector(jetty,
        null, null, null, -1, -1, http11, h2c
    );
  }

  private static QueuedThreadPool createThreadPool(final ServerConfig config, final String name) {
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setName(name);
    threadPool.setMinThreads(config.getServerMinThreads());
    threadPool.setMaxThreads(config.getServerMaxThreads());
    threadPool.setIdleTimeout(config.getServerThreadIdleTime());
    logger.debug("Creating thread pool '{}', MinThreads: {} MaxThreads: {}",
        name,
        threadPool.getMinThreads(),
        threadPool.getMaxThreads());
    return threadPool;
  }

  private static HttpConfiguration createHttpConfiguration(final ServerConfig config, final boolean isSSL) {
    HttpConfiguration httpConfiguration = new HttpConfiguration();

    if (config.getRequestHeaderSize() > 0) {
      logger.info("Server configured to use a HTTP request header buffer size of {} bytes", config.getRequestHeaderSize());
      httpConfiguration.setRequestHeaderSize(config.getRequestHeaderSize());
    }

    // Only ILLEGAL_PATH_CHARACTERS is tolerated; any other URI violation is rejected by the
    // compliance mode built from this set.
    Set<UriCompliance.Violation> compliance = Set.of(UriCompliance.Violation.ILLEGAL_PATH_CHARACTERS);
    httpConfiguration.setUriCompliance(UriCompliance.from(compliance));

    config.getForceHostHeader(isSSL).ifPresent(hostHeader -> {
      ForwardedRequestCustomizer forwardedRequestCustomizer = new ForwardedRequestCustomizer();
      forwardedRequestCustomizer.setForcedHost(hostHeader);
      // setCustomizers replaces the customizer list. For HTTPS the SecureRequestCustomizer is
      // added after these, so it runs after the host is forced.
      httpConfiguration.setCustomizers(List.of(forwardedRequestCustomizer, new HostHeaderCustomizer(hostHeader)));
      logger.info("Forced Host header to: {}", hostHeader);
    });

    httpConfiguration.setSendDateHeader(true);
    httpConfiguration.setSendServerVersion(false);
    httpConfiguration.setRequestCookieCompliance(CookieCompliance.RFC2965);
    return httpConfiguration;
  }

  private static ServerConnector createHTTPSConnector(final Server jetty,
                                                      final @Nullable String serverHostOrIp,
                                                      final int serverPort,
                                                      final ServerConfig config) {
    logger.debug("Creating connector for port: {}", serverPort);
    HttpConfiguration httpsConfig = createHttpConfiguration(config, true);
    httpsConfig.setSecurePort(serverPort);

    boolean sniHostCheckEnabled = config.getSSLConfig().isServerSslSniHostCheckEnabled();
    boolean hstsEnabled = config.getServerSslHstsConfig().isServerSslHstsEnabled();

    logger.info("Enable SNI Host Checking: {}", sniHostCheckEnabled);
    SecureRequestCustomizer src = new SecureRequestCustomizer(sniHostCheckEnabled);

    if (hstsEnabled) {
      logger.info("Enable HSTS: {}", config.getServerSslHstsConfig());
      // The value returned by isServerSslHstsMaxAge is passed through unchanged as the
      // Strict-Transport-Security max-age.
      src.setStsMaxAge(config.getServerSslHstsConfig().isServerSslHstsMaxAge());
      src.setStsIncludeSubDomains(config.getServerSslHstsConfig().isServerSslHstsIncludeSubDomains());
    }
    httpsConfig.addCustomizer(src);

    final HttpConnectionFactory http11 = new HttpConnectionFactory(httpsConfig);
    final HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory(httpsConfig);

    var alpn = new ALPNServerConnectionFactory();
    alpn.setDefaultProtocol(http11.getProtocol());

    // Only the connector on the configured high security port gets the high security SSL context.
    // Port 443 uses the normal one unless it equals that port.
    boolean highSecurityPort = serverPort == config.getServerHighSecuritySslPort();
    SslContextFactory.Server sslContextFactory = JettySsl.createSslContextFactory(config, highSecurityPort);

    // TLS hands the connection to ALPN, which selects h2 or HTTP/1.1; clients that offer no ALPN
    // fall back to the default protocol set above.
    SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

    ServerConnector httpsConnector = new ServerConnector(jetty, tls, alpn, http11, h2);

    setConnectorDefaults(httpsConnector, config, serverHostOrIp, serverPort);
    return httpsConnector;
  }

  private static void enableTimestampedSystemStreamLogging() {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      System.setOut(new TimestampPrintStream(System.out));
      System.setErr(new TimestampPrintStream(System.err));
      return null;
    });
  }

  private static void setConnectorDefaults(final AbstractNetworkConnector connector,
                                           final ServerConfig config) {
    connector.setIdleTimeout(config.getServerIdleTime());
    String host = connector.getHost();
    logger.info("Starting server listener with configuration (Host: {} Port: {} IdleTime: {} Connector: {})",
        host == null ? "[all]" : host,
        connector.getPort(),
        connector.getIdleTimeout(),
        connector.getClass().getSimpleName());
  }

  /**
   * Create an HTTP connector for use by internal management calls.
   *
   * @param jetty  The server the connector belongs to
   * @param port   The port number the connector should listen on
   * @param config The server configuration used to set up the connector
   * @return A new connector ready to be added to the Jetty server
   */
  static ServerConnector createConnectorWithConfig(final Server jetty, final int port, final ServerConfig config) {
    ServerConnector connector = createHTTPConnector(jetty, port, config);
    // No host or idle timeout is applied here, so this connector listens on all interfaces with
    // Jetty's default idle timeout.
    connector.setPort(port);
    return connector;
  }

  private static ServerConnector createConnectorWithPort(final Server jetty, final int port) {
    logger.debug("Creating connector for port: {}", port);
    // A plain connector with Jetty's default HTTP/1.1 factory; no settings from ServerConfig are
    // applied.
    ServerConnector connector = new ServerConnector(jetty);

    connector.setPort(port);
    return connector;
  }

  /**
   * Create a new Jetty server with connectors created for the requested port.
   *
   * @param serverPort The port number the connector should listen on
   * @return A new Jetty server instance ready to be started
   */
  static Server createServerWithConnectorPort(final int serverPort) {
    Server jetty = new Server();
    ServerConnector connector = createConnectorWithPort(jetty, serverPort);
    jetty.setConnectors(new Connector[]{connector});
    return jetty;
  }

  /**
   * Check that the port number passed in is (probably) available for listening on. It is possible
   * for the port to be in use right up until the time when Jetty tries to take control of it,
   * however that should be a rare event.
   *
   * @param port The port to check
   * @return true if the port was able to be bound to and is available for listening on. Ie: it is not already in use
   * by another application.
   */
  private static boolean checkPortOKForListening(final int port) {
    // Binds the port on all interfaces and closes it straight away through try-with-resources, so
    // the port is free again for Jetty. A BindException means the port is taken; any other
    // IOException becomes an ApplicationException. Port 0 binds an ephemeral port and always
    // returns true.
    try {
      SocketAddress localPort = new InetSocketAddress(port);
      try (ServerSocketChannel tcpServer = ServerSocketChannel.open(); ServerSocket serverSocket = tcpServer.socket()) {
        serverSocket.bind(localPort);
      }
      return true;
    } catch (BindException ex) {
      return false;
    } catch (IOException ex) {
      throw new ApplicationException(ex);
    }
  }

  private static void enableJspSupport(final ServerConfig serverConfig, final WebAppContext context) {
    if (serverConfig.isRunningInDevelopmentEnvironment()) {
      String javaVersion = System.getProperty("java.specification.version", "1.8");
      // Short values fall back to "1.8". For example "17" (length 2) becomes "1.8", while "1.8"
      // and "11.0" are kept.
      if (javaVersion.length() < 3) {
        javaVersion = "1.8"; // failsafe
      }

      // JSP compilation is only enabled in the development environment
      logger.debug("Enabling JSP support with java version level: {}...", javaVersion);
      try {
        final ServletHolder jspServlet = new ServletHolder("jsp", JettyJspServlet.class);
        // Init order 0 loads the JSP servlet at startup instead of on the first request.
        jspServlet.setInitOrder(0);
        jspServlet.setInitParameter("logVerbosityLevel", "DEBUG");
        jspServlet.setInitParameter("compilerSourceVM", javaVersion);
        jspServlet.setInitParameter("compilerTargetVM", javaVersion);
        jspServlet.setInitParameter("strictQuoteEscaping", "false");
        context.addServlet(jspServlet, "*.jsp");

        System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
      } catch (Throwable th) {
        logger.error("Failed to enable JSP support", th);
      }
    } else {
      // outside the development environment only precompiled JSPs are used
      context.setInitParameter(JETTY_PRECOMPILED_JSP_FLAG, "true");
      // the build compiles the JSP views into servlets and maps each at its path in this descriptor
      final URL precompiledJsps = Jetty.class.getResource(PRECOMPILED_JSP_DESCRIPTOR);
      if (precompiledJsps != null) {
        context.addOverrideDescriptor(precompiledJsps.toExternalForm());
      }
    }

    // start the JSP engine together with the embedded context
    context.addBean(new EmbeddedJspStarter(context));
  }

  private static WebAppContext createWebAppContext(final String appDir, final boolean extractWar) {
    WebAppContext context = new WebAppContext(appDir, "/");

    // 104857600 bytes is 100 × 1024 × 1024. Form key count is unlimited (-1).
    context.setMaxFormContentSize(104857600); // 100 MiB
    context.setMaxFormKeys(-1);
    // Only spring*.jar files and classes directories in WEB-INF are scanned, and on the container
    // side only papercut-*.jar files and classes directories. For example ".../lib/papercut-x.jar"
    // matches and ".../lib/x.jar" does not.
    context.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", SCANNED_JAR_PATTERN);
    context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", PAPERCUT_JAR_PATTERN);
    context.setExtractWAR(extractWar);
    // Prevent use of webdefault.xml
    context.setDefaultsDescriptor(null);

    // 1440 seconds is 24 minutes.
    context.getSessionHandler().setMaxInactiveInterval(1440); // 24 minutes
    return context;
  }

  private static String setupWebAppContextPath(final ServerConfig config) throws IOException {
    String appDir = null;
    // Setting dev.only-use-war to any value skips the directory lookups and forces WAR extraction.
    // Otherwise the precedence is the papercut.context.dir property, then ./src/web, then the web
    // directory under the server home.
    if (System.getProperty(PROP_DEV_ONLY_USE_WAR) == null) {
      String contextDir = System.getProperty(PROP_PAPERCUT_CONTEXT_DIR);
      if (contextDir != null) {
        appDir = contextDir;
      } else if (new File("src", "web").exists()) {
        // running from a source tree, so load resources directly out of src/web
        appDir = "./src/web";
      } else if (new File(config.getServerHome(), "web").exists()) {
        appDir = new File(config.getServerHome(), "web").getAbsolutePath();
      }
    }
    if (appDir == null) {
      // if all else fails, then do the standard unzip-*war and run process
      appDir = extractAndSetupWAR(config.getServerHome());
    }
    return appDir;
  }

  private static String extractAndSetupWAR(final String serverHome) throws IOException {
    String webAppTempDir = getWebAppTempDir();
    String latestWAR = findLatestAppWAR(new File(serverHome, "lib"));
    extractWAR(webAppTempDir, latestWAR);

    // also extract any web extensions found in lib and lib-ext
    final File[] files = (File[]) ArrayUtils.addAll(new File(serverHome, "lib").listFiles(),
        new File(serverHome, "lib-ext").listFiles());

    for (int i = 0; files != null && i < files.length; i++) {
      File file = files[i];
      if (file.getName().endsWith(".web-ext") && file.isFile()) {
        try {
          logger.info("Setting up web extension: {}", file.getName());
          extractWAR(webAppTempDir, file.getAbsolutePath());
        } catch (Exception ex) {
          logger.error("Error setting up extension: {}. {}", file.getName(), ex.getMessage(), ex);
        }
      }
    }
    return webAppTempDir;
  }

  private static String getWebAppTempDir() {
    ApplicationInfo appInfo = ApplicationInfo.getInstance();
    String dirSuffix = appInfo.getBuildID(); // changes with each build
    String currentDirName = "webapp-" + dirSuffix;

    // see if any old directories exist and if so remove them. these are output from
    // previous builds of the application so we can dispose of them.
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    // Every directory under java.io.tmpdir whose name starts with "webapp-" and differs from the
    // current build's name is deleted recursively.
    File[] files = tempDir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory() && file.getName().startsWith("webapp-")) {
        if (!file.getName().equals(currentDirName)) {
          // if not the same, then remove/delete the old junk
          logger.debug("Deleting old web app directory: {}", file.getAbsolutePath());
          IOUtils.deleteRecursive(file);
        }
      }
    }

    File webAppDir = new File(tempDir, currentDirName);
    makeDirectory(webAppDir);

    String webAppDirName = webAppDir.getAbsolutePath();
    logger.debug("Using web app temp dir: {}", webAppDirName);
    return webAppDirName;
  }

  private static void extractWAR(final String toDirectoryName,
                                 final String warFileName) throws IOException {
    logger.debug("Extracting WAR {} to {}", warFileName, toDirectoryName);
    // The trailing separator stops a sibling with the same prefix from passing the check. For
    // example, "/tmp/webapp-1x/a" must not count as inside "/tmp/webapp-1".
    String targetDirPrefix = new File(toDirectoryName).getCanonicalPath() + File.separator;
    try (FileInputStream fin = new FileInputStream(warFileName);
         JarInputStream jin = new JarInputStream(fin)) {

      JarEntry entry;
      while ((entry = jin.getNextJarEntry()) != null) {
        File file = new File(toDirectoryName, entry.getName());
        // skip entries that would end up outside the target directory
        if (!file.getCanonicalPath().startsWith(targetDirPrefix)) {
          logger.warn("Skipping WAR entry outside of target directory: {}", entry.getName());
          continue;
        }
        if (entry.isDirectory()) {
          makeDirectory(file);
        } else {
          // An entry is skipped only when both time and size match. ZipEntry reports -1 for an
          // unknown size or time, so such entries never match and are always rewritten.
          if (file.exists() && (file.lastModified() == entry.getTime()) &&
              (file.length() == entry.getSize())) {
            // the file looks like it is already extracted so continue...
            continue;
          }

          // get the parent of the file and make as directory to ensure it exists
          File dir = new File(file.getParent());
          makeDirectory(dir);

          try (FileOutputStream fout = new FileOutputStream(file)) {
            IOUtils.copy(jin, fout, true);
          }

          // keep the archive timestamp so unchanged files are skipped on the next extraction
          if (entry.getTime() >= 0) {
            if (!file.setLastModified(entry.getTime())) {
              logger.debug("Didn't set last modified date on: {}", file.getAbsolutePath());
            }
          }
        }
      }
    }
  }

  private static String findLatestAppWAR(final File inDir) {
    // listFiles returns null if the directory can't be read
    File[] matches = inDir.listFiles((dir, fileName) -> {
      // The match is trimmed and case-insensitive, so "App.WAR " is accepted.
      fileName = fileName.trim().toLowerCase();
      return fileName.endsWith(".war");
    });

    if (matches == null || matches.length == 0) {
      throw new ApplicationException("Unable to find application WAR file.  Cannot start application.");
    }

    // get the most recent ...
    File latest = findLastModified(matches);
    String latestWAR = latest.getAbsolutePath();
    logger.debug("Latest WAR file: {}", latestWAR);
    return latestWAR;
  }

  private static File findLastModified(final File[] files) {
    // On equal modification times the earlier file in listing order wins, and File.listFiles gives
    // no ordering guarantee.
    return Arrays.stream(files)
        .max(Comparator.comparing(File::lastModified))
        .orElseThrow(() -> new IllegalArgumentException("At least one file must be provided"));
  }

  static WebAppContext createWebAppContext(final ServerConfig config,
                                           final boolean extractWar) throws IOException {
    String appDir = setupWebAppContextPath(config);
    logger.debug("Using web application: {}", appDir);

    WebAppContext context = createWebAppContext(appDir, extractWar);
    configureSessionHandling(context.getSessionHandler(), config.cookieConfig());
    configureCookieRewriting(context, config.cookieConfig());
    configureHttpHeaders(context);
    configureCsrfChecks(context);
    // static resource handling...
    // don't allow direct access to HTML files unless they are formally handled by the
    // web inf/web.xml configured servlets or JSPs
    final ServletHolder servletDenyStaticHtml = new ServletHolder(DenyStaticHtmlServlet.class);
    servletDenyStaticHtml.setName("DenyStaticHtmlServlet");
    servletDenyStaticHtml.setInitParameter("dirAllowed", "false");
    context.addServlet(servletDenyStaticHtml, "*.html");

    // short cache time (10 mins)
    final ServletHolder servletShortCache = new ServletHolder(DefaultServlet.class);
    servletShortCache.setName("DefaultServletShortCache");
    servletShortCache.setInitParameter("dirAllowed", "false");
    servletShortCache.setInitParameter("cacheControl", "max-age=600,public"); // 10 mins
    // "/" is the fallback mapping; the extension mappings below win for their file types. 600
    // seconds is 10 minutes.
    context.addServlet(servletShortCache, "/");

    // long (1 year) cache times for small static resources such as images, CSS & script files
    final ServletHolder servletLongCache = new ServletHolder(DefaultServlet.class);
    servletLongCache.setName("DefaultServletLongCache");
    servletLongCache.setInitParameter("dirAllowed", "false");
    // 31536000 seconds is 365 days.
    servletLongCache.setInitParameter("cacheControl", "max-age=31536000,public"); // 1 year
    // Add mappings for specific requests to the context
    context.addServlet(servletLongCache, "*.png");
    context.addServlet(servletLongCache, "*.jpg");
    context.addServlet(servletLongCache, "*.gif");
    context.addServlet(servletLongCache, "*.css");
    context.addServlet(servletLongCache, "*.js");

    context.setErrorHandler(new ErrorHandler());

    // Support for JSP/JSTL
    enableJspSupport(config, context);

    // This replaces Jetty's default configuration list rather than adding to it.
    context.setConfigurations(WebAppConfigurations.create(config));
    return context;
  }

  private static void configureCsrfChecks(final WebAppContext context) {
    if (SecurityConfig.isCsrfCheckValidateRequestOrigin()) {
      logger.debug("Enabling CSRF origin check filter...");

      FilterHolder filter = new FilterHolder(new CsrfOriginFilter(true,
          SecurityConfig.isCsrfCheckDenyUnknownOrigin(),
          SecurityConfig.getAllowedDomains()));
      // The same filter instance is mapped once per web UI path, on REQUEST dispatches only.
      ServletPaths.webUiPaths().forEach(
          path -> registerFilterForServletPath(path, filter, context.getServletHandler())
      );
    } else {
      logger.info("CSRF origin check filter disabled");
    }
  }

  /**
   * Register the security header filter on the web UI and web UI asset paths.
   */
  private static void configureHttpHeaders(final WebAppContext context) {
    FilterHolder filter = new FilterHolder(new SecurityHeaderFilter());
    Streams.concat(ServletPaths.webUiPaths(), ServletPaths.webUiAssetPaths())
        .forEach(path -> registerFilterForServletPath(path, filter, context.getServletHandler()));
  }

  /**
   * Configure session tracking and the session cookie attributes (HttpOnly, Secure, SameSite)
   * from the cookie configuration.
   */
  private static void configureSessionHandling(final SessionHandler sessionHandler,
                                               final ServerConfig.CookieConfig cookieConfig) {
    if (cookieConfig.requireCookiesForLogin()) {
      // Limiting tracking to COOKIE prevents session ids from being written into URLs. In the else
      // branch the container's default modes apply.
      sessionHandler.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
    } else {
      // session ids may be rewritten into URLs
      logger.info("Cookies are not required for login, session Ids can appear in URLs and be compromised...");
    }

    SessionCookieConfig sessionCookieConfig = sessionHandler.getSessionCookieConfig();
    sessionCookieConfig.setHttpOnly(true);
    // This marks the session cookie secure only when the request itself arrived over a secure
    // connection.
    sessionHandler.setSecureRequestOnly(true);

    if (cookieConfig.getForceSecure().orElse(false)) {
      if (cookieConfig.requireCookiesForLogin()) {
        logger.warn("Forcing secure setting on session cookie and cookies set as required. Login will be possible from secure port only...");
      } else {
        logger.info("Forcing secure setting on session cookie");
      }
      // A cookie forced secure is never sent back over plain HTTP, so when cookies are required,
      // login works only on the secure ports.
      sessionCookieConfig.setSecure(true);
    }

    // apply the configured SameSite attribute to the session cookie
    cookieConfig.getSessionSameSite().ifPresent(sessionHandler::setSameSite);

    logger.debug("Session tracking modes: {}", sessionHandler.getEffectiveSessionTrackingModes());
    logger.debug("Session cookies: required={}, httpOnly={}, secure={}, secureIfPossible={}, SameSite={}",
        cookieConfig.requireCookiesForLogin(),
        sessionCookieConfig.isHttpOnly(),
        sessionCookieConfig.isSecure(),
        sessionHandler.isSecureRequestOnly(),
        sessionHandler.getSameSite()
    );
  }

  private static void configureCookieRewriting(final WebAppContext context, final ServerConfig.CookieConfig cookieConfig) {
    // Apply CookieFilter to all requests passing through the context
    context.getServletHandler().addFilterWithMapping(
        new FilterHolder(new CookieFilter(cookieConfig)),
        "/*",
        EnumSet.of(DispatcherType.REQUEST));
  }

  static String getJspApiVersion() {
    JspFactory jspFactory = JspFactory.getDefaultFactory();
    // The default factory stays null until the JSP engine has initialised, giving "N/A".
    return (jspFactory == null ? "N/A" : jspFactory.getEngineInfo().getSpecificationVersion());
  }

  private static void registerWithJMX(final Server server) {
    MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
    // Registering the container as a listener lets beans added later also be exported to JMX.
    server.addEventListener(mbContainer);
    server.addBean(mbContainer);
    server.addBean(LoggerFactory.getLogger(Jetty.class));
  }

  static void registerFilterForServletPath(final String path,
                                           final FilterHolder filter,
                                           final ServletHandler servletHandler) {
    logger.debug("Register '{}' on path: {}...", filter.getRegistration().getClassName(), path);
    // Any failure is logged at debug level and swallowed, so a missing filter does not stop
    // startup.
    try {
      Preconditions.checkNotNull(filter, "Filter not present in application deployment");
      servletHandler.addFilterWithMapping(filter, path, EnumSet.of(DispatcherType.REQUEST));
    } catch (Exception ex) {
      // may be disabled
      logger.debug("Unable to enable Hibernate filter on path: {}", path, ex);
    }
  }

  static NetworkConnector[] getRegisteredConnectors(final Server jetty) {
    Preconditions.checkNotNull(jetty, "Jetty must be initialised prior to use");
    // Connectors that are not NetworkConnectors have no port and are dropped.
    return Arrays.stream(jetty.getConnectors())
        .filter(c -> c instanceof NetworkConnector)
        .map(NetworkConnector.class::cast)
        .toArray(NetworkConnector[]::new);
  }

  static NetworkConnector[] getConnectorsAndPorts(final Server jetty) {
    Preconditions.checkNotNull(jetty, "Jetty not initialised");

    // Collecting into a TreeMap keyed by port returns the connectors in ascending port order and
    // keeps only the first connector seen for each port. For example, connectors on 9192, 9191 and
    // 9191 (loopback) come back as [9191, 9192], holding the first 9191 connector.
    Map<Integer, NetworkConnector> connectorsByPort = Arrays.stream(getRegisteredConnectors(jetty))
        // Ensures unique and predictable ordering of Connectors
        .collect(
            Collectors.toMap(
                NetworkConnector::getPort,
                nc -> nc,
                (ncOld, ncNew) -> {
                  logger.debug("Ignoring duplicate connector: {}", ncNew);
                  return ncOld;
                },
                TreeMap::new)
        );
    logger.debug("Configured {} connectors on ports {}", connectorsByPort.size(), connectorsByPort.keySet());
    return connectorsByPort.values().toArray(new NetworkConnector[]{});
  }

  /**
   * Verifies if the port has been used by the configured ServerConnectors
   *
   * @param jetty The jetty instance
   * @param port  The port to verify with the ServerConnectors
   * @return Whether the port is already in use by one of the jetty instance's configured connectors
   */
  static boolean isConnectorPortInUse(final Server jetty, final int port) {
    return Arrays.stream(Jetty.getRegisteredConnectors(jetty))
        .mapToInt(NetworkConnector::getLocalPort)
        .anyMatch((connectorPort -> connectorPort == port));
  }

  static void makeDirectory(final File dir) {
    // A failure is only logged; a later write into the directory is what fails.
    if (!dir.exists() && !dir.mkdirs()) {
      logger.error("Failed to create directory: {}", dir);
    }
  }

  private static class LifeCycleLogger implements LifeCycle.Listener {

    @Override
    public void lifeCycleStarted(org.eclipse.jetty.util.component.LifeCycle event) {
      logger.info("Started: {}", event);
    }

    @Override
    public void lifeCycleStarting(org.eclipse.jetty.util.component.LifeCycle event) {
      logger.info("Starting: {}", event);
    }

    @Override
    public void lifeCycleStopping(org.eclipse.jetty.util.component.LifeCycle event) {
      logger.info("Stopping: {}", event);
    }

    @Override
    public void lifeCycleStopped(org.eclipse.jetty.util.component.LifeCycle event) {
      logger.info("Stopped: {}", event);
    }

    @Override
    public void lifeCycleFailure(org.eclipse.jetty.util.component.LifeCycle event, Throwable cause) {
      // String.valueOf prints "null" for a missing cause and logs no stack trace.
      logger.error("Failed: {} => {}", event, String.valueOf(cause));
    }
  }
}
