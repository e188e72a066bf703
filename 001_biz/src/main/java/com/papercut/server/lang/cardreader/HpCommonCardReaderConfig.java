package com.papercut.server.lang.cardreader;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

/**
 * Settings the server pushes to an HP common card reader (X3D03A): whether to configure it, and the card type of each
 * of its four slots (null if not set). Both can be changed, as the device settings page edits them in place.
 */
public final class HpCommonCardReaderConfig {
    private boolean _enabled;
    @Nullable
    private HpCommonCardType _card1;
    @Nullable
    private HpCommonCardType _card2;
    @Nullable
    private HpCommonCardType _card3;
    @Nullable
    private HpCommonCardType _card4;

    public HpCommonCardReaderConfig(boolean enabled, @Nullable HpCommonCardType card1,
            @Nullable HpCommonCardType card2, @Nullable HpCommonCardType card3, @Nullable HpCommonCardType card4) {
        _enabled = enabled;
        _card1 = card1;
        _card2 = card2;
        _card3 = card3;
        _card4 = card4;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Nullable
    public HpCommonCardType getCard1() {
        return _card1;
    }

    public void setCard1(@Nullable HpCommonCardType card1) {
        _card1 = card1;
    }

    @Nullable
    public HpCommonCardType getCard2() {
        return _card2;
    }

    public void setCard2(@Nullable HpCommonCardType card2) {
        _card2 = card2;
    }

    @Nullable
    public HpCommonCardType getCard3() {
        return _card3;
    }

    public void setCard3(@Nullable HpCommonCardType card3) {
        _card3 = card3;
    }

    @Nullable
    public HpCommonCardType getCard4() {
        return _card4;
    }

    public void setCard4(@Nullable HpCommonCardType card4) {
        _card4 = card4;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("enabled", _enabled)
                .append("card1", _card1)
                .append("card2", _card2)
                .append("card3", _card3)
                .append("card4", _card4)
                .toString();
    }
}
