/*
 * Delivers a scan job by running an executable configured on the scan action, once for each
 * scanned file. call first writes the job's metadata as an XML file beside the job source. Each
 * file path, that XML file and a cloud services API key are then passed on the command line. The
 * first non-zero exit code aborts the job, so later files are not run.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.cloud.CloudServicesAPIKey;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class BinActionHandler extends ScanActionHandler {
    private static final Logger logger = LoggerFactory.getLogger(BinActionHandler.class);

    public BinActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
        super(ctx, name, params);
    }

    @Override
    protected Map<String, Boolean> call() throws ScanCloudException, IOException, InterruptedException {
        ScanAction sa = loadScanAction();
        final Map<String, Boolean> results = new HashMap<>();
        Set<String> sourceFiles = jobDefinition.getPathAndContentTypeSources().keySet();
        ScanJobDefinitionXML metaData = null;
        String metaDataDir = null;
        String metaDataXmlFilename = null;
        final String jobSource = jobDefinition.getSourcePath();
        final String destFilename = getDestinationFileName();
        metaData = generateMetaData();
        metaDataDir = new File(jobSource).getParent();
        metaDataXmlFilename = destFilename + ".xml";
        // The metadata file sits in the parent folder of the job's source path and is named after
        // the destination file name plus .xml, for example scan becomes scan.xml. Unlike the
        // flag-controlled metadata of other handlers, it is written on every run.
        File xmlFile = new File(metaDataDir, metaDataXmlFilename);
        FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
        String binaryPath = ScanActionUtils.getBinFile(sa);
        logger.debug("Path to binary: {}, if empty or null, it indicates the actual binary does not exist", binaryPath);

        final ApplicationLogManager applicationLogManager = (ApplicationLogManager) ctx.getBean(
                "applicationLogManager",
                ApplicationLogManager.class);
        // The key object is built once, but key.get() is called again for each file's command.
        CloudServicesAPIKey key = new CloudServicesAPIKey(ServerConfig.getInstance(), applicationLogManager);
        for (String fp : sourceFiles) {
            StringBuffer stdout = new StringBuffer();
            StringBuffer stderr = new StringBuffer();
            // Output streams are gathered only for debug logging. Success is judged solely by the
            // exit code.
            final int exitCode = ProcessUtils.execAndGetOutput(new String[] { binaryPath, "-input",
                    new File(fp).getAbsolutePath(), "-metadata", xmlFile.getAbsolutePath(), "-key", key.get() }, stdout,
                    stderr);
            logger.debug("Output stream from command: {}", stdout.toString());
            logger.debug("Error stream from command: {}", stderr.toString());
            if (exitCode != 0) {
                throw new RuntimeException("CLA-Upload returned bad exit code, exitCode: " + exitCode);
            }
            // Only files whose command exited with 0 are recorded, each as true. A failure throws
            // before the return, so no false entry is ever produced here.
            results.put(fp, true);
        }
        return results;
    }

}
