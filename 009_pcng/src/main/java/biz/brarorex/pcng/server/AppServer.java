/*
 * Boots the embedded Jetty web server that hosts the application, falling back to simpler servers
 * when something fails. start() first routes JDK logging, installs a global uncaught-exception
 * logger and filters the JAF command map. It then blocks in a database retry loop behind a
 * temporary status page and runs any schema upgrade behind another status page. Finally it builds
 * the real server from HTTP/HTTPS connectors, a web application directory (a development tree or a
 * WAR extracted to the temp dir) and plugin hooks. Each temporary or error server lives in the
 * shared _jetty field and is torn down through stopJetty() before the next one is created. A
 * marker file under logs is removed at startup and shutdown and rewritten once a start completes;
 * stop() runs only once and is also called from a JVM shutdown hook registered in main.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.persistence.tools.Upgrader;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.StringMessageReceiver;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.mortbay.component.LifeCycle;
import org.mortbay.jetty.AbstractConnector;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.HttpException;
import org.mortbay.jetty.NCSARequestLog;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.RequestLog;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.ErrorHandler;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.AbstractSessionManager;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.thread.QueuedThreadPool;

/**
 * start() runs on the caller's thread and blocks until the database is reachable and any upgrade
 * has finished; only stop() is synchronized.
 */
public class AppServer {

    private static final Log logger = LogFactory.getLog(AppServer.class);
    /**
     * File name, under the server home's logs directory, of the marker written once startup
     * finishes; getStartedStatusFilePath builds the full path.
     */
    private static final String STARTED_STATUS_FILE = "server.started.txt";

    /**
     * The Jetty instance currently in use: the DB error page, the upgrade page, the main server or
     * an error page, one after another. stopJetty() stops it, and sets it to null only when it had
     * started.
     */
    private Server _jetty;
    /**
     * Every plain-HTTP connector of the main server and of the two error pages created in this
     * run; stopJetty() walks this list and _sslConnectors to stop any still running. Entries are
     * never removed.
     */
    private List<Connector> _httpConnectors = Lists.newArrayList();
    /**
     * SSL connectors of the main server, kept for the same shutdown sweep as _httpConnectors.
     */
    private List<Connector> _sslConnectors = Lists.newArrayList();
    /**
     * Main web application context; null until startServer builds it, and stopped on its own,
     * ahead of _jetty, in stopJetty().
     */
    private WebAppContext _context;
    /**
     * Set once stop() has run its body, so later calls (for example the shutdown hook after a
     * failed start) do nothing.
     */
    private boolean _stopCompleted;

    /**
     * System property naming a web directory to serve directly instead of extracting the WAR.
     */
    private static final String PROP_PAPERCUT_CONTEXT_DIR = "papercut.context.dir";
    /**
     * When this system property is present with any value, directory lookup is skipped and the WAR
     * is always extracted.
     */
    private static final String PROP_DEV_ONLY_USE_WAR = "dev.only-use-war";
    /**
     * Delay between database connection attempts, also quoted on the DB error page; multiplied by
     * 1000 for Thread.sleep, giving 30000 ms.
     */
    private static final long DB_RETRY_PERIOD_SECS = 30;





    /**
     * Runs the whole startup sequence and returns once some server (the application or an error
     * page) is listening. Any Throwable escaping the steps is logged as fatal and followed by
     * stop(), which tears Jetty down and shuts log4j down, closing its appenders.
     */
    public void start() {

        // These global settings come first so that JDK logging from libraries, uncaught exceptions
        // on any thread and mail content handlers are in place before the database code or Jetty
        // runs.
        redirectJDKLoggingToLog4j();
        setupDefaultExceptionHandler();
        fixJafCommandMap();

        ServerConfig config = ServerConfig.getInstance();
        try {
            long start = System.currentTimeMillis();
            logger.info("Starting application server version: " + ApplicationInfo.getInstance().getFullVersionWithPlatformInfo());

            // Bytes to megabytes; for example a maxMemory of 536870912 gives 512.0.
            double maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            long freeSpaceBytes = IOUtils.getFreeSpace(config.getServerHome());
            // A negative result from getFreeSpace is kept as -1, which drops the free-space part
            // from the log line below.
            double freeSpaceMB = freeSpaceBytes < 0 ? -1 : freeSpaceBytes / 1024.0 / 1024.0;
            List<String> ipAddresses = NetworkUtils.getAllIpAddresses();

            // The database URL is left out for Derby, and the primary IP is added only when at
            // least one address was found.
            logger.info("System details - max memory: " + Formatter.formatNumber(maxMemoryMB, 1, Locale.US) + " MB"
                    + ", processors: " + availableProcessors
                    + ", database: " + config.getDatabaseType()
                    + ("Derby".equals(config.getDatabaseType()) ? "" : ", database url: " + config.getDatabaseURL())
                    + ", home: \"" + config.getServerHome() + "\""
                    + (freeSpaceMB < 0 ? "" : (", free space: " + Formatter.formatNumber(freeSpaceMB, 1, Locale.US) + " MB"))
                    + ", hostname: " + NetworkUtils.getComputerName()
                    + ", IP addresses: " + ipAddresses + (ipAddresses.size() == 0 ? "" : (" (Primary: " + NetworkUtils.getIpAddress() + ')'))
                    + ", time-zone: " + TimeZone.getDefault().getID()
                    + ", calendar: " + Calendar.getInstance().getClass().getSimpleName()
                    + ", locale: " + Locale.getDefault()
                    + ", encoding: " + Charset.defaultCharset()
                    );

            // Runs after the details line, so the log records the original locale and calendar.
            fixCalendarLocale();

            // Cleared early so the marker reappears only after this start completes; a failure
            // midway leaves no marker from an earlier run.
            deleteStartedStatusFile();

            //Maximum post size limit of 100MB
            long maxFormSize = 100 * 1024 * 1024;
            // 100 * 1024 * 1024 = 104857600 bytes; set as a system property before any server in
            // this method is started.
            System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", String.valueOf(maxFormSize));

            // Runs before the first database connection below, so the Derby property is already
            // set then.
            configureDerbyDatabaseDefaultsIfRequired(config);

            // Returns only once a connection succeeds, which may never happen; a retry status page
            // is served meanwhile.
            verifyDBConnection(config);


            // Holds a failure from the upgrade check or the upgrade itself; such a failure swaps
            // the normal server for an error page rather than aborting start().
            Exception upgradeException = null;
            try {

                if (Upgrader.isUpgradeRequired(config)) {

                    try {
                        // Shared between the upgrader, which writes progress into it on this
                        // thread, and the status page handler, which prints its current text on
                        // each request.
                        StringMessageReceiver msgs = new StringMessageReceiver();

                        //Serve an upgrade status page while the upgrade runs.
                        startUpgradeServer(config, msgs);

                        // The upgrade runs while the status page is already listening, so browsers
                        // can follow progress.
                        Upgrader.performUpgradeIfRequired(config, msgs);

                        // Written before the finally block tears the status server down, so a
                        // request arriving at the end sees it.
                        msgs.setMessage("\n\nUpgrade complete, starting application server....");

                    } finally {
                        // Runs whether or not the upgrade succeeded, freeing the main port for
                        // whichever server starts next.
                        stopJetty();
                    }
                }
            } catch (Exception e) {

                logger.error("Error occurred starting app server: " + e.getMessage(), e);
                upgradeException = e;
            }

            if (upgradeException != null) {
                // Only the failure page is served on the main port; the application itself is not
                // started.
                startUpgradeErrorServer(upgradeException, config);
            } else {
                startServer(config);
            }

            // Also written after an upgrade failure, since an error page is then what is serving.
            createStartedStatusFile();
            config.setServerStarted();

            long stop = System.currentTimeMillis();
            // Rounded to whole seconds, for example 12600 ms logs as 13.
            logger.info("Application server started in " + (Math.round((stop - start) / 1000.0)) + " seconds.");
            logger.debug("Application server started in " + (stop-start) + " milliseconds.");

            // An exception from either of these still reaches the catch below, which stops the
            // server that is already running.
            setupResellerApplicationInfo();
            logEnabledPlugins();


        } catch (Throwable e) {
            logger.fatal("Unable to start application server. " + e.getMessage(), e);
            stop();
        }
    }

    /**
     * When the default locale yields a non-Gregorian Calendar (Java gives ja_JP_JP the Japanese
     * imperial calendar and th_TH the Buddhist one), it switches to a plain locale of the same
     * language whose calendar is Gregorian: Japanese becomes ja_JP and Thai becomes th with no
     * country. Any other language keeps its locale and only gets a warning.
     */
    private void fixCalendarLocale() {

        Calendar cal = Calendar.getInstance();
        if (cal.getClass() != GregorianCalendar.class) {

            Locale currentLocale = Locale.getDefault();
            Locale newLocale = null;

            if ("ja".equalsIgnoreCase(currentLocale.getLanguage())) {
                newLocale = new Locale("ja", "JP");

            } else if ("th".equalsIgnoreCase(currentLocale.getLanguage())) {
                newLocale = new Locale("th");
            }

            if (newLocale != null) {
                logger.info("Changing to locale using the gregorian calendar previously: "
                        + cal.getClass().getSimpleName() + ". New Locale: " + newLocale);
                // The replacement is stored on the config as well as made the JVM default.
                ServerConfig.getInstance().setInitialSystemLocale(newLocale);
                Locale.setDefault(newLocale);

                try {
                    // needed to rebase logging on the new timezone
                    URL log4JProps = getClass().getResource("/log4j.properties");
                    // Only reconfigures when log4j.properties is on the classpath; a failure is
                    // logged and startup continues with the old configuration.
                    if(log4JProps != null) {
                        logger.info("Resetting log configuration to reset time-zone.");
                        LogManager.resetConfiguration();
                        PropertyConfigurator.configure(log4JProps);
                    }

                } catch(Exception e) {
                    logger.error("Unable to reload logging after timezone reset. " + e.getMessage());
                }

            } else {
                logger.warn("Detected locale using non-Gregorian calendar. Locale: " + currentLocale
                        + ", Calendar: " + cal.getClass().getSimpleName());
            }
        }
    }

    /**
     * Builds and starts the main Jetty server: one HTTP connector on the configured port, an SSL
     * connector when the keystore exists, optional extra listeners on 80 and 443, the web
     * application context with static-file servlets and a custom error page, plugin hooks before
     * and after start, and request logging. If the context fails to come up, Jetty is stopped and
     * an error page for the root cause is served instead.
     */
    private void startServer(ServerConfig config) throws Exception {

        _jetty = new Server();
        // Responses carry a Date header but no Jetty version.
        _jetty.setSendDateHeader(true);
        _jetty.setSendServerVersion(false);

        // Non-blocking NIO is used unless the config turns it off, in which case the blocking
        // socket connector is chosen.
        AbstractConnector o = (config.getServerUseNonBlockingIO() ? new SelectChannelConnector() : new SocketConnector());
        if (!config.getServerUseNonBlockingIO()) {
            logger.info("Server configured to use blocking I/O.");
        }

        o.setPort(config.getServerPort());
        setConnectorDefaults(o, config);
        _httpConnectors.add(o);

        // HTTPS needs an existing keystore file. Both failure paths set the SSL port to -1, which
        // later also rules out the port 443 listener.
        if(new File(config.getServerSslKeystore()).exists()) {
            try {
                SslSocketConnector tempSslConnector = new SslSocketConnector();
                tempSslConnector.setPort(config.getServerSslPort());
                tempSslConnector.setKeystore(config.getServerSslKeystore());
                tempSslConnector.setPassword(config.getServerSslKeystorePassword());
                tempSslConnector.setKeyPassword(config.getServerSslKeyPassword());
                setConnectorDefaults(tempSslConnector, config);
                _sslConnectors.add(tempSslConnector);

            } catch(Exception e) {
                // A failed SSL setup is not fatal; the server continues with HTTP only.
                config.setServerSslPort(-1);
                logger.error("Error setting up SSL listener. " + e.getMessage(), e);
            }
        } else {
            config.setServerSslPort(-1);
            logger.warn("Unable to find defined SSL keystore file:" + new File(config.getServerSslKeystore()).getAbsolutePath() + ". "
                    + "HTTPS not configured. Create a keystore using the 'create-ssl-keystore' utility.");
        }

        if(config.getOfferHTTPOnPort80()) {
            // Probed before adding the connector, so a port held elsewhere is logged and left out
            // instead of being added.
            if(checkPortOKForListening(80)) {
                o = (config.getServerUseNonBlockingIO() ? new SelectChannelConnector() : new SocketConnector());
                o.setPort(80);
                setConnectorDefaults(o, config);
                _httpConnectors.add(o);
            } else {
                logger.error("Unable to grab port 80.  Is it already in use by another application?");
            }
        }

        // getServerSslPort() > 0 is false after either SSL failure path above, so 443 is only
        // offered when the main SSL connector was set up.
        if(config.getOfferHTTPSOnPort443() && config.getServerSslPort() > 0) {
            if(checkPortOKForListening(443)) {
                SslSocketConnector port443Connector = new SslSocketConnector();
                port443Connector.setPort(443);
                port443Connector.setKeystore(config.getServerSslKeystore());
                port443Connector.setPassword(config.getServerSslKeystorePassword());
                port443Connector.setKeyPassword(config.getServerSslKeyPassword());
                setConnectorDefaults(port443Connector, config);
                _sslConnectors.add(port443Connector);
            } else {
                logger.error("Unable to grab port 443.  Is it already in use by another application?");
            }
        }

        // HTTP connectors come first, then SSL ones, each in the order added.
        List<Connector> allConnectors = Lists.newArrayList(Iterables.concat(_httpConnectors, _sslConnectors));
        _jetty.setConnectors(allConnectors.toArray(new Connector[0]));

        String appDir = null;
        String contextDir = null;

        // Lookup order when the WAR-only property is absent: the context-dir system property, then
        // src/web under the working directory, then ./web when the server home has a web
        // directory. If none applies, the latest WAR is extracted to a temp directory.
        if (System.getProperty(PROP_DEV_ONLY_USE_WAR) == null) {
	        contextDir = System.getProperty(PROP_PAPERCUT_CONTEXT_DIR);
	        if (contextDir != null) {
	            appDir = contextDir;
	        } else if (new File("src", "web").exists()) {
	            appDir = "./src/web";
	        } else if (new File(config.getServerHome(), "web").exists()) {
	            appDir = "./web";
	        }
        }

        if(appDir == null) {
            appDir = extractAndSetupWAR(config.getServerHome());
        }

        logger.debug("Using web application: " + appDir);

        // Mounted at the root path.
        _context = new WebAppContext(appDir, "/");
        _context.setExtractWAR(true);
        // With no defaults descriptor, Jetty's default servlet set is not applied, so the
        // static-file servlets are registered by hand below.
        _context.setDefaultsDescriptor(null);

        // Passed to the servlet session manager in seconds: 60 * 24 = 1440 seconds, i.e. 24
        // minutes of inactivity.
        _context.getSessionHandler().getSessionManager().setMaxInactiveInterval(60 * 24);
        AbstractSessionManager sm = (AbstractSessionManager)_context.getSessionHandler().getSessionManager();
        // Session cookies get the HttpOnly flag, keeping them out of reach of page scripts.
        sm.setHttpOnly(true);

        // Two DefaultServlet holders differ only in Cache-Control: the root mapping caches for 600
        // seconds, the image, CSS and JavaScript mappings for 31536000 seconds (365 days).
        // Directory listings are off in both.
        ServletHolder servletShortCache = new ServletHolder(DefaultServlet.class);
        servletShortCache.setName("DefaultServletShortCache");
        servletShortCache.setInitParameter("dirAllowed", "false");
        servletShortCache.setInitParameter("cacheControl", "max-age=600,public"); //10 minutes

        ServletHolder servletLongCache = new ServletHolder(DefaultServlet.class);
        servletLongCache.setName("DefaultServletLongCache");
        servletLongCache.setInitParameter("dirAllowed", "false");
        servletLongCache.setInitParameter("cacheControl", "max-age=31536000,public"); //1 year

        // Extension mappings take precedence over the / default mapping in servlet path matching,
        // so /x/logo.png goes to the long-cache servlet and /x/page.html to the short one.
        _context.addServlet(servletShortCache, "/");
        _context.addServlet(servletLongCache, "*.png");
        _context.addServlet(servletLongCache, "*.jpg");
        _context.addServlet(servletLongCache, "*.gif");
        _context.addServlet(servletLongCache, "*.css");
        _context.addServlet(servletLongCache, "*.js");

        // Custom error body: the standard message, stack traces only when Jetty asks for them,
        // then a rule followed by twenty lines of spaces that pad the page.
        _context.setErrorHandler(new ErrorHandler() {
            @Override protected void writeErrorPageBody(final HttpServletRequest request, final Writer writer, final int code, final String message, final boolean showStacks) throws IOException {
                final String uri = request.getRequestURI();

                writeErrorPageMessage(request, writer, code, message, uri);
                if (showStacks)
                    writeErrorPageStacks(request, writer);

                writer.write("<hr />");
                for (int i = 0; i < 20; i++)
                    writer.write("<br/>                                                \n");
            }
        });

        // The JSP servlet is registered only when the Jasper class can be loaded; any failure, a
        // missing class included, just leaves JSP unsupported.
        try {
            String jspServletClass = "org.apache.jasper.servlet.JspServlet";
            Class.forName("org.apache.jasper.servlet.JspServlet");
            _context.addServlet("org.apache.jasper.servlet.JspServlet", "*.jsp");

        } catch(Throwable t) {
            if(logger.isDebugEnabled()) {
                logger.debug("Not in dev environment so not loading JSP.  Add jasper-compiler.jar and tools.jar to the"
                    + "classpath to use this feature.");
            }
        }

        // Plugins get the server and context before start. An AbstractMethodError means the
        // plugin's class lacks the hook method, so that plugin is removed from the manager; other
        // errors are only logged and the plugin stays.
        List<JettyContextPlugin> plugins = getPluginManager().getPlugins(JettyContextPlugin.class);
        for (JettyContextPlugin plugin : plugins) {
            try {
                plugin.preStartupHook(_jetty, _context);
            } catch(AbstractMethodError noMethod) {
                logger.error("Detected incompatible plugin: " + plugin.getClass().getSimpleName() + ". The plugin will be disabled.", noMethod);
                getPluginManager().removePlugin(plugin);
            } catch(Throwable t) {
                logger.error("Error occurred executing 'preStartupHook' on plugin: " + plugin.getClass().getSimpleName() + ". " + t.getMessage(), t);
            }
        }

        // Handlers are added in sequence: the web application first, then the optional access log,
        // then the debug error logger.
        _jetty.addHandler(_context);

        // Access logs go to logs/web under the server home, one file per day, kept 30 days,
        // appended across restarts, in extended NCSA format with request latency and the JVM
        // default time zone.
        if(config.getServerLogWebRequests()) {

            RequestLogHandler requestLogHandler = new RequestLogHandler();

            File webLogDir = new File(config.getServerHome(), "logs/web/");
            if (!webLogDir.exists()) {
                webLogDir.mkdirs();
            }
            //Jetty will replace yyyy_mm_dd part in filename with date
            File webLogFile = new File(webLogDir, "request-yyyy_mm_dd.log");
            NCSARequestLog requestLog = new NCSARequestLog(webLogFile.getAbsolutePath());
            requestLog.setRetainDays(30);
            requestLog.setAppend(true);
            requestLog.setExtended(true);
            requestLog.setLogLatency(true);
            requestLog.setLogTimeZone(TimeZone.getDefault().getID());

            requestLogHandler.setRequestLog(requestLog);

            logger.info("Enabled web request logging to directory: " + webLogDir.getAbsolutePath());
            _jetty.addHandler(requestLogHandler);
        }

        // A second request log that writes no file: it only reports, at debug level, requests
        // whose status is not one of the listed success or redirect codes. Its lifecycle methods
        // do nothing and report it as not running.
        RequestLogHandler errorWebRequestLogger = new RequestLogHandler();
        errorWebRequestLogger.setRequestLog(new RequestLog() {

            public void stop() throws Exception {
            }

            public void start() throws Exception {
            }

            public void removeLifeCycleListener(LifeCycle.Listener arg0) {
            }

            public boolean isStopping() {
                return false;
            }

            public boolean isStopped() {
                return false;
            }

            public boolean isStarting() {
                return false;
            }

            public boolean isStarted() {
                return false;
            }

            public boolean isRunning() {
                return false;
            }

            public boolean isFailed() {
                return false;
            }

            public void addLifeCycleListener(LifeCycle.Listener evt) {
            }

            public void log(Request req, Response resp) {
                if(logger.isDebugEnabled()) {
                    switch (resp.getStatus()) {
                    case HttpServletResponse.SC_OK:
                    case HttpServletResponse.SC_ACCEPTED:
                    case HttpServletResponse.SC_NO_CONTENT:
                    case HttpServletResponse.SC_MOVED_PERMANENTLY:
                    case HttpServletResponse.SC_MOVED_TEMPORARILY:
                    case HttpServletResponse.SC_NOT_MODIFIED:
                    case HttpServletResponse.SC_TEMPORARY_REDIRECT:
                        //All of the above are considered ok to avoid excessive error logging
                        break;

                    // For example a 404 on GET /foo logs "Web request status 404: GET /foo
                    // HTTP/1.1 Status: 404 RemoteAddr: ..." with the status twice, plus the user
                    // agent when the header is present.
                    default:
                        // Paths under /archive/ are excluded whatever their status.
                        if(req.getUri().toString().startsWith("/archive/")) {
                            //Archive URLs are not logged.
                        } else {
                            StringBuffer sb = new StringBuffer();

                            sb.append("Web request status ").append(resp.getStatus())
                              .append(": ").append(req.getMethod()).append(' ').append(req.getUri()).append(' ')
                              .append(req.getProtocol()).append(" Status: ").append(resp.getStatus())
                              .append(" RemoteAddr: ").append(req.getRemoteAddr());

                            String agent = req.getHeader("User-Agent");
                            if(agent != null) {
                                sb.append(" UserAgent: ").append(agent);
                            }
                            logger.debug(sb.toString());
                        }
                        break;
                    }
                }
            }
        });
        _jetty.addHandler(errorWebRequestLogger);

        logger.debug("Starting web server.");
        // A web application that fails to start is detected through getUnavailableException()
        // below rather than by this call throwing.
        _jetty.start();

        if(_context.getUnavailableException() != null) {
            logger.error("Error occurred starting server. Start error server.",
                    _context.getUnavailableException());
            Throwable cause;
            // walk to the root cause
            for(cause = _context.getUnavailableException();
                cause.getCause() != null; cause = cause.getCause() )
            {
            }

            // The main server is stopped first so the error server can bind the same port;
            // returning skips the post-start plugin hooks.
            stopJetty();
            startErrorServer(cause, config);
            return;
        }

        // Re-queried from the manager, so plugins removed during the pre-start hooks are left out;
        // failures here are only logged.
        plugins = getPluginManager().getPlugins(JettyContextPlugin.class);
        for (JettyContextPlugin plugin : plugins) {
            try {
                plugin.postStartupHook(_jetty, _context);
            } catch(Throwable t) {
                logger.error("Error occurred executing 'postStartupHook' on plugin: " + plugin.getClass().getSimpleName() + ". " + t.getMessage(), t);
            }
        }

        logger.debug("Completed starting web server.");
    }

    /**
     * Gives each connector its own thread pool, named https or http, with the configured min and
     * max threads and idle time, then applies the optional listen interface and forced Host header
     * and logs the result.
     */
    private void setConnectorDefaults(AbstractConnector connector, ServerConfig config) {
        boolean isSSL = connector instanceof SslSelectChannelConnector || connector instanceof SslSocketConnector;

        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setName(isSSL ? "https" : "http");
        threadPool.setMinThreads(config.getServerMinThreads());
        threadPool.setMaxThreads(config.getServerMaxThreads());
        threadPool.setMaxIdleTimeMs(config.getServerIdleTime());

        connector.setMaxIdleTime(config.getServerIdleTime());
        connector.setThreadPool(threadPool);

        String listenInterface = null;
        if(StringUtils.isNotBlank(config.getListenInterface())) {
            listenInterface = config.getListenInterface();
            connector.setHost(listenInterface);
        }

        String hostHeader = null;
        // A forced host also turns on forwarded-header handling. The port appended is the main
        // configured port for the connector's kind, not its own: for host H with SSL port 9192,
        // both the SSL-port and port-443 connectors get H:9192, and both HTTP connectors get H
        // plus the server port.
        if(StringUtils.isNotBlank(config.getForceHostHeader())) {
            connector.setForwarded(true);
            int port = isSSL ? config.getServerSslPort() : config.getServerPort();
            hostHeader = config.getForceHostHeader() + ":" + port;
            connector.setHostHeader(hostHeader);
        }

        logger.info("Starting server listener with configuration (Port: " + connector.getPort() + " "
                    + "MinThreads: " + threadPool.getMinThreads() + " "
                    + "MaxThreads: " + threadPool.getMaxThreads() + " "
                    + "IdleTime: " + connector.getMaxIdleTime() + " "
                    + "Connector: " + connector.getClass().getSimpleName()
                    + (hostHeader == null ? "" : (" HostHeader: " + hostHeader))
                    + (listenInterface == null ? "" : (" ListenInterface: " + listenInterface))
                    + ")");
    }

    /**
     * Synchronized and guarded by _stopCompleted, so the shutdown hook and a failed start() can
     * both call it and only the first call does the work. The status marker is removed even if
     * stopping Jetty throws, and log4j is shut down last.
     */
    public synchronized void stop() {

        if(!_stopCompleted) {
            try {
                logger.info("Stopping application server.");

                stopJetty();

                logger.info("Stopped application server.");

            } catch (Exception e) {
                logger.error("Unable to stop app server",e);
            } finally {
                deleteStartedStatusFile();
            }
            try {
                LogManager.shutdown();
            } catch(Exception e) {
                // Ignore
            }
            _stopCompleted = true;
        }
    }

    /**
     * Tears down whichever server _jetty holds. Plugin shutdown hooks run first on every call,
     * even while _jetty is null or a status page; then the context, the server and any connector
     * still running are stopped in that order.
     */
    private void stopJetty() throws Exception {
        List<JettyContextPlugin> plugins = getPluginManager().getPlugins(JettyContextPlugin.class);
        for (JettyContextPlugin plugin : plugins) {
            try {
                plugin.shutdownHook(_jetty);
            } catch(Throwable t) {
                logger.error("Error occurred executing 'shutdownHook' on plugin: " + plugin + ". " + t.getMessage(), t);
            }
        }

        if (_context != null && _context.isStarted()) {
            _context.stop();
        }

        // Only a started server is destroyed and cleared; a server that never started stays
        // referenced.
        if (_jetty != null && _jetty.isStarted()) {
            _jetty.stop();
            _jetty.destroy();
            _jetty = null;
        }

        // Connectors from every server registered in the lists during this run are checked; those
        // already stopped with their server are skipped.
        List<Connector> allConnectors = Lists.newArrayList(Iterables.concat(_httpConnectors, _sslConnectors));
        for (Connector conn : allConnectors) {
            if (conn != null) {
                if (conn.isStarted()) {
                    conn.stop();
                }
            }
        }
    }

    /**
     * Serves one fixed page on the main port for every request: the upgrade failure, the backup
     * directory under data/backups, the log path and the full stack trace. It uses an NIO
     * connector regardless of the blocking-I/O setting, and a start failure becomes an
     * ApplicationException, which start() treats as fatal.
     */
    private void startUpgradeErrorServer(final Exception error, final ServerConfig config) {

        _jetty = new Server();

        Connector connector = new SelectChannelConnector();
        connector.setPort(config.getServerPort());
        _jetty.setConnectors(new Connector[] { connector });
        _httpConnectors.add(connector);

        _jetty.addHandler(new AbstractHandler() {

            public void handle(final String target, final HttpServletRequest request, final HttpServletResponse response, final int dispatch) throws HttpException, IOException {

                final String appName = ApplicationInfo.getInstance().getApplicationName();
                final String supportEmail = ApplicationInfo.getInstance().getSupportEmail();

                final String logFile = new File(config.getServerHome(), "logs/server.log").getAbsolutePath();
                final String backupPath = new File(config.getServerHome(), "data/backups").getAbsolutePath();

                // The response keeps its default status; the text is written through an
                // OutputStreamWriter in the platform default charset.
                final PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
                w.write("<html><body><pre>");
                w.println("An error occurred upgrading the " + appName + " database and starting the application. "
                        + "You may wish to re-install the previously installed version and restore the latest "
                        + "backup from " + backupPath + ". Also check the error details below for information about the cause of the problem."
                        + "\n\nTo report this problem, please email the support team at " + supportEmail + ".");
                w.println("\nA detailed error log is recorded in the server log file: " + logFile);
                w.println("\nError description: " + error.getMessage());
                w.println("");
                w.println("Error details:");

                error.printStackTrace(w);

                w.write("</pre></body></html>");
                w.flush();

            }
        });

        try {
            _jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start error handling server.");
        }
    }

    /**
     * Same single-page pattern as the upgrade error page, for a web application that failed to
     * start; it shows the root cause passed in by startServer and advises restarting the service.
     */
    private void startErrorServer(final Throwable error, final ServerConfig config) {

        _jetty = new Server();

        Connector connector = new SelectChannelConnector();
        connector.setPort(config.getServerPort());
        _jetty.setConnectors(new Connector[] { connector });
        _httpConnectors.add(connector);


        _jetty.addHandler(new AbstractHandler() {

            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws HttpException, IOException {

                final String appName = ApplicationInfo.getInstance().getApplicationName();
                final String supportEmail = ApplicationInfo.getInstance().getSupportEmail();

                String logFile = new File(config.getServerHome(), "logs/server.log").getAbsolutePath();

                final PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
                w.write("<html><body><pre>");
                w.println("An error occurred starting the " + appName + " application server service. "
                        + "To resolve this error, try restarting the service."
                        + "\n\nTo report this problem, please email the support team at " + supportEmail + ".");
                w.println("\nA detailed error log is recorded in the server log file: " + logFile);
                w.println("\nError description: " + error.getMessage());
                w.println("");
                w.println("Error details:");

                error.printStackTrace(w);

                w.write("</pre></body></html>");
                w.flush();
            }
        });

        try {
            _jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start error handling server.");
        }
    }

    /**
     * Tries one connection and returns at once on success. Otherwise it starts the DB error page
     * and loops on this thread, sleeping DB_RETRY_PERIOD_SECS between attempts, until a connection
     * opens, then stops the page. There is no attempt limit.
     */
    private void verifyDBConnection(ServerConfig config) {

        Connection conn = null;
        Exception initialError = null;
        try {
            conn = SchemaUtils.openConnection(config);

        } catch (SQLException e) {

            initialError = e;
            DatabaseUtils.logAllSQLErrors("Unable to establish database connection.", e);

        } catch (Exception e) {

            initialError = e;
            logger.error("Unable to establish database connection. " + e.getMessage(), e);

        } finally {
            // Each test connection is closed straight away; only whether it opened matters.
            DbUtils.closeQuietly(conn);
            conn = null;
        }

        if(initialError == null) {
            //no error, so done here.
            return;
        }

        logger.info("Unable to establish database connection. The connection will be retried every "
                + DB_RETRY_PERIOD_SECS + " seconds");

        // The next retry time has to be set before the page starts, since every page request
        // prints it.
        DBConnectionErrorInfo connInfo = new DBConnectionErrorInfo(initialError);
        connInfo.setNextRetryTime(new Date(System.currentTimeMillis() + (DB_RETRY_PERIOD_SECS * 1000)));

        startDBConnectionErrorServer(config, connInfo);

        while(true) {

            // Refreshed before each sleep, so the page shows a time about 30 seconds after the
            // current attempt began.
            connInfo.setNextRetryTime(new Date(System.currentTimeMillis() + (DB_RETRY_PERIOD_SECS * 1000)));

            try {
                // An interrupt only shortens the wait; the next attempt follows immediately.
                Thread.sleep(DB_RETRY_PERIOD_SECS * 1000);
            } catch (InterruptedException e) {
                //Ignore
            }

            logger.info("Re-testing database connection ...");

            try {
                conn = SchemaUtils.openConnection(config);

                logger.info("Database connection established.  Starting server.");
                // The finally block still closes this connection on the way out of the loop.
                break;

            } catch (SQLException e) {

                connInfo.setLastError(e);
                DatabaseUtils.logAllSQLErrors("Unable to establish database connection.", e);

            } catch (Exception e) {

                connInfo.setLastError(e);
                logger.error("Unable to establish database connection. " + e.getMessage(), e);

            } finally {
                DbUtils.closeQuietly(conn);
                conn = null;
            }

            // Reached only after a failed retry; after the initial failure and two failed retries
            // the page shows Retries: 3.
            connInfo.setLastRetryTime(new Date());
            connInfo.setRetryCount(connInfo.getRetryCount() + 1);
        }

        try {
            // Frees the main port for the upgrade or main server; a failure here is logged and
            // startup goes on.
            stopJetty();
        } catch (Exception e) {
            logger.error("Error stopping DB error server.", e);
        }
    }





    /**
     * Serves the "System currently unavailable" page on the main port while verifyDBConnection
     * retries. Each request reads connInfo through its synchronized getters, so the page reflects
     * the retry loop's latest values. Its connector is not added to _httpConnectors; stopJetty()
     * stops it through the server.
     */
    private void startDBConnectionErrorServer(final ServerConfig config, final DBConnectionErrorInfo connInfo) {

        _jetty = new Server();

        Connector connector = new SelectChannelConnector();
        connector.setPort(config.getServerPort());
        _jetty.setConnectors(new Connector[] { connector });

        final String logFile = new File(config.getServerHome(), "logs/server.log").getAbsolutePath();

        _jetty.addHandler(new AbstractHandler() {

            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws HttpException, IOException {

                //Requests to /rpc/ get an error status code instead of the normal 200 page
                if(request.getRequestURI().startsWith("/rpc/")) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }


                PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
                w.write("<html><head><meta http-equiv=\"refresh\" CONTENT=\"60\">");  //60 Seconds
                w.write("</head><body>");
                w.write("<h1>System currently unavailable</h1>");

                // Derby is described as the internal database in the sentence; the table row below
                // still shows the raw type.
                String dbTypeDesc = config.getDatabaseType();
                if("Derby".equals(dbTypeDesc)) {
                    dbTypeDesc = "Internal (Derby)";
                }

                w.println("<p>There was an error connecting to the  " + dbTypeDesc + " database. "
                        + "The system will attempt to reconnect in " + DB_RETRY_PERIOD_SECS + " seconds.</p>\n");
                w.println("<p>For full error details see: " + logFile + "</p>\n");
                w.println("<p>(The page will automatically refresh every minute.)</p>\n");

                w.println("<table>");

                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "DB Type:", config.getDatabaseType());
                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "DB URL:", config.getDatabaseURL());
                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Initial error time:", connInfo.getFirstErrorTime());
                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Last retry time:", connInfo.getLastRetryTime());
                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Next retry time:", connInfo.getNextRetryTime());

                Exception lastError = connInfo.getLastError();

                // Collects the last error's message followed by each chained SQLException's
                // message from getNextException, dropping repeats but keeping order: messages A,
                // B, A give two rows, A and B. Only the first row is labelled Error:.
                LinkedHashSet<String> errMsgs = new LinkedHashSet<>();
                errMsgs.add(lastError.getMessage());
                if (lastError instanceof SQLException) {
                    SQLException sqlErr = (SQLException) lastError;
                    while ((sqlErr = sqlErr.getNextException()) != null) {
                        errMsgs.add(sqlErr.getMessage());
                    }
                }

                int i = 0;
                for (String errMsg : errMsgs) {
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", (i > 0 ? "" : "Error:"), errMsg);
                    i++;
                }
                w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Retries:", connInfo.getRetryCount());

                w.println("</table>");
                w.write("</body></html>");
                w.flush();
            }
        });

        try {
            _jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start DB connection error server. " + e.getMessage(), e);
        }
    }

    /**
     * Serves the upgrade warning page, which refreshes every 30 seconds and prints whatever
     * progress text the upgrader has written to msgs so far. Requests are handled on Jetty threads
     * while the upgrade runs on the start() thread.
     */
    private void startUpgradeServer(ServerConfig config, final StringMessageReceiver msgs) {

        _jetty = new Server();

        Connector connector = new SelectChannelConnector();
        connector.setPort(config.getServerPort());
        _jetty.setConnectors(new Connector[] { connector });

        _jetty.addHandler(new AbstractHandler() {

            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws HttpException, IOException {

                PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
                w.write("<html><head><meta http-equiv=\"refresh\" CONTENT=\"30\">"); //30 Seconds
                w.write("</head><body>");

                w.write("<h1>WARNING: Upgrade in progress. Do not restart the system!</h1>");
                w.write("<h2>(The upgrade can take a number of minutes depending on the amount of data in the system)</h2>");
                w.println("<pre>");
                w.println("A database upgrade is in progress.  This may take a few minutes. Press refresh to see updated status.\n"
                        + "(The page will automatically refresh every 30 seconds.)\n");
                w.println(msgs.getMessageString());

                w.write("</pre></body></html>");
                w.flush();
            }

        });

        try {
            _jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start upgrade server. " + e.getMessage(), e);
        }
    }

    /**
     * Only for Derby: 15% of the JVM max heap, in kilobytes. A 1024 MB heap is 1048576 KB and
     * gives 157286 after the int cast.
     */
    private void configureDerbyDatabaseDefaultsIfRequired(ServerConfig config) {
        if(config.getDatabaseType().equals("Derby")) {
            //Raise Derby's per-table in-memory limit so that larger report joins can run in memory.

            int maxJoinMemoryKB = (int)((Runtime.getRuntime().maxMemory() / 1024.0) * 0.15);  //Limit to 15% of max memory
            System.setProperty("derby.language.maxMemoryPerTable", String.valueOf(maxJoinMemoryKB));
        }
    }

    /**
     * Lowers the JDK root logger to warnings, registers the shutdown hook before starting so a JVM
     * exit at any later point, even during start(), runs stop(), then runs start() on the main
     * thread.
     */
    public static void main(String args[]) {

        try {
            Logger jdkRootLogger = java.util.logging.LogManager.getLogManager().getLogger("");
            if(jdkRootLogger != null) {
                //Only log jdk warnings and above
                jdkRootLogger.setLevel(Level.WARNING);
            }

            AppServer appServer = new AppServer();

            // An inner-class instance bound to this AppServer, so the hook stops this server.
            ServerShutdownHook shutdownHook = appServer.new ServerShutdownHook();
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            appServer.start();

        } catch (Exception e) {
            logger.fatal("Unable to start the application server.", e);
        }
    }

    /**
     * JVM shutdown hook for its enclosing AppServer: calls stop(), then sleeps 500 ms before
     * returning.
     */
    private class ServerShutdownHook extends Thread {
        @Override
        public void run() {

            AppServer.this.stop();

            // wait a while so that cleanup processes have a chance to finish
            try {
                int delay = 500;
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                //Do nothing
            }
        }
    }

    /**
     * Extracts the newest WAR from lib into the versioned temp directory, then extracts every
     * .web-ext file found in lib or lib-ext on top of it, so extension files replace WAR files at
     * the same path. A failing extension is logged and skipped, while a failing WAR throws.
     * Returns the directory to serve.
     */
    private String extractAndSetupWAR(String serverHome) throws IOException {

        String webAppTempDir = getWebAppTempDir(serverHome);
        String latestWAR = findLatestAppWAR(new File(serverHome, "lib"));
        extractWAR(webAppTempDir, latestWAR);
        
        // ArrayUtils.addAll copes with either listing being null when a directory is missing, and
        // the loop checks the combined result for null.
        File[] files = (File[])ArrayUtils.addAll(
        		new File(serverHome, "lib").listFiles(),
        		new File(serverHome, "lib-ext").listFiles());
        for(int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if(file.getName().endsWith(".web-ext") && file.isFile()) {
                try {
                    logger.info("Setting up web extension: " + file.getName());
                    extractWAR(webAppTempDir, file.getAbsolutePath());
                } catch(Exception e) {
                    logger.error("Error setting up extension: " + file.getName() + ". " + e.getMessage(), e);
                }
            }
        }

        return webAppTempDir;
    }

    /**
     * The directory name joins the build ID and the version suffix, so each build gets its own
     * webapp- directory in java.io.tmpdir, and every other webapp- directory there is deleted
     * recursively. Reusing one directory across restarts of the same build lets extractWAR skip
     * unchanged files.
     */
    private String getWebAppTempDir(String serverHome) {
        ApplicationInfo appInfo = ApplicationInfo.getInstance();
        String dirSuffix = appInfo.getBuildID() + appInfo.getVersionSuffix();

        String currentDirName = "webapp-" + dirSuffix;
        File tempDir = new File(System.getProperty("java.io.tmpdir"));

        File[] files = tempDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory() && file.getName().startsWith("webapp-") && !file.getName().equals(currentDirName)) {

                logger.debug("Deleting old web app directory: " + file.getAbsolutePath());
                IOUtils.deleteRecursive(file);
            }
        }

        File webAppDir = new File(tempDir, currentDirName);
        if(!webAppDir.exists()) webAppDir.mkdirs();

        String webAppDirName = webAppDir.getAbsolutePath();

        logger.debug("Using web app temp dir: " + webAppDirName);

        return webAppDirName;
    }

    /**
     * Streams a WAR or extension archive into the target directory entry by entry. Directory
     * entries are created; ordinary files are written unless an existing file already has the
     * entry's time and size; the JSP fragment entry is merged into an already extracted web.xml
     * instead of being written.
     */
    private void extractWAR(String toDirectoryName, String warFileName) throws IOException {

        if(logger.isDebugEnabled()) logger.debug("Extracting WAR " + warFileName + " to "
                + toDirectoryName);

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(warFileName);

            JarInputStream jin = new JarInputStream(fin);
            JarEntry entry = null;
            while((entry = jin.getNextJarEntry()) != null) {

                File file = new File(toDirectoryName, entry.getName());

                //Hack for JSPC
                if("WEB-INF/jspc-web-xml-fragment.xml".equals(entry.getName())) {
                    File webXmlFile = new File(toDirectoryName, "WEB-INF/web.xml");
                    if(webXmlFile.exists()) {
                        String webXml = IOUtils.readFile(webXmlFile, Charset.forName("UTF-8"));
                        int tagIndex = webXml.indexOf("@WEB-EXT-INSERT-HERE@");
                        if(tagIndex >= 0) {
                            //Skip to end of line where the tag index is
                            //so we can insert a new 'line' at that point
                            int insertionPoint = webXml.indexOf("\n", tagIndex);

                            // Reads to the end of the current entry only, since JarInputStream
                            // stops each entry's data at its boundary.
                            String fragment = IOUtils.toString(jin);
                            OutputStream output = new FileOutputStream(webXmlFile);
                            try {
                                output.write((webXml.substring(0, insertionPoint)
                                              + fragment
                                            + webXml.substring(insertionPoint)).getBytes("UTF-8"));
                            } finally {
                                output.close();
                            }

                        }
                    }

                } else if(entry.isDirectory()) {

                    if(!file.exists()) {
                        file.mkdirs();
                    }

                } else {
                    //Only re-extract the file if it's different
                    if(file.exists()
                            && file.lastModified() == entry.getTime()
                            && file.length() == entry.getSize()) {
                        //Skip this file
                    } else {
                        File dir = new File(file.getParent());
                        if(!dir.exists()) {
                            dir.mkdirs();
                        }

                        FileOutputStream fout = null;
                        try {
                            fout = new FileOutputStream(file);
                            IOUtils.copy(jin, fout, true);
                        } finally {
                            IOUtils.closeQuietly(fout);
                        }

                        //NOTE: Extracted files need the same modifed time as the zip entry's time
                        //or else the file will be extracted again every time
                        if(entry.getTime() >= 0) {
                            file.setLastModified(entry.getTime());
                        }
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(fin);
        }


    }

    /**
     * Picks the .war file in the directory (name trimmed and matched case-insensitively) with the
     * greatest modification time; on a tie the first one listed wins, since only a strictly later
     * time replaces the choice. No WAR at all throws ApplicationException.
     */
    private String findLatestAppWAR(File inDir) {
        File[] matches = inDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String fileName) {
                fileName = fileName.trim().toLowerCase();
                if(fileName.endsWith(".war")) {
                    return true;
                }
                return false;
            }
        });

        if(matches.length == 0) {
            throw new ApplicationException("Unable to find application WAR file.  Cannot start application.");
        }

        long latestModifiedDate = 0;
        File latest = null;
        for(int i = 0; i < matches.length; i++) {
            File file = matches[i];
            long fileModified = file.lastModified();
            if(fileModified > latestModifiedDate) {
                latestModifiedDate = fileModified;
                latest = file;
            }
        }

        String latestWAR = latest.getAbsolutePath();

        logger.debug("Latest WAR file: " + latestWAR);

        return latestWAR;
    }

    /**
     * Absolute path of logs/server.started.txt under the server home; static, so it can be found
     * without an AppServer instance.
     */
    public static String getStartedStatusFilePath() {
        ServerConfig conf = ServerConfig.getInstance();
        File f = new File(conf.getServerHome(), "logs/" + STARTED_STATUS_FILE);
        return f.getAbsolutePath();
    }

    /**
     * Also deletes setup-data.dat in the server home; each delete ignores a missing file or any
     * error.
     */
    private void deleteStartedStatusFile() {
        try {
            File f = new File(getStartedStatusFilePath());
            f.delete();
        } catch(Exception e) {
            //ignore
        }
        try {
            File f = new File(ServerConfig.getInstance().getServerHome(), "setup-data.dat");
            f.delete();
        } catch(Exception e) {
            //ignore
        }
    }

    /**
     * Writes a comment line with the current date and a line with epoch milliseconds; a write
     * failure is only a warning.
     */
    private void createStartedStatusFile() {
        logger.debug("Create started status file.");

        PrintWriter file = null;
        try {
            file = new PrintWriter(new FileWriter(getStartedStatusFilePath()));
            file.println("#" + new Date().toString());
            file.println(System.currentTimeMillis());

        } catch(IOException e) {
            logger.warn("Unable to write startup status file.", e);

        } finally {
            IOUtils.closeQuietly(file);
        }
    }

    /**
     * Reads .install-data.dat from the install home, treating it as empty if absent or unreadable,
     * and sets the reseller ID when one of two markers appears anywhere in it, ignoring case. The
     * first marker is tested first and wins if both are present.
     */
    private void setupResellerApplicationInfo() {
        File installDataFile = new File(ServerConfig.getInstance().getInstallHome(), ".install-data.dat");

        String installData = "";
        try {
            if(installDataFile.exists()) {
                installData = IOUtils.readFile(installDataFile, Charsets.UTF_8);
            } else {
                logger.debug("Install data file missing.");
            }
        } catch(IOException e) {
            logger.debug("Unable to read install data file", e);
        }

        if(StringUtils.containsIgnoreCase(installData, "-itsltduk")) {
            ApplicationInfo.getInstance().setResellerId("itsltduk");
        } else if(StringUtils.containsIgnoreCase(installData, "-upstream")) {
            ApplicationInfo.getInstance().setResellerId("upstream");
        }
    }

    /**
     * Logs the simple class names of the EnableablePlugin instances the plugin manager returns
     * when its boolean argument is true, as one info line.
     */
    private void logEnabledPlugins() {
        List<EnableablePlugin> enabledPlugins = getPluginManager().getPlugins(EnableablePlugin.class, true);
        List<String> enabledPluginNames = Lists.newArrayListWithCapacity(enabledPlugins.size());
        for (EnableablePlugin plugin:enabledPlugins) {
            enabledPluginNames.add(plugin.getClass().getSimpleName());
        }
        logger.info("Enabled plugins: " + enabledPluginNames);
    }

    /**
     * Single access point for the plugin manager singleton used by every plugin hook in this
     * class.
     */
    protected static PluginManager getPluginManager() {
        return PluginManager.getInstance();
    }

    private void redirectJDKLoggingToLog4j() {

        // Route JUL (Java Util Logging) output to log4j.

        Logger rootLogger = Logger.getLogger("");
        // Every existing root handler, such as the default console handler, is removed first, so
        // records are not also printed by them.
        for(Handler h : rootLogger.getHandlers()) {
            Logger.getLogger("").removeHandler(h);
        }

        rootLogger.addHandler(new JavaToLog4JHandler());
    }

    /**
     * Logs any exception that ends a thread lacking its own handler, through this class's logger.
     */
    private static void setupDefaultExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("Exception in thread \"" + t.getName() + "\". " + e.getMessage(), e);
            }

        });
    }

    private void fixJafCommandMap() {
        // Installed as the JVM-wide JAF default; only entries passed through addMailcap are
        // filtered, and all others are added as usual.
        CommandMap.setDefaultCommandMap(new MailcapCommandMap() {
                @Override
                public synchronized void addMailcap(String mail_cap) {
                    // skip text/plain mailcap entries
                    if (!mail_cap.startsWith("text/plain"))
                        super.addMailcap(mail_cap);
                }
            });
    }

    /**
     * Probes a port by binding a throwaway server socket on all interfaces and closing it at once.
     * A BindException means the port is taken and yields false; any other I/O error is wrapped in
     * ApplicationException, which aborts startServer.
     */
    private boolean checkPortOKForListening(int port) {
        try {
            SocketAddress localport = new InetSocketAddress(port);
            ServerSocketChannel tcpserver = ServerSocketChannel.open();
            try {
                tcpserver.socket().bind(localport);
            } finally {
                tcpserver.close();
            }
        } catch (BindException e) {
            return false;
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
        return true;
    }

    /**
     * State shared between the retry loop in verifyDBConnection, which writes it, and the DB error
     * page, which reads it on Jetty threads; every accessor is synchronized for that reason.
     */
    private static class DBConnectionErrorInfo {

        private final Date _firstErrorTime;
        private int _retryCount;
        private Date _lastRetryTime;
        private Date _nextRetryTime;
        private Exception _lastError;

        public DBConnectionErrorInfo(Exception e) {
            _firstErrorTime = new Date();
            _lastRetryTime = _firstErrorTime;
            _lastError = e;
            // The initial failed attempt counts as the first retry, and the last retry time starts
            // equal to the first error time.
            _retryCount = 1;
        }

        synchronized public int getRetryCount() {
            return _retryCount;
        }
        synchronized public void setRetryCount(int retryCount) {
            _retryCount = retryCount;
        }
        synchronized public Date getLastRetryTime() {
            return _lastRetryTime;
        }
        synchronized public void setLastRetryTime(Date lastRetryTime) {
            _lastRetryTime = lastRetryTime;
        }
        synchronized public Date getNextRetryTime() {
            return _nextRetryTime;
        }
        synchronized public void setNextRetryTime(Date nextRetryTime) {
            _nextRetryTime = nextRetryTime;
        }
        synchronized public Exception getLastError() {
            return _lastError;
        }
        synchronized public void setLastError(Exception lastError) {
            _lastError = lastError;
        }
        synchronized public Date getFirstErrorTime() {
            return _firstErrorTime;
        }
    }
}
