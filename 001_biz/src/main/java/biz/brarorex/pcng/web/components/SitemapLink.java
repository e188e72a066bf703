/*
 * Immutable node of a sitemap tree. Each link is either a page link named by a page or a URL link,
 * and carries text, a target window, a selected flag and child links. Instances are built only
 * through the three factories. Page links always target "_self", and URL links fall back to
 * "_self" when the target is blank.
 */
package biz.brarorex.pcng.web.components;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class SitemapLink
{
    private final boolean pageLink;
    private final String pageName;
    private final String linkURL;
    private final String linkText;
    private final String target;
    private final boolean selected;
    private final List<SitemapLink> children;

    private SitemapLink(
            boolean pageLink,
            String pageName,
            String linkURL,
            String linkText,
            String target,
            boolean selected,
            List<SitemapLink> children)
    {
        this.pageLink = pageLink;
        this.pageName = pageName;
        this.linkURL = linkURL;
        this.linkText = linkText;
        this.target = target;
        this.selected = selected;
        // A null child list becomes an empty one, so getChildren never returns null and
        // isHasChildren needs no null check. A non-null list is kept as passed, not copied.
        this.children = children == null ? Collections.emptyList() : children;
    }

    public static SitemapLink page(
            String pageName,
            String linkText,
            boolean selected)
    {
        return new SitemapLink(true, pageName, null, linkText, "_self", selected, null);
    }

    public static SitemapLink pageWithChildren(
            String pageName,
            String linkText,
            boolean selected,
            List<SitemapLink> children)
    {
        return new SitemapLink(true, pageName, null, linkText, "_self", selected, children);
    }

    public static SitemapLink url(
            String url,
            String linkText,
            String target,
            boolean selected)
    {
        // A null, empty or whitespace-only target becomes "_self"; the page name stays null for
        // URL links.
        return new SitemapLink(false, null, url, linkText, StringUtils.defaultIfBlank(target, "_self"), selected, null);
    }

    public boolean isPageLink()
    {
        return pageLink;
    }

    public String getPageName()
    {
        return pageName;
    }

    public String getLinkURL()
    {
        return linkURL;
    }

    public String getLinkText()
    {
        return linkText;
    }

    public String getTarget()
    {
        return target;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Gives "page" for the selected link and null for all others.
     */
    public String getAriaCurrent()
    {
        return selected ? "page" : null;
    }

    public List<SitemapLink> getChildren()
    {
        return children;
    }

    public boolean isHasChildren()
    {
        return !children.isEmpty();
    }
}
