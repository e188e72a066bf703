/*
 * Plugin for the device's local user interface that shows the print release application as an
 * icon: it supplies a localised title, a fixed version, the launch URL and icon images picked by
 * screen theme. Whether the icon appears depends on the DeviceSession fetched from the OSGi bundle
 * context; only a release station enables it. Both the bundle context and the screen property
 * arrive through setters and are dereferenced by getStatus, the theme lookup and the small and
 * large image getters, so they must be set before those are called.
 */
package biz.brarorex.samsung.lui;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;
import net.xoaframework.ui.local.plugin.LUI;
import net.xoaframework.ui.local.plugin.LUIStatusType;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class PrintReleasePortalIcon implements LUI, BundleContextAware {
    public final static String URL = "/papercut/printReleaseApp.xoa";
    /**
     * Prefix for the themed images, which are web paths, unlike the bundle resource paths used for
     * the small and large icons.
     */
    private static String IMAGE_URL_PREFIX = "/papercut/WebContent/images/";
    private static final Logger logger = Logger.getLogger(PrintReleasePortalIcon.class);
    private ScreenProperty _screenProperty;
    private BundleContext _bundleContext;

    @Override
    public String getName() {
        return Message.getString("PrintReleaseApp.title");
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getUrl() {
        return URL;
    }

    private int getUIThemeType() {
        try {
            // Reflection is used throughout so the code still runs when ScreenProperty has no
            // getScreenCharacteristics method; that case raises NoSuchMethodException and lands in
            // the UI-type fallback below.
            Object screenCharacteristics = ScreenProperty.class.getMethod(
                    "getScreenCharacteristics").invoke(_screenProperty);
            Object uiTheme = screenCharacteristics.getClass()
                    .getField("uiTheme").get(screenCharacteristics);
            @SuppressWarnings("unchecked")
            Class uiThemeClass = Class.forName("net.xoaframework.types.UITheme");
            // Theme constants are static fields, hence get(null). For example UI_THEME_TYPE_2
            // yields 2, which the image getters map to the 7-inch images.
            if (uiTheme.equals(uiThemeClass
                    .getField("UI_THEME_TYPE_1").get(null))) {
                return 1;
            } else if (uiTheme.equals(uiThemeClass
                    .getField("UI_THEME_TYPE_2").get(null))) {
                return 2;
            }
            // Any other theme yields 3, the default branch in the image getters.
            return 3;
        } catch (ClassNotFoundException ex) {
            logger.error(ex, ex);
        } catch (IllegalAccessException ex) {
            logger.error(ex, ex);
        }  catch (NoSuchFieldException ex) {
            logger.error(ex, ex);
        } catch (InvocationTargetException ex) {
            logger.error(ex, ex);
        } catch (NoSuchMethodException ex) {
            // No screen characteristics available - fall back to the UI type.
            if(UIType.UI_TYPE_2 == _screenProperty.getUIType()) {
                return 2;
            }
        }
        // Reached after a logged reflection error, or in the fallback when the UI type is not
        // UI_TYPE_2, so those cases use the 10-inch images.
        return 1;
    }

    @Override
    public String getDisabledImage() {
        switch (getUIThemeType()) {
        case 1:
            return IMAGE_URL_PREFIX + "print_release_disabled_10inch.gif";
        case 2:
            return IMAGE_URL_PREFIX + "print_release_disabled_7inch.gif";
        default:
            return IMAGE_URL_PREFIX + "print_release_normal_android.gif";
        }
    }

    @Override
    public String getNormalImage() {
        switch (getUIThemeType()) {
        case 1:
            return IMAGE_URL_PREFIX + "print_release_normal_10inch.gif";
        case 2:
            return IMAGE_URL_PREFIX + "print_release_normal_7inch.gif";
        default:
            return IMAGE_URL_PREFIX + "print_release_normal_android.gif";
        }
    }

    @Override
    public String getPressedImage() {
        switch (getUIThemeType()) {
        case 1:
            return IMAGE_URL_PREFIX + "print_release_pressed_10inch.gif";
        case 2:
            return IMAGE_URL_PREFIX + "print_release_pressed_7inch.gif";
        default:
            return IMAGE_URL_PREFIX + "print_release_pressed_android.gif";
        }
    }

    @Override
    public LUIStatusType getStatus() {
        // Collects the OSGi resources taken here so the finally block releases them on every exit,
        // including the early returns.
        Resources resources = new Resources();
        try {
            DeviceSession session = resources.add(
                    new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
            if (session.isReleaseStation()) {
                return LUIStatusType.ENABLED;
            } else {
                return LUIStatusType.HIDDEN;
            }
        } catch (Exception e) {
            // Any failure in getting or querying the session hides the icon rather than
            // propagating.
            logger.warn(e);
            return LUIStatusType.HIDDEN;
        } finally {
            resources.release();
        }
    }

    /**
     * @return Return a URL to a small version of the icon
     */
    @Override
    public URL getSmallImage() {
        // Looked up in this bundle's own resources; Bundle.getResource returns null if the entry
        // is absent.
        return _bundleContext.getBundle().getResource(
                "/WebContent/images/print_release_small.bin");
    }

    /**
     * @return Return a URL to a large version of the icon
     */
    @Override
    public URL getLargeImage() {
        return _bundleContext.getBundle().getResource(
                "/WebContent/images/print_release_large.bin");
    }

    @Override
    public synchronized void setBundleContext(BundleContext bundleContext) {
        _bundleContext = bundleContext;
    }

    public ScreenProperty getScreenProperty() {
        return _screenProperty;
    }

    public void setScreenProperty(ScreenProperty property) {
        _screenProperty = property;
    }
}
