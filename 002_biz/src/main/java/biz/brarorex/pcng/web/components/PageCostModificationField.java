/*
 * A form field, used inside a Tapestry form, for entering a page-cost modification amount. It
 * works as either a discount or an increase, and either a fixed credit amount or a percentage.
 * When the page renders, it wraps its body in the form validation delegate's prefix and suffix.
 * When a submitted form is rewound, the body's binding stores the typed text through setValueText;
 * after the body is processed, that text is converted by the validator chosen for the current type
 * and written back through setValue. The discount and increase selection models are built on first
 * use and kept on the instance.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.CreditValidator;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PercentValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.Form;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.IValidator;
import org.apache.tapestry.valid.ValidatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageCostModificationField extends BaseComponent implements IFormComponent {

	private static final Logger logger = LoggerFactory.getLogger(PageCostModificationField.class);

	private final static CreditValidator CREDIT_VALIDATOR = new CreditValidator();
	/**
	 * No maximum is set on this one, so increases can be any percentage.
	 */
	private final static PercentValidator PERCENT_VALIDATOR;
	/**
	 * This one keeps PercentValidator's own default bounds; getValidator uses it for percentage
	 * discounts.
	 */
	private final static PercentValidator PERCENT_VALIDATOR_MAX_100;

	static {
		// Credit amounts below zero are rejected.
		CREDIT_VALIDATOR.setMinimum(Double.valueOf(0));
		PERCENT_VALIDATOR = new PercentValidator();
		PERCENT_VALIDATOR.setMaximum(null); // no max range for increases
		PERCENT_VALIDATOR_MAX_100 = new PercentValidator();
	}

	private IPropertySelectionModel _discountModTypeModel;
    private IPropertySelectionModel _surplusModTypeModel;

    /**
     * Holds the submitted text between setValueText and its parsing later in the same rewind of
     * renderComponent.
     */
    private String _valueText;

    public abstract double getValue();

    public abstract void setValue(double value);

    public abstract PrintCostModificationTypeEnum getModificationType();

    public abstract void setForm(IForm form);

    public abstract String getDiscountOrIncrease();

	/**
	 * Null, blank or any text whose first character after trimming is 'i' in either case counts as
	 * an increase. For example, " Increase " gives "increase" and true, "discount" gives false,
	 * and null gives "" and true.
	 */
	private boolean isIncrease() {
	    String discOrInc = StringUtils.trimToEmpty(getDiscountOrIncrease()).toLowerCase();
	    if (!StringUtils.isEmpty(discOrInc) && discOrInc.charAt(0) != 'i') {
	        return false;
	    }
	    return true;
	}

	private IValidationDelegate getDelegate() {
		IForm form = getForm();

		if (form == null)
			throw new ApplicationRuntimeException("This component must be contained within a form.");

		IValidationDelegate delegate = form.getDelegate();

		if (delegate == null)
			throw new ApplicationRuntimeException("No Validation delegate has been specified on the form: " + form);

		return delegate;
	}

	/**
	 * Reads getForm() directly, so it relies on renderComponent having called setForm first. If
	 * the field is in error, the raw submitted text is shown again so the user sees what they
	 * typed rather than the last good value.
	 */
	public String getValueText() {
		IValidationDelegate delegate = getForm().getDelegate();
		delegate.setFormComponent(this);
		if (delegate.isInError()) {
			return delegate.getFieldInputValue();
		}
		_valueText = getValidator().toString(this, getValue());
		return _valueText;
	}

	public void setValueText(String valueText) {
	    logger.debug("set value text");
		// Only stores the text, passed through Formatter.stripNonNumeric; validation and setValue
		// happen afterwards in renderComponent.
		_valueText = Formatter.stripNonNumeric(valueText);
	}

    /**
     * Percentage with increase uses the unbounded percent validator, and percentage with discount
     * uses the bounded one. Any type that is not percentage based uses the credit validator with
     * minimum 0.
     */
    public IValidator getValidator() {
        if (getModificationType().isPercentageBased()) {
            if (isIncrease()) {
                return PERCENT_VALIDATOR;
            }
            return PERCENT_VALIDATOR_MAX_100;
        }
        return CREDIT_VALIDATOR;
    }

    public IPropertySelectionModel getCostModificationModel() {
        // Offers only the types that match the direction, so a discount field cannot pick an
        // extra-charge type.
        return isIncrease() ?
                getIncreaseModificationModel() :
                getDiscountModificationModel();
    }

    public IPropertySelectionModel getDiscountModificationModel() {
        if (_discountModTypeModel == null) {
            PrintCostModificationTypeEnum[] enumArray = {
                    PrintCostModificationTypeEnum.LESS_PER_PAGE,
                    PrintCostModificationTypeEnum.PERCENT_LESS
            };
            _discountModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
        }
        return _discountModTypeModel;
    }

    public IPropertySelectionModel getIncreaseModificationModel() {
        if (_surplusModTypeModel == null) {
            PrintCostModificationTypeEnum[] enumArray = {
                    PrintCostModificationTypeEnum.EXTRA_PER_PAGE,
                    PrintCostModificationTypeEnum.PERCENT_EXTRA
            };
            _surplusModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
        }
        return _surplusModTypeModel;
    }

    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Name and form are set before anything else because getDelegate, getValueText and the
		// delegate calls below all depend on the form being known.
		IForm form = Form.get(cycle);
		if (form == null)
			throw new ApplicationRuntimeException("This component must be contained within a form.");

		String name = form.getElementId(this);
		setName(name);
		setForm(form);

//		CHECKSTYLE:OFF
		IValidationDelegate delegate = getDelegate();

		boolean rendering = !cycle.isRewinding();
		if (rendering) {
			delegate.setFormComponent(this);
			delegate.writePrefix(writer, cycle, this, null);
		}

		// On rewind, processing the body is what calls setValueText, so _valueText is only ready
		// after this line.
		super.renderComponent(writer, cycle);

		if (!rendering) {
			delegate = getDelegate();
			delegate.setFormComponent(this);
			// The raw text is recorded before parsing so that, if parsing fails, getValueText can
			// show it again.
			delegate.recordFieldInputValue(_valueText);
			try {
				Double value = (Double) getValidator().toObject(this, _valueText);
				// A null result from the validator is stored as 0.0.
				if (value == null)
					setValue(0.0);
				else
					setValue(value.doubleValue());
			} catch (ValidatorException ve) {
				// On failure the bound value is left unchanged and the error is attached to this
				// field through the delegate.
				delegate.record(ve);
			}
		}

		if (rendering) {
			delegate.setFormComponent(this);
			delegate.writeSuffix(writer, cycle, this, null);
		}
//		CHECKSTYLE:ON
	}

}
