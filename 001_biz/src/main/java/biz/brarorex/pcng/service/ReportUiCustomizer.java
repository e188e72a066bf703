/*
 * Keeps an optional custom report header image as report-header.png in the custom/web folder under
 * the server home. One method writes uploaded bytes there and another deletes the file. getLogoUri
 * chooses the custom image or a built-in default and adds a query value that changes when the
 * image changes. IO failures are wrapped in ApplicationException.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportUiCustomizer {
    private final Path logoPath;


    @Autowired
    public ReportUiCustomizer(ServerConfig serverConfig) {
        Path customWebPath = Paths.get(serverConfig.getServerHome(), "custom/web");
        logoPath = customWebPath.resolve("report-header.png");
    }

    public void customizeLogo(byte[] logoBytes) {
        try {
            Files.write(logoPath, logoBytes);

        } catch (IOException e) {
            throw new ApplicationException(e);
        }
    }


    public void resetCustomizations() {
        try {
            Files.deleteIfExists(logoPath);
        } catch (IOException e) {
            throw new ApplicationException(e);
        }
    }


    public URI getLogoUri() {
        String uriStr;
        String cacheParam;
        // When the custom file exists, its last-modified time in milliseconds becomes the query
        // value, giving /custom/report-header.png?<millis>, so each new upload yields a new URI.
        // Otherwise the default image uses the application's cache serial.
        if (Files.exists(logoPath)) {
            uriStr = "/custom/report-header.png";
            try {
                cacheParam = String.valueOf(Files.getLastModifiedTime(logoPath).toMillis());
            } catch (IOException e) {
                throw new ApplicationException(e);
            }
        } else {
            uriStr = "/images/report-header3.png";
            cacheParam = ApplicationInfo.getInstance().getCacheSerial();
        }

        return URI.create(uriStr + "?" + cacheParam);
    }

}
