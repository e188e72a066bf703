/*
 * Supplies the values a Tapestry table shows for enabled, non-template printers: page cost,
 * discounts, caption, and HTML fragments for info and cost popups chosen by each printer's charge
 * type. Rows come through the inner table model. It builds a filter from the quick-find text and
 * device type on every call and asks the printer manager for either a count or one page of
 * printers. The row count is cached until the next page fetch clears it.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.service.PrinterManager;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public abstract class PrinterRatesTable extends BaseComponent {
    // Abstract methods
    abstract public String getQuickFindPrinter();

    public abstract String getOnlyOfType();

    public abstract PrinterManager getPrinterManager();

    /**
     * Created on first use by getTableModel and then reused for the life of this component
     * instance; nothing here resets it.
     */
    @Nullable private PrinterCostTableModel _tableModel;

    public PrinterRatesTable() {
    }

    /**
     * SIZE_TABLE and SIZE_DETAILED prices vary by paper size and are shown through
     * getPageCostInfoText, so they get an empty string here; every other charge type gets the cost
     * model's single page-cost display.
     */
    public String getPrinterPageCost(Printer printer) {
        if (printer.getChargeType() != PrinterChargeTypeEnum.SIZE_TABLE && printer.getChargeType() != PrinterChargeTypeEnum.SIZE_DETAILED) {
            return printer.getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
        }
        return "";
    }

    /**
     * A new filter is built on every call, so each count or page request reads the current
     * quick-find text and device type.
     */
    protected PrinterFilter loadFilter() {
        final PrinterFilter f = new PrinterFilter();
        f.setDisabled(false);
        f.setIncludeTemplate(false);
        f.setDeviceTypeStr(getOnlyOfType());
        f.setLikeName(getQuickFindPrinter());
        return f;
    }

    /**
     * Hidden only when the location is blank and the release mode is DISABLED, which is exactly
     * when getPrinterInfoText would return an empty list.
     */
    public boolean isShowPrinterPopup(Printer p) {
        if (StringUtils.isBlank(p.getLocation()) && p.getReleaseStationMode() == ReleaseMode.DISABLED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Example: a STANDARD-release printer with location "Room 4" yields a list with two items. A
     * MANAGER_ONLY printer with a blank location yields one item. Blank messages are dropped, so
     * the result can be just "<ul></ul>".
     */
    public String getPrinterInfoText(Printer p) {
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
     * Mirrors getPageCostInfoText. SIMPLE, AREA and SIZE_LENGTH get no table there. A
     * SIZE_CATEGORY model with both surpluses zero gets a table with an empty body. All of these
     * return false so no empty popup is offered.
     */
    public boolean isShowPageCostPopup(Printer p) {
        final PrinterChargeTypeEnum ct = p.getChargeType();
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
            final PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) p.getCostModel();
            if (cm.getLargeSurplus() == 0 && cm.getVeryLargeSurplus() == 0) {
                return false;
            }
        }

        return true;
    }

    public String getPrinterCaption(final Printer p) {
        final String s = p.getDisplayableName(getLocale());
        // Both the regex and its replacement need escaping, so this doubles every backslash: a
        // name like "HQ\Print" becomes "HQ\\Print".
        return s.replaceAll("\\\\", "\\\\\\\\");
    }

    public String getGrayscaleDiscount(Printer p) {
        return getCreditUtilities().formatGrayscaleDiscount(p, getLocale());
    }

    public String getDuplexDiscount(Printer p) {
        return getCreditUtilities().formatDuplexDiscount(p, getLocale());
    }

    public String getPageCostInfoText(Printer p) {
        // These three charge types have no per-size breakdown, so no table markup is returned at
        // all.
        if (p.getChargeType() == PrinterChargeTypeEnum.SIMPLE || p.getChargeType() == PrinterChargeTypeEnum.AREA || p.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<table width=\"100%\">");

        if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_TABLE) {
            final PaperSizeTablePrintCostModel cm = (PaperSizeTablePrintCostModel) p.getCostModel();

            sb.append("<thead>");
            sb.append("<tr>");
            sb.append("<th>").append(getMessage("size")).append("</th>");
            sb.append("<th>").append(getMessage("color")).append("</th>");
            sb.append("<th>").append(getMessage("grayscale")).append("</th>");
            sb.append("<th>").append(getMessage("color-duplex")).append("</th>");
            sb.append("<th>").append(getMessage("grayscale-duplex")).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");

            sb.append("<tbody>");
            // Rows follow the iteration order of the settings map. Entries with no paper size, or
            // that are disabled, are skipped. A final "default" row shows the fallback costs.
            for (PaperSizeTablePrintCostModel.PaperSizeCostSettings costs : cm.getPaperSizeCostSettings().values()) {
                PaperSizeEnum paperSize = costs.getPaperSize();
                if (paperSize == null || !costs.isEnabled()) {
                    continue;
                }

                sb.append("<tr>");
                // appendCell drops a blank value instead of writing an empty cell, so a blank
                // formatted cost would shift the later cells of the row left under the wrong
                // headers.
                appendCell(sb, paperSize.getDisplayName());
                appendCell(sb, formatCost(costs.getColorSimplex()));
                appendCell(sb, formatCost(costs.getGrayscaleSimplex()));
                appendCell(sb, formatCost(costs.getColorDuplex()));
                appendCell(sb, formatCost(costs.getGrayscaleDuplex()));
                sb.append("</tr>");
            }

            sb.append("<tr>");
            appendCell(sb, getMessage("default"));
            appendCell(sb, formatCost(cm.getDefaultCostSettings().getColorSimplex()));
            appendCell(sb, formatCost(cm.getDefaultCostSettings().getGrayscaleSimplex()));
            appendCell(sb, formatCost(cm.getDefaultCostSettings().getColorDuplex()));
            appendCell(sb, formatCost(cm.getDefaultCostSettings().getGrayscaleDuplex()));
            sb.append("</tr>");
            sb.append("</tbody>");

        } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
            final PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) p.getCostModel();

            sb.append("<tbody>");
            // Each surplus row appears only when its amount is non-zero. Percent types use the
            // percent-more or percent-less message. Any other type is shown as a formatted cost
            // followed by the type's localized name.
            if (cm.getLargeSurplus() != 0) {
                sb.append("<tr>");
                sb.append("<th>");
                sb.append(getMessage("large-paper-surplus"));
                sb.append("</th>");
                sb.append("<td>");
                if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
                    sb.append(format("percent-more", formatAsPercentage(cm.getLargeSurplus())));
                } else if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                    sb.append(format("percent-less", formatAsPercentage(cm.getLargeSurplus())));
                } else {
                    sb.append(formatCost(cm.getLargeSurplus()) + " " + cm.getLargeSurplusType().getLocalizedName(getLocale()));
                }
                sb.append("</td>");
                sb.append("</tr>");
            }

            // Same layout as the large-paper row above, applied to the very-large surplus and its
            // own type.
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
                    sb.append(formatCost(cm.getVeryLargeSurplus()) + " " + cm.getVeryLargeSurplusType().getLocalizedName(getLocale()));
                }
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody>");
        } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
            final PaperSizeIndividualPrintCostModel cm = (PaperSizeIndividualPrintCostModel) p.getCostModel();

            sb.append("<thead>");
            sb.append("<tr>");
            sb.append("<th>").append(getMessage("size")).append("</th>");
            sb.append("<th>").append(getMessage("grayscale-cost")).append("</th>");
            sb.append("<th>").append(getMessage("color-cost")).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");

            sb.append("<tbody>");
            // Only sizes that do not use the default get their own row. The closing "other" row
            // gives the default costs for all remaining sizes. Columns here are grayscale then
            // color, unlike the SIZE_TABLE layout.
            for (Map.Entry<String, PaperSizeIndividualPrintCostModel.PaperSizeCostSetting> e : cm.getPaperSizeCostSettings().entrySet()) {
                if (!e.getValue().isUseDefault()) {
                    sb.append("<tr>");
                    appendCell(sb, e.getValue().getPaperSize().getDisplayName());
                    appendCell(sb, formatCost(e.getValue().getGrayScaleCost()));
                    appendCell(sb, formatCost(e.getValue().getColorCost()));
                    sb.append("</tr>");
                }
            }

            sb.append("<tr>");
            appendCell(sb, getMessage("other"));
            appendCell(sb, formatCost(cm.getDefaultGrayScaleCost()));
            appendCell(sb, formatCost(cm.getDefaultColorCost()));
            sb.append("</tr>");
            sb.append("</tbody>");
        }

        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Blank items are skipped so missing messages or locations leave no empty list entries.
     */
    private void appendListItem(StringBuffer sb, String item) {
        if (StringUtils.isNotBlank(item)) {
            sb.append("<li>").append(item).append("</li>");
        }
    }

    private void appendCell(StringBuffer sb, String cell) {
        if (StringUtils.isNotBlank(cell)) {
            sb.append("<td>").append(cell).append("</td>");
        }
    }

    public PrinterCostTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new PrinterCostTableModel();
        }
        return _tableModel;
    }

    /**
     * Paging model for the table. It holds no printer data, only a cached count, and sends every
     * query to the printer manager with a freshly built filter.
     */
    protected class PrinterCostTableModel implements IBasicTableModel {
        /**
         * -1 means not yet counted; any negative value makes getRowCount query the manager.
         */
        private int _rowCount = -1;

        public PrinterCostTableModel() {
        }

        public int getRowCount() {
            if (_rowCount < 0) {
                _rowCount = getPrinterManager().countPrinters(loadFilter());
            }

            return _rowCount;
        }

        /**
         * The sorted column's name becomes the ordering key, or null when the table has no sort
         * column.
         */
        public Iterator<Printer> getCurrentPageRows(int startIndex, int maxResults, ITableColumn objSortColumn, boolean sortDesc) {
            String orderOn = objSortColumn == null ? null : objSortColumn.getColumnName();

            // Clearing the count here means the next getRowCount after any page fetch queries
            // again, so the total reflects changed filter input or printers since the last count.
            _rowCount = -1; // force re-count on next getRowCount

            return getPrinterManager().findPrinters(loadFilter(), orderOn, sortDesc, startIndex, maxResults).iterator();
        }
    }
}
