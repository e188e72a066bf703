package biz.brarorex.pcng.ext.device.fx.aip;

import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.Fault;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.Mlstring;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginStatusEnum;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

@SuppressWarnings("unused")
public class FujiXeroxConstants {

    public static final double MIN_GEN_VERSION = 9.0;

    // Artifact file names
    public static final String WEBCONTENT_ARTIFACT = "cs.zip";
    public static final String XCP_PLUGIN_ARTIFACT = "xcp.zip";

    public static final String AUTH_SERVICE_ARTIFACT = "auth-cs.zip";
    public static final String PRINT_RELEASE_SERVICE_ARTIFACT = "print-release-cs.zip";

    public static final String AUTH_PLUGIN_ARTIFACT = "auth-xcp.zip";
    public static final String CARD_PLUGIN_ARTIFACT = "card-plugin.*?\\.jar";

    // Properties of the service
    public static final String AUTH_SERVICE_NAME = "PaperCut_Auth";
    public static final String AUTH_SERVICE_DESCRIPTION = "PaperCut Authentication Service";
    public static final String PRINT_RELEASE_SERVICE_NAME = "PaperCut_PrintRelease";
    public static final String PRINT_RELEASE_SERVICE_DESCRIPTION = "PaperCut Print Release Service";
    public static final String VENDOR_NAME = "PaperCut Software";

    // Properties of the auth plugin
    public static final String PLUGIN_PROPERTIES = "plugin.properties";
    public static final String PLUGIN_VERSION    = "Plugin-Version";
    public static final String PLUGIN_NAME       = "Plugin-Name";
    public static final String PLUGIN_ID         = "Plugin-Id";

    public static final String FUJIXEROX_VENDOR_ID = "FUJIXEROX";
    public static final String FUJI_XEROX_VENDOR_ID = "FUJI XEROX";
    public static final String FUJIFILM_VENDOR_ID = "FUJIFILM";
    public static final String DELL_VENDOR_ID = "DELL";

    public static final int LOCAL_UI_DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5 * 1000;

    /***
     * The minimum amount of time to wait before attempting a reboot once the MFD starts updating
     */
    public static final int MIN_REBOOT_WAIT_SECS = 10;

    enum FolderState {
        EMPTY,
        UPDATING,
        READY
    }

    static class APIUtils {

        /***
         * A predicate to compare whether the plugin state is in a list
         */
        public static final class PluginStatusFilter implements Predicate<PluginInformation> {
            final EnumSet<PluginStatusEnum> _pluginStatus;

            PluginStatusFilter(final EnumSet<PluginStatusEnum> pluginStatus) {this._pluginStatus = pluginStatus;}

            @Override
            public boolean test(final PluginInformation pi) {
                return _pluginStatus.contains(pi.getStatus());
            }
        }

        /***
         * A predicate to compare whether the file name of a path equals a given name (ignoring case)
         */
        public static final class FileNameEquals implements Predicate<String> {
            final String _fileName;

            public FileNameEquals(final String fileName) {this._fileName = fileName;}

            @Override
            public boolean test(@Nullable final String path) {
                return StringUtils.equalsIgnoreCase(FilenameUtils.getName(path), _fileName);
            }
        }


        static FolderState getState(final ListCsvFolderResponse.Folder folder) {
            return Enums.getIfPresent(FolderState.class, Strings.nullToEmpty(folder.getState()).toUpperCase()).or(FolderState.EMPTY);
        }

        /**
         * Determines whether or not SSL is available on the MFD HTTP Service
         *
         * @param sslStatus the SSL status
         *
         * @return true if SSL is available (not that it is secure), otherwise false.
         */
        static boolean sslStatus(String sslStatus) {
            return "available".equalsIgnoreCase(sslStatus);
        }

        /**
         * Handles SOAP faults. Normally would be a hard fail returned to the caller up call stack, but for
         * "NotFound" faults, we return an empty list.
         *
         * @param fault a SOAP Fault
         * @param <T>   the (empty) return type
         *
         * @return an empty list for "NotFound" faults, otherwise throws an exception
         */
        static <T> List<T> handleFault(final Fault fault) {
            // if its not found, interpret that as no results (return empty list)
            if (StringUtils.containsIgnoreCase(StringUtils.deleteWhitespace(fault.getSubcode().getLocalPart()), "NotFound")) {
                return Collections.emptyList();
            }

            // some other SOAP fault
            throw toSOAPFault(fault);
        }


        /**
         * Converts a JAXB fault to a SOAPFaultException
         *
         * @param fault a JAXB boxed fault
         *
         * @return a jakarta.xml.ws.soap.SOAPFaultException (throwable)
         */
        static SOAPFaultException toSOAPFault(final Fault fault) {
            try {
                SOAPFactory fac = SOAPFactory.newInstance();
                 SOAPFault soapFault = fac.createFault(fault.getIdentifier(), fault.getCode());
                soapFault.setFaultCode(fault.getCode());
                soapFault.setFaultString(
                        String.format("Identifier:%s, Code:%s, SubCode:%s",
                                fault.getIdentifier(),
                                fault.getCode().getLocalPart(),
                                fault.getSubcode().getLocalPart())
                );
                Detail detail = soapFault.addDetail();
                for (Element el : fault.getDetail().getAny2()) {
                    // add subcode as a detail
                    Element subCode = detail.addChildElement(el.getTagName());
                    subCode.setTextContent(el.getFirstChild().getFirstChild().getNodeValue());
                }
                return new SOAPFaultException(soapFault);
            } catch (SOAPException ex) {
                throw new WebServiceException(ex);
            }
        }


        static List<String> stringify(final List<Mlstring> strings) {
            return strings.stream().map(s -> s == null ? "" : s.getValue()).collect(Collectors.toList());
        }


        static String toString(final ListCsvResponse.Service service) {
            return MoreObjects.toStringHelper(ListCsvResponse.Service.class)
                    .add("name", service.getName())
                    .add("description", service.getDescription())
                    .add("vendor", service.getVendorName())
                    .add("index", service.getIndex())
                    .add("startTiming", service.getStartTiming() == null ? null : service.getStartTiming().getTimings())
                    .add("url", service.getURL())
                    .add("descriptionUrl", service.getDescriptionUrl())
                    .omitNullValues()
                    .toString();
        }

        static String toString(final PluginInformation plugin) {
            return MoreObjects.toStringHelper(PluginInformation.class)
                    .add("id", plugin.getIdentifier())
                    .add("name", plugin.getName())
                    .add("version", plugin.getVersion())
                    .add("status", plugin.getStatus())
                    .add("faultCode", plugin.getFaultCode())
                    .omitNullValues()
                    .toString();
        }
    }
}
