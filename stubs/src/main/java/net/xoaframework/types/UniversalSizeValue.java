// Stand-in for the device platform's net.xoaframework.types.UniversalSizeValue, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class UniversalSizeValue {
    private final int mm;

    public UniversalSizeValue(int mm) {
        this.mm = mm;
    }

    public int getAsMM() {
        return mm;
    }
}
