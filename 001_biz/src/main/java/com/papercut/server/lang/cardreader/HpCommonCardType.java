package com.papercut.server.lang.cardreader;

import biz.brarorex.pcng.util.Messages;

import com.papercut.server.lang.Localized;

import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The card types the HP common card reader (X3D03A) can be set to read, each known by its four-character card type
 * code. The codes are those of the older {@code biz.brarorex.pcng.web.util.X3D03ASupportedCardTypesEnum}.
 */
public enum HpCommonCardType implements Localized {
    /** No card type set for the slot. */
    NOT_CONFIGURED("0000"),
    Type010("7F31"),
    Type020("FA02"),
    Type030("F602"),
    Type040("FC02"),
    Type050("E912"),
    Type060("7A01"),
    Type070("DF01"),
    Type080("F401"),
    Type090("7F01"),
    Type100("FB11"),
    Type110("F101"),
    Type120("FB01"),
    Type130("FB02"),
    Type140("7E31"),
    Type150("EA21"),
    Type160("EA22"),
    Type170("7C02"),
    Type180("7D01"),
    Type190("0100"),
    Type200("EF04"),
    Type210("EF01"),
    Type220("F302"),
    Type230("F304"),
    Type240("F201"),
    Type250("F204"),
    Type260("F504"),
    Type270("F503"),
    Type280("F502"),
    Type290("7E01"),
    Type300("7F11"),
    Type310("6F01"),
    Type320("E401"),
    Type330("E402"),
    Type340("FD02"),
    Type350("FD01"),
    Type360("FD04"),
    Type370("ED02"),
    Type380("ED05"),
    Type390("FD05"),
    Type400("F902"),
    Type410("7F21"),
    Type420("7B01"),
    Type430("7E21"),
    Type440("FA03"),
    Type450("EA01"),
    Type460("EA02"),
    Type470("F801"),
    Type480("F802"),
    Type490("7F41"),
    Type500("7F51"),
    Type510("7E11"),
    Type520("E301"),
    Type530("F722"),
    Type540("F712"),
    Type550("E902"),
    Type560("E922"),
    Type570("EA12"),
    Type580("EA11"),
    Type590("EB02"),
    Type600("F004"),
    Type610("FB21"),
    Type620("F612"),
    Type630("EC01"),
    Type640("7E41"),
    Type650("FC03");

    /**
     * The card type code, as stored in the device's settings and sent to the device.
     */
    public final String cardTypeBytes;

    HpCommonCardType(String cardTypeBytes) {
        this.cardTypeBytes = cardTypeBytes;
    }

    /**
     * @return the card type with the given code, or null if the code is null or unknown.
     */
    @Nullable
    public static HpCommonCardType fromCardTypeBytes(@Nullable String cardTypeBytes) {
        if (cardTypeBytes == null) {
            return null;
        }
        return Arrays.stream(values())
                .filter(t -> t.cardTypeBytes.equals(cardTypeBytes))
                .findFirst()
                .orElse(null);
    }

    /**
     * The message is looked up under "HpCommonCardType." plus the constant name.
     */
    @Override
    public String getLocalizedMessage(@Nullable Locale locale) {
        return Messages.getString(HpCommonCardType.class, locale, "HpCommonCardType." + name());
    }
}
