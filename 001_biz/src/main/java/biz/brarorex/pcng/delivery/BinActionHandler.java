/*
 * Delivers a scan job by running an external command-line binary once per scanned file. Before the
 * loop it writes one metadata XML file, named after the destination file name, into the directory
 * holding the job source. Every run receives that same file, the scanned file's path and a key
 * from the cloud services API key helper. The first non-zero exit code stops delivery with an
 * exception; otherwise each source path is reported as delivered.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.cloud.CloudServicesAPIKey;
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

/**
 * Action handler that runs the scan action's command line tool (CLA Upload) for each scanned file.
 */
public class BinActionHandler extends ScanActionHandler {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BinActionHandler.class);

    /**
     * Constructor
     */
    public BinActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
        super(ctx, name, params);
        // The configuration-based inherited fields are filled in once the superclass has stored
        // the context, name and parameters.
        populateFieldsFromConfiguration();
    }

    @Override
    protected Map<String, Boolean> call() throws IOException, InterruptedException {
    	ScanAction scanAction = loadScanAction();
        Map<String, Boolean> results = new HashMap<>();

        Set<String> sourceFiles = jobDefinition.getPathAndContentTypeSources().keySet();

        ScanJobDefinitionXML metaData = null;
        String metaDataDir = null;
        String metaDataXmlFilename = null;
        String jobSource = jobDefinition.getSourcePath();
        String destFilename = getDestinationFileName();
        metaData = generateMetaData();
        metaDataDir = new File(jobSource).getParent();
        metaDataXmlFilename = destFilename + ".xml";
        // For a destination name of "scan" the metadata is written to "scan.xml" beside the job
        // source.
        File xmlFile = new File(metaDataDir, metaDataXmlFilename);
        FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
        
        String binaryPath = ScanActionUtils.getBinFile(scanAction);
        logger.debug("Path to binary: {}, if empty or null, it indicates the actual binary does not exist", binaryPath);
        
        ApplicationLogManager applicationLogManager = ctx.getBean("applicationLogManager", ApplicationLogManager.class);
        CloudServicesAPIKey key = new CloudServicesAPIKey(ServerConfig.getInstance(), applicationLogManager);
        
       	for (String sourceFile : sourceFiles) {
       	
            StringBuffer stdout = new StringBuffer();
            StringBuffer stderr = new StringBuffer();            
            // The key is fetched for each file; stdout and stderr are captured into buffers only
            // for debug logging.
            int exitCode = ProcessUtils.execAndGetOutput(new String[] {binaryPath, "-input", new File(sourceFile).getAbsolutePath(), "-metadata", xmlFile.getAbsolutePath(), "-key",  key.get()}, stdout, stderr);
            
            logger.debug("Output stream from command: {}", stdout);
            logger.debug("Error stream from command: {}", stderr);

            // Throwing here discards the results map, so files processed earlier in the loop are
            // not reported as delivered.
            if (exitCode != 0) {
                throw new RuntimeException("CLA-Upload returned bad exit code, exitCode: " + exitCode);
            }

            results.put(sourceFile, true);
        }
        return results;        
    }
}
