/*
 * Shared base for the HP SOAP service endpoints. getJobType turns a job accounting destination
 * list into a JobType. withDevice works out which device a SOAP call is for and passes the
 * caller's DeviceWrapper to the HPServiceManager with that device id. The manager is fetched
 * lazily from the Spring web application context reached through the injected WebServiceContext,
 * so withDevice must run inside a SOAP request.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.Messages;

import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations;
import com.papercut.server.lang.ext.device.JobType;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HPAbstractService
{
    private static final Logger logger;
    private static final String LT = "[HP FutureSmart]";
    private static final String QUOTA_ENDPOINT_PATH = "/device/hp/soap/quota/";

    static
    {
        logger = LoggerFactory.getLogger(HPAbstractService.class);
    }

    @Resource
    private WebServiceContext _wsContext;

    @Nullable
    @GuardedBy("this")
    private HPServiceManager _deviceManager;

    protected JobType getJobType(final Destinations destinations)
            throws ServiceException
    {
        // Exactly one destination is required; an empty list or several destinations both raise
        // ServiceException.
        if (destinations.getDestination().size() != 1)
        {
            throw new ServiceException(Messages.getString(getClass(), "no-multiple-destination"));
        }
        JobType type;
        // Fax card maps to FAX, print engine to COPY, and the seven storage or transfer
        // destinations to SCAN; any other value is rejected.
        switch (destinations.getDestination().getFirst())
        {
            case FAX_CARD:
                type = JobType.FAX;
                break;
            case EMAIL:
            case FTP:
            case HTTP:
            case INTERNAL_STORAGE:
            case NETWORK_FOLDER:
            case REMOVABLE_STORAGE:
            case WEB_SERVICE:
                type = JobType.SCAN;
                break;
            case PRINT_ENGINE:
                type = JobType.COPY;
                break;
            default:
                throw new ServiceException(Messages.getString(getClass(), "unsupported-job-type"));
        }
        return type;
    }

    protected void withDevice(HPServiceManager.DeviceWrapper deviceWrapper)
            throws ServiceException
    {
        // A device id from IncomingSOAPHandler takes precedence over the URI; it is a string and
        // must parse as a long.
        if (IncomingSOAPHandler.getDeviceId() != null)
        {
            getDeviceManager().withDevice(Long.parseLong(IncomingSOAPHandler.getDeviceId()), deviceWrapper);
        }
        else
        {
            final var msgCtx = _wsContext.getMessageContext();
            final var request = (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
            final var requestURI = request.getRequestURI();
            logger.debug("{} requestURI={}", LT, requestURI);

            if (requestURI.startsWith(QUOTA_ENDPOINT_PATH))
            {
                // For example, /device/hp/soap/quota/42/ leaves 42/, which becomes 42; a URI
                // ending at the prefix leaves an empty string, and Long.parseLong throws
                // NumberFormatException.
                var deviceId = stripTrailingSlash(requestURI.substring(QUOTA_ENDPOINT_PATH.length()));
                logger.debug("{} deviceId={}", LT, deviceId);
                getDeviceManager().withDevice(Long.parseLong(deviceId), deviceWrapper);
            }
            else
            {
                // With no id found the wrapper is not run and the call returns normally.
                logger.debug("{} cannot extract deviceId from requestURI: {}", LT, requestURI);
            }
        }
    }

    protected WebServiceContext getWebServiceContext()
    {
        return _wsContext;
    }

    private synchronized HPServiceManager getDeviceManager()
    {
        // Synchronized lazy lookup: the bean named hpServiceManager is fetched once per service
        // instance and then reused.
        if (_deviceManager == null)
        {
            final var msgCtx = getWebServiceContext().getMessageContext();
            final var servletCtx = (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT);
            final ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletCtx);
            _deviceManager = (HPServiceManager) ctx.getBean("hpServiceManager");
        }
        return _deviceManager;
    }

    private static String stripTrailingSlash(final String str)
    {
        // Removes one trailing slash only, so 42// becomes 42/.
        return str.endsWith("/") ? str.substring(0, str.length() - "/".length()) : str;
    }
}
