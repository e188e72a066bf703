/*
 * Adds scanning to the single-function Xerox device behaviour inherited from
 * XeroxEip2SingleFunctionExtDevice. readAndVerifyConfiguration layers scan-related defaults on top
 * of the parent's checks. configureExtraConfigsWithSNMP can switch on the device's workflow
 * scanning remote start over SNMP, but only when integrated scanning is enabled and capability
 * faking is off. configureAdditionalCapabilities fills the capability map from the scanner's
 * SOAP-reported capabilities when the device's browser is at least second-generation EIP. Both
 * configure steps read the same per-device fake-scan-capability flag, so that one setting decides
 * whether the device is queried for real.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.STCompressionQuality;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.XeroxScanCapabilities;
import biz.brarorex.pcng.service.ConfigManager;

import com.papercut.device.web.resource.DeviceResources;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;
import com.papercut.server.lang.scan.SingleFileEnum;
import com.papercut.server.lang.service.PrinterManager;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Supports EIP browser 2.
 * 
 */
@Component
@Scope("prototype")
public class XeroxEip2MultiFunctionExtDevice extends XeroxEip2SingleFunctionExtDevice
{

    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger( XeroxEip2MultiFunctionExtDevice.class );

    /**
     * OIDs for communication.
     */
    private static final String OID_WORKFLOW_SCANNING_REMOTE_START = "1.3.6.1.4.1.253.8.74.6.2.1.7.31.101.143.22";

    /**
     * Setting string handed to enableSetting below; it embeds the remote-start OID with a value of
     * 1.
     */
    private static final String SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START = "OI="
                    + OID_WORKFLOW_SCANNING_REMOTE_START + ":OV=1:";

    /**
     * Configuration keys and their default values are all strings; the timeout keys are in
     * seconds.
     */
    public static final String CONFIG_TIMEOUT_SCAN_PROMPT_SECS = "ext-device.xerox.timeout.scan-prompt-send.secs";
    public static final String TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE = "30";
    public static final String CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS = "ext-device.xerox.timeout.complete-scan-job.secs";
    public static final String TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE = "5";
    public static final String CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED = "ext-device.xerox.scan.prompt.checkbox.checked";
    public static final String CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION = "ext-device.xerox.integrated-scan-job-compression";
    public static final String CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS = "ext-device.xerox.timeout.get-scan-image-secs";
    /**
     * The default compression is the configuration string of MediumCompression, which
     * ScanJobTicketFactory later uppercases and resolves back into an STCompressionQuality.
     */
    public static final String INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE = STCompressionQuality.MediumCompression
                    .getCompressionConfigSetting();
    public static final String CONFIG_FAKE_SCAN_CAPABILITY = "ext-device.xerox.fake-scan-capability";
    public static final String CONFIG_EDGE_ERASE_MILLIMETERS = "ext-device.xerox.edge-erase-millimeters";
    public static final String EDGE_ERASE_DEFAULT_VALUE = "0";

    /**
     * Every collaborator is passed straight to the parent; the class keeps no state of its own.
     */
    @Autowired
    public XeroxEip2MultiFunctionExtDevice(final PrinterManager<PrinterInterface> printerManager,
                    final XeroxManager xeroxManager, final XeroxConvAuthManager xeroxConvAuthManager,
                    final ServerConfig serverConfig, @Xerox final DeviceResources resources,
                    final ConfigManager configManager)
    {
        super(printerManager, xeroxManager, xeroxConvAuthManager, serverConfig, resources, configManager);
    }

    @Override
    public void readAndVerifyConfiguration()
    {
        // The parent's checks run first, and then the two MFD-only groups in this order.
        super.readAndVerifyConfiguration();
        readAndVerifyEip2MfdOnlyConfiguration();
        readAndVerifyMfdOnlyCommonConfiguration();
    }

    /**
     * Pairs each scan key with its default through verifyProperty or verifyBooleanProperty.
     */
    protected void readAndVerifyEip2MfdOnlyConfiguration()
    {
        // Defaults
        verifyProperty(CONFIG_TIMEOUT_SCAN_PROMPT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE);
        verifyProperty(CONFIG_TIMEOUT_COMPLETE_SCAN_JOB_SECS, TIMEOUT_COMPLETE_SCAN_JOB_SECS_DEFAULT_VALUE);
        // The get-scan-image timeout reuses the scan-prompt default, so both start at 30 seconds,
        // while completing a scan job defaults to 5.
        verifyProperty(CONFIG_GET_SCAN_IMAGE_TIMEOUT_SECS, TIMEOUT_SCAN_PROMPT_SECS_DEFAULT_VALUE);
        verifyBooleanProperty(CONFIG_SCAN_PROMPT_CHECKBOX_CHECKED, true);
        verifyProperty(CONFIG_INTEGRATED_SCAN_JOB_COMPRESSION, INTEGRATED_SCAN_JOB_COMPRESSION_DEFAULT_VALUE);
        verifyBooleanProperty(CONFIG_FAKE_SCAN_CAPABILITY, false);
        verifyProperty(CONFIG_EDGE_ERASE_MILLIMETERS, EDGE_ERASE_DEFAULT_VALUE);
    }

    @Override
    protected void configureExtraConfigsWithSNMP(final List<String> errorList) throws IOException, ServiceException
    {
        // Xerox 'Integrated Scanning'
        if( getDeviceAPI().isIntegratedScanningEnabled( getDeviceId() ) )
        {
            // When capabilities are faked, the method returns before any SNMP read, so errorList
            // is left untouched.
            if( getConvAuthManager().getDeviceConfigBoolean( getDeviceId(), CONFIG_FAKE_SCAN_CAPABILITY ) )
            {
                logger.debug( "Don't check SNMP for remote scanning start workflow as faking scan capability" );
                return;
            }

            // Only a reading of 2 triggers enableSetting; any other value leaves the device as it
            // is and records nothing.
            if( getSNMPOIDInteger( OID_WORKFLOW_SCANNING_REMOTE_START ) == 2 )
            {
                // A failed enable is reported by appending a readable name to errorList, not by
                // throwing, so the caller can collect every failed setting.
                if( !enableSetting( SERVICE_MANAGEMENT_WORKFLOW_SCANNING_REMOTE_START, "31" ) )
                {
                    errorList.add( "Workflow scanning remote start" );
                }
            }
        }
    }

    /**
     * The method only adds to the caller's capability map; its caller decides when this runs.
     */
    @Override
    protected void configureAdditionalCapabilities(
                    final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities,
                    final DeviceConfigurationSoapOutbound soapOutbound )
    {
        final long deviceId = getDeviceId();

        // check the fake scan capability property
        final boolean fakeCapabilities =
            getConvAuthManager().getDeviceConfigBoolean( deviceId, CONFIG_FAKE_SCAN_CAPABILITY );

        // Integrated scanning is reported as unsupported unless the scanner says otherwise
        final String scanningSupportedKey = IntegratedScanSupportedEnum.getMappingKey();
        // FALSE is put first so that it survives when there is no browser, the browser is older
        // than second-generation EIP, or the SOAP call throws.
        capabilities.put( scanningSupportedKey, Collections.singletonList( IntegratedScanSupportedEnum.FALSE ) );

        // The Optional gates the whole SOAP exchange: an empty browser or a first-generation one
        // skips it.
        _convAuthManager.getLatestSupportedBrowser( deviceId )
                        .filter( browser -> browser.atLeast( EIPBrowser.secondGenEIPBrowser ) )
                        .ifPresent( browser -> {
                            try
                            {
                                // The fake flag is passed through, letting the SOAP layer produce
                                // capabilities without asking the device.
                                final XeroxScanCapabilities scanCapabilities =
                                    soapOutbound.getScanCapabilities( fakeCapabilities );

                                // Media sizes are registered before the scanning check, so they
                                // are stored even when scanning turns out to be unsupported.
                                _convAuthManager.registerScannerMediaSize( deviceId, scanCapabilities.getScannerMaxMediaSizes() );

                                if( scanCapabilities.isScanningSupported() )
                                {
                                    capabilities.put( scanningSupportedKey,
                                                      Collections.singletonList( IntegratedScanSupportedEnum.TRUE ) );
                                }
                                // putAll runs after the TRUE flag, so any entry from asMap under
                                // the same key replaces it.
                                capabilities.putAll( scanCapabilities.asMap() );

                                // The Xerox device does not support Multi-File.
                                capabilities.put( SingleFileEnum.getMappingKey(),
                                                  Collections.singletonList( SingleFileEnum.TRUE ) );

                                logger.debug( "Scanner capabilities: {}", capabilities );
                            }
                            catch ( final Exception e )
                            {
                                // Any failure is logged and swallowed, and entries put before it
                                // stay in the map.
                                logger.error( "Unable to retrieve scanner capabilities", e );
                            }
                        } );
    }
}
