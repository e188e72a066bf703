/*
 * Lists top-up cards. The data provider asks the top-up card manager for cards matching the
 * request's filter, row limit and sort settings. The CSV converter writes nine cells per card in
 * the order given by getFieldNames, filling the user and date-used cells only for cards marked as
 * used.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.TopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;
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
import java.util.List;

public class TopUpCardListReport extends BaseReportDefinition {

    public TopUpCardListReport() {
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "card-number",
                        "value",
                        "top-up-card-used-by-user-name",
                        "full-name",
                        "used",
                        "date-used",
                        "expired",
                        "expiration-date",
                        "date-loaded"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                List<TopUpCard> cards = (List<TopUpCard>) data;
                for (TopUpCard c : cards) {
                    w.write(c.getCardNumber());
                    w.writeBalance(c.getValue());
                    // getUsedByUser is only called when isUsed is true, so an unused card never
                    // has its user read, and both name cells are blank for it.
                    w.write(c.isUsed() ? c.getUsedByUser().getUserName() : "");
                    w.write(c.isUsed() ? c.getUsedByUser().getFullName() : "");
                    w.write(Boolean.valueOf(c.isUsed()));

                    // An unused card gets an empty date-used cell instead of a skipped one, which
                    // keeps the expired, expiration-date and date-loaded cells in their columns.
                    if (c.isUsed()) {
                        w.writeDate(c.getDateUsed());
                    } else {
                        w.write("");
                    }

                    w.write(Boolean.valueOf(c.isExpired()));
                    // Unlike date-used, the expiry and load dates are written for every card
                    // whether or not it has been used.
                    w.writeDate(c.getExpiryDate());
                    w.writeDate(c.getDateLoaded());

                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The argument order differs from the printer query: here -1 and the row limit
                // come before the sort column and direction.
                return getTopUpCardManager().findTopUpCards(getTopUpCardFilter(params),
                        -1,
                        params.getMaxRows(),
                        params.getSortCol(),
                        params.getSortDescending());
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "top_up_card_list";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                new ParamDefinition("filter", TopUpCardFilter.class, false),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.TOP_UP_CARD_LIST;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }

    private TopUpCardFilter getTopUpCardFilter(DataParams params) {
        // A request with no filter parameter gets a default TopUpCardFilter, so the manager is
        // never handed a null filter from this path.
        TopUpCardFilter filter = (TopUpCardFilter) params.getParam("filter");
        if (filter == null) {
            filter = new TopUpCardFilter();
        }
        return filter;
    }
}
