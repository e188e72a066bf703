package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.CreditValidator;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PercentValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

/**
 * Must select one from a dropdown list then enter a numeric value in a text
 * field to the right.
 * 
 */
public abstract class PageCostModificationField extends BaseComponent implements IFormComponent {
	private static final Log logger = LogFactory.getLog(PageCostModificationField.class);

	private static final CreditValidator CREDIT_VALIDATOR;
	private static final PercentValidator PERCENT_VALIDATOR;
	private static final PercentValidator PERCENT_VALIDATOR_MAX_100;

	static {
		CREDIT_VALIDATOR = new CreditValidator();
		// Per-page credit amounts may not be negative.
		CREDIT_VALIDATOR.setMinimum(new Double(0));

		PERCENT_VALIDATOR = new PercentValidator();
		// A null maximum removes the upper bound, because percentage increases may exceed 100.
		PERCENT_VALIDATOR.setMaximum(null);

		// Keeps the validator's default maximum and is used for percentage discounts.
		PERCENT_VALIDATOR_MAX_100 = new PercentValidator();
	}

	private IPropertySelectionModel _discountModTypeModel;
	private IPropertySelectionModel _surplusModTypeModel;

	/**
	 * The value itself as a number. This value is updated when a form is
	 * submitted - see renderComponent().
	 */
	public abstract double getValue();

	public abstract void setValue(double value);

	/**
	 * The type of cost modification; percentage based types use a percent
	 * validator, the others a credit validator.
	 */
	public abstract PrintCostModificationTypeEnum getModificationType();

	/**
	 * Set to the enclosing form while rendering.
	 */
	public abstract void setForm(IForm form);

	public abstract String getDiscountOrIncrease();

	private boolean isIncrease() {
		String discOrInc = StringUtils.trimToEmpty(getDiscountOrIncrease()).toLowerCase();
		// A blank value, or any value starting with "i" in any case, counts as an increase. For
		// example, "" and "Increase" are increases and "discount" is not.
		return StringUtils.isEmpty(discOrInc) || discOrInc.charAt(0) == 'i';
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

	public String getValueText() {
		// Uses the form stored by renderComponent, so it is only valid while the component is
		// rendering.
		IValidationDelegate delegate = getForm().getDelegate();
		delegate.setFormComponent(this);
		if (delegate.isInError()) {
			// In error state, redisplay the text that was last entered
			return delegate.getFieldInputValue();
		}

		// if not in error, return our current value to be displayed
		_valueText = getValidator().toString(this, getValue());
		return _valueText;
	}

	/**
	 * our form text to be updated to.
	 */
	private String _valueText = null;

	public void setValueText(String valueText) {
		logger.debug("set value text");
		// Non-numeric characters are stripped before the text reaches the validator on rewind.
		_valueText = Formatter.stripNonNumeric(valueText);
	}

	/**
	 * Percentage based types use a percent validator (limited to 100 for
	 * discounts), the others the credit validator.
	 * 
	 * @return pcng validator
	 */
	public org.apache.tapestry.valid.IValidator getValidator() {
		IValidator val = null;
		if (getModificationType().isPercentageBased()) {
			if (isIncrease()) {
				val = PERCENT_VALIDATOR;
			} else {
				val = PERCENT_VALIDATOR_MAX_100;
			}
		} else {
			val = CREDIT_VALIDATOR;
		}

		return val;
	}

	public IPropertySelectionModel getCostModificationModel() {
		if (isIncrease()) {
			return getIncreaseModificationModel();
		} else {
			return getDiscountModificationModel();
		}

	}

	public IPropertySelectionModel getDiscountModificationModel() {
		// Built once per instance; each model offers only the two types for its direction.
		if (_discountModTypeModel == null) {
			PrintCostModificationTypeEnum[] enumArray = { PrintCostModificationTypeEnum.LESS_PER_PAGE,
					PrintCostModificationTypeEnum.PERCENT_LESS, };
			_discountModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
		}
		return _discountModTypeModel;
	}

	public IPropertySelectionModel getIncreaseModificationModel() {
		if (_surplusModTypeModel == null) {
			PrintCostModificationTypeEnum[] enumArray = { PrintCostModificationTypeEnum.EXTRA_PER_PAGE,
					PrintCostModificationTypeEnum.PERCENT_EXTRA, };
			_surplusModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
		}
		return _surplusModTypeModel;
	}

	@Override
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		final IForm form = Form.get(cycle);

		if (form == null)
			throw new ApplicationRuntimeException("This component must be contained within a form.");

		final String name = form.getElementId(this);
		// Name and form must be set before the delegate is used or the body renders, because the
		// form calls back for the name.
		setName(name);
		// form will call back for the name.
		setForm(form);
		IValidationDelegate delegate = getDelegate();
		// Rewinding means the form is being submitted rather than drawn.
		boolean rendering = !cycle.isRewinding();

		// if we're rendering, then have the prefix written
		if (rendering) {
			delegate.setFormComponent(this);
			delegate.writePrefix(writer, cycle, this, null);
		}

		// we let normal body rendering occur, as though we are an ordinary text
		// component
		super.renderComponent(writer, cycle);

		// if we're rewinding all body components updated themselves and the
		// current value represents what they are now
		if (!rendering) {
			// The delegate is fetched again after the body has rewound and updated itself.
			delegate = getDelegate();
			delegate.setFormComponent(this);
			// the delegate may need to know which value is currently stored in
			// the field
			delegate.recordFieldInputValue(_valueText);

			try {
				// Empty text converts to null, which is stored as 0. On a ValidatorException the
				// value is left unchanged, and the error lets getValueText redisplay the raw
				// input.
				Double value = (Double) getValidator().toObject(this, _valueText);
				if (value == null) {
					setValue(0.00d);
				} else {
					setValue(value.doubleValue());
				}
			} catch (ValidatorException ve) {
				delegate.record(ve);
			}
		}

		// The suffix is written only after the body, mirroring the prefix.
		if (rendering) {
			delegate.setFormComponent(this);
			delegate.writeSuffix(writer, cycle, this, null);
		}
	}

}
