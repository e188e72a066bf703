/*
 * Runs a trial parse of a proxy log directory so that setup can check the entered settings before
 * they are kept. The directory, file mask and format are packed into a config, the current log
 * file is located, and a parser in test mode returns its summary. When no log file is found or
 * anything throws, the result is null instead of an exception.
 */
package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.net.LogParser;
import biz.brarorex.pcng.net.NetProviderConfig;
import biz.brarorex.pcng.net.NetProviderState;
import biz.brarorex.pcng.net.ParseSummary;
import biz.brarorex.pcng.net.ProxyFileFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetSetupUtils {

    private static final Log logger = LogFactory.getLog(NetSetupUtils.class);

    public static ParseSummary performTestParse(
            String logDir, String logFileMask, ProxyFileFormat proxyFormat) {

        try {

            LogParser parser = new LogParser();
            parser.setMode(LogParser.Mode.TEST);

            // use NetProviderConfig objects to easily store the parameters
            NetProviderConfig config = new NetProviderConfig();
            config.setLogFileDirectory(logDir);
            config.setLogFileMask(logFileMask);
            config.setProxyFileFormat(proxyFormat);

            // parse last 120s of log
            config.setTimePeriodSecs(120);

            NetProviderState state = new NetProviderState();

            state.setLogFileName(config.findCurrentLogFile());

            if (state.getLogFileName() == null) {

                return null;

            }

            // The summary returned below is read from this same parser instance, so it reflects
            // only this one parse.
            parser.parseLog(config, state, false, false,  10000L);

            return parser.getParseSummary();

        } catch (Exception ex) {

            logger.error(
                    "Error occurred in test parse. " +
                    ex.getMessage(), ex);

            return null;

        }

    }

}
