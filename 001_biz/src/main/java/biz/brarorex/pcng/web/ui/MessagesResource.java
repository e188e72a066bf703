/*
 * REST endpoint that returns a resource bundle's messages as a JSON object of key to text. Each
 * bundle is loaded with a new class loader limited to one servlet-context folder, and the locale
 * comes from ResourceUtils.getLocale. That method uses the request locale when none is given and
 * maps English to the base bundle. Given keys, only those are returned, and keys the bundle lacks
 * are skipped. Without keys, every message is returned. Load failures are logged and give an empty
 * map rather than an error response.
 */
package biz.brarorex.pcng.web.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Gets Resource Bundle based off path, baseName and locale. If locale is not supplied it is inferred based off the
 * request. Will return only the keys and message back if they are specified.
 */
@RestController
public class MessagesResource {
    private final ResourceUtils resourceUtils;
    private final HttpServletRequest req;
    private static final Logger logger = LoggerFactory.getLogger(MessagesResource.class);

    @Autowired
    public MessagesResource(ResourceUtils resourceUtils, HttpServletRequest req) {
        this.resourceUtils = resourceUtils;
        this.req = req;
    }

    /**
     * @param baseName Name of the resource bundle
     * @param keys     keys to filter against.
     * @param locale   language and country for resource bundle
     * @return JSON resource bundle
     */
    @GetMapping(path = "/web/messages/{baseName}", produces = "application/json")
    public Map<String, String> getMessages(@PathVariable String baseName,
                                           @RequestParam(required = false) List<String> keys,
                                           @RequestParam(required = false) Locale locale) {
        // The HTTP endpoint always reads from "/WEB-INF/"; absent query parameters become empty
        // Optionals.
        return getMessages("/WEB-INF/", baseName, Optional.ofNullable(locale), Optional.ofNullable(keys));
    }

    public ResourceBundle getResourceBundle(String path, String baseName, Optional<Locale> locale) throws MalformedURLException {
        URL[] urls = {req.getServletContext().getResource(path)};
        // With a null parent only the bootstrap loader is consulted, so bundles on the application
        // classpath are not found; only files under path count.
        ClassLoader loader = new URLClassLoader(urls, (ClassLoader) null);

        return ResourceBundle.getBundle(baseName, resourceUtils.getLocale(locale.orElse(null)), loader);
    }

    public Map<String, String> getMessages(String path, String baseName, Optional<Locale> locale, Optional<Collection<String>> keys) {
        final Map<String, String> messages = new HashMap<>();

        try {
            if (keys.isPresent()) {
                final ResourceBundle resourceBundle = getResourceBundle(path, baseName, locale);

                // Each key is looked up on its own, so one missing key does not drop the rest. For
                // example, keys ["a","b"] where only "a" exists give {"a": text}.
                keys.get().forEach(key -> {
                    try {
                        messages.put(key, resourceBundle.getString(key));
                    } catch (MissingResourceException mre) {
                        logger.debug("Unable to add key to messages [key: {}, path {}, baseName: {}, locale: {}]", key, path, baseName, locale);
                    }
                });
            } else {
                logger.debug("Keys not present in get message, grabbing all keys and messages");
                // No key filter means every key in the bundle, so the work goes to the
                // three-argument overload.
                return getMessages(path, baseName, locale);
            }
        } catch (Exception e) {
            // Any exception here, including a missing bundle, is only logged; the map as built so
            // far, usually empty, is still returned.
            logger.error("Error occurred getting messages [keys: {}, path {}, baseName: {}, locale: {}]", keys, path, baseName, locale);
        }

        return messages;
    }

    public Map<String, String> getMessages(String path, String baseName, Optional<Locale> locale) {
        final Map<String, String> messages = new HashMap<>();

        try {
            final ResourceBundle resourceBundle = getResourceBundle(path, baseName, locale);
            final Enumeration<String> keys = resourceBundle.getKeys();

            // getKeys also lists keys inherited from parent bundles, so base-bundle messages fill
            // in any gaps in a localized bundle.
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                messages.put(key, resourceBundle.getString(key));
            }

        } catch (Exception e) {
            logger.error("Error occurred getting all messages [path {}, baseName: {}, locale: {}]", path, baseName, locale);
        }

        return messages;
    }

    public String getMessage(String path, String baseName, Optional<Locale> locale, String key, @Nullable Object... arguments) {
        try {
            // MessageFormat fills the placeholders, so "Hello {0}" with argument "world" becomes
            // "Hello world". A missing key or bundle throws MissingResourceException to the
            // caller; only a bad URL gives the fixed text below.
            return MessageFormat.format(getResourceBundle(path, baseName, locale).getString(key), arguments);
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException thrown in getMessage with params: [path: {}, baseName: {}, locale: {}, key: {}, arguments: {}]", path, baseName, locale, key, arguments);
            return "MalformedURLException Thrown";
        }
    }
}
