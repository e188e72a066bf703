/*
 * Stores the login-page customisations, which live in two places: logo and background images are
 * written as files under the custom web directory, and the background and button colors are kept
 * as ConfigManager settings. The constructor sets the background mode from whether the
 * background-color setting is blank, and each setter then keeps the stored data and the mode in
 * step. The two URI getters serve the custom file if it exists, or else a bundled image. Each URI
 * gets a cache-busting query built from the file's modification time or from the application cache
 * serial. The mode is held in a static field, so all instances share it and the last constructor
 * or setter call decides it.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Customizes the login page
 */
@Service
public class HomePageUICustomizer {

    /**
     * Tells the login page whether to draw a background image or a plain color.
     */
    public enum LoginBackgroundSelectionEnum {
        IMAGE,
        COLOR
    }
    
    final ConfigManager configManager;
    
    /**
     * This field is static, so every instance shares it, and each constructor call overwrites it.
     */
    static LoginBackgroundSelectionEnum loginBackgroundSelection;
        
    Path customContentWebDir;
    
    static String DISPLAY_LOGIN_BACKGROUND_COLOR = "display.login-background-color";
    
    static String DISPLAY_LOGIN_BUTTON_COLOR = "display.login-button-color";
    
    @Autowired
    public HomePageUICustomizer(ConfigManager configManager) {
        this.configManager = configManager;
        // The directory is read once and reused by every file operation and URI lookup on this
        // instance.
        this.customContentWebDir = CustomContent.getCustomWebDir().toPath();

        // Check if we need to default to image
        if (StringUtils.isBlank(this.configManager.getString(DISPLAY_LOGIN_BACKGROUND_COLOR))) {
            // A null, empty or whitespace-only color setting gives IMAGE mode even when no custom
            // image exists; the background URI then falls back to the bundled image.
            loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
        } else {
            loginBackgroundSelection = LoginBackgroundSelectionEnum.COLOR;
        }
    }
        
    /**
     * Set custom login logo
     */
    public void customizeLoginLogo(byte[] logoImgBytes) {          
        try {        
            // This overwrites any earlier logo, and the IOException is rethrown unchecked as
            // ApplicationException.
            writeCustomFile(logoImgBytes, "login-logo.png");
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        }
    }
    
    public void customizeLoginBackgroundColor(String hexColor) {        
        try {
            // The color is saved before the image is deleted, so if the delete fails the new color
            // is already stored but the mode is left unchanged.
            configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, hexColor);
            deleteCustomFile("login-bg.jpg");
            loginBackgroundSelection = LoginBackgroundSelectionEnum.COLOR;
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        }
    }
    
    /**
     * Set custom login background image
     */
    public void customizeLoginBackgroundImage(byte[] bgImgBytes) {        
        try {
            // change background display preference
            configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, "");               
            
            // Blanking the color above is what makes a later constructor choose IMAGE; if this
            // write fails, the color is already cleared.
            writeCustomFile(bgImgBytes, "login-bg.jpg");
            loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        }
    }
    
    /**
     * Set custom login button color
     */
    public void customizeLoginButtonColor(String hexColor) {    
        // Only the setting changes here; no files and no background mode are touched.
        configManager.setString(DISPLAY_LOGIN_BUTTON_COLOR, hexColor);        
    }
    
    /**
     * Remove all customisations - go back to default
     */
    public void resetCustomization() {
        try {
            deleteCustomFile("login-bg.jpg");
            deleteCustomFile("login-logo.png");
            // With both files deleted, IMAGE mode shows the bundled background and logo.
            loginBackgroundSelection = LoginBackgroundSelectionEnum.IMAGE;
            configManager.setString(DISPLAY_LOGIN_BUTTON_COLOR, null);
            configManager.setString(DISPLAY_LOGIN_BACKGROUND_COLOR, null);
            // This clears the login instructions setting as well, which no other method here
            // writes.
            configManager.setString("display.login-instructions", null);
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        }
    }
    
    /**
     * Returns the relative URI for the login logo
     */
    String getLoginLogoUri() {
        Path loginLogoImg = customContentWebDir.resolve("login-logo.png");
        String cacheId; 
        String relativeLogoUri; 
        // A custom logo takes priority over the bundled one whenever the file exists.
        if (Files.exists(loginLogoImg)) {
            relativeLogoUri = CustomContent.getLoginLogoImage();
            try {
                // The cache id changes whenever the file is rewritten, for example giving "<logo
                // path>?12345", so browsers fetch the new logo.
                cacheId = String.valueOf(Files.getLastModifiedTime(loginLogoImg).toMillis());
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        } else {
            relativeLogoUri = "/images/login-logo2.png";
            
            // logo img is resource, so use the application cache serial for cache control
            cacheId = ApplicationInfo.getInstance().getCacheSerial();                
        }
        
        // URI.create throws IllegalArgumentException if the joined string is not valid URI syntax.
        return URI.create(relativeLogoUri + "?" + cacheId).toString();
    }
    
    
    /**
     * Returns the relative URI for the login background
     */
    String getLoginBackgroundUri() {
        Path loginBgImgPath = customContentWebDir.resolve("login-bg.jpg");
        String cacheId; 
        String relativeBackgroundImgUri; 
        // The same rule applies as for the logo: a custom file wins, and its modification time
        // becomes the cache id.
        if (Files.exists(loginBgImgPath)) {
            relativeBackgroundImgUri = CustomContent.getLoginBackgroundImage();
            try {
                cacheId = String.valueOf(Files.getLastModifiedTime(loginBgImgPath).toMillis());
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        } else {
            relativeBackgroundImgUri = "/images/login-bg.jpg";            
            
            // bg img is resource, so use the application cache serial for cache control
            cacheId = ApplicationInfo.getInstance().getCacheSerial();                
        }
        
        return URI.create(relativeBackgroundImgUri + "?" + cacheId).toString();
    }

    /**
     * Returns true if a custom login background is either selected to be a color or has been configured to use an image.
     */
    public boolean hasCustomizedBackground() {
        // The result is true in COLOR mode and also whenever an image file exists, even when the
        // mode is IMAGE.
        return loginBackgroundSelection.equals(LoginBackgroundSelectionEnum.COLOR) 
                || Files.exists(customContentWebDir.resolve("login-bg.jpg"));
    }
    
    /**
     * Write file to custom content directory
     */
    private void writeCustomFile(byte[] contentBytes, String filename) throws IOException {
        
        // ensure directory is created
        Files.createDirectories(customContentWebDir);
        
        // write file for server to serve up to user
        Path filePath = customContentWebDir.resolve(filename);
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(filePath, contentBytes);
    }
    
    private void deleteCustomFile(String filename) throws IOException {            
        // A missing file is not an error here, so reset and color selection work even when nothing
        // was ever uploaded.
        Files.deleteIfExists(customContentWebDir.resolve(filename));                
    }
    
    /**
     * Data class for displaying home page custom fields
     */
    public static class HomeCustomFields {
        public final String loginButtonColor;
        public final String loginBackgroundColor;
        public final String loginBackgroundImageUri;
        public final String loginLogoUri;
        public final LoginBackgroundSelectionEnum loginBackgroundSelection;                

        /**
         * The constructor is package-private, so only code in this package can build these field
         * holders.
         */
        HomeCustomFields(String loginButtonColor, String loginBackgroundColor, String loginBackgroundImageUri, String loginLogoUri, LoginBackgroundSelectionEnum loginBackgroundSelection) {
            this.loginButtonColor = loginButtonColor;
            this.loginBackgroundColor = loginBackgroundColor;
            this.loginBackgroundImageUri = loginBackgroundImageUri;
            this.loginLogoUri = loginLogoUri;
            this.loginBackgroundSelection = loginBackgroundSelection;
        }
    }
}
