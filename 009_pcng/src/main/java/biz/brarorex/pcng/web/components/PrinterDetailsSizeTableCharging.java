/*
 * Edits a print cost model that charges by paper size, creating a new PaperSizeTablePrintCostModel
 * when one is needed. validate walks every per-size row plus the default row, skips disabled rows,
 * and warns wherever a grayscale price exceeds the color one or a duplex price exceeds the simplex
 * one. If any such warning was added, a single header message is inserted at the front of the
 * page's warning list. The other methods feed the paper-size dropdown and the alias labels.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class PrinterDetailsSizeTableCharging extends
		BasePrintCostModelComponent {

	@Override
	protected PrintCostModel createNewCostModel() {
		return new PaperSizeTablePrintCostModel();
	}

	@Override
	public void validate(ValidationDelegate validationDelegate) {

		// A copy of the map values, so the default row can be appended without changing the model.
		List<PaperSizeTablePrintCostModel.PaperSizeCostSettings> costList = Lists
				.newArrayList(getPaperSizeTablePrintCostModel()
						.getPaperSizeCostSettings().values());
		costList.add(getPaperSizeTablePrintCostModel()
				.getDefaultCostSettings());

		// Counting first means the header appears only when these checks add warnings, not because
		// of warnings added earlier.
		int warningsBefore = getPaperCutPage().getWarningMessages().size();

		for (PaperSizeTablePrintCostModel.PaperSizeCostSettings costs : costList) {
			if (!costs.isEnabled()) {
				continue;
			}

			PaperSizeEnum size = costs.getPaperSize();
			// The default row has no paper size, so its warnings are labelled with the "default"
			// message.
			String paperSizeName = (size == null) ? getMessage("default")
					: size.getDisplayName();

			// For example, grayscale at 0.10 and color at 0.08 for one size adds a warning naming
			// both columns and the size; equal prices add none.
			if (costs.getGrayscaleSimplex() > costs.getColorSimplex()) {
				getPaperCutPage().addWarningMessage(
						format("warn-x-larger-than-y",
								getMessage("grayscale"), paperSizeName,
								getMessage("color")));
			}

			if (costs.getGrayscaleDuplex() > costs.getColorDuplex()) {
				getPaperCutPage().addWarningMessage(
						format("warn-x-larger-than-y",
								getMessage("grayscale-duplex"), paperSizeName,
								getMessage("color-duplex")));
			}

			if (costs.getColorDuplex() > costs.getColorSimplex()) {
				getPaperCutPage().addWarningMessage(
						format("warn-x-larger-than-y",
								getMessage("color-duplex"), paperSizeName,
								getMessage("color")));
			}

			if (costs.getGrayscaleDuplex() > costs.getGrayscaleSimplex()) {
				getPaperCutPage().addWarningMessage(
						format("warn-x-larger-than-y",
								getMessage("grayscale-duplex"), paperSizeName,
								getMessage("grayscale")));
			}
		}

		// Now prepend a single message to all other warnings
		if (getPaperCutPage().getWarningMessages().size() > warningsBefore) {
			// Only when this component added cost warnings, and inserts the header at index 0
			// exactly once.
			getPaperCutPage().getWarningMessages().add(0,
					getMessage("warn-please-review-costs"));
		}
	}

	/**
	 * Only the first alias is shown: a size whose aliases start with X yields "(X)", and a size
	 * with no aliases yields "".
	 */
	public String getPaperSizeAliases(PaperSizeEnum size) {
		if (size == null || size.getNameAliases() == null
				|| size.getNameAliases().length == 0) {
			return "";
		}
		return String.format("(%s)", size.getNameAliases()[0]);
	}

	public IPropertySelectionModel getPaperSizeModel() {
		return new PaperSizePropertySelectionModel(Locale.getDefault(), false,
				true);
	}

	private PaperSizeTablePrintCostModel getPaperSizeTablePrintCostModel() {
		// The cast relies on the component's cost model being a paper-size table model, such as
		// the one createNewCostModel returns.
		return (PaperSizeTablePrintCostModel) getCostModel();
	}
}
