/*
 * Renders a paged, sortable table of printer rates and builds the HTML for two per-printer popups:
 * one for release and location details, one for the cost breakdown. Rows come from
 * PrinterCostTableModel, which asks the PrinterManager for a count and for each page. Both queries
 * use the filter from loadFilter, so the quick-find text narrows the count and the rows alike.
 * Each isShow...Popup method decides whether its popup is offered, and the matching get...InfoText
 * method builds the content. The two agree that SIMPLE, AREA and SIZE_LENGTH printers have no cost
 * breakdown.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public abstract class PrinterRatesTable extends BaseComponent {

    /**
     * Created on the first call to getTableModel and reused for the rest of this component
     * instance's life.
     */
    @Nullable
    private PrinterCostTableModel _tableModel;

    public abstract String getQuickFindPrinter();

    public abstract String getOnlyOfType();

    public abstract PrinterManager getPrinterManager();

    /**
     * Returns the page cost for the table column. SIZE_TABLE and SIZE_DETAILED printers get an
     * empty string because their cost varies by paper size and is listed in the popup from
     * getPageCostInfoText instead.
     */
    public String getPrinterPageCost(Printer printer) {

        if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_TABLE
                || printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
            return "";
        }
        return printer.getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
    }

    protected PrinterFilter loadFilter() {

        // Lists only enabled printers that are not templates and whose name matches the quick-find
        // text; the same filter drives both the row count and the page query.
        PrinterFilter f = new PrinterFilter();

        f.setDisabled(false);
        f.setIncludeTemplate(false);
        f.setLikeName(getQuickFindPrinter());

        return f;
    }

    /**
     * Offers the info popup when the printer has a non-blank location or its release station mode
     * is anything other than DISABLED.
     */
    public boolean isShowPrinterPopup(Printer p) {
        return !StringUtils.isBlank(p.getLocation()) || p.getReleaseStationMode() != ReleaseMode.DISABLED;
    }

    public String getPrinterInfoText(Printer p) {

        // Builds an HTML list whose item texts are escaped by appendListItem. A release mode other
        // than STANDARD or MANAGER_ONLY adds no release item, so the result can be an empty list.
        StringBuffer sb = new StringBuffer("<ul>");

        if (p.getReleaseStationMode() == ReleaseMode.STANDARD) {
            appendListItem(sb, getMessage("user-release"));
        } else if (p.getReleaseStationMode() == ReleaseMode.MANAGER_ONLY) {
            appendListItem(sb, getMessage("manager-release"));
        }

        if (StringUtils.isNotBlank(p.getLocation())) {
            appendListItem(sb, format("location", p.getLocation()));
        }
        sb.append("</ul>");
        return sb.toString();
    }

    /**
     * Must stay in step with getPageCostInfoText. SIMPLE, AREA and SIZE_LENGTH have no breakdown,
     * SIZE_CATEGORY has one only when at least one surplus is non-zero, and every other charge
     * type gets the popup.
     */
    public boolean isShowPageCostPopup(Printer p) {

        PrinterChargeTypeEnum ct = p.getChargeType();
        if (ct == PrinterChargeTypeEnum.SIMPLE) {
            return false;
        }
        if (ct == PrinterChargeTypeEnum.AREA) {
            return false;
        }
        if (ct == PrinterChargeTypeEnum.SIZE_LENGTH) {
            return false;
        }
        if (ct == PrinterChargeTypeEnum.SIZE_CATEGORY) {
            // The cast relies on a SIZE_CATEGORY printer carrying a
            // PaperSizeCategoryPrintCostModel; any other model type throws ClassCastException
            // here.
            PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) p.getCostModel();
            return cm.getLargeSurplus() != 0 || cm.getVeryLargeSurplus() != 0;
        }

        return true;
    }

    /**
     * Escape the caption before returning it.
     *
     */
    public String getPrinterCaption(Printer p) {
        // Escape escape characters
        return p.getLocalizedDisplayName(getLocale()).replaceAll("\\\\", "\\\\\\\\");
    }

    public String getGrayscaleDiscount(Printer p) {
        return getCreditUtilities().formatGrayscaleDiscount(p, getLocale());
    }
    public String getDuplexDiscount(Printer p) {
        return getCreditUtilities().formatDuplexDiscount(p, getLocale());
    }

    /**
     * Returns the popup body as an HTML table. Cell values pass through appendCell, which escapes
     * them, while header labels from getMessage are appended as they are.
     */
    public String getPageCostInfoText(Printer p) {

        if (p.getChargeType() == PrinterChargeTypeEnum.SIMPLE) {
            return "";
        }
        if (p.getChargeType() == PrinterChargeTypeEnum.AREA) {
            return "";
        }
        if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<table width=\"100%\">");
        if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_TABLE) {
            PaperSizeTablePrintCostModel cm = (PaperSizeTablePrintCostModel) p.getCostModel();

            sb.append("<thead>");
            {
                // Row 0
                sb.append("<tr>");

                sb.append("<th>").append(getMessage("size")).append("</th>");
                sb.append("<th>").append(getMessage("color")).append("</th>");

                sb.append("<th>").append(getMessage("grayscale")).append("</th>");
                sb.append("<th>").append(getMessage("color-duplex")).append("</th>");
                sb.append("<th>").append(getMessage("grayscale-duplex")).append("</th>");

                sb.append("</tr>");
            }
            sb.append("</thead>");

            sb.append("<tbody>");
            // All rows 1...n
            for (PaperSizeTablePrintCostModel.PaperSizeCostSettings costs : cm.getPaperSizeCostSettings().values()) {
                // Rows follow the iteration order of the settings map's values. Entries with no
                // paper size or that are disabled are skipped, so a map with nothing enabled
                // yields only the header and the default row.
                final PaperSizeEnum paperSize = costs.getPaperSize();
                if (paperSize == null || !costs.isEnabled()) {
                    continue;
                }
                sb.append("<tr>");

                // appendCell writes nothing for a blank value, so a blank cost leaves the row one
                // cell short instead of holding an empty cell.
                appendCell(sb, paperSize.getDisplayName());
                appendCell(sb, formatCostSetting(costs.getColorSimplex()));
                appendCell(sb, formatCostSetting(costs.getGrayscaleSimplex()));
                appendCell(sb, formatCostSetting(costs.getColorDuplex()));
                appendCell(sb, formatCostSetting(costs.getGrayscaleDuplex()));

                sb.append("</tr>");
            }

            // Last row
            {
                // The closing row holds the default costs for any paper size not listed above.
                sb.append("<tr>");

                appendCell(sb, getMessage("default"));

                appendCell(sb, formatCostSetting(cm.getDefaultCostSettings().getColorSimplex()));
                appendCell(sb, formatCostSetting(cm.getDefaultCostSettings().getGrayscaleSimplex()));
                appendCell(sb, formatCostSetting(cm.getDefaultCostSettings().getColorDuplex()));
                appendCell(sb, formatCostSetting(cm.getDefaultCostSettings().getGrayscaleDuplex()));

                sb.append("</tr>");
            }
            sb.append("</tbody>");

        } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
            PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) p.getCostModel();
            sb.append("<tbody>");
            // A zero surplus produces no row. This matches isShowPageCostPopup, which offers the
            // popup only when at least one surplus is non-zero.
            if (cm.getLargeSurplus() != 0) {
                sb.append("<tr>");
                sb.append("<th>");
                sb.append(getMessage("large-paper-surplus"));
                sb.append("</th>");
                sb.append("<td>");
                // Percentage types are shown through the percent-more or percent-less messages.
                // Any other type shows the amount formatted as a cost, followed by the type's
                // localized name.
                if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
                    sb.append(format("percent-more", formatAsPercentage(cm.getLargeSurplus())));
                } else if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                    sb.append(format("percent-less", formatAsPercentage(cm.getLargeSurplus())));
                } else {
                    sb.append(formatCostSetting(cm.getLargeSurplus())).append(" ").append(cm.getLargeSurplusType().getLocalizedName(getLocale()));
                }
                sb.append("</td>");
                sb.append("</tr>");
            }
            // Uses the same layout as the large surplus row, with the very-large surplus value and
            // type.
            if (cm.getVeryLargeSurplus() != 0) {
                sb.append("<tr>");
                sb.append("<th>");
                sb.append(getMessage("very-large-paper-surplus"));
                sb.append("</th>");
                sb.append("<td>");
                if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
                    sb.append(format("percent-more", formatAsPercentage(cm.getVeryLargeSurplus())));
                } else if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                    sb.append(format("percent-less", formatAsPercentage(cm.getVeryLargeSurplus())));
                } else {
                    sb.append(formatCostSetting(cm.getVeryLargeSurplus())).append(" ").append(cm.getVeryLargeSurplusType().getLocalizedName(getLocale()));
                }
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody>");
        } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
            PaperSizeIndividualPrintCostModel cm = (PaperSizeIndividualPrintCostModel) p.getCostModel();

            sb.append("<thead>");
            {
                // Row 0
                sb.append("<tr>");

                sb.append("<th>").append(getMessage("size")).append("</th>");
                sb.append("<th>").append(getMessage("grayscale-cost")).append("</th>");
                sb.append("<th>").append(getMessage("color-cost")).append("</th>");

                sb.append("</tr>");
            }
            sb.append("</thead>");

            // Only sizes whose settings do not use the default get a row, in the map's entry
            // order. Every other size is covered by the final "other" row, built from the model's
            // default grayscale and color costs.
            sb.append("<tbody>");
            // All rows 1...n
            cm.getPaperSizeCostSettings().entrySet().stream()
                .filter(e -> !e.getValue().isUseDefault())
                .forEach(
                    e -> {
                        sb.append("<tr>");

                        appendCell(sb, e.getValue().getPaperSize().getDisplayName());
                        appendCell(sb, formatCostSetting(e.getValue().getGrayScaleCost()));
                        appendCell(sb, formatCostSetting(e.getValue().getColorCost()));

                        sb.append("</tr>");
                    });

            // Last row
            {
                sb.append("<tr>");

                appendCell(sb, getMessage("other"));
                appendCell(sb, formatCostSetting(cm.getDefaultGrayScaleCost()));
                appendCell(sb, formatCostSetting(cm.getDefaultColorCost()));

                sb.append("</tr>");
            }
            sb.append("</tbody>");
        }

        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Skips blank items entirely and HTML-escapes the rest, so callers can pass raw location text.
     */
    private void appendListItem(StringBuffer sb, String item) {
        if (StringUtils.isNotBlank(item)) {
            sb.append("<li>").append(StringEscapeUtils.escapeHtml(item)).append("</li>");
        }
    }

    /**
     * Follows the same rule as appendListItem, for table cells: blank input writes no td element
     * and non-blank input is escaped.
     */
    private void appendCell(StringBuffer sb, String cell) {
        if (StringUtils.isNotBlank(cell)) {
            sb.append("<td>").append(StringEscapeUtils.escapeHtml(cell)).append("</td>");
        }
    }

    public PrinterCostTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new PrinterCostTableModel();
        }
        return _tableModel;
    }

    /**
     * Tapestry table model that fetches each page from the PrinterManager on demand instead of
     * holding a full list.
     */
    protected class PrinterCostTableModel implements IBasicTableModel {

        /**
         * Cached printer count; -1 means it is not loaded yet, so the next getRowCount call
         * queries the manager.
         */
        private int _rowCount = -1;

        @Override
        public int getRowCount() {
            if (_rowCount < 0) {
                _rowCount = getPrinterManager().countPrinters(loadFilter());
            }
            return _rowCount;
        }

        /**
         * Passes the sort column's name (null when unsorted), the direction and the page window
         * straight to findPrinters. Resetting _rowCount makes the next getRowCount recount with
         * the current filter, so a changed quick-find value is reflected in the paging.
         */
        public Iterator<Printer> getCurrentPageRows(int startIndex, int maxResults,
                                                    @Nullable ITableColumn objSortColumn,
                                                    boolean sortDesc) {

            String orderOn = objSortColumn == null ? null : objSortColumn.getColumnName();
            _rowCount = -1;
            return getPrinterManager()
                    .findPrinters(loadFilter(), orderOn, sortDesc, startIndex, maxResults)
                    .iterator();
        }
    }

}
