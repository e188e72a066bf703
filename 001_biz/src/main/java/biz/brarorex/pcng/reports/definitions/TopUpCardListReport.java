/*
 * Builds a report that lists top-up cards. The data provider turns the optional "filter" parameter
 * into a TopUpCardFilter and asks the card manager for matching cards, passing on the row limit
 * and sort settings from the params. The CSV converter then writes one nine-column record per
 * card. The user name, full name and date used are filled only for used cards. The card number is
 * blanked unless the helper says user card numbers are visible.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.domain.card.TopUpCard;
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

    /**
     * A missing "filter" parameter falls back to a new default filter, so the card manager is
     * never handed null. Any supplied value must be a TopUpCardFilter, as the parameter definition
     * declares.
     */
    private TopUpCardFilter getTopUpCardFilter(final DataParams params) {
        TopUpCardFilter filter = (TopUpCardFilter) params.getParam("filter");
        if (filter == null) {
            filter = new TopUpCardFilter();
        }
        return filter;
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(final DataParams params) {
                // Whatever this returns reaches convert as data, which casts it to
                // List<TopUpCard>.
                return getTopUpCardManager().findTopUpCards(getTopUpCardFilter(params), -1, params.getMaxRows(),
                        params.getSortCol(), params.getSortDescending());
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[] { "card-number", "value", "top-up-card-used-by-user-name", "full-name", "used",
                        "date-used", "expired", "expiration-date", "date-loaded" };
            }

            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                final List<TopUpCard> cards = (List<TopUpCard>) data;
                for (final TopUpCard c : cards) {

                    // A hidden card number is written as an empty cell, not skipped, so every
                    // record keeps the nine columns named in getFieldNames.
                    w.write(helper.isUserCardNumberVisible() ? c.getCardNumber() : "");
                    w.writeBalance(c.getValue());
                    // userDetails is only called for used cards; unused cards get empty user-name
                    // and full-name cells.
                    w.write(c.isUsed() ? c.userDetails().getUserName() : "");
                    w.write(c.isUsed() ? c.userDetails().getFullName() : "");
                    w.write(Boolean.valueOf(c.isUsed()));
                    // Unused cards get an empty cell here instead of a date, which keeps the
                    // date-used column aligned.
                    if (c.isUsed()) {
                        w.writeDate(c.getDateUsed());
                    } else {
                        w.write("");
                    }
                    w.write(Boolean.valueOf(c.isExpired()));
                    w.writeDate(c.getExpiryDate());
                    w.writeDate(c.getDateLoaded());
                    // The writes above must stay in the same order as getFieldNames, because
                    // newRecord closes the row exactly as written.
                    w.newRecord();
                }
            }

        };
    }

    @Override
    public String getJasperTemplateName() {
        return "top_up_card_list";
    }

    @Override
    public ReportID getReportID() {
        return ReportID.TOP_UP_CARD_LIST;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] { new ParamDefinition("filter", TopUpCardFilter.class, false), };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
