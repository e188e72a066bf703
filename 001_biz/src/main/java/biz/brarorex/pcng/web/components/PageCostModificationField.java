package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.CreditValidator;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PercentValidator;

import java.util.Objects;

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

/**
 * PageCostModificationField defines the appropriate validator and selection
 * model based on the type of cost modification selected; discount vs. increase.
 */
public abstract class PageCostModificationField extends BaseComponent implements IFormComponent {
    private static final Logger logger = LoggerFactory.getLogger(PageCostModificationField.class);

    /**
     * These validators are shared by every instance, so they must never be reconfigured per
     * component.
     */
    private static final CreditValidator CREDIT_VALIDATOR;
    private static final PercentValidator PERCENT_VALIDATOR;
    private static final PercentValidator PERCENT_VALIDATOR_MAX_100;

    private IPropertySelectionModel _discountModTypeModel;

    private IPropertySelectionModel _surplusModTypeModel;

    // computed on the fly based on internal value
    private String _valueText;

    static {
        CREDIT_VALIDATOR = new CreditValidator();
        // Credit amounts cannot be negative. The direction comes from the modification type, not
        // from the sign.
        CREDIT_VALIDATOR.setMinimum(Double.valueOf(0));

        PERCENT_VALIDATOR = new PercentValidator();
        // Percentage increases have no upper limit. Discounts use PERCENT_VALIDATOR_MAX_100, which
        // keeps PercentValidator's default bounds.
        PERCENT_VALIDATOR.setMaximum(null);

        PERCENT_VALIDATOR_MAX_100 = new PercentValidator();
    }

    // bindings
    public abstract double getValue();

    public abstract void setValue(double d);

    public abstract PrintCostModificationTypeEnum getModificationType();

    public abstract void setForm(IForm form);

    // bindings
    /**
     * @return A String representing whether this costModification is a
     * "discount" or an "increase". Anything that does not look like a discount is considered
     * an increase.
     */
    public abstract String getDiscountOrIncrease();

    /**
     * Null, blank, or any text starting with 'i' in any case counts as an increase. Everything
     * else is a discount, e.g. "xyz".
     */
    private boolean isIncrease() {
        String discOrInc = StringUtils.trimToEmpty(getDiscountOrIncrease()).toLowerCase();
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
        IValidationDelegate delegate = getForm().getDelegate();
        delegate.setFormComponent(this);
        // After a failed conversion, the raw input is shown again instead of the stored value.
        if (delegate.isInError()) {
            return delegate.getFieldInputValue();
        }

        // computed on the fly based on internal value
        _valueText = getValidator().toString(this, Double.valueOf(getValue()));

        return _valueText;
    }

    public void setValueText(String valueText) {
        logger.debug("set value text");
        // The text is only stored here. Conversion to the double value happens on rewind in
        // renderComponent.
        _valueText = Formatter.stripNonNumeric(valueText);
    }

    public IValidator getValidator() {
        if (getModificationType().isPercentageBased()) {
            if (isIncrease()) {
                return PERCENT_VALIDATOR;
            } else {
                return PERCENT_VALIDATOR_MAX_100;
            }
        }

        return CREDIT_VALIDATOR;
    }

    public IPropertySelectionModel getCostModificationModel() {
        if (isIncrease()) {
            return getIncreaseModificationModel();
        } else {
            return getDiscountModificationModel();
        }
    }

    /**
     * The model is built once per instance and then reused.
     */
    public IPropertySelectionModel getDiscountModificationModel() {
        if (_discountModTypeModel == null) {
            PrintCostModificationTypeEnum[] enumArray = { PrintCostModificationTypeEnum.LESS_PER_PAGE,
                    PrintCostModificationTypeEnum.PERCENT_LESS };
            _discountModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
        }
        return _discountModTypeModel;
    }

    public IPropertySelectionModel getIncreaseModificationModel() {
        if (_surplusModTypeModel == null) {
            PrintCostModificationTypeEnum[] enumArray = { PrintCostModificationTypeEnum.EXTRA_PER_PAGE,
                    PrintCostModificationTypeEnum.PERCENT_EXTRA };
            _surplusModTypeModel = new EnumPropertySelectionModel(enumArray, getMessages());
        }
        return _surplusModTypeModel;
    }

    /**
     * We need to override the superclass renderComponent so that we can do some
     * clever stuff on the rewind. Essentially, on the rewind we need to read
     * the valueText and convert that through the validator to get the
     * appropriate value. If anything goes wrong in the conversion we don't want
     * to blow up, but instead just record the error on the delegate.
     */
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        IForm form = Form.get(cycle);
        if (form == null)
            throw new ApplicationRuntimeException("This component must be contained within a form.");

        String name = form.getElementId(this);
        this.setName(name);
        this.setForm(form);

        IValidationDelegate delegate = getDelegate();
        // Prefix and suffix decorations are written only when rendering, never on rewind.
        boolean rendering = !cycle.isRewinding();
        if (rendering) {
            delegate.setFormComponent(this);
            delegate.writePrefix(writer, cycle, this, null);
        }

        // The body is processed before the submitted text is converted on rewind.
        super.renderComponent(writer, cycle);
        if (rendering == false) {
            delegate = getDelegate();

            delegate.setFormComponent(this);
            // The raw text is kept so that a re-render after a conversion error can show what was
            // typed.
            delegate.recordFieldInputValue(_valueText);

            try {
                Double value = (Double) getValidator().toObject(this, _valueText);
                // Blank input that converts to null is stored as 0.
                setValue(Objects.requireNonNullElse(value, 0d));
            } catch (ValidatorException ve) {
                // A bad value is recorded on the delegate instead of thrown, and the previous
                // value is left unchanged.
                delegate.record(ve);
            }
        }

        if (rendering) {
            delegate.setFormComponent(this);
            delegate.writeSuffix(writer, cycle, this, null);
        }
    }
}
