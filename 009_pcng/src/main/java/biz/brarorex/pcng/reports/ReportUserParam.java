package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

/**
 * Represents a user entered report parameter and its value. Also useful to carry along a default value.
 * A collection object of this will be submitted to the report manager to run a report.
 */
public class ReportUserParam {
    private ParamDefinition _param;
    private Object _value;

    /**
     * Constructor.
     * Param value set to default.
     *
     * @param param - the defined param
     */
    public ReportUserParam(ParamDefinition param) {
        // The value starts as the definition's default. A null param throws here.
        setParam(param);
        setValue(param.getDefaultValue());
    }

    /**
     * Constructor.
     *
     * @param param - the report paramter
     * @param value - the value to set - null will set param to default
     */
    public ReportUserParam(ParamDefinition param, Object value) {
        setParam(param);
        setValue(null == value ? param.getDefaultValue() : value);      //if null passed then set default value
    }

    public ParamDefinition getParam() {
        return _param;
    }

    public void setParam(ParamDefinition param) {
        _param = param;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Use to pass a String value using the Object value.
     *
     * @return the String representation
     */
    public String getStringValue() {
        // Returns null when unset. Any stored non-String, such as a Boolean from setBooleanValue,
        // throws ClassCastException.
        return (String) _value;
    }

    public void setStringValue(String value) {
        _value = value;
    }

    /**
     * Use to pass a Boolean value using the Object value.
     *
     * @return the boolean value
     */
    public boolean getBooleanValue() {
        // Only this getter handles null itself: a missing value reads as false rather than
        // throwing.
        return null == _value ? false : ((Boolean) _value).booleanValue(); //auto unbox
    }

    public void setBooleanValue(boolean value) {
        _value = Boolean.valueOf(value);                                    //auto box
    }

    /**
     * Use to pass a Date value using the Object value.
     *
     * @return the Date representation
     */
    public Date getDateValue() {
        return (Date) _value;
    }

    public void setDateValue(Date value) {
        _value = value;
    }

    public void setDoubleValue(Double value) {
        _value = value;
    }

    /**
     * Use to pass a Double value using the Object value.
     *
     * @return the Double value
     */
    public Double getDoubleValue() {
        // Unlike getBooleanValue, null passes through as null. A non-Double value throws
        // ClassCastException.
        return (Double) _value;
    }

    public boolean isTextInput() {
        // The class match is exact, so only String.class counts as text input.
        if (getParam().getDataType() == String.class) {
            return true;
        }
        return false;
    }

    public boolean isCheckboxInput() {
        if (getParam().getDataType() == Boolean.class) {
            return true;
        }
        return false;
    }

    public boolean isDateInput() {
        // A parameter declared with a Date subclass is not a date input, because the classes must
        // be identical.
        if (getParam().getDataType() == Date.class) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("param", _param).append("value", _value).toString();
    }
}
