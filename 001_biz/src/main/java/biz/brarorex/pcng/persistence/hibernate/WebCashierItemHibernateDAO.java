/*
 * Queries web cashier items: all items sorted by name, a sorted page of items, and one item found
 * by name without regard to case.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.persistence.WebCashierItemDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("webCashierItemDAO")
public class WebCashierItemHibernateDAO
        extends HibernateDAOBase<WebCashierItem>
        implements WebCashierItemDAO {

    private static final Logger logger = LoggerFactory.getLogger(WebCashierItemHibernateDAO.class);

    public WebCashierItemHibernateDAO() {
        super(WebCashierItem.class);
    }

    @Override
    public List<WebCashierItem> getAllWebCashierItems() {
        //noinspection HardcodedFileSeparator
        final String hql = "select items "
                + " from WebCashierItem items "
                + " order by items.itemName";
        // This list is always ordered by item name, whatever sort a caller might want.
        return findQuery(hql);
    }

    @Override
    public List<WebCashierItem> getWebCashierItems(
            @Nullable final String sortField,
            final boolean sortDescending, final int startIndex, final int maxResults) {
        // buildOrderClause forms the ordering from the items alias, the given field and the
        // direction; sortField may be null.
        final String hql = "select items "
                + " from WebCashierItem items "
                + buildOrderClause("items", sortField, sortDescending);
        return findQuery(hql, startIndex, maxResults);
    }

    @Override
    @Nullable
    public WebCashierItem getWebCashierItemByName(final String itemNameIn) {
        // The input is trimmed and lower-cased with the US locale, and the stored name is compared
        // through LOWER. So " Paper " finds an item named "PAPER".
        final String itemName = biz.brarorex.pcng.util.StringUtils.lowerCaseUS(StringUtils
                .trimToNull(itemNameIn));
        //noinspection HardcodedFileSeparator
        final String query = "select items from WebCashierItem items where LOWER(items.itemName) = :itemName";
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("itemName", itemName);
        final List<WebCashierItem> l = findQuery(query, params, 0, 0);
        // The @Nullable return means a name with no item yields null.
        return getSingleObject(l);
    }
}
