/*
 * Wraps another Tapestry asset and changes only its URL, by appending the application's cache
 * serial; the resource stream and both locations come unchanged from the wrapped asset.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.InputStream;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.ILocation;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IResourceLocation;

/**
 * An asset whose URL carries the application's cache serial, so that browsers fetch it again
 * after an upgrade.
 */
public class CacheBustedAsset implements IAsset {

    private final IAsset asset;

    public CacheBustedAsset(IAsset asset) {
        this.asset = asset;
    }

    @Override
    public String buildURL(IRequestCycle cycle) {
        final String url = asset.buildURL(cycle);
        // The separator keeps any query the URL already has: "/a.css" becomes "/a.css?" plus the
        // serial, while "/a.css?v=2" becomes "/a.css?v=2&" plus the serial.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + ApplicationInfo.getInstance().getCacheSerial();
    }

    @Override
    public InputStream getResourceAsStream(IRequestCycle cycle) {
        return asset.getResourceAsStream(cycle);
    }

    @Override
    public IResourceLocation getResourceLocation() {
        return asset.getResourceLocation();
    }

    @Override
    public ILocation getLocation() {
        return asset.getLocation();
    }
}
