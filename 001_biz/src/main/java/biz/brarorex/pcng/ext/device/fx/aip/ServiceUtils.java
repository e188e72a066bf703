/*
 * Loads the XML descriptors stored in a zipped service package and turns them into Description and
 * ServiceDescription objects. readServiceFile pulls one named entry out of the archive and decodes
 * it as UTF-8. The two parse methods choose the entry name, csProp.xml or csinfo.xml, and pass the
 * text through one JAXB context shared by the whole class. JAXB failures reach callers as
 * SetupException.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.SetupException;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.helper.SecureJaxbUnmarshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.ServiceDescription;
import jp.co.fujixerox._2008._01.cmfp.prop.Description;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceUtils {
    private static final Logger logger = LoggerFactory.getLogger(ServiceUtils.class);

    /**
     * Built once when the class loads and reused by every unmarshall call. It knows both root
     * types, so one context serves both descriptors. If creation fails, the error is only logged
     * and the field stays null.
     */
    private static JAXBContext ctx;

    static {
        try {
            ctx = JAXBContext.newInstance(Description.class, ServiceDescription.class);
        } catch(JAXBException je) {
            logger.error("Error in JAXB deployment: {}", String.valueOf(je));
        }
    }

    static String readServiceFile(String servicePackagePath, String serviceFileName) throws SetupException {
        byte[] b = FujiXeroxUtils.readZipFileEntry(servicePackagePath, serviceFileName);
        // A missing entry fails here with Guava's IllegalStateException rather than
        // SetupException. The message names the package path, not the entry.
        Preconditions.checkState(b != null, "Artifact is missing service descriptor: %s", servicePackagePath);

        return new String(b, Charsets.UTF_8);
    }

    private static Description unmarshallDescription(String xml) throws JAXBException {
        return unmarshall(xml, Description.class);
    }

    private static ServiceDescription unmarshallServiceDescription(String xml) throws JAXBException {
        return unmarshall(xml, ServiceDescription.class);
    }

    private static <T> T unmarshall(String xml, Class<T> targetClass) throws JAXBException {
        return SecureJaxbUnmarshaller.unmarshal(ctx, xml, targetClass);
    }

    static Description parseDescripton(String servicePackagePath) throws SetupException {
        try {
            return unmarshallDescription(readServiceFile(servicePackagePath, "csProp.xml"));
        } catch (JAXBException e) {
            throw new SetupException(e);
        }
    }

    static ServiceDescription parseServiceDescripton(String servicePackagePath) throws SetupException {
        try {
            return unmarshallServiceDescription(readServiceFile(servicePackagePath, "csinfo.xml"));
        } catch (JAXBException e) {
            throw new SetupException(e);
        }
    }
}
