/*
 * Gives the HP SOAP services shared helpers. One maps a job's single destination to a JobType.
 * Another resolves the device for the current request and runs a callback against it through
 * HPServiceManager. The manager is found lazily in the Spring web context on first use.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.Messages;

import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destination;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HPAbstractService
{
  private static final Log logger = LogFactory.getLog(HPAbstractService.class);
  @Resource
  WebServiceContext _wsContext;
  private HPServiceManager _deviceManager;

  /**
   * Fetches the "hpServiceManager" bean once. Later calls reuse the cached field.
   */
  private void initIfRequired()
  {
    if (_deviceManager == null)
    {
      MessageContext msgCtx = _wsContext.getMessageContext();
      ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext((ServletContext)msgCtx.get("javax.xml.ws.servlet.context"));
      _deviceManager = ((HPServiceManager)ctx.getBean("hpServiceManager"));
    }
  }

  ExtDeviceIntegrationAPI.JobType getJobType(Destinations destinations)
    throws ServiceException
  {
    // Exactly one destination is accepted; zero or several throw.
    if (destinations.getDestination().size() != 1) {
      throw new ServiceException(Messages.getString(getClass(), "no-multiple-destination", new String[0]));
    }

    ExtDeviceIntegrationAPI.JobType jobType = null;
    // Storage and network destinations mean SCAN, FAX_CARD means FAX and PRINT_ENGINE means COPY.
    // OTHER, SCANNER and any other value throw.
    switch ((Destination)destinations.getDestination().get(0)) {
    case EMAIL:
    case FTP:
    case HTTP:
    case INTERNAL_STORAGE:
    case NETWORK_FOLDER:
    case REMOVABLE_STORAGE:
    case WEB_SERVICE:
      jobType = ExtDeviceIntegrationAPI.JobType.SCAN;
      break;
    case FAX_CARD:
      jobType = ExtDeviceIntegrationAPI.JobType.FAX;
      break;
    case PRINT_ENGINE:
      jobType = ExtDeviceIntegrationAPI.JobType.COPY;
      break;
    case OTHER:
    case SCANNER:
    default:
      throw new ServiceException(Messages.getString(getClass(), "unsupported-job-type", new String[0]));
    }
    return jobType;
  }

  void withDevice(HPServiceManager.DeviceWrapper deviceWrapper) throws ServiceException {
    initIfRequired();

    // An id from IncomingSOAPHandler takes precedence over the request path.
    if (IncomingSOAPHandler.getDeviceId() != null) {
      _deviceManager.withDevice(Long.valueOf(IncomingSOAPHandler.getDeviceId()).longValue(), deviceWrapper);
    } else {
      MessageContext msgCtx = _wsContext.getMessageContext();
      String pathInfo = (String)msgCtx.get("javax.xml.ws.http.request.pathinfo");
      logger.debug("pathInfo=" + pathInfo);
      // A path that does not match leaves the callback unrun and raises no error.
      if ((pathInfo.startsWith("/quota/")) && (pathInfo.endsWith("/"))) {
        // For example, "/quota/42/" is cut from index 7 to length minus 1, giving "42". A
        // non-numeric id makes Long.valueOf throw NumberFormatException.
        String deviceId = pathInfo.substring("/quota/".length(), pathInfo.length() - "/".length());
        logger.debug("deviceId=" + deviceId);
        _deviceManager.withDevice(Long.valueOf(deviceId).longValue(), deviceWrapper);
      }
    }
  }
}
