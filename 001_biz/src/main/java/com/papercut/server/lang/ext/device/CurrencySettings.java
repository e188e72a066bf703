package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Currency formatting settings for devices. Balances and cost settings keep separate decimal counts, so costs can be
 * shown to a different precision from balances.
 */
public final class CurrencySettings {
    private final String _currencySymbol;
    private final boolean _currencySymbolAtStart;
    private final String _decimalSymbol;
    private final int _balanceDecimals;
    private final int _costSettingDecimals;

    public CurrencySettings(String currencySymbol, boolean currencySymbolAtStart, String decimalSymbol,
            int balanceDecimals, int costSettingDecimals) {
        _currencySymbol = currencySymbol;
        _currencySymbolAtStart = currencySymbolAtStart;
        _decimalSymbol = decimalSymbol;
        _balanceDecimals = balanceDecimals;
        _costSettingDecimals = costSettingDecimals;
    }

    public int getBalanceDecimals() {
        return _balanceDecimals;
    }

    public int getCostSettingDecimals() {
        return _costSettingDecimals;
    }

    public String getCurrencySymbol() {
        return _currencySymbol;
    }

    /**
     * @return true if the currency symbol goes before the amount, false if after it.
     */
    public boolean isCurrencySymbolAtStart() {
        return _currencySymbolAtStart;
    }

    public String getDecimalSymbol() {
        return _decimalSymbol;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
