/*
 * A two-option true/false selection model with labels supplied by the caller, where
 * setFalseComesFirst decides which option is listed first.
 */
package biz.brarorex.pcng.web.util;

import org.apache.tapestry.form.IPropertySelectionModel;

public class NamedBooleanPropertySelectionModel implements IPropertySelectionModel {

	private final String _falseMessage;
	private final String _trueMessage;
	private boolean _falseComesFirst;
	
	public NamedBooleanPropertySelectionModel(String falseMessage, String trueMessage) {
		_falseMessage = falseMessage;
		_trueMessage = trueMessage;
		_falseComesFirst = true;
	}

	public void setFalseComesFirst(boolean falseComesFirst) {
		_falseComesFirst = falseComesFirst;
	}

	@Override
	public String getLabel(int index) {
		return (Boolean)getOption(index) ? _trueMessage : _falseMessage;
	}

	@Override
	public Object getOption(int index) {
		// With the default ordering, index 0 is false and index 1 is true. Any index other than 0
		// returns the second option.
		if(index == 0) {
			return !_falseComesFirst;
		}

		return _falseComesFirst;
	}

	@Override
	public int getOptionCount() {
		return 2;
	}

	@Override
	public String getValue(int index) {
		return getOption(index).toString();
	}

	@Override
	public Object translateValue(String value) {
		// Only a case-insensitive true parses to true; any other text, including null, yields
		// false.
		return Boolean.valueOf(value);
	}
}
