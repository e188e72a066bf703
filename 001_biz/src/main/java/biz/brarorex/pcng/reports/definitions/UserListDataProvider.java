/*
 * Supplies rows for the user list report, each an Object array indexed by UserListReport.Column
 * ordinals. getData asks the report's user manager for users with account info. combineData merges
 * several such result lists into one. It concatenates the lists, then passes a user-name key and
 * the private two-row merge to the inherited groupAndAggregate, so rows of one user end up in a
 * single row with summed totals.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.definitions.UserListReport.Column;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class UserListDataProvider extends DataProvider {
    final UserListReport userListReport;

    UserListDataProvider(final UserListReport userListReport) {
        Objects.requireNonNull(userListReport);
        this.userListReport = userListReport;
    }

    @Override
    public Object getData(DataParams params) {
        // The filter comes from the report, built from params; the row cap, sort column and sort
        // direction come straight from params.
        return userListReport.getUserManager().getUsersWithAccountInfo(userListReport.getUserListFilter(params), -1,
                params.getMaxRows(), params.getSortCol(), params.getSortDescending());
    }

    // merges the rows of the same user from all results into one row
    @SuppressWarnings("unchecked")
    @Override
    public Object combineData(List<Object> results) {
        // Each result is cast to a list and the lists are chained end to end, so rows keep their
        // per-result order.
        Iterable<Object[]> resultList =
                Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
        return this.<Object[], String>groupAndAggregate(row -> ((User) row[Column.user.ordinal()]).getUserName(), this::groupAndAggregate)
                .apply(resultList);
    }

    /**
     * Builds a fresh row and User rather than changing either input. Identity fields come from a,
     * counts are summed: 10 and 5 pages give 15.
     */
    private Object[] groupAndAggregate(Object[] a, Object[] b) {
        // Any slot not set below stays null in the merged row.
        Object[] result = new Object[a.length];

        User user = new User();
        User userA = ((User) a[Column.user.ordinal()]);
        User userB = ((User) b[Column.user.ordinal()]);
        user.setUserName(userA.getUserName());
        user.setFullName(userA.getFullName());
        user.setEmail(userA.getEmail());
        user.setDepartment(userA.getDepartment());
        user.setOffice(userA.getOffice());
        user.setNotes(userA.getNotes());
        user.setCardNumber(userA.getCardNumber());
        user.setCardNumber2(userA.getCardNumber2());
        user.setPrintStatistics(new PrintStatistics());
        user.getPrintStatistics()
                .setTotalPages(userA.getPrintStatistics().getTotalPages() + userB.getPrintStatistics().getTotalPages());
        user.getPrintStatistics()
                .setTotalJobs(userA.getPrintStatistics().getTotalJobs() + userB.getPrintStatistics().getTotalJobs());
        // use the most recent activity date
        user.setLastUserActivity(userB.getLastUserActivity() == null || (userA.getLastUserActivity() != null
                && userA.getLastUserActivity().after(userB.getLastUserActivity()))
                ? userA.getLastUserActivity() : userB.getLastUserActivity());
        // use the earliest created date
        user.setCreatedDate(userA.getCreatedDate().before(userB.getCreatedDate()) ?
                userA.getCreatedDate() : userB.getCreatedDate());
        // The internal and restricted flags are taken from a only.
        user.setInternal(userA.isInternal());

        result[Column.user.ordinal()] = user;
        result[Column.restricted.ordinal()] = a[Column.restricted.ordinal()];
        // Balances add up, so 2.5 and -1.0 give 1.5.
        result[Column.balance.ordinal()] =
                (Double) a[Column.balance.ordinal()] + (Double) b[Column.balance.ordinal()];

        return result;
    }
}
