/*
 * Spring service with request-scoped helpers: it resolves the locale, finds the current user
 * through the Tapestry engine, locates files under the UI document root, reads message bundles,
 * and makes base64 data URIs. The user lookup is a chain of getUser, getUserName, getVisit and
 * getWebEngine. At each step, a null from the step before gives null rather than an exception.
 * getMessages and MessagesResource both resolve their locale through getLocale, so English
 * requests read the base bundle.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourceUtils {

    private final UserDAO userDAO;
    private final HttpServletRequest req;
    private final ServletContext servletContext;
    private final LicenseManager licenseManager;
    private static final Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

    @Autowired
    public ResourceUtils(UserDAO userDAO, HttpServletRequest req, ServletContext servletContext, LicenseManager licenseManager) {
        this.userDAO = userDAO;
        this.req = req;
        this.servletContext = servletContext;
        this.licenseManager = licenseManager;
    }

    public LicenseManager.License getLicense() {
        return licenseManager.getLicenceWithoutChecks();
    }

    // Locale with an empty language, used in place of English so that the base bundle is selected
    private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("");

    public Locale getLocale() {
        return getLocale(null);
    }

    public Locale getLocale(@Nullable Locale locale) {
        // A null argument falls back to the current request's locale.
        if (locale == null) {
            locale = req.getLocale();
        }

        // Only the language is compared, so "en", en_US and en_GB all become the empty-language
        // locale, while fr_FR is returned unchanged.
        return locale.getLanguage().equalsIgnoreCase("en") ? NO_LANGUAGE_HACK_LOCALE : locale;
    }

    @Nullable
    public String getUserName() {
        final Visit visit = getVisit();
        return visit != null ? visit.getUserName() : null;
    }

    @Nullable
    public User getUser() {
        final String username = getUserName();
        // The DAO is only asked when a visit holds a user name.
        return username != null ? userDAO.getUser(username) : null;
    }

    @Nullable
    public Visit getVisit() {
        final WebEngine engine = getWebEngine();

        if (engine != null) {
            return engine.getVisit();
        }

        return null;
    }

    @Nullable
    public WebEngine getWebEngine() {
        return WebUtils.getTapestryEngineFromRequest(req);
    }

    public File getResourceAsFile(String resourcePath) {
        // The path is resolved under the document root; in production "img/a.png" becomes the real
        // context path plus "/ui/img/a.png".
        return new File(docRoot(servletContext).toFile(), resourcePath);
    }

    /**
     * Reads messages of the resource bundle baseName held in the servlet context folder path (for
     * example "/WEB-INF/"). Without a locale the request locale is used. Only the given keys are
     * returned, or every message when no keys are given; keys missing from the bundle are left
     * out. A bundle that cannot be read gives an empty map.
     */
    public Map<String, String> getMessages(String path, String baseName, Optional<Locale> locale,
            Optional<? extends Collection<String>> keys) {
        final Map<String, String> messages = new HashMap<>();
        try {
            final URL[] urls = {servletContext.getResource(path)};
            final ResourceBundle bundle = ResourceBundle.getBundle(baseName, getLocale(locale.orElse(null)),
                    new URLClassLoader(urls));
            // Collections.list copies the key enumeration into a list, so both branches share one
            // loop.
            final Collection<String> wanted = keys.isPresent() ? keys.get() : Collections.list(bundle.getKeys());
            for (String key : wanted) {
                try {
                    messages.put(key, bundle.getString(key));
                } catch (MissingResourceException e) {
                    logger.debug("No message for key {} in {}{}", key, path, baseName);
                }
            }
        } catch (MalformedURLException | MissingResourceException e) {
            logger.error("Unable to read messages [path: {}, baseName: {}, locale: {}]", path, baseName, locale);
        }
        return messages;
    }

    public String fileToBase64Image(File file) {
        // Starts empty and stays empty if the file cannot be read, so callers get "" rather than
        // an exception.
        String result = "";
        try {
            final byte[] fileContent = FileUtils.readFileToByteArray(file);
            result = Base64.getEncoder().encodeToString(fileContent);
            // The MIME type comes from the file name; the result looks like
            // "data:<type>;base64,<encoded bytes>".
            result = "data:" + MimeTypeUtils.getMimeTypeStringFromFileName(file.getName()) + ";base64," + result;
        } catch (IOException ioe) {
            logger.error("Unable to read file to byte array: {}", file);
        }
        return result;
    }

    static Path docRoot(ServletContext servletContext) {
        // In development the built frontend folder is served directly; if it is missing, the
        // request fails with 404 and a plain-text hint to build it.
        if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
            final Path devDocRoot = Paths.get(ServerConfig.getInstance().getParentInstallHome(), "/server-ui/frontend/build");

            if (!devDocRoot.toFile().exists()) {
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_FOUND).entity("Dev frontend build folder does not exist, run gradle build in server-ui project").type("text/plain").build()
                );
            }

            return devDocRoot;
        }
        // Outside development the root is the "ui" folder under the web application's real path.
        return Paths.get(servletContext.getRealPath("/"), "/ui");
    }

}
