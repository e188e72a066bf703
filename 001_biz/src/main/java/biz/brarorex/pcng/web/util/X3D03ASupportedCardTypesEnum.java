/*
 * Defines a fixed set of card-type values as public static constants of a LocalizedEnum subclass.
 * Each constant is built from a four-character hexadecimal string that is handed to the superclass
 * constructor. The lookup, map, list and iteration methods all delegate to inherited helpers,
 * passing this class explicitly so the superclass works with this type. All 66 constants are
 * static fields created in declaration order when the class is initialized, so they exist before
 * any method here runs. getEnumList is static, while getEnum, getEnumMap and iterator need an
 * instance, such as one of the constants.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Values are instances of this class rather than a Java enum, so they cannot be used with
 * JavaEnumPropertySelectionModel, which takes Enum<?> elements.
 */
public class X3D03ASupportedCardTypesEnum extends LocalizedEnum {

    /**
     * The string given to each constructor is the value stored through the superclass. The same
     * kind of string is what getEnum passes to the inherited lookup. The field names only label
     * the constants in Java code and follow a numbering of their own, unrelated to the strings.
     * Renaming a field leaves lookups unchanged, while editing a string changes what a lookup by
     * that string finds.
     */
    public static final X3D03ASupportedCardTypesEnum Type00 = new X3D03ASupportedCardTypesEnum("0000");
    public static final X3D03ASupportedCardTypesEnum Type010 = new X3D03ASupportedCardTypesEnum("7F31");
    public static final X3D03ASupportedCardTypesEnum Type020 = new X3D03ASupportedCardTypesEnum("FA02");
    public static final X3D03ASupportedCardTypesEnum Type030 = new X3D03ASupportedCardTypesEnum("F602");
    public static final X3D03ASupportedCardTypesEnum Type040 = new X3D03ASupportedCardTypesEnum("FC02");
    public static final X3D03ASupportedCardTypesEnum Type050 = new X3D03ASupportedCardTypesEnum("E912");
    public static final X3D03ASupportedCardTypesEnum Type060 = new X3D03ASupportedCardTypesEnum("7A01");
    public static final X3D03ASupportedCardTypesEnum Type070 = new X3D03ASupportedCardTypesEnum("DF01");
    public static final X3D03ASupportedCardTypesEnum Type080 = new X3D03ASupportedCardTypesEnum("F401");
    public static final X3D03ASupportedCardTypesEnum Type090 = new X3D03ASupportedCardTypesEnum("7F01");
    public static final X3D03ASupportedCardTypesEnum Type100 = new X3D03ASupportedCardTypesEnum("FB11");
    public static final X3D03ASupportedCardTypesEnum Type110 = new X3D03ASupportedCardTypesEnum("F101");
    public static final X3D03ASupportedCardTypesEnum Type120 = new X3D03ASupportedCardTypesEnum("FB01");
    public static final X3D03ASupportedCardTypesEnum Type130 = new X3D03ASupportedCardTypesEnum("FB02");
    public static final X3D03ASupportedCardTypesEnum Type140 = new X3D03ASupportedCardTypesEnum("7E31");
    public static final X3D03ASupportedCardTypesEnum Type150 = new X3D03ASupportedCardTypesEnum("EA21");
    public static final X3D03ASupportedCardTypesEnum Type160 = new X3D03ASupportedCardTypesEnum("EA22");
    public static final X3D03ASupportedCardTypesEnum Type170 = new X3D03ASupportedCardTypesEnum("7C02");
    public static final X3D03ASupportedCardTypesEnum Type180 = new X3D03ASupportedCardTypesEnum("7D01");
    public static final X3D03ASupportedCardTypesEnum Type190 = new X3D03ASupportedCardTypesEnum("0100");
    public static final X3D03ASupportedCardTypesEnum Type200 = new X3D03ASupportedCardTypesEnum("EF04");
    public static final X3D03ASupportedCardTypesEnum Type210 = new X3D03ASupportedCardTypesEnum("EF01");
    public static final X3D03ASupportedCardTypesEnum Type220 = new X3D03ASupportedCardTypesEnum("F302");
    public static final X3D03ASupportedCardTypesEnum Type230 = new X3D03ASupportedCardTypesEnum("F304");
    public static final X3D03ASupportedCardTypesEnum Type240 = new X3D03ASupportedCardTypesEnum("F201");
    public static final X3D03ASupportedCardTypesEnum Type250 = new X3D03ASupportedCardTypesEnum("F204");
    public static final X3D03ASupportedCardTypesEnum Type260 = new X3D03ASupportedCardTypesEnum("F504");
    public static final X3D03ASupportedCardTypesEnum Type270 = new X3D03ASupportedCardTypesEnum("F503");
    public static final X3D03ASupportedCardTypesEnum Type280 = new X3D03ASupportedCardTypesEnum("F502");
    public static final X3D03ASupportedCardTypesEnum Type290 = new X3D03ASupportedCardTypesEnum("7E01");
    public static final X3D03ASupportedCardTypesEnum Type300 = new X3D03ASupportedCardTypesEnum("7F11");
    public static final X3D03ASupportedCardTypesEnum Type310 = new X3D03ASupportedCardTypesEnum("6F01");
    public static final X3D03ASupportedCardTypesEnum Type320 = new X3D03ASupportedCardTypesEnum("E401");
    public static final X3D03ASupportedCardTypesEnum Type330 = new X3D03ASupportedCardTypesEnum("E402");
    public static final X3D03ASupportedCardTypesEnum Type340 = new X3D03ASupportedCardTypesEnum("FD02");
    public static final X3D03ASupportedCardTypesEnum Type350 = new X3D03ASupportedCardTypesEnum("FD01");
    public static final X3D03ASupportedCardTypesEnum Type360 = new X3D03ASupportedCardTypesEnum("FD04");
    public static final X3D03ASupportedCardTypesEnum Type370 = new X3D03ASupportedCardTypesEnum("ED02");
    public static final X3D03ASupportedCardTypesEnum Type380 = new X3D03ASupportedCardTypesEnum("ED05");
    public static final X3D03ASupportedCardTypesEnum Type390 = new X3D03ASupportedCardTypesEnum("FD05");
    public static final X3D03ASupportedCardTypesEnum Type400 = new X3D03ASupportedCardTypesEnum("F902");
    public static final X3D03ASupportedCardTypesEnum Type410 = new X3D03ASupportedCardTypesEnum("7F21");
    public static final X3D03ASupportedCardTypesEnum Type420 = new X3D03ASupportedCardTypesEnum("7B01");
    public static final X3D03ASupportedCardTypesEnum Type430 = new X3D03ASupportedCardTypesEnum("7E21");
    public static final X3D03ASupportedCardTypesEnum Type440 = new X3D03ASupportedCardTypesEnum("FA03");
    public static final X3D03ASupportedCardTypesEnum Type450 = new X3D03ASupportedCardTypesEnum("EA01");
    public static final X3D03ASupportedCardTypesEnum Type460 = new X3D03ASupportedCardTypesEnum("EA02");
    public static final X3D03ASupportedCardTypesEnum Type470 = new X3D03ASupportedCardTypesEnum("F801");
    public static final X3D03ASupportedCardTypesEnum Type480 = new X3D03ASupportedCardTypesEnum("F802");
    public static final X3D03ASupportedCardTypesEnum Type490 = new X3D03ASupportedCardTypesEnum("7F41");
    public static final X3D03ASupportedCardTypesEnum Type500 = new X3D03ASupportedCardTypesEnum("7F51");
    public static final X3D03ASupportedCardTypesEnum Type510 = new X3D03ASupportedCardTypesEnum("7E11");
    public static final X3D03ASupportedCardTypesEnum Type520 = new X3D03ASupportedCardTypesEnum("E301");
    public static final X3D03ASupportedCardTypesEnum Type530 = new X3D03ASupportedCardTypesEnum("F722");
    public static final X3D03ASupportedCardTypesEnum Type540 = new X3D03ASupportedCardTypesEnum("F712");
    public static final X3D03ASupportedCardTypesEnum Type550 = new X3D03ASupportedCardTypesEnum("E902");
    public static final X3D03ASupportedCardTypesEnum Type560 = new X3D03ASupportedCardTypesEnum("E922");
    public static final X3D03ASupportedCardTypesEnum Type570 = new X3D03ASupportedCardTypesEnum("EA12");
    public static final X3D03ASupportedCardTypesEnum Type580 = new X3D03ASupportedCardTypesEnum("EA11");
    public static final X3D03ASupportedCardTypesEnum Type590 = new X3D03ASupportedCardTypesEnum("EB02");
    public static final X3D03ASupportedCardTypesEnum Type600 = new X3D03ASupportedCardTypesEnum("F004");
    public static final X3D03ASupportedCardTypesEnum Type610 = new X3D03ASupportedCardTypesEnum("FB21");
    public static final X3D03ASupportedCardTypesEnum Type620 = new X3D03ASupportedCardTypesEnum("F612");
    public static final X3D03ASupportedCardTypesEnum Type630 = new X3D03ASupportedCardTypesEnum("EC01");
    public static final X3D03ASupportedCardTypesEnum Type640 = new X3D03ASupportedCardTypesEnum("7E41");
    /**
     * A new value goes into this list as one more static field with its own four-character string
     * of the same form, so it is created together with the others.
     */
    public static final X3D03ASupportedCardTypesEnum Type650 = new X3D03ASupportedCardTypesEnum("FC03");

    /**
     * This is protected and the only constructor, so instances come from the constants above or
     * from subclasses. TypeBytes is passed to LocalizedEnum unchanged.
     */
    protected X3D03ASupportedCardTypesEnum(final String TypeBytes) {
        super(TypeBytes);
    }

    /**
     * This is an instance method although it reads no instance state. It calls the inherited
     * two-argument getEnum with this class literal and casts the result back to this type. A
     * caller therefore needs an existing constant in hand, for example Type00.getEnum("7F31"), to
     * look up another one. What comes back for a string that no constant uses is decided by the
     * inherited helper.
     */
    public X3D03ASupportedCardTypesEnum getEnum(final String TypeBytes) {
        return (X3D03ASupportedCardTypesEnum) getEnum(X3D03ASupportedCardTypesEnum.class, TypeBytes);
    }

    /**
     * Like getEnum, this needs an instance. The map's contents come from the inherited helper for
     * this class, and the annotation covers the unchecked conversion of that result to the typed
     * map.
     */
    @SuppressWarnings("unchecked")
    public Map<String, X3D03ASupportedCardTypesEnum> getEnumMap() {
        return getEnumMap(X3D03ASupportedCardTypesEnum.class);
    }

    /**
     * This is the only static accessor, so it works without a constant in hand. Passing the class
     * literal makes the inherited helper return this type's values.
     */
    public static List<X3D03ASupportedCardTypesEnum> getEnumList() {
        return getEnumList(X3D03ASupportedCardTypesEnum.class);
    }

    /**
     * This delegates in the same way as the other accessors but needs an instance. Code that has
     * no constant to call it on can use the static getEnumList instead.
     */
    public Iterator<X3D03ASupportedCardTypesEnum> iterator() {
        return iterator(X3D03ASupportedCardTypesEnum.class);
    }
}
