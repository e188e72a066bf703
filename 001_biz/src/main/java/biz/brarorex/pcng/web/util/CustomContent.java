/*
 * Locates customer-supplied files under the server's custom "web" directory and reports whether
 * named branding and icon files are present. fileExistsInWebDir is the gate for the has… methods.
 * It resolves a relative name against the directory, rejects any name whose canonical path lies
 * outside it, notifies CustomContentProxy, and then requires the file to exist and be readable.
 * The get…File methods build a File directly, and the …Path methods return a "/custom/…" string;
 * neither checks containment or existence.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a low-level utility class for checking the existence of custom web resources.
 */
public final class CustomContent {

    /**
     * Declared first because static fields initialise in text order, and getCanonicalPath, which
     * logs on failure, already runs while the later fields initialise.
     */
    private static final Logger logger = LoggerFactory.getLogger(CustomContent.class);

    public static final String CUSTOM_WEB_REL_PATH = "/custom";

    public static final String CUSTOM_WEB_DIR_NAME = "web";
    /**
     * Resolved once at class load from the server config's custom path.
     */
    private static final File CUSTOM_WEB_DIR = new File(ServerConfig.getInstance().getCustomPath(), CUSTOM_WEB_DIR_NAME);

    public static final String ADMIN_BRANDING_HEADER_IMAGE_FILE_NAME = "admin-logo.png";

    public static final String ADMIN_BRANDING_MAIN_HEADER_IMAGE_FILE_NAME = "admin-main-logo.png";

    private static final String WEB_CLIENT_ICON_57X57 = "web-client-icon-57x57.png";

    private static final String WEB_CLIENT_ICON_72X72 = "web-client-icon-72x72.png";

    private static final String WEB_CLIENT_ICON_114X114 = "web-client-icon-114x114.png";

    private static final String MOBILE_RELEASE_CUSTOM_CSS_FILE_NAME = "mobile-release.css";

    private static final String MOBILE_RELEASE_ICON_72X72 = "mobile-release-icon-72x72.png";

    private static final String MOBILE_RELEASE_ICON_114X114 = "mobile-release-icon-114x114.png";

    private static final String DASHBOARD_CUSTOM_CONTENT = "dashboard-notice.inc";

    private static final String WINDOWS_STATIC_TILE_SMALL = "windows-static-tile-small-128x128.png";
    private static final String WINDOWS_STATIC_TILE_MEDIUM = "windows-static-tile-medium-270x270.png";
    private static final String WINDOWS_STATIC_TILE_WIDE = "windows-static-tile-wide-558x270.png";

    public static final String LOGIN_BACKGROUND_IMG = "login-bg.jpg";
    public static final String LOGIN_LOGO_IMG = "login-logo.png";
    public static final String CLIENT_LOGO_IMG = "client-logo.png";
    public static final String USER_UI_LOGO_IMG = "user-ui-logo.png";
    /**
     * Set after CUSTOM_WEB_DIR because of text-order initialisation; when it is null, every
     * containment check fails and no custom file is ever reported.
     */
    @Nullable
    private static final String _canonicalCustomWebDir = getCanonicalPath(CUSTOM_WEB_DIR);

    private CustomContent() {
        // Utility class.
    }

    @Nullable
    private static String getCanonicalPath(final File file) {
        try {
            // Lowercased so that the prefix test in fileIsUnderCustomWebDir ignores case.
            return file.getCanonicalPath().toLowerCase();
        } catch (IOException e) {
            // An IOException yields null rather than propagating.
            logger.error("Unable to canonicalise path: {}", file.getAbsolutePath());
            return null;
        }
    }

    /**
     * Performs a safety check on the <code>file</code> to ensure that it lies under the custom web dir.
     * This function is used by {@link #fileExistsInWebDir(String)} to prevent path traversals.
     *
     * @param file a file relative to the custom web dir
     * @return true iff <code>file</code> is under the custom web dir
     */
    public static boolean fileIsUnderCustomWebDir(final File file) {
        // This expression tests whether the <code>_canonicalCustomWebDir</code> string plus a separator is a
        // prefix of the canonical <code>file</code> string.
        // Thus <code>file</code> is prefixed by the custom web dir AND not sibling to the custom web dir
        return _canonicalCustomWebDir != null &&
                StringUtils.startsWith(getCanonicalPath(file), _canonicalCustomWebDir + File.separator);
    }

    public static boolean fileExistsInWebDir(final String path) {
        // Example: "admin.css" resolves inside the directory and passes; "../x" canonicalises to a
        // sibling and fails; "" resolves to the directory itself, which lacks the trailing
        // separator and also fails.
        final File f = new File(getCustomWebDir(), path);
        if (!fileIsUnderCustomWebDir(f)) {
            return false;
        }
        // Runs for every name that passes containment, before and regardless of the existence
        // check, with the URL-style path "/custom/{path}".
        CustomContentProxy.update(f, CUSTOM_WEB_REL_PATH + "/" + path);
        // A readable directory with this name also counts as existing.
        return f.exists() && f.canRead();
    }

    public static Optional<File> getExistingFileInWebDir(final String path) {
        if (fileExistsInWebDir(path)) {
            // A fresh File for the same name, returned only when fileExistsInWebDir was true.
            return Optional.of(new File(getCustomWebDir(), path));
        }
        return Optional.empty();
    }

    public static File getCustomWebDir() {
        return CUSTOM_WEB_DIR;
    }

    public static boolean hasAdminBrandingMainHeaderImage() {
        return fileExistsInWebDir(ADMIN_BRANDING_MAIN_HEADER_IMAGE_FILE_NAME);
    }

    /**
     * Returned even when the image is absent; hasAdminBrandingMainHeaderImage tells whether it is
     * there.
     */
    public static String getAdminBrandingMainHeaderImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + ADMIN_BRANDING_MAIN_HEADER_IMAGE_FILE_NAME;
    }

    public static boolean hasAdminBrandingHeaderImage() {
        return fileExistsInWebDir(ADMIN_BRANDING_HEADER_IMAGE_FILE_NAME);
    }

    public static String getAdminBrandingHeaderImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + ADMIN_BRANDING_HEADER_IMAGE_FILE_NAME;
    }

    public static boolean hasWebClientIcon57x57() {
        return fileExistsInWebDir(WEB_CLIENT_ICON_57X57);
    }

    /**
     * Neither containment nor existence is checked here; hasWebClientIcon57x57 does both.
     */
    public static File getWebClientIcon57x57File() {
        return new File(getCustomWebDir(), WEB_CLIENT_ICON_57X57);
    }

    public static boolean hasWebClientIcon72x72() {
        return fileExistsInWebDir(WEB_CLIENT_ICON_72X72);
    }

    public static File getWebClientIcon72x72File() {
        return new File(getCustomWebDir(), WEB_CLIENT_ICON_72X72);
    }

    public static boolean hasMobileReleaseCustomCSSFile() {
        return fileExistsInWebDir(MOBILE_RELEASE_CUSTOM_CSS_FILE_NAME);
    }

    public static File getMobileReleaseCustomCSSFile() {
        return new File(getCustomWebDir(), MOBILE_RELEASE_CUSTOM_CSS_FILE_NAME);
    }

    public static File getMobileReleaseIcon72x72File() {
        return new File(getCustomWebDir(), MOBILE_RELEASE_ICON_72X72);
    }

    public static boolean hasWebClientIcon114x114() {
        return fileExistsInWebDir(WEB_CLIENT_ICON_114X114);
    }

    public static boolean hasMobileReleaseIcon114x114() {
        return fileExistsInWebDir(MOBILE_RELEASE_ICON_114X114);
    }

    public static boolean hasMobileReleaseIcon72x72() {
        return fileExistsInWebDir(MOBILE_RELEASE_ICON_72X72);
    }

    public static File getWebClientIcon114x114File() {
        return new File(getCustomWebDir(), WEB_CLIENT_ICON_114X114);
    }

    public static File getMobileReleaseIcon114x114File() {
        return new File(getCustomWebDir(), MOBILE_RELEASE_ICON_114X114);
    }

    public static boolean hasDashboardCustomHtml() {
        return fileExistsInWebDir(DASHBOARD_CUSTOM_CONTENT);
    }

    public static File getDashboardCustomHtml() {
        return new File(getCustomWebDir(), DASHBOARD_CUSTOM_CONTENT);
    }

    public static boolean hasSmallStaticTile() {
        return fileExistsInWebDir(WINDOWS_STATIC_TILE_SMALL);
    }

    public static String getSmallStaticTileImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + WINDOWS_STATIC_TILE_SMALL;
    }

    public static boolean hasMediumStaticTile() {
        return fileExistsInWebDir(WINDOWS_STATIC_TILE_MEDIUM);
    }

    public static String getMediumStaticTileImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + WINDOWS_STATIC_TILE_MEDIUM;
    }

    public static boolean hasWideStaticTile() {
        return fileExistsInWebDir(WINDOWS_STATIC_TILE_WIDE);
    }

    public static String getWideStaticTileImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + WINDOWS_STATIC_TILE_WIDE;
    }

    public static String getLoginBackgroundImage() {
        return CUSTOM_WEB_REL_PATH + "/" + LOGIN_BACKGROUND_IMG;
    }

    public static String getLoginLogoImage() {
        return CUSTOM_WEB_REL_PATH + "/" + LOGIN_LOGO_IMG;
    }

    public static String getClientLogoImage() {
        return CUSTOM_WEB_REL_PATH + "/" + CLIENT_LOGO_IMG;
    }

    public static File getCustomUserUILogoImage() {
        return new File(getCustomWebDir(), USER_UI_LOGO_IMG);
    }

    public static String getCustomUserUiLogoImagePath() {
        return CUSTOM_WEB_REL_PATH + "/" + USER_UI_LOGO_IMG;
    }
}
