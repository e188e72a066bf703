/*
 * Reads a device id from the request path, looks up that device's user locale through
 * ExtDeviceAPI, and stores it in the request's locale resolver. After that it lets only GET and
 * POST requests through to their handler.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
public class ToshibaLocaleInterceptor extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLocaleInterceptor.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    ToshibaLocaleInterceptor(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The id is the segment between the first "/" after "toshiba" and the next "/". For
        // example, "/toshiba/42/home" gives indexes 9 and 11 and deviceId 42. A URI without a
        // numeric segment there throws before the locale step.
        int idStartIndex = request.getRequestURI().indexOf("/", request.getRequestURI().indexOf("toshiba")) + 1;
        int idEndIndex = request.getRequestURI().indexOf("/", idStartIndex);
        long deviceId = Long.parseLong(request.getRequestURI().substring(idStartIndex, idEndIndex));

        // A failed locale lookup is only logged, so the request proceeds with its existing locale.
        try {
            Locale locale = extDeviceAPI.getUserLocale(deviceId);
            RequestContextUtils.getLocaleResolver(request).setLocale(request, response, locale);
        } catch (Exception e) {
            logger.error("Failed to set request locale for device '{}': {}", deviceId, e);
        }
        // Returning false for any other method makes Spring skip the handler.
        return StringUtils.equalsIgnoreCase(request.getMethod(), "GET") ||
                StringUtils.equalsIgnoreCase(request.getMethod(), "POST");

    }
}
