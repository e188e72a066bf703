/*
 * Enables AspectJ-style proxying and defines two aspects. The first adds a device or session label
 * to the logging context before calls on the device integration APIs, and does so only when debug
 * logging is on. The second wraps methods and classes marked with FeatureToggled. While the named
 * feature is active the call goes through; otherwise the body is skipped and a default value for
 * the method's return type is returned.
 */
package biz.brarorex.pcng.server.config;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPIImpl;
import biz.brarorex.pcng.server.MdcValue;

import com.google.common.base.Defaults;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.spring.condition.FeatureToggled;

import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Aspect Configuration
 */
@EnableAspectJAutoProxy
@Configuration
public class AspectConfig {

    private static final Logger logger = LoggerFactory.getLogger(AspectConfig.class);

    public AspectConfig() {}

    /**
     * Aspect which sets the MdcValue for ThreadContext logging
     */
    @Aspect
    @Component
    static class LoggingMdcAspect {

        /**
         * Matches public API methods whose first argument, a Long, is bound as deviceId, and only
         * when the target is an ExtDeviceIntegrationAPIImpl.
         */
        @Before(
            value = "execution(public * biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.*(..)) "
                + "&& args(deviceId,..) "
                + "&& target(api)",
            argNames = "api, deviceId"
        )
        public void extDeviceIntegrationAPIAddDeviceId(
            final ExtDeviceIntegrationAPIImpl api,
            final Long deviceId
        ) {
            // The device name is looked up only at debug level, so other log levels skip that
            // lookup.
            if (logger.isDebugEnabled()) {
                if (deviceId != null) {
                    // Strips a leading device\ prefix, so a device named device\lobby is labelled
                    // lobby.
                    String deviceName = StringUtils.removeStart(
                        api.getDeviceName(deviceId), "device\\"
                    );

                    MdcValue.SUB_REQUEST_ID.put("Device: %s", deviceName);
                } else {
                    logger.debug("Device ID is null. Ignoring...");
                }
            }
        }

        /**
         * Matches public XML-RPC API methods whose first argument is a String, and binds that
         * argument as the session ID.
         */
        @Before(
            value = "execution(public * biz.brarorex.pcng.ext.device.ExtDeviceIntegrationXMLRPCAPI.*(..)) "
                + "&& args(sessionId,..)"
        )
        public void extDeviceIntegrationXMLRPCAPISessionId(final String sessionId) {
            if (logger.isDebugEnabled()) {
                MdcValue.SUB_REQUEST_ID.put("SessionId: %s", sessionId);
            }
        }

    }

    /**
     * Aspect for controlling method invocation behaviour via Togglz.
     * See {@link FeatureToggled} for usage.
     *
     */
    @Aspect
    @Component
    public static class FeaturesAspect {

        /**
         * Matches annotated methods and every method of annotated classes. When the binding is
         * null the annotation is looked up on the declaring type; with no feature found, the call
         * proceeds unguarded instead of being blocked.
         */
        @Around("@within(featureToggled) || @annotation(featureToggled)")
        public Object checkAspect(
                final ProceedingJoinPoint joinPoint,
                final FeatureToggled featureToggled
        ) throws Throwable {
            PaperCutFeatures feature = featureToggled != null
                    ? featureToggled.value()
                    : toggleFromJoinPoint(joinPoint).orElse(null);
            if (feature == null) {
                logger.warn("Not evaluating feature toggle as toggle value not available on: {}", joinPoint);
                return joinPoint.proceed();
            }
            if (feature.isActive()) {
                return joinPoint.proceed();
            }
            else {
                // The cast holds because Spring AOP only advises method executions.
                Signature signature = joinPoint.getSignature();
                // Only method signatures can be toggled.
                Method method = ((MethodSignature) signature).getMethod();
                logger.debug("Method '{}' toggled off by: {}", method, feature);

                // Example: a toggled-off method returning int gives 0, boolean gives false,
                // Optional gives Optional.empty(), and String gives null.
                Class<?> returnType = method.getReturnType();
                return defaultReturnForClass(returnType);
            }
        }

        /**
         * Finds the annotation on the declaring type, which also searches superclasses and
         * interfaces, and keeps its value only if that value is a feature constant.
         */
        private static Optional<PaperCutFeatures> toggleFromJoinPoint(final JoinPoint joinPoint) {
            return Optional.ofNullable(
                AnnotationUtils.findAnnotation(
                    joinPoint.getSignature().getDeclaringType(),
                    FeatureToggled.class
                )
            ).map(
                    AnnotationUtils::getValue
            ).filter(
                    o -> o instanceof PaperCutFeatures
            ).map(
                    PaperCutFeatures.class::cast
            );
        }

    }

    /**
     * Optional is checked first so it never becomes null. void counts as primitive, and Guava's
     * Defaults gives null for it.
     */
    private static Object defaultReturnForClass(final Class<?> returnType) {
        return Optional.class.isAssignableFrom(returnType)
                ? Optional.empty()
                : returnType.isPrimitive()
                    ? Defaults.defaultValue(returnType)
                    : null;
    }

}
