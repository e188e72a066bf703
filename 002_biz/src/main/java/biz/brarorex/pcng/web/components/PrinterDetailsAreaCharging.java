/*
 * Editing component for charging by paper area. It supplies a new PaperAreaPrintCostModel through
 * createNewCostModel and offers the area units to choose from.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PaperAreaPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostUnitEnum;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class PrinterDetailsAreaCharging extends BasePrintCostModelComponent implements PageRenderListener {

	@Override
	protected PrintCostModel createNewCostModel() {
		return new PaperAreaPrintCostModel();
	}

	/**
	 * The order depends on the JVM default locale's country: for the US, square foot comes first,
	 * otherwise square metre. The labels are localized with the component's own getLocale(), which
	 * can differ from the JVM default.
	 */
	public IPropertySelectionModel getAreaUnitModel() {
		List<LocalizedEnum> l = Lists.newArrayList();

		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
			l.add(PrintCostUnitEnum.PER_SQUARE_FOOT);
			l.add(PrintCostUnitEnum.PER_SQUARE_METRE);
		} else {
			l.add(PrintCostUnitEnum.PER_SQUARE_METRE);
			l.add(PrintCostUnitEnum.PER_SQUARE_FOOT);
		}

		return new LocalizedEnumPropertySelectionModel(l, getLocale());
	}
}
