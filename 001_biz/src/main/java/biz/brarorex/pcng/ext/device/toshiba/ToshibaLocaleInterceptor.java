/*
 * Runs before the handler to set the request locale from the locale ExtDeviceAPI reports for the
 * device whose id is in the URI, then lets only GET and POST requests go on. The id is parsed
 * first, and the locale is applied through the request's LocaleResolver so that later rendering
 * can use it.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
public class ToshibaLocaleInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLocaleInterceptor.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    ToshibaLocaleInterceptor(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // The device id is the path segment that follows the "toshiba" segment
        int idStartIndex = request.getRequestURI().indexOf('/', request.getRequestURI().indexOf("toshiba")) + 1;
        int idEndIndex = request.getRequestURI().indexOf('/', idStartIndex);
        // For /app/toshiba/42/login the id is 42; if no slash follows the id, or the segment is
        // not numeric, the exception is thrown outside the try and propagates out of preHandle.
        long deviceId = Long.parseLong(request.getRequestURI().substring(idStartIndex, idEndIndex));

        // A failed lookup or locale update is only logged, so the request still proceeds with its
        // previously resolved locale.
        try {
            Locale locale = extDeviceAPI.getUserLocale(deviceId);
            RequestContextUtils.getLocaleResolver(request).setLocale(request, response, locale);
        } catch (Exception e) {
            logger.error("Failed to set request locale for device '{}': {}", deviceId, e);
        }

        // Returning false stops the handler chain, so any method other than GET or POST, matched
        // case-insensitively, never reaches the handler.
        return StringUtils.equalsIgnoreCase(request.getMethod(), "GET")
                || StringUtils.equalsIgnoreCase(request.getMethod(), "POST");
    }
}
