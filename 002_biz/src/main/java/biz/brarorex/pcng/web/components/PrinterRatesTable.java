/*
 * Renders the printer rates listing: a paged table model fetches enabled, non-template printers
 * matching the quick-find text from the printer manager, and per-row helpers build captions,
 * discounts, page-cost text and popup HTML for each printer. The filter built by loadFilter drives
 * both the row count and the page query, so both use the same criteria. Popup content is built as
 * HTML strings, and each message or value is HTML-escaped before it goes into a list item or table
 * cell. The isShow... checks decide whether a popup has anything to show for a printer's charge
 * type.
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

  public abstract String getQuickFindPrinter();

  public abstract String getOnlyOfType();

  public abstract PrinterManager getPrinterManager();

  /**
   * Size-table and size-detailed printers return an empty string because their cost varies by
   * paper size; those costs appear in the per-size table from getPageCostInfoText. Other charge
   * types use the cost model's own display text.
   */
  @SuppressWarnings("ConstantConditions")
  public String getPrinterPageCost(final Printer printer) {
    if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_TABLE
        || printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
      return "";
    } else {
      return printer.getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
    }
  }

  /**
   * Builds a filter for enabled, non-template printers whose name matches the quick-find text;
   * both the row count and the page fetch call this, so they query the same set.
   */
  protected PrinterFilter loadFilter() {
    final PrinterFilter f = new PrinterFilter();
    f.setDisabled(Boolean.FALSE);
    f.setIncludeTemplate(Boolean.FALSE);
    f.setLikeName(this.getQuickFindPrinter());

    return f;
  }

  /**
   * A popup is shown when the printer has a non-blank location or a release station mode other
   * than DISABLED, which are the two kinds of content getPrinterInfoText looks at.
   */
  @SuppressWarnings("ConstantConditions")
  public boolean isShowPrinterPopup(final Printer p) {
    return (
        (!StringUtils.isBlank(p.getLocation())) || p.getReleaseStationMode() != ReleaseMode.DISABLED
    );
  }

  public String getPrinterInfoText(final Printer p) {
    final StringBuffer sb = new StringBuffer("<ul>");

    // Only STANDARD and MANAGER_ONLY add a release line; other modes add nothing. Blank items are
    // dropped by appendListItem, so the result can be just "<ul></ul>".
    if (p.getReleaseStationMode() == ReleaseMode.STANDARD) {
      this.appendListItem(sb, this.getMessage("user-release"));
    } else if (p.getReleaseStationMode() == ReleaseMode.MANAGER_ONLY) {
      this.appendListItem(sb, this.getMessage("manager-release"));
    }

    if (StringUtils.isNotBlank(p.getLocation())) {
      this.appendListItem(sb, this.format("location", p.getLocation()));
    }

    sb.append("</ul>");
    return sb.toString();
  }

  /**
   * Returns false for the simple, area and size-length types, for which getPageCostInfoText
   * returns an empty string. Size-category printers qualify only when at least one surplus is
   * non-zero, since only non-zero surpluses produce rows.
   */
  public boolean isShowPageCostPopup(final Printer p) {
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
      final PaperSizeCategoryPrintCostModel cm =
          (PaperSizeCategoryPrintCostModel) p.getCostModel();
      return (cm.getLargeSurplus() != 0.0 || cm.getVeryLargeSurplus() != 0.0);
    }

    return true;
  }

  @SuppressWarnings("ConstantConditions")
  public String getPrinterCaption(final Printer p) {
    // Doubles every backslash in the display name: the regex matches one backslash and the
    // replacement writes two, so "Lab\Printer" becomes "Lab\\Printer".
    return p.getLocalizedDisplayName(this.getLocale()).replaceAll("\\\\", "\\\\\\\\");
  }

  @SuppressWarnings("ConstantConditions")
  public String getGrayscaleDiscount(final Printer p) {
    return this.getCreditUtilities().formatGrayscaleDiscount(p, this.getLocale());
  }

  @SuppressWarnings("ConstantConditions")
  public String getDuplexDiscount(final Printer p) {
    return this.getCreditUtilities().formatDuplexDiscount(p, this.getLocale());
  }

  /**
   * Builds the popup HTML table for charge types with per-size pricing; the three flat types
   * return an empty string before any markup is written. Each branch casts the cost model to the
   * class for its charge type, so the charge type and the model class must agree.
   */
  public String getPageCostInfoText(final Printer p) {
    if (p.getChargeType() == PrinterChargeTypeEnum.SIMPLE) {
      return "";

    } else if (p.getChargeType() == PrinterChargeTypeEnum.AREA) {
      return "";

    } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
      return "";
    }

    final StringBuffer sb = new StringBuffer();
    sb.append("<table width=\"100%\">");

    if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_TABLE) {

      final PaperSizeTablePrintCostModel cm = (PaperSizeTablePrintCostModel) p.getCostModel();

      sb.append("<thead>");
      sb.append("<tr>");
      sb.append("<th>").append(this.getMessage("size")).append("</th>");
      sb.append("<th>").append(this.getMessage("color")).append("</th>");
      sb.append("<th>").append(this.getMessage("grayscale")).append("</th>");
      sb.append("<th>").append(this.getMessage("color-duplex")).append("</th>");
      sb.append("<th>").append(this.getMessage("grayscale-duplex")).append("</th>");
      sb.append("</tr>");
      sb.append("</thead>");

      sb.append("<tbody>");
      // One row per enabled setting with a known paper size, in the map's iteration order;
      // disabled or size-less entries are skipped, and the default row is added after them.
      for (final PaperSizeTablePrintCostModel.PaperSizeCostSettings costs
          : cm.getPaperSizeCostSettings().values()) {
        final PaperSizeEnum paperSize = costs.getPaperSize();
        if (paperSize != null && costs.isEnabled()) {
          sb.append("<tr>");
          this.appendCell(sb, paperSize.getDisplayName());
          this.appendCell(sb, this.formatCostSetting(costs.getColorSimplex()));
          this.appendCell(sb, this.formatCostSetting(costs.getGrayscaleSimplex()));
          this.appendCell(sb, this.formatCostSetting(costs.getColorDuplex()));
          this.appendCell(sb, this.formatCostSetting(costs.getGrayscaleDuplex()));
          sb.append("</tr>");
        }
      }

      // The 'Default' Cost Settings
      sb.append("<tr>");
      // The default row uses the same column order as the header: color, grayscale, color duplex,
      // grayscale duplex.
      this.appendCell(sb, this.getMessage("default"));
      this
          .appendCell(sb, this.formatCostSetting(cm.getDefaultCostSettings().getColorSimplex()));
      this.appendCell(
          sb,
          this.formatCostSetting(cm.getDefaultCostSettings().getGrayscaleSimplex())
      );
      this
          .appendCell(sb, this.formatCostSetting(cm.getDefaultCostSettings().getColorDuplex()));
      this.appendCell(
          sb,
          this.formatCostSetting(cm.getDefaultCostSettings().getGrayscaleDuplex())
      );
      sb.append("</tr>");

      sb.append("</tbody>");
    } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
      final PaperSizeCategoryPrintCostModel cm =
          (PaperSizeCategoryPrintCostModel) p.getCostModel();

      sb.append("<tbody>");
      // A zero surplus produces no row at all, which is why isShowPageCostPopup checks these same
      // two values.
      if (cm.getLargeSurplus() != 0.0) {
        sb.append("<tr>");
        sb.append("<th>");
        sb.append(this.getMessage("large-paper-surplus"));
        sb.append("</th>");
        sb.append("<td>");
        // Percent types show the amount through the "percent-more" or "percent-less" message with
        // percentage formatting; any other type shows the amount as a cost followed by the type's
        // localized name.
        if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
          sb.append(this.format("percent-more", this.formatAsPercentage(cm.getLargeSurplus())));
        } else if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
          sb.append(this.format("percent-less", this.formatAsPercentage(cm.getLargeSurplus())));
        } else {
          sb.append(this.formatCostSetting(cm.getLargeSurplus())).append(" ").append(
              cm.getLargeSurplusType().getLocalizedName(this.getLocale())
          );
        }
        sb.append("</td>");
        sb.append("</tr>");
      }

      if (cm.getVeryLargeSurplus() != 0.0) {
        sb.append("<tr>");
        sb.append("<th>");
        sb.append(this.getMessage("very-large-paper-surplus"));
        sb.append("</th>");
        sb.append("<td>");
        if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
          sb.append(
              this.format("percent-more", this.formatAsPercentage(cm.getVeryLargeSurplus()))
          );
        } else if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
          sb.append(
              this.format("percent-less", this.formatAsPercentage(cm.getVeryLargeSurplus()))
          );
        } else {
          sb.append(this.formatCostSetting(cm.getVeryLargeSurplus())).append(" ").append(
              cm.getVeryLargeSurplusType().getLocalizedName(this.getLocale())
          );
        }
        sb.append("</td>");
        sb.append("</tr>");
      }
      sb.append("</tbody>");
    } else if (p.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
      final PaperSizeIndividualPrintCostModel cm =
          (PaperSizeIndividualPrintCostModel) p.getCostModel();

      sb.append("<thead>");
      sb.append("<tr>");
      sb.append("<th>").append(this.getMessage("size")).append("</th>");
      sb.append("<th>").append(this.getMessage("grayscale-cost")).append("</th>");
      sb.append("<th>").append(this.getMessage("color-cost")).append("</th>");
      sb.append("</tr>");
      sb.append("</thead>");

      sb.append("<tbody>");
      // Only sizes that override the default get a row; sizes marked isUseDefault are covered by
      // the closing "other" row. Columns here run grayscale then color, unlike the size-table
      // layout.
      cm.getPaperSizeCostSettings().entrySet().stream()
          .filter(e -> !e.getValue().isUseDefault())
          .forEach(e -> {
            sb.append("<tr>");
            this.appendCell(
                sb,
                e.getValue().getPaperSize().getDisplayName()
            );
            this.appendCell(
                sb,
                this.formatCostSetting(e.getValue().getGrayScaleCost())
            );
            this.appendCell(
                sb,
                this.formatCostSetting(e.getValue().getColorCost())
            );
            sb.append("</tr>");
          });

      // The 'Default' Cost Settings
      sb.append("<tr>");
      this.appendCell(sb, this.getMessage("other"));
      this.appendCell(sb, this.formatCostSetting(cm.getDefaultGrayScaleCost()));
      this.appendCell(sb, this.formatCostSetting(cm.getDefaultColorCost()));
      sb.append("</tr>");
      sb.append("</tbody>");
    }
    sb.append("</table>");
    return sb.toString();
  }

  /**
   * Blank items are skipped, so an empty message leaves no empty bullet.
   */
  private void appendListItem(final StringBuffer sb, final String item) {
    if (StringUtils.isNotBlank(item)) {
      sb.append("<li>").append(StringEscapeUtils.escapeHtml(item)).append("</li>");
    }
  }

  /**
   * A blank value writes no cell at all, so that row ends up one cell short.
   */
  private void appendCell(final StringBuffer sb, final String cell) {
    if (StringUtils.isNotBlank(cell)) {
      sb.append("<td>").append(StringEscapeUtils.escapeHtml(cell)).append("</td>");
    }
  }

  /**
   * Created lazily by getTableModel and reused for the life of this component instance.
   */
  @Nullable private PrinterCostTableModel _tableModel;

  public PrinterCostTableModel getTableModel() {
    if (this._tableModel == null) {
      this._tableModel = new PrinterCostTableModel();
    }
    return this._tableModel;
  }

  protected class PrinterCostTableModel implements IBasicTableModel {

    /**
     * -1 means the count is not loaded yet; getRowCount queries the manager only then and caches
     * the result.
     */
    private int _rowCount = -1;

    @Override
    public int getRowCount() {
      if (this._rowCount < 0) {
        this._rowCount = PrinterRatesTable.this.getPrinterManager().countPrinters(
            PrinterRatesTable.this.loadFilter()
        );
      }
      return this._rowCount;
    }

    @SuppressWarnings("MagicNumber")
    public Iterator<Printer> getCurrentPageRows(
        final int startIndex, final int maxResults,
        @Nullable final ITableColumn objSortColumn, final boolean sortDesc
    ) {
      // Without a sort column a null order field is passed to the manager.
      final String orderOn = (objSortColumn == null) ? null : objSortColumn.getColumnName();
      // Resetting the cached count makes the next getRowCount query the manager again, so the
      // count is not carried over from an earlier fetch.
      this._rowCount = -1;
      return PrinterRatesTable.this.getPrinterManager().findPrinters(
          PrinterRatesTable.this.loadFilter(), orderOn, sortDesc, startIndex, maxResults
      ).iterator();
    }
  }
}
