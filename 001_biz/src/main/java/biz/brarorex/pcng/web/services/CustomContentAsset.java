package biz.brarorex.pcng.web.services;

import biz.brarorex.pcng.web.util.CustomContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.asset.AbstractAsset;

/**
 * A file of the custom web content directory (custom logo, style sheet, ...), served by the
 * custom content service.
 */
public class CustomContentAsset extends AbstractAsset {

    private final String path;

    /**
     * @param path the file's path relative to the custom web content directory
     */
    public CustomContentAsset(String path) {
        super(null, null);
        this.path = path;
    }

    @Override
    public String buildURL(IRequestCycle cycle) {
        return cycle.getEngine().getService(CustomContentService.SERVICE_NAME)
                .getLink(cycle, null, new Object[] {path}).getURL();
    }

    @Override
    public InputStream getResourceAsStream(IRequestCycle cycle) {
        try {
            return new FileInputStream(new File(CustomContent.getCustomWebDir(), path));
        } catch (IOException e) {
            throw new ApplicationRuntimeException("Unable to read custom content " + path, e);
        }
    }
}
