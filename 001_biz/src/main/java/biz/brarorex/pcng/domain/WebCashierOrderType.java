/*
 * Defines the two order kinds, PURCHASE and DEPOSIT, as localized enum constants. Each static
 * lookup passes this class to LocalizedEnum, so it is keyed by this type.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebCashierOrderType extends LocalizedEnum {

    public static final WebCashierOrderType PURCHASE = new WebCashierOrderType("PURCHASE");
    public static final WebCashierOrderType DEPOSIT = new WebCashierOrderType("DEPOSIT");
    private static final long serialVersionUID = 6396974901185233589L;

    /**
     * Because the constructor is protected, code outside this package can create further codes
     * only through a subclass.
     */
    protected WebCashierOrderType(String code) {
        super(code);
    }

    public static WebCashierOrderType getEnum(String code) {
        return (WebCashierOrderType) getEnum(WebCashierOrderType.class, code);
    }

    public static Map<String, WebCashierOrderType> getEnumMap() {
        return getEnumMap(WebCashierOrderType.class);
    }

    public static List<WebCashierOrderType> getEnumList() {
        return getEnumList(WebCashierOrderType.class);
    }

    public static Iterator<WebCashierOrderType> iterator() {
        return iterator(WebCashierOrderType.class);
    }

}
