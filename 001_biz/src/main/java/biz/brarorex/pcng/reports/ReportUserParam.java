/*
 * Pairs a report parameter definition with the value a user chose for it: the typed getters and
 * setters all read and write one shared untyped value, and the text, checkbox and date input
 * checks choose an input kind from the definition's data type.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

import javax.annotation.Nullable;

public class ReportUserParam {

    private ParamDefinition _param;
    @Nullable
    private Object _value;

    /**
     * Requires a non-null definition, because its default value is read at once to seed the value.
     */
    public ReportUserParam(ParamDefinition param) {
        this.setParam(param);
        setValue(param.getDefaultValue());
    }

    public ReportUserParam(ParamDefinition param, @Nullable Object value) {
        this.setParam(param);
        // A null value falls back to the definition's default, so passing null behaves like the
        // one-argument constructor.
        setValue(value == null ? param.getDefaultValue() : value);
    }

    public ParamDefinition getParam() {
        return _param;
    }

    public void setParam(ParamDefinition param) {
        this._param = param;
    }

    @Nullable
    public Object getValue() {
        return _value;
    }

    public void setValue(@Nullable Object value) {
        this._value = value;
    }

    public String getStringValue() {
        // Casts without checking, so a value stored through setBooleanValue or setDateValue makes
        // this throw ClassCastException.
        return (String) _value;
    }

    public void setStringValue(String value) {
        this._value = value;
    }

    public boolean getBooleanValue() {
        // A null value reads as false, and a value that is not a Boolean throws
        // ClassCastException.
        return _value != null && (Boolean) _value;
    }

    public void setBooleanValue(boolean value) {
        this._value = value;
    }

    public Date getDateValue() {
        return (Date) _value;
    }

    public void setDateValue(Date value) {
        this._value = value;
    }

    public void setDoubleValue(Double value) {
        this._value = value;
    }

    public Double getDoubleValue() {
        return (Double) _value;
    }

    public boolean isTextInput() {
        return getParam().getDataType() == String.class;
    }

    public boolean isCheckboxInput() {
        return getParam().getDataType() == Boolean.class;
    }

    public boolean isDateInput() {
        return getParam().getDataType() == Date.class;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("param", _param).append("value", _value).toString();
    }
}
