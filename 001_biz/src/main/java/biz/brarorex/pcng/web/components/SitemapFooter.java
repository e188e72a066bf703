package biz.brarorex.pcng.web.components;

import java.util.List;

/**
 * Footer containing the sitemap.
 *
 */
public abstract class SitemapFooter extends BaseComponent
{
    // properties

    /**
     * (Required) The sitemap links to display.
     *
     */
    public abstract List<SitemapLink> getLinks();

    public abstract SitemapLink getLink();

    public abstract SitemapLink getChildLink();

    /**
     * The footer is hidden when links is null or empty.
     */
    public boolean isVisible()
    {
        List<SitemapLink> links = getLinks();
        return links != null && !links.isEmpty();
    }
}
