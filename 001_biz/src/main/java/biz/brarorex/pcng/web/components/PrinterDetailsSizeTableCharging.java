/*
 * Edits a charging model where each paper size can have its own grayscale and colour prices, plus
 * default settings. createNewCostModel supplies a PaperSizeTablePrintCostModel, and the other
 * methods read the current model through a cast to that type. validate adds warnings for price
 * orderings that look inconsistent but does not reject them, and the remaining methods supply
 * labels and the paper size choices.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;

import com.google.common.collect.Lists;
import com.papercut.server.lang.PaperSizeEnum;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class PrinterDetailsSizeTableCharging extends BasePrintCostModelComponent {

    @Override
    protected PrintCostModel createNewCostModel() {
        return new PaperSizeTablePrintCostModel();
    }

    /**
     * Checks every enabled entry, the default settings included, for four orderings: grayscale
     * priced above colour for simplex and for duplex, and duplex priced above simplex for colour
     * and for grayscale. For example, grayscale simplex 0.10 with colour simplex 0.08 adds one
     * warning for that size.
     */
    @Override
    public void validate(ValidationDelegate validationDelegate) {

        List<PaperSizeTablePrintCostModel.PaperSizeCostSettings> costList =
                Lists.newArrayList(getPaperSizeTablePrintCostModel().getPaperSizeCostSettings().values());
        // The default settings are appended so that they are checked as well. They have no paper
        // size, so their warnings are labelled with the "default" message.
        costList.add(getPaperSizeTablePrintCostModel().getDefaultCostSettings());
        // The count taken before the checks shows afterwards whether this method added any
        // warnings.
        int warningsBefore = getPaperCutPage().getWarningMessages().size();

        for (PaperSizeTablePrintCostModel.PaperSizeCostSettings costs : costList) {

            // Disabled entries are skipped, whatever prices they hold.
            if (!costs.isEnabled()) {
                continue;
            }

            PaperSizeEnum size = costs.getPaperSize();
            String paperSizeName = size == null ? getMessage("default") : size.getDisplayName();

            if (costs.getGrayscaleSimplex() > costs.getColorSimplex()) {
                getPaperCutPage()
                        .addWarningMessage(
                                format(
                                        "warn-x-larger-than-y",
                                        getMessage("grayscale"),
                                        paperSizeName,
                                        getMessage("color")));
            }

            if (costs.getGrayscaleDuplex() > costs.getColorDuplex()) {
                getPaperCutPage()
                        .addWarningMessage(
                                format(
                                        "warn-x-larger-than-y",
                                        getMessage("grayscale-duplex"),
                                        paperSizeName,
                                        getMessage("color-duplex")));
            }

            if (costs.getColorDuplex() > costs.getColorSimplex()) {
                getPaperCutPage()
                        .addWarningMessage(
                                format(
                                        "warn-x-larger-than-y",
                                        getMessage("color-duplex"),
                                        paperSizeName,
                                        getMessage("color")));
            }

            if (costs.getGrayscaleDuplex() > costs.getGrayscaleSimplex()) {
                getPaperCutPage()
                        .addWarningMessage(
                                format(
                                        "warn-x-larger-than-y",
                                        getMessage("grayscale-duplex"),
                                        paperSizeName,
                                        getMessage("grayscale")));
            }
        }

        // The heading is placed before every warning on the page, only when this method added one.
        if (getPaperCutPage().getWarningMessages().size() > warningsBefore) {
            getPaperCutPage().getWarningMessages().addFirst(getMessage("warn-please-review-costs"));
        }
    }

    /**
     * Returns the first alias in parentheses, for example aliases {"X","Y"} give "(X)". A null
     * size or a null or empty alias array gives "".
     */
    public String getPaperSizeAliases(PaperSizeEnum size) {
        if (size == null
                || size.getNameAliases() == null
                || size.getNameAliases().length == 0) {
            return "";
        }

        return String.format("(%s)", size.getNameAliases()[0]);
    }

    public IPropertySelectionModel getPaperSizeModel() {
        // A new model is built on each call and uses the JVM's default locale, not the page
        // locale.
        return new PaperSizePropertySelectionModel(Locale.getDefault(), false, true);
    }

    /**
     * Assumes the current cost model is a PaperSizeTablePrintCostModel, which is the type
     * createNewCostModel returns; any other type would throw a ClassCastException.
     */
    private PaperSizeTablePrintCostModel getPaperSizeTablePrintCostModel() {
        return (PaperSizeTablePrintCostModel) getCostModel();
    }
}
