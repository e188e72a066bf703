/*
 * Builds a diagnostic zip of this server's installation. It writes temporary snapshots of
 * non-sensitive configuration and of the site server list into the install home, optionally dumps
 * Jetty state through JMX, and then hands that directory to DiagnosticFilesZipper. While the zip
 * is built, the rollover strategy of the first rolling log appender is detached, and a finally
 * block restores it and removes the snapshots. Each snapshot step catches and logs its own
 * failure, so a failed snapshot only shortens the zip. getZippedDiagnosticFilesStream returns the
 * zip's name with the file wrapped in a DeleteOnCloseFileInputStream.
 */
package biz.brarorex.pcng.service.diagnostics;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.util.DeleteOnCloseFileInputStream;

import com.google.common.base.Charsets;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticFileGenerator {

    private static final Logger logger = LoggerFactory.getLogger(DiagnosticFileGenerator.class);

    private final ServerConfig serverConfig;
    private final ConfigManager configManager;
    private final LicenseManager licenseManager;
    private final ServerManager serverManager;
    private final DataSource dataSource;

    @Autowired
    public DiagnosticFileGenerator(ServerConfig serverConfig, ConfigManager configManager,
        LicenseManager licenseManager, ServerManager serverManager,
        DataSource dataSource) {
        this.serverConfig = serverConfig;
        this.configManager = configManager;
        this.licenseManager = licenseManager;
        this.serverManager = serverManager;
        this.dataSource = dataSource;
    }

    /**
     * The Boolean is unboxed for getDiagnosticFile, so null throws NullPointerException, and an
     * IOException from zipping is rethrown as ServiceException. The caller owns the returned
     * stream and must close it.
     */
    public DiagnosticFileStream getZippedDiagnosticFilesStream(final Boolean jettyDiagnostics) {
        try {
            File zippedFile = getDiagnosticFile(jettyDiagnostics);
            return new DiagnosticFileStream(zippedFile.getName(), new DeleteOnCloseFileInputStream(zippedFile));
        } catch (IOException ioe) {
            throw new ServiceException("Unable to created diagnostic file", ioe);
        }
    }

    File getDiagnosticFile(final boolean jettyDiagnostics) throws IOException {
        logger.debug("Creating application diagnostic file Jetty dump: {}", jettyDiagnostics);
        // All snapshot files are written into the install home, which is the directory the zipper
        // later scans.
        File baseDir = new File(serverConfig.getInstallHome());
        String supportID = licenseManager.getSupportId();

        File tblConfig = new File(baseDir, "advanced-config.properties");
        //Generate tbl_config file
        try (FileOutputStream fout = new FileOutputStream(tblConfig)) {
            // Only non-sensitive properties are written, and a failure is logged while the zip
            // goes on without this snapshot or with a partial one.
            new SortedProperties(configManager.getNonSensitiveProperties())
                .store(fout, "Advanced properties from tbl_config");
        } catch (Exception e) {
            logger.error("Unable to save tbl_config properties for diagnostics.", e);
        }

        File serverProperties = new File(baseDir, "server-copy.properties");
        try (FileOutputStream fout = new FileOutputStream(serverProperties)) {
            new SortedProperties(serverConfig.getNonSensitiveProperties())
                .store(fout, "Configuration from server.properties");
        } catch (Exception e) {
            logger.error("Unable to save server-copy.properties for diagnostics.", e);
        }

        File tblServer = new File(baseDir, "site-servers.txt");
        // Writes UTF-8 text with one toString() line per server, or a single notice when the list
        // is empty.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tblServer), Charsets.UTF_8)) {
            List<Server> serverList = serverManager.listServers(
                null, false, false);
            if (serverList.isEmpty()) {
                w.write("There are no site servers\n");
            } else {
                for (Server server : serverList) {
                    w.write(server.toString());
                    w.write("\n");
                }
            }
        } catch (Exception e) {
            logger.error("Unable to save site server details to diagnostics.", e);
        }

        // The dump goes to jetty-dump.log in the install home, where the zipper's .log rule can
        // pick it up, and its failure is only logged.
        if (jettyDiagnostics) {
            try {
                jettyDiagnosticDump(new File(baseDir, "jetty-dump.log"));
            } catch (IOException | JMException e) {
                logger.error("Unable to generate jetty diagnostics", e);
            }
        }

        // Any detached rollover strategy is put back in the finally block even when zipping
        // throws; with no rolling appender both steps are skipped.
        RollingFileAppender serverAppender = getServerLogFileAppender();
        RolloverStrategy rolloverStrategy = null;
        if (serverAppender != null) {
            rolloverStrategy = serverAppender.getManager().getRolloverStrategy();
            serverAppender.getManager().setRolloverStrategy(null);
        }
        try {
            DiagnosticFilesZipper zipper = createDiagnosticFilesZipper(baseDir, supportID, dataSource);
            return zipper.createZip();
        } finally {
            if (serverAppender != null) {
                serverAppender.getManager().setRolloverStrategy(rolloverStrategy);
            }
            //Remove the temporary files written for the zip
            if (!tblConfig.delete() || !tblServer.delete() || !serverProperties.delete()) {
                logger.debug("Not able to delete diagnostic server and config files.");
            }
        }
    }

    /**
     * Invokes the no-argument dump operation of the Jetty server MBean with id 0 on the platform
     * MBean server and writes its String value. A null result is written as the text null, and an
     * unregistered MBean raises a JMException.
     */
    private void jettyDiagnosticDump(File file) throws IOException, JMException {
        logger.debug("Generating Jetty diagnostic dump to: {}", file.getAbsolutePath());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = new ObjectName("org.eclipse.jetty.server:type=server,id=0");
        String result = String.valueOf(server.invoke(objectName, "dump", null, null));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(result);
        }
        logger.debug("Completed Jetty diagnostic dump to: {}", file.getAbsolutePath());
    }

    /**
     * Package-private factory that getDiagnosticFile uses to build its zipper, pairing the install
     * home with the server logs directory and the data source.
     */
    DiagnosticFilesZipper createDiagnosticFilesZipper(File baseDir, String supportID, DataSource dataSource) {
        return new DiagnosticFilesZipper(supportID, baseDir, serverConfig.getServerLogsDir(), dataSource);
    }

    @Nullable
    private static RollingFileAppender getServerLogFileAppender() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        for (Appender appender : config.getAppenders().values()) {
            if (appender instanceof RollingFileAppender) {
                return (RollingFileAppender) appender;
            }
        }

        return null;
    }

    /**
     * Pairs the zip's file name with an open stream over that file.
     */
    public static class DiagnosticFileStream {

        private final String name;

        private final InputStream stream;

        DiagnosticFileStream(String name, InputStream stream) {
            this.name = name;
            this.stream = stream;
        }

        public String getName() {
            return name;
        }

        public InputStream getStream() {
            return stream;
        }
    }

    /**
     * Properties whose keys are enumerated in sorted order
     */
    private static class SortedProperties extends Properties {
        private static final long serialVersionUID = 1042889390543460580L;

        /**
         * Copies every entry of props once, so later changes to props are not seen.
         */
        SortedProperties(Properties props) {
            putAll(props);
        }

        @Override
        public Enumeration<Object> keys() {
            List<Object> keyList = Collections.list(super.keys())
                .stream()
                .sorted()
                .collect(Collectors.toList());
            return Collections.enumeration(keyList);
        }
    }
}
