package biz.brarorex.pcng.web.components;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * One step of a border's breadcrumb trail: a label and the page it links to. The current page has
 * no link.
 */
public class Breadcrumb {
    @Nullable
    private final URL url;
    private final String label;

    public Breadcrumb(@Nullable URL url, String label) {
        this.url = url;
        this.label = label;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }
}
