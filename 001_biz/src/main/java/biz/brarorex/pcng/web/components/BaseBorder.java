package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.pages.BasePaperCutPage;

/**
 * Base of the page borders (admin, user and mobile user).
 */
public abstract class BaseBorder extends BaseComponent {

    /**
     * @return the title of the named page, which must be a {@link BasePaperCutPage}
     */
    public String getPageTitle(String pageName) {
        final BasePaperCutPage page = (BasePaperCutPage) getPage().getRequestCycle().getPage(pageName);
        return page.getPageTitle();
    }
}
