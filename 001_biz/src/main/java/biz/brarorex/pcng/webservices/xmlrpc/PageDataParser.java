package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.event.PageData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the per-page information a print provider sends with a job into one {@link PageData} per
 * page. The information is the comma-separated list of the 1-based numbers of the colour pages;
 * every other page of the job is grayscale.
 */
public class PageDataParser {

    private static final Logger logger = LoggerFactory.getLogger(PageDataParser.class);

    /**
     * @param pagesInfo the colour page numbers, or null when the provider sent none
     * @param pages the number of pages of the job
     * @return the page data, or null when none was sent or it can't be read
     */
    @Nullable
    public List<PageData> toPageData(@Nullable String pagesInfo, int pages) {
        if (pagesInfo == null || pages <= 0) {
            return null;
        }
        final boolean[] color = new boolean[pages];
        for (String part : StringUtils.split(pagesInfo, ',')) {
            final int page;
            try {
                page = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                logger.warn("Ignoring unreadable page information: {}", pagesInfo);
                return null;
            }
            if (page < 1 || page > pages) {
                logger.warn("Ignoring page information with page {} outside 1-{}: {}", page, pages, pagesInfo);
                return null;
            }
            color[page - 1] = true;
        }
        final List<PageData> result = new ArrayList<>(pages);
        for (boolean c : color) {
            result.add(new PageData(c));
        }
        return result;
    }
}
