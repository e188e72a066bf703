/*
 * Runs an embedded Jetty server that either hosts the main web application or, in one of several
 * fallback modes, serves a single status page on the configured port. The one instance comes from
 * create. start builds the server and web-app context, then lets each WebServerPlugin add ports
 * and servlets before the server starts. After starting, it writes a handler dump to the logs
 * directory and maps the context's "hibernate" filter onto each servlet path the plugins added.
 * Each fallback start method replaces the jetty field with a new server that has one inline
 * handler writing HTML; stop and waitForInterrupt act on whichever server that field holds.
 */
package biz.brarorex.pcng.server.web;

import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.WebServerPlugin;
import biz.brarorex.pcng.server.DbConnectionErrorInfo;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.StringMessageReceiver;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedServer {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServer.class);

    /**
     * Set by start and by every fallback start method, and reset to null by stop once a started
     * server has been stopped; waitForInterrupt treats null as nothing to wait for.
     */
    @Nullable private Server jetty;
    @Nullable private WebAppContext context;
    /**
     * Holds the context's unavailable exception read right after jetty.start; null means the web
     * application came up, and startFailed and start both report it as an Optional.
     */
    @Nullable private Throwable startError;
    /**
     * Filled only by the plugin-facing addServlet, and only when the servlet was added; start
     * reads it after the server is up to map the filter, and a path added twice is kept twice.
     */
    private final List<String> pluginServletPaths = Lists.newArrayList();

    private final ServerConfig config;

    /**
     * Process-wide single instance, assigned only inside the synchronized create.
     */
    private static EmbeddedServer INSTANCE;

    /**
     * The first call builds the instance from its config; every later call returns that same
     * instance and does not use its config argument.
     */
    public static synchronized EmbeddedServer create(final ServerConfig config) {
        if (INSTANCE == null) {
            INSTANCE = new EmbeddedServer(config);
        }
        return INSTANCE;
    }

    private EmbeddedServer(final ServerConfig config) {
        this.config = config;
    }

    /**
     * Empty until start has run and the context reported no failure; it also stays empty if start
     * was never called.
     */
    public Optional<Throwable> startFailed() {
        return Optional.ofNullable(startError);
    }

    /**
     * Order matters: the plugins must add servlets to the context before jetty.start. The returned
     * Optional equals what startFailed reports afterwards, and an exception from starting the
     * server propagates to the caller.
     */
    public synchronized Optional<Throwable> start() throws Exception {
        jetty = Jetty.createServer(config);
        context = Jetty.createWebAppContext(config, true);
        Handler.Abstract rootHandler = JettyHandlers.createFromConfig(jetty, config, context); // context within Handler wrapper

        logger.debug("Starting web server {} ...", context.getServletContext().getServerInfo());

        // Plugin hooks run while the context is not yet started, so any servlets they add through
        // addServlet are part of the context when it starts.
        startPlugins(PluginManager.getInstance().getPlugins(WebServerPlugin.class), config);

        final NetworkConnector[] connectors = Jetty.getConnectorsAndPorts(jetty);

        // Replaces the server's connector set with the array fetched just above; that array's
        // length is the connector count in the debug message.
        jetty.setConnectors(connectors);
        jetty.setHandler(rootHandler);

        // N.B. must configure the Jetty context before starting
        jetty.start();

        // Runs after start so the dump shows the started handler tree; a failure to open the dump
        // file propagates out of start even though the server is already running.
        createStartupDiagnosticsLog(rootHandler);

        // A non-null value means jetty.start returned but the web application failed to come up;
        // in that case no plugin filter mappings are made.
        startError = context.getUnavailableException();
        if (startError == null) {
            // map hibernate servlet filter for plugin servlet paths
            final ServletHandler servletHandler = context.getServletHandler();
            // Each recorded plugin path gets the same filter instance from the started context's
            // servlet handler.
            pluginServletPaths.forEach(path -> Jetty.registerFilterForServletPath(path, servletHandler.getFilter("hibernate"), servletHandler));

            // The guard keeps the version lookups from running when debug logging is off.
            if (logger.isDebugEnabled()) {
                final ServletContext servletContext = context.getServletContext();
                logger.debug("*** Started Web Server: {}, Servlet-API {}.{}, JSP-API {}, {} connectors enabled ***",
                    servletContext.getServerInfo(),
                    servletContext.getMajorVersion(),
                    servletContext.getMinorVersion(),
                    Jetty.getJspApiVersion(),
                    connectors.length);
            }
        }
        return Optional.ofNullable(startError);
    }

    /**
     * Blocks the calling thread until the server stops; returns at once if there is no server, for
     * example after stop has cleared the field.
     */
    public void waitForInterrupt() throws InterruptedException {
        if (jetty != null) {
            jetty.join();
        }
    }

    /**
     * Overwrites jetty-startup.log in the server logs directory; an IOException from dump is only
     * logged, while failing to open the file throws FileNotFoundException.
     */
    private void createStartupDiagnosticsLog(final Handler.Abstract rootHandler) throws FileNotFoundException {
        try (PrintStream jettyDump = new PrintStream(new File(config.getServerLogsDir(), "jetty-startup.log"))) {
            try {
                rootHandler.dump(jettyDump);
            }
            catch (IOException e) {
                logger.warn("Unable to generate Jetty diagnostic startup log: {}", String.valueOf(e));
            }
        }
    }

    private void startPlugins(final List<WebServerPlugin> plugins, final ServerConfig config) {
        // Both checks throw IllegalStateException unless start has already created the server and
        // context, so this must run after them.
        Preconditions.checkState(jetty != null);
        Preconditions.checkState(context != null);

        for (final WebServerPlugin plugin : plugins) {
            try {
                logger.debug("Running pre startup hook: {}", plugin);
                // Each plugin gets its own WebServer view, so port log messages name the plugin
                // that asked for the port.
                plugin.preStartupHook(getWebServer(jetty, context, plugin, config));
            } catch (AbstractMethodError noMethod) {
                // if the plugin is incompatible in any way with the version of the server then disable the plugin
                logger.error("Detected incompatible plugin: {}. The plugin will be disabled.", plugin.getClass().getSimpleName(), noMethod);
                // AbstractMethodError means the plugin lacks an implementation of an interface
                // method it was expected to have; only this case removes the plugin from the
                // manager, other throwables are logged and the plugin stays. Either way the loop
                // goes on to the next plugin.
                PluginManager.getInstance().removePlugin(plugin);
            } catch (Throwable t) {
                // log all error, but continue
                logger.error("Error occurred executing 'preStartupHook' on plugin: {}. {}", plugin.getClass().getSimpleName(), t.getMessage(), t);
            }
        }
    }

    /**
     * The anonymous WebServer captures the given server, context, plugin and config, and its
     * addServlet also writes to this object's pluginServletPaths.
     */
    private WebServerPlugin.WebServer getWebServer(final Server jetty, final WebAppContext context, final WebServerPlugin plugin, final ServerConfig config) {
        return new WebServerPlugin.WebServer() {
            @Override
            public void listenOnPort(final int port) {
                // No second connector is added for a port that is already in use, so two plugins
                // asking for the same port share one connector.
                if (Jetty.isConnectorPortInUse(jetty, port)) {
                    logger.debug("HTTP Port {} already configured.", port);
                } else {
                    logger.info("Enabling HTTP port {} for: {}", port, plugin.getClass().getSimpleName());
                    jetty.addConnector(Jetty.createConnectorWithConfig(jetty, port, config));
                }
            }

            @Override
            public void addServlet(final Class<? extends Servlet> servletClass, final String pathSpec) {
                try {
                    context.addServlet(servletClass, pathSpec);
                    // The path is recorded only after addServlet returns, so a servlet that fails
                    // to register never gets the filter mapping.
                    pluginServletPaths.add(pathSpec);
                }
                catch (Exception e) {
                    logger.error("Unable to add servlet {} for url: {}.  Error: {}", servletClass.getSimpleName(), pathSpec, e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Stops the context first, then each registered connector, then the server; every step checks
     * its started state, so a second call, or a call before start, only logs.
     */
    public synchronized void stop() throws Exception {
        logger.debug("Shutdown context");
        if (context != null && context.isStarted()) {
            context.stop();
        }
        logger.debug("Shutdown connectors");
        if (jetty != null) {
            final NetworkConnector[] registeredConnectors = Jetty.getRegisteredConnectors(jetty);
            for (final Connector conn : registeredConnectors) {
                if (conn != null && conn.isStarted()) {
                    conn.stop();
                }
            }
        }
        logger.debug("Shutdown server");
        if (jetty != null && jetty.isStarted()) {
            jetty.stop();
            jetty.destroy();
            // The field is cleared only when the server had been started; a server that was
            // created but never started stays referenced.
            jetty = null;
        }
        logger.debug("Shutdown complete");
    }

    /**
     * Fallback mode for a database upgrade: every request gets the same page, which refreshes
     * every 30 seconds. Because msgs is read on each request, every reload shows the latest
     * progress text.
     */
    public void startUpgradeServer(final ServerConfig config, final StringMessageReceiver msgs) {
        jetty = Jetty.createServerWithConnectorPort(config.getServerPort());

        jetty.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response jettyResponse, Callback callback) {
                // Closing the writer at the end of the try block flushes the buffered text into
                // the response stream before callback.succeeded signals completion.
                try (PrintWriter w = new PrintWriter(new OutputStreamWriter(toOutputStream(jettyResponse)))) {
                    w.write("<html><head><meta http-equiv=\"refresh\" CONTENT=\"30\">");
                    w.write("</head><body>");
                    w.write("<h1>WARNING: Upgrade in progress. Do not restart the system!</h1>");
                    w.write("<h2>(The upgrade can take a number of minutes depending on the amount of data in the system)</h2>");
                    w.println("<pre>");
                    w.println("A database upgrade is in progress.  This may take a few minutes. Press refresh to see updated status.\n(The page will automatically refresh every 30 seconds.)\n");
                    w.println(msgs.getMessageString());
                    w.write("</pre></body></html>");
                }
                callback.succeeded();
                // Returning true tells Jetty that this handler took the request, so no other
                // handling follows.
                return true;
            }
        });

        try {
            // Startup failures are rethrown as the unchecked ApplicationException with the cause
            // attached.
            jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start upgrade server. " + e.getMessage(), e);
        }
    }

    /**
     * Fallback mode for a passive high-availability node: every request, whatever its path, gets
     * status 503 and a fixed notice page.
     */
    public void startPassiveMonitoringServer(final ServerConfig config) {
        jetty = Jetty.createServerWithConnectorPort(config.getServerPort());

        jetty.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                // Set before the writer is opened, because the status must be in place before any
                // body bytes are sent.
                response.setStatus(503);

                try (PrintWriter w = new PrintWriter(new OutputStreamWriter(toOutputStream(response)))) {
                    w.write("<html>");
                    w.write("<head><title>Server in passive mode</title></head>");
                    w.write("<body>");
                    w.write("<h1 align=\"center\">High availability activated</h1><br\\><h1 align=\"center\">Server in passive monitoring mode</h1>");
                    w.write("</body></html>");
                }
                callback.succeeded();
                return true;
            }
        });

        try {
            jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start upgrade server. " + e.getMessage(), e);
        }
    }

    /**
     * Fallback mode while the database cannot be reached. logFile is computed once at setup, but
     * config and connInfo are read on each request, so the retry times and count stay current
     * across the 60-second refreshes.
     */
    public void startDBConnectionErrorServer(final ServerConfig config, final DbConnectionErrorInfo connInfo) {
        final String logFile = new File(config.getServerLogsDir(), "server.log").getAbsolutePath();
        jetty = Jetty.createServerWithConnectorPort(config.getServerPort());

        jetty.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                // If this is an rpc connection set the HTTP status code to 500 Server Error
                String path = request.getHttpURI().getDecodedPath();
                // Only paths under /rpc/ get 500, so RPC clients see a failure status, while
                // browsers on other paths get the page with the default status.
                if (path.startsWith("/rpc/")) {
                    // Communicate the error to the client.
                    response.setStatus(500);
                }

                try (PrintWriter w = new PrintWriter(new OutputStreamWriter(toOutputStream(response)))) {
                    w.write("<html><head><meta http-equiv=\"refresh\" CONTENT=\"60\">");
                    w.write("</head><body>");
                    w.write("<h1>System currently unavailable</h1>");
                    String dbTypeDesc = config.getDatabaseType().getDisplayName();
                    w.println("<p>There was an error connecting to the  " + dbTypeDesc + " database. The system will attempt to reconnect in "+connInfo.getRetryPeriodSecs()+" seconds.</p>\n");
                    w.println("<p>For full error details see: " + logFile + "</p>\n");
                    w.println("<p>(The page will automatically refresh every minute.)</p>\n");

                    w.println("<table>");
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "DB Type:", config.getDatabaseType());
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "DB URL:", config.getDatabaseURL());
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Initial error time:", connInfo.getFirstErrorTime());
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Last retry time:", connInfo.getLastRetryTime());
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Next retry time:", connInfo.getNextRetryTime());

                    Exception lastError = connInfo.getLastError();
                    // LinkedHashSet keeps first-seen order and drops repeated messages; for a
                    // chain with messages A, B, A the table shows A then B.
                    LinkedHashSet<String> errMsgs = new LinkedHashSet<>();
                    errMsgs.add(lastError.getMessage());
                    if (lastError instanceof SQLException sqlErr) {
                        // Follows the SQLException chain through getNextException until it returns
                        // null, adding each message along the way.
                        while ((sqlErr = sqlErr.getNextException()) != null) {
                            errMsgs.add(sqlErr.getMessage());
                        }
                    }
                    int i = 0;
                    for (String errMsg : errMsgs) {
                        // Only the first message row carries the "Error:" label (i is 0 there);
                        // the rows after it leave the header cell empty.
                        w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", i > 0 ? "" : "Error:", errMsg);
                        i++;
                    }
                    w.printf("<tr><th style=\"text-align: left;\">%s</th><td>%s</td></tr>", "Retries:", connInfo.getRetryCount());
                    w.println("</table>");

                    w.write("</body></html>");
                }
                callback.succeeded();
                return true;
            }
        });

        try {
            jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start DB connection error server. " + e.getMessage(), e);
        }
    }

    /**
     * Fallback mode after a failed database upgrade. Each request rebuilds the page from the given
     * exception, the application name and support address, and the backups folder under the data
     * path.
     */
    public void startUpgradeErrorServer(final Exception error, final ServerConfig config) {
        jetty = Jetty.createServerWithConnectorPort(config.getServerPort());

        jetty.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                final String appName = ApplicationInfo.getInstance().getApplicationName();
                final String supportEmail = ApplicationInfo.getInstance().getSupportEmail();
                final String backupPath = new File(config.getDataPath(), "backups").getAbsolutePath();

                try (PrintWriter w = new PrintWriter(new OutputStreamWriter(toOutputStream(response)))) {
                    w.write("<html><body><h1>Database Upgrade Error</h1>");
                    w.println();
                    w.println("<p>An error occurred upgrading the " + appName + " database and starting the application.</p>");
                    w.println("<p>Error:</p><blockquote>"+error.getMessage()+"</blockquote>");
                    w.println("<p>You may wish to re-install the previously installed version and restore a database backup. The application database backup is located in " + backupPath + ".</p>");
                    w.println("<p>To report the issue:</p><ul>" +
                                "<li>Please zip up logs in: " + config.getServerLogsDir() + "</li>" +
                                "<li>Email the zip file and error to the support team at " + supportEmail + ".</li>" +
                              "</ul>");
                    w.println("<pre>\n\nError details:");
                    w.println(getStackTraceAsString(error));
                    w.println("</pre>");

                    w.write("</body></html>");
                }
                callback.succeeded();
                return true;
            }
        });

        try {
            jetty.start();
        } catch (Exception e) {
            // This wrapper carries neither the cause nor its message, unlike the upgrade and
            // DB-error variants.
            throw new ApplicationException("Unable to start error handling server.");
        }
    }

    /**
     * Fallback mode for any other startup failure: a plain preformatted page with the message, the
     * server.log path and the trimmed stack trace.
     */
    public void startErrorServer(final Throwable error, final ServerConfig config) {
        jetty = Jetty.createServerWithConnectorPort(config.getServerPort());

        jetty.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {

                final String appName = ApplicationInfo.getInstance().getApplicationName();
                final String supportEmail = ApplicationInfo.getInstance().getSupportEmail();
                final String logFile = new File(config.getServerLogsDir(), "server.log").getAbsolutePath();

                try (PrintWriter w = new PrintWriter(new OutputStreamWriter(toOutputStream(response)))) {
                    w.write("<html><body><pre>");
                    w.println("An error occurred starting the " + appName + " application server service. " +
                              "\n\nTo resolve this error, try restarting the service.\n" +
                              "\nTo report this problem, please email the support team at " + supportEmail + ".");
                    w.println("\nA detailed error log is recorded in the server log file: " + logFile);
                    w.println("\nError description: " + error.getMessage());
                    w.println("\n\nError details:");
                    w.println(getStackTraceAsString(error));
                    w.write("</pre></body></html>");
                }
                callback.succeeded();
                return true;
            }
        });

        try {
            jetty.start();
        } catch (Exception e) {
            throw new ApplicationException("Unable to start error handling server.");
        }
    }

    private OutputStream toOutputStream(Response response) {
        // Adapts the Jetty response into an OutputStream so the handlers above can wrap it in a
        // PrintWriter.
        return Content.Sink.asOutputStream(response);
    }

    /**
     * Removes package prefixes from the trace shown on the page; for example
     * "biz.brarorex.pcng.server.Foo" is shown as "server.Foo".
     */
    private static String getStackTraceAsString(final Throwable error) {
        // Both replacements are plain substring replacements over the whole trace text, so
        // matching text inside exception messages is shortened too, not only frame lines.
        return Throwables.getStackTraceAsString(error)
            .replace("biz.brarorex.pcng.", "")
            .replace("com.papercut.", "");
    }
}
