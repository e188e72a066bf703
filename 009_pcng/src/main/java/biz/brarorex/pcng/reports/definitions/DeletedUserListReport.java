/*
 * Lists deleted users with their balances. The data provider merges the "filter" parameter with
 * the optional deleted-after, deleted-before and deleted-by parameters through getFilter. It then
 * asks the user manager for that page of deleted users, sorted by the table's sort state. The CSV
 * converter writes fourteen columns per user, taking values from the returned Object[] rows by
 * fixed index. The column order differs from the index order, so any change to the query's row
 * layout must be mirrored here.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Displays list of deleted users and associated balances.
 */
public class DeletedUserListReport extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.DELETED_USER_LIST;
    }

    @Override
    public String getJasperTemplateName() {
        return "deleted_user_list";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
            new ParamDefinition("filter", UserListFilter.class, false),
            new ParamDefinition("deleted-date-after", Date.class, true),
            new ParamDefinition("deleted-date-before", Date.class, true),
            new ParamDefinition("deleted-by", String.class, true),
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Here firstRow is -1 and numRows is the configured max rows. Sort column and
                // direction come from DataParams.
                return getUserManager().getDeletedUsers(
                        /* filter */ getFilter(params),
                        /* firstRow */ -1,
                        /* numRows */ params.getMaxRows(),
                        /* ordering */ params.getSortCol(),
                        /* descendingOrder */ params.getSortDescending());
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The column order follows the write calls in convert, not the row indexes. For
                // example, balance is the fifth column but comes from row[14].
                return new String[] {"username", "full-name", "deleted-on", "deleted-by", "balance", "restricted",
                                     "email", "department", "office", "card-number", "notes", "internal-user",
                                     "created-date", "card-number2"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                Iterator<Object[]> rows = ((List<Object[]>)data).iterator();
                while (rows.hasNext()) {
                    // Element 0 of each row is not written to the CSV.
                    Object[] row = rows.next();
                    w.write((String)row[1]);  //user name
                    w.write((String)row[2]);  //full name
                    w.writeDate((Date)row[4]);    //deleted on
                    w.write((String)row[5]);  //deleted by
                    // Casting to Number and then calling doubleValue accepts any numeric type the
                    // query returns for balance, such as Integer or BigDecimal.
                    w.writeBalance(((Number)row[14]).doubleValue());    //balance
                    // Restricted and internal-user are written as Boolean values through the
                    // FieldWriter's Boolean overload.
                    w.write((Boolean)row[3]);  //restricted
                    w.write((String)row[6]);  //email
                    w.write((String)row[7]);  //department
                    w.write((String)row[8]);  //office
                    w.write((String)row[9]);  //card number
                    w.write((String)row[10]); //notes
                    w.write((Boolean)row[11]); //internal user
                    w.writeDate((Date)row[12]);   //date created
                    w.write((String)row[13]); //card number 2
                    // newRecord ends the line after exactly fourteen writes, keeping rows aligned
                    // with getFieldNames.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Gets a filter from the supplied params.
     */
    public DeletedUserReportFilter getFilter(DataParams params) {
        // The supplied filter object is reused, and the setters below change it in place. A new
        // filter is created only when the parameter is absent.
        DeletedUserReportFilter filter = (DeletedUserReportFilter) params.getParam("filter");
        if (filter == null) filter = new DeletedUserReportFilter();

        // Each extra parameter overrides the filter only when it is set. Null dates and a blank or
        // whitespace-only deleted-by leave the filter's existing value alone.
        if (params.getDate("deleted-date-after") != null) filter.setDeletdDateAfter(params.getDate("deleted-date-after"));
        if (params.getDate("deleted-date-before") != null) filter.setDeletedDateBefore(params.getDate("deleted-date-before"));
        if (StringUtils.isNotBlank(params.getString("deleted-by"))) filter.setDeletedBy(params.getString("deleted-by"));
        return filter;
    }

    /**
     * Returns a constant false, so this report is never flagged as central-reports capable.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }

}
