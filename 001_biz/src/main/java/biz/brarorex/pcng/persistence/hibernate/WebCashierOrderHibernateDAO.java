/*
 * Lists and summarises web cashier orders with HQL built from a WebCashierFilter.
 * getWebCashierOrders picks the default sort and the select clause. doFilteredQuery then adds
 * FROM, an optional join to the order details, the WHERE text from createWhereClause and the
 * ordering. The two report methods reuse createWhereClause and always join the details, either to
 * total each item name or to list one row per detail. createWhereClause fills the caller's
 * parameter map as it adds each named condition, so the HQL and the map must be built together and
 * passed to findQuery together.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderType;
import biz.brarorex.pcng.persistence.WebCashierOrderDAO;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("webCashierOrderDAO")
public class WebCashierOrderHibernateDAO
        extends FilterableHibernateDAOBase<WebCashierOrder, WebCashierFilter>
        implements WebCashierOrderDAO {

    public WebCashierOrderHibernateDAO() {
        super(WebCashierOrder.class);
    }

    @Override
    public List<WebCashierOrder> getWebCashierOrders(
            final WebCashierFilter filter,
            @Nullable final String sortFieldIn,
            final boolean sortDescendingIn,
            final int startIndex,
            final int maxResults) {
        // Working copies, since the parameters are final and may be replaced below.
        String sortField = sortFieldIn;
        boolean sortDescending = sortDescendingIn;
        // A blank sort field gives usageDate descending and overrides the direction the caller
        // passed.
        if (StringUtils.isBlank(sortField)) {
            sortField = "usageDate"; // default sort is newest first
            sortDescending = true;
        }
        //noinspection HardcodedFileSeparator
        // With an item-name filter the details join repeats orders, so select each order once.
        final String selectClause = (filter != null && StringUtils.isNotBlank(filter.getItemName()))
                ? "select distinct wtorder" : "select wtorder";
        return doFilteredQuery(WebCashierOrder.class, selectClause, filter,
                sortField, sortDescending, startIndex, maxResults, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final WebCashierFilter filterIn,
            @Nullable String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra) {

        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = Maps.newHashMap();
        // A null filter is replaced by a new one, so the checks below and createWhereClause can
        // read its fields without null guards.
        final WebCashierFilter filter =
                (filterIn ==null) ? new WebCashierFilter() : filterIn;

        // The count is rewritten only when selectClause equals SELECT_COUNT_CLAUSE exactly; any
        // other select clause is used unchanged.
        hql.append(StringUtils.isNotBlank(filter.getItemName()) && SELECT_COUNT_CLAUSE.equals(selectClause)
                ? "select count(distinct wtorder)" : selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName());
        hql.append(" wtorder ");

        // only join the details if item name searching required
        if (StringUtils.isNotBlank(filter.getItemName())) {
            // This is an inner join, so an order with several matching details is repeated once
            // per detail; the order list and the count above take each order once. The condition
            // must stay identical to the one guarding the wtdetails clause in createWhereClause.
            hql.append(" JOIN wtorder.details wtdetails ");
        }
        hql.append(createWhereClause(filter, params));

        //
        // SORTING
        //

        if (StringUtils.isNotBlank(sortField)) {
            hql.append(' ');
            // Orders with equal usage dates are then ordered by id in the same direction, which
            // keeps their order fixed from page to page.
            if ("usageDate".equalsIgnoreCase(sortField)) {
                //noinspection HardcodedFileSeparator
                hql.append(buildOrderClause("wtorder",
                        new String[] { sortField, "id" },
                        new boolean[] { sortDescending, sortDescending }));
            } else {
                // creditAmount is not a field name here; it is sorted on the usageCost property.
                if ("creditAmount".equalsIgnoreCase(sortField)) {
                    sortField = "usageCost";
                }

                hql.append(buildOrderClause("wtorder",
                        sortField, sortDescending));
            }
        }

        // Extra HQL goes after the ordering, padded with spaces on both sides.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');
        }

        return findQuery(clazz, hql.toString(), params, startIndex,
                maxResults);
    }

    /**
     * Returns the WHERE text, which is empty when the filter sets nothing, and adds a value to
     * params for each named parameter it uses. The caller must bind that same map.
     */
    private String createWhereClause(
            final WebCashierFilter filter,
            final Map<String, Object> params) {
        final StringBuilder where = new StringBuilder();

        if (filter.getMinDate() != null) {
            appendWhereClause(where, "wtorder.usageDate >= :minDate");
            params.put("minDate", filter.getMinDate());
        }
        if (filter.getMaxDate() != null) {
            appendWhereClause(where, "wtorder.usageDate <= :maxDate");
            params.put("maxDate", filter.getMaxDate());
        }
        if (StringUtils.isNotBlank(filter.getTransactedBy())) {
            // Exact match with case ignored, because both the column and the value are
            // lower-cased.
            appendWhereClause(where, "LOWER(wtorder.transactedBy) = :transactedBy");
            params.put("transactedBy", filter.getTransactedBy().toLowerCase());
        }
        if (StringUtils.isNotBlank(filter.getUsername())) {
            // A LIKE on the lower-cased user name; any wildcards must come from the caller's text.
            appendWhereClause(where, "LOWER(wtorder.usedByUser.userName) LIKE :user");
            params.put("user", filter.getUsername().toLowerCase());
        }
        if (StringUtils.isNotBlank(filter.getLikeCommentText())) {
            appendWhereClause(where, "LOWER(wtorder.comment) LIKE :comment");
            params.put("comment", filter.getLikeCommentText().toLowerCase());
        }
        if (StringUtils.isNotBlank(filter.getReceiptNumber())) {
            // Receipt numbers are matched exactly, with case counted.
            appendWhereClause(where, "wtorder.receiptNumber = :receiptNumber");
            params.put("receiptNumber", filter.getReceiptNumber());
        }
        if (filter.getAssociatedAccountType() != null) {
            final PersonalOrSharedEnum type = filter.getAssociatedAccountType();
            // PERSONAL matches account types starting with USER, and any other non-null value
            // matches SHARED. Both are literals, so no parameter is added.
            if (type == PersonalOrSharedEnum.PERSONAL) {
                // Personal accounts have an account type starting with "USER".
                appendWhereClause(where,
                        "wtorder.associatedWithAccount.accountType LIKE 'USER%'");

            } else {
                appendWhereClause(where,
                        "wtorder.associatedWithAccount.accountType = 'SHARED'");
            }
        }
        // Order Type
        // This field is separate to the Shared/User field above because the
        // business logic is different (the above filter focuses on the nature
        // of the Order Type i.e. whether it's a SHARED ORDER or a USER ORDER
        // whereas this focuses on the Order Type i.e whether it's a PURCHASE
        // or an ADJUST ORDER.
        if (filter.getOrderType() != null) {
            final WebCashierOrderType type = filter.getOrderType();
            // PURCHASE keeps orders with usageCost of zero or more, so a zero-cost order counts as
            // a purchase; any other type keeps negative costs.
            if (type == WebCashierOrderType.PURCHASE) {
                appendWhereClause(where, "wtorder.usageCost >= 0");
            } else {
                appendWhereClause(where, "wtorder.usageCost < 0");
            }
        }
        if (StringUtils.isNotBlank(filter.getPaymentType())) {
            appendWhereClause(where, "wtorder.paymentType = :paymentType");
            params.put("paymentType", filter.getPaymentType());
        }

        // filter on item name (relies on the details join)
        if (StringUtils.isNotBlank(filter.getItemName())) {
            // The wtdetails alias exists only when the query has joined the details.
            // doFilteredQuery joins them under this same condition, and the two report methods
            // always join them.
            appendWhereClause(where,
                    "LOWER(wtdetails.itemName) LIKE :itemName");
            params.put("itemName", filter.getItemName().toLowerCase());
        }

        return where.toString();
    }

    /**
     * Each row holds the item name, the total quantity, the total subTotal and the average
     * itemCost over the filtered orders. Rows are always ordered by item name ascending.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Object[]> getWebCashierItemTypeSummary(
            final WebCashierFilter filter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults) {

        final Map<String, Object> params = Maps.newHashMap();
        //noinspection HardcodedFileSeparator
        final String hql = " select wtdetails.itemName, "
                + "sum(wtdetails.quantity), sum(wtdetails.subTotal), avg(wtdetails.itemCost) "
                + " FROM " + domainClass.getName()
                + " wtorder "
                + " JOIN wtorder.details wtdetails " + createWhereClause(filter, params)
                + " group by wtdetails.itemName "
                + " order by wtdetails.itemName asc ";

        // Paging applies to the grouped rows, one row per item name.
        return findQuery(Object[].class, hql, params,
                startIndex, maxResults);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Object[]> getWebCashierPurchaseOrderDetails(
            final WebCashierFilter filter,
            @Nullable String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults) {

        final Map<String, Object> params = Maps.newHashMap();
        final StringBuilder hql = new StringBuilder();

        //noinspection HardcodedFileSeparator
        hql.append(" select wtorder, wtdetails.itemName, wtdetails.quantity, "
                + "wtdetails.itemCost, wtdetails.subTotal ");
        hql.append(" FROM ");
        hql.append(domainClass.getName());
        hql.append(" wtorder ");
        hql.append(" JOIN wtorder.details wtdetails ");
        hql.append(createWhereClause(filter, params));

        if (StringUtils.isNotBlank(sortField)) {
            hql.append(' ');
            // Sorting follows the same rules as doFilteredQuery: usageDate with id as a second
            // key, and creditAmount sorted as usageCost.
            if (sortField.equalsIgnoreCase("usageDate")) {
                //noinspection HardcodedFileSeparator
                hql.append(buildOrderClause("wtorder",
                        new String[] { sortField, "id" },
                        new boolean[] { sortDescending, sortDescending }));
            } else {
                if (sortField.equalsIgnoreCase("creditAmount")) {
                    sortField = "usageCost";
                }

                hql.append(buildOrderClause("wtorder",
                        sortField,
                        sortDescending));
            }
        }

        return findQuery(Object[].class, hql.toString(),
                params, startIndex, maxResults);
    }
}
