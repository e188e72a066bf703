/*
 * Builds a report that pairs each user with each shared account they can access. The data provider
 * fetches a filtered, sorted and row-limited user list, then asks the account manager for each
 * user's shared accounts and emits one two-element row of user and account per pair. The CSV
 * converter casts that same list back and writes five fields per row, in the order given by
 * getFieldNames. Users with no shared accounts produce no rows at all.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.RestrictionStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.Formatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSharedAccountAccessReport extends BaseReportDefinition {

	private static final Logger logger = LoggerFactory.getLogger(UserSharedAccountAccessReport.class);

	@Override
	public ReportID getReportID() {
		return ReportID.USER_SHARED_ACCOUNT_ACCESS;
	}

	@Override
	public String getJasperTemplateName() {
		return "user_shared_account_access";
	}

	@Override
	public ParamDefinition[] getParamDefinitions() {
		return new ParamDefinition[] {
				new ParamDefinition("filter", UserListFilter.class, false),
				new ParamDefinition("user-name", String.class, true),
				new ParamDefinition("group-name", String.class, true),
				new ParamDefinition("department-list", String.class, true),
				new ParamDefinition("office-list", String.class, true),
				new ParamDefinition("notes", String.class, true),
				new ParamDefinition("last-user-activity-after-date", Date.class, true),
				new ParamDefinition("last-user-activity-before-date", Date.class, true),
				new ParamDefinition("show-only-users-with-no-activity", Boolean.class, true),
				new ParamDefinition("restriction-status", RestrictionStatusEnum.class, true),
				new ParamDefinition("min-balance", Double.class, true),
				new ParamDefinition("max-balance", Double.class, true),
		};
	}

	@Override
	public DataProvider getDataProvider() {
		return new DataProvider() {

			@SuppressWarnings("unchecked")
			@Override
			public Object getData(DataParams params) {

				final long startTime = System.currentTimeMillis();

				// Max rows limits users, not output rows, so the result can hold more rows than
				// maxRows because each user may expand into several rows, or into none.
				List<User> userList = getUserManager().getUserList(getUserListFilter(params), -1,
						params.getMaxRows(), params.getSortCol(), params.getSortDescending());

				int currentUser = 0;
				// Marks the start of the current 100-user batch, so the logged batch time covers
				// only that span rather than the whole run.
				long lastBatchTime = System.currentTimeMillis();

				List<Object[]> result = new ArrayList<>();
				for (User u : userList) {
					List<Account> aList = getAccountManager().getSharedAccountsForUser(u);
					for (Account a : aList) {
						// Row layout is user at index 0 and account at index 1; convert casts by
						// these positions, so both must change together.
						Object[] newRow = new Object[2];
						newRow[0] = u;
						newRow[1] = a;
						result.add(newRow);
					}

					// If debugging is active this will give a progress report every 100 users
					currentUser++;
					// Runs on every 100th user, so pct is never zero here. For example, 200 of
					// 1000 users after 40000 ms gives pct 0.2, 40 for elapsed and 160.0 for the
					// estimate.
					if (logger.isDebugEnabled() && (currentUser % 100) == 0) {
						double pct = ((double) currentUser) / userList.size();
						long now = System.currentTimeMillis();
						long elapsed = now - startTime;
						logger.debug("Shared account access report progress: {} of {} ({})  Batch time: {}ms. Elapsed: {}ms. Estimated remaining: {} secs",
								Integer.valueOf(currentUser),
								Integer.valueOf(userList.size()),
								Formatter.formatPercentage(pct, 1, null),
								Long.valueOf(now - lastBatchTime),
								Long.valueOf(elapsed / 1000),
								(elapsed / pct - elapsed) / 1000);
						// Resetting here makes the next logged batch time measure only the
						// following 100 users.
						lastBatchTime = now;
					}
				}

				return result;
			}
		};
	}

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {
			@SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper rh) throws IOException {
				// The cast assumes data is the List of Object arrays built by getData; any other
				// shape fails here with a ClassCastException.
				for (Object[] row : (List<Object[]>) data) {
					User u = (User) row[0];
					Account a = (Account) row[1];
					w.write(u.getUserName());
					w.write(u.getFullName());
					// Only the parent name is passed, with null in the middle argument, and the
					// sub-account name goes into its own column next.
					w.write(Account.makeDisplayName(a.getParentName(), null, rh.getLocale()));
					w.write(a.getSubName());
					// When PINs are hidden an empty string is still written, so every record keeps
					// five fields and stays aligned with the header.
					w.write(rh.isPinVisible() ? a.getSubPin() : "");
					w.newRecord();
				}
			}

			// Five names, one per write in convert and in the same order; the last, code, holds
			// the sub-account PIN.
			public String[] getFieldNames() {
				return new String[] { "username", "full-name",
						"shared-account-parent-name",
						"shared-account-sub-name", "code" };
			}
		};
	}

	@Override
	public boolean isCentralReportsCapable() {
		// Returns false, so this report does not declare central reports capability.
		return false;
	}

}
