/*
 * Supplies the paper size choices for a Tapestry selection list. It can repeat the locale's common
 * sizes at the top, followed by a separator row, before the full enum list. The list is fixed at
 * construction, and the separator is stored as a null entry that each accessor handles separately.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

public class PaperSizePropertySelectionModel implements IPropertySelectionModel {
	private static final String SEPARATOR_LABEL = "----------------";
	private final List<PaperSizeEnum> _paperSizes;

	public PaperSizePropertySelectionModel(Locale locale, boolean includeCustomSize, boolean duplicateCommonSizesAtTop) {
		List<PaperSizeEnum> paperSizes = Lists.newArrayList();

		// With duplication on, common sizes appear twice: once at the top and again in the full
		// list below the separator.
		if (duplicateCommonSizesAtTop) {
			List<PaperSizeEnum> commonSizes = Lists.newArrayList(PaperSizeEnum.getCommonSizesFor(locale));
			paperSizes.addAll(0, commonSizes);

			// Add a separator entry (shown as SEPARATOR_LABEL)
			paperSizes.add(null);
		}

		// Add in the rest of the PaperSize enums
		paperSizes.addAll(PaperSizeEnum.getEnumList());

		if (!includeCustomSize) {
			paperSizes.remove(PaperSizeEnum.CUSTOM);
		}

		_paperSizes = Collections.unmodifiableList(paperSizes);
	}

	@Override
	public int getOptionCount() {
		return _paperSizes.size();
	}

	@Override
	public Object getOption(int index) {
		PaperSizeEnum size = _paperSizes.get(index);
		// The separator row maps to the first entry rather than to null.
		if (size == null) {
			return _paperSizes.get(0);
		} else {
			return _paperSizes.get(index);
		}
	}

	@Override
	public String getLabel(int index) {
		PaperSizeEnum size = _paperSizes.get(index);
		if (size == null) {
			return PaperSizePropertySelectionModel.SEPARATOR_LABEL;
		} else {
			return size.getDisplayName();
		}
	}

	@Override
	public String getValue(int index) {
		PaperSizeEnum size = _paperSizes.get(index);
		// The separator's value is the empty string, and its label is the dashes constant.
		if (size == null) {
			return "";
		} else {
			return size.getName();
		}
	}

	@Override
	public Object translateValue(String value) {
		return PaperSizeEnum.getEnum(value);
	}

}
