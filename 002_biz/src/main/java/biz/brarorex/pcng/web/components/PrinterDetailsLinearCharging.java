/*
 * Editing component for charging by length. It supplies a new LinearPrintCostModel through
 * createNewCostModel and offers the length units to choose from.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.LinearPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostUnitEnum;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class PrinterDetailsLinearCharging extends BasePrintCostModelComponent implements PageRenderListener {

	@Override
	protected PrintCostModel createNewCostModel() {
		return new LinearPrintCostModel();
	}

	/**
	 * The order depends on the JVM default locale's country: for the US, feet come first,
	 * otherwise metres. The labels are localized with the component's getLocale(), not the JVM
	 * default.
	 */
	public IPropertySelectionModel getLengthUnitModel() {
		List<LocalizedEnum> l = Lists.newArrayList();

		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
			l.add(PrintCostUnitEnum.PER_FOOT);
			l.add(PrintCostUnitEnum.PER_METRE);
		} else {
			l.add(PrintCostUnitEnum.PER_METRE);
			l.add(PrintCostUnitEnum.PER_FOOT);
		}

		return new LocalizedEnumPropertySelectionModel(l, getLocale());
	}
}
