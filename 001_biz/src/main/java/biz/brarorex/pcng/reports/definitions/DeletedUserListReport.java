/*
 * Defines the deleted-user report: it declares four parameters, fetches deleted-user rows through
 * the user manager and turns each row into a CSV record. The data provider calls getFilter on
 * every request, which merges the date and deleted-by parameters into one filter object before the
 * query runs. The CSV converter expects that result to be a list of Object arrays, and the array
 * positions it reads must match what the query returns.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DeletedUserReportFilter;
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

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Returns details of the user accounts that have been deleted.
 * 
 */
public class DeletedUserListReport extends BaseReportDefinition {

    public ReportID getReportID() {
        return ReportID.DELETED_USER_LIST;
    }

    public String getJasperTemplateName() {
        return "deleted_user_list";
    }

    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
            new ParamDefinition("filter", UserListFilter.class, false),
            new ParamDefinition("deleted-date-after", Date.class, true),
            new ParamDefinition("deleted-date-before", Date.class, true),
            new ParamDefinition("deleted-by", String.class, true)
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // Row limit and sort column and direction come straight from the request
                // parameters, and the filter is rebuilt on each call.
                return getUserManager().getDeletedUsers(getFilter(params),
                                                           -1, 
                                                           params.getMaxRows(), 
                                                           params.getSortCol(), 
                                                           params.getSortDescending());
            }
        };
    }
    
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                // The column order here must stay in step with the writes in convert, which read
                // the row array out of index order (restricted comes from row[3] but is written
                // sixth), and row[0] is never read.
                return new String[] { "username", "full-name", "deleted-on", "deleted-by", "balance", "restricted", "email", 
                               "department", "office", "card-number", "notes", "internal-user", "created-date", "card-number2" };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Object[] row : (List<Object[]>)data) {
                    w.write((String)row[1]);
                    w.write((String)row[2]);
                    w.writeDate((Date)row[4]);
                    w.write((String)row[5]);
                    // Balance must be a non-null Number, or unboxing fails with a
                    // NullPointerException.
                    w.writeBalance(((Number)row[14]).doubleValue());
                    w.write((Boolean)row[3]);
                    w.write((String)row[6]);
                    w.write((String)row[7]);
                    w.write((String)row[8]);
                    // When card numbers are hidden an empty string is still written, so every
                    // record keeps the same number of columns.
                    w.write(helper.isUserCardNumberVisible() ? (String)row[9] : "");
                    w.write((String)row[10]);
                    w.write((Boolean)row[11]);
                    w.writeDate((Date)row[12]);
                    w.write(helper.isUserCardNumberVisible() ? (String)row[13] : "");
                    // newRecord closes each row; without it all rows would run into one record.
                    w.newRecord();
                }
            }
        };
    }

    public DeletedUserReportFilter getFilter(DataParams params) {
        // A supplied filter object is changed in place; the separate parameters only overwrite its
        // fields when present.
        DeletedUserReportFilter filter = (DeletedUserReportFilter)params.getParam("filter");
        if (filter == null) {
            filter = new DeletedUserReportFilter();
        }

        if (params.getDate("deleted-date-after") != null) {
            filter.setDeletedDateAfter(params.getDate("deleted-date-after"));
        }

        if (params.getDate("deleted-date-before") != null) {
            filter.setDeletedDateBefore(params.getDate("deleted-date-before"));
        }

        // isNotBlank skips null, "" and whitespace-only values, so the filter's own deleted-by
        // value stays.
        if (StringUtils.isNotBlank(params.getString("deleted-by"))) {
            filter.setDeletedBy(params.getString("deleted-by"));
        }

        return filter;
    }

    /**
     * Returns false, so this report reports itself as not central-reports capable.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }
}
