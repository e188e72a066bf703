/*
 * Gives UI code helpers tied to the current request. It resolves the caller's locale, walks from
 * the request to its web engine, visit, user name and stored user, and finds UI resource files
 * under a document root. The servlet request injected at construction supplies both the locale and
 * the engine, so each lookup reflects the request being served. The document root is the
 * development build folder when the server config reports a development environment, and otherwise
 * the deployed web application's ui directory. Files found that way can be inlined as base64 data
 * URIs.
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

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

    @Autowired
    public ResourceUtils(UserDAO userDAO, HttpServletRequest req, ServletContext servletContext, LicenseManager licenseManager) {
        this.userDAO = userDAO;
        this.req = req;
        this.servletContext = servletContext;
        this.licenseManager = licenseManager;
    }

    /**
     * Delegates to the license manager's no-checks accessor and adds no validation of its own.
     */
    public LicenseManager.License getLicense() {
        return licenseManager.getLicenceWithoutChecks();
    }

    private static final Logger logger = LoggerFactory.getLogger(ResourceUtils.class);

    private static final Locale NO_LANGUAGE_HACK_LOCALE = new Locale("");


    // English requests are mapped to the empty locale so the base resources are used.
    public Locale getLocale() {
        return getLocale(null);
    }

    /**
     * A null argument falls back to the request's locale. Only the language is compared, ignoring
     * case, so every English variant maps to the empty locale: en-AU and EN both give the empty
     * locale, while fr-FR is returned unchanged.
     */
    public Locale getLocale(@Nullable Locale locale) {
        if (locale == null) {
            locale = req.getLocale();
        }

        return
                locale.getLanguage().equalsIgnoreCase("en") ?
                        NO_LANGUAGE_HACK_LOCALE :
                        locale;
    }

    /**
     * Returns null when the request has no engine or the engine has no visit.
     */
    @Nullable
    public String getUserName() {
        Visit visit = getVisit();
        return visit != null ? visit.getUserName() : null;
    }

    @Nullable
    public User getUser() {
        String username = getUserName();
        // Looks the user up in the DAO on every call, with no caching; gives null when there is no
        // visit or user name.
        return username != null ? userDAO.getUser(username) : null;
    }

    @Nullable
    public Visit getVisit() {
        WebEngine engine = getWebEngine();
        if (engine != null) {
            return (Visit) engine.getVisit();
        }
        return null;
    }

    @Nullable
    public WebEngine getWebEngine() {
        return WebUtils.getTapestryEngineFromRequest(req);
    }

    /**
     * The path is resolved relative to the document root, so img/logo.png becomes the root
     * followed by img/logo.png. In development this throws a 404 WebApplicationException when the
     * build folder is missing.
     */
    public File getResourceAsFile(String resourcePath) {
        return new File(docRoot(servletContext).toFile(), resourcePath);
    }

    /**
     * Produces data:<mime>;base64,<payload>, with the MIME type taken from the file name only. On
     * a read failure it logs the error and returns an empty string, so callers must be ready for
     * an empty string.
     */
    public String fileToBase64Image(File file) {
        String result = "";
        try {
            // Read file
            byte[] fileContent = FileUtils.readFileToByteArray(file);
            result = Base64.getEncoder().encodeToString(fileContent);
            result =  "data:" + MimeTypeUtils.getMimeTypeStringFromFileName(file.getName()) + ";base64," + result;
        } catch (IOException ioe) {
            logger.error("Unable to read file to byte array: {}", file);
        }
        return result;
    }

    /**
     * In development the root is the parent install home plus server-ui/frontend/build. If that
     * folder is missing, it throws a plain-text 404 that reaches the HTTP caller. Otherwise the
     * root is the context root's real path joined with ui.
     */
    static Path docRoot(ServletContext servletContext) {
        if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
            Path devDocRoot = Paths.get(ServerConfig.getInstance().getParentInstallHome(), "/server-ui/frontend/build");
            File devDocRootFile = devDocRoot.toFile();
            if (!devDocRootFile.exists()) {
                throw new WebApplicationException(
                        Response.status(Response.Status.NOT_FOUND)
                                .entity("Dev frontend build folder does not exist, run gradle build in server-ui project")
                                .type(MediaType.TEXT_PLAIN)
                                .build());
            }
            return devDocRoot;
        } else {
            return Paths.get(servletContext.getRealPath("/"), "/ui");
        }
    }

}
