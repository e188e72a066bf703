/*
 * Editing component for charging by paper-size category; its own part is to supply a new
 * PaperSizeCategoryPrintCostModel through createNewCostModel.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;

import org.apache.tapestry.event.PageRenderListener;

public abstract class PrinterDetailsCategoryCharging extends BasePrintCostModelComponent implements PageRenderListener {

	@Override
	protected PrintCostModel createNewCostModel() {
		return new PaperSizeCategoryPrintCostModel();
	}

}
