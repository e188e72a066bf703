/*
 * Builds the MessageSource of the device pages from properties bundles named "messages" that sit
 * beside marker classes. Each module's DeviceMessagesPackage bean adds its bundle in bean order,
 * and the common bundle beside MessagesPackage comes last. A key that none of these bundles holds
 * is looked up in the parent application context.
 */
package com.papercut.device.web.config;

import com.papercut.device.web.MessagesPackage;
import com.papercut.device.web.resource.DeviceMessagesPackage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The message resources of the device web pages: the common bundle beside {@link MessagesPackage}
 * and, taking precedence, the bundle of each module's {@link DeviceMessagesPackage}.
 */
@Configuration
public class ResourceConfig {

    /**
     * Bundle base name appended to a marker class's package.
     */
    private static final String MESSAGES = "messages";

    @Bean
    public MessageSource messageSource(final ObjectProvider<DeviceMessagesPackage> modulePackages,
            final ApplicationContext context) {
        List<String> basenames = new ArrayList<>();
        // orderedStream follows the beans' order; the message source tries base names in array
        // order, so an earlier module's key wins over a later one and over the common bundle. The
        // target class is taken because a proxy class may report a package other than the bean's
        // own.
        modulePackages.orderedStream()
                .forEach(modulePackage -> basenames.add(bundleOf(AopUtils.getTargetClass(modulePackage))));
        // Added last, so the common bundle only fills keys that no module bundle defines.
        basenames.add(bundleOf(MessagesPackage.class));

        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasenames(basenames.toArray(new String[0]));
        messageSource.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // With no bundle file for the requested locale, lookup goes to the base bundle file rather
        // than the server's default locale.
        messageSource.setFallbackToSystemLocale(false);
        // messages not found here come from the enclosing (root) context
        messageSource.setParentMessageSource(context.getParent());
        return messageSource;
    }

    private static String bundleOf(final Class<?> type) {
        // For example, MessagesPackage in com.papercut.device.web yields
        // "com.papercut.device.web.messages".
        return type.getPackageName() + "." + MESSAGES;
    }
}
