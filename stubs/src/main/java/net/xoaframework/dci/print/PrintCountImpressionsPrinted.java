// Stand-in for the device platform's net.xoaframework.dci.print.PrintCountImpressionsPrinted, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.print;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.types.support.ValueMap;

public class PrintCountImpressionsPrinted extends CountableItem {
    public ImageCharacteristics imageCharacteristics;

    public static class ImageCharacteristics {
        public ValueMap values;
    }
}
