/*
 * Defines a fixed set of account selection modes, each registered with LocalizedEnum under a name
 * and given an override priority from 0 to 5. The static getEnum, getEnumList and iterator helpers
 * pass this class to the LocalizedEnum lookups so callers get typed results. getMaxPriorityMode
 * compares two modes by that priority to decide which one takes effect.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class PrintAccountSelectionModeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1560766510075409868L;

    public static final PrintAccountSelectionModeEnum AUTO_CHARGE_TO_PERSONAL_ACCOUNT = new PrintAccountSelectionModeEnum("AUTO_CHARGE_TO_PERSONAL_ACCOUNT", 0);
    public static final PrintAccountSelectionModeEnum CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION = new PrintAccountSelectionModeEnum("CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION", 1);
    /**
     * The name registered here is AUTO_CHARGE_TO_SHARED, not the field name, so a name lookup for
     * this mode has to use that shorter string.
     */
    public static final PrintAccountSelectionModeEnum AUTO_CHARGE_TO_SHARED_ACCOUNT = new PrintAccountSelectionModeEnum("AUTO_CHARGE_TO_SHARED", 2);
    public static final PrintAccountSelectionModeEnum SHOW_ACCOUNT_SELECTION_POPUP = new PrintAccountSelectionModeEnum("SHOW_ACCOUNT_SELECTION_POPUP", 3);
    public static final PrintAccountSelectionModeEnum SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP = new PrintAccountSelectionModeEnum("SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP", 4);
    public static final PrintAccountSelectionModeEnum SHOW_MANAGER_MODE_POPUP = new PrintAccountSelectionModeEnum("SHOW_MANAGER_MODE_POPUP", 5);

    /**
     * Set once by the constructor; within this class it is read only when getMaxPriorityMode
     * compares two modes.
     */
    private int _overridePriority;

    /**
     *
     * @param type The name of the account selection mode.
     * @param overridePriority The priority of this mode when choosing between two modes; the higher one wins.
     */

    protected PrintAccountSelectionModeEnum(String type, int overridePriority) {
        super(type);

        setOverridePriority(overridePriority);
    }

    public static PrintAccountSelectionModeEnum getEnum(String type) {
        return (PrintAccountSelectionModeEnum) getEnum(PrintAccountSelectionModeEnum.class, type);
    }

    public static List<PrintAccountSelectionModeEnum> getEnumList() {
        return getEnumList(PrintAccountSelectionModeEnum.class);
    }

    public static Iterator<PrintAccountSelectionModeEnum> iterator() {
        return iterator(PrintAccountSelectionModeEnum.class);
    }

    /**
     * Returns the argument with the higher priority. For example, AUTO_CHARGE_TO_SHARED_ACCOUNT
     * (2) against SHOW_ACCOUNT_SELECTION_POPUP (3) yields the popup mode. Both arguments must be
     * non-null because each one's priority is read.
     */
    public static PrintAccountSelectionModeEnum getMaxPriorityMode(PrintAccountSelectionModeEnum mode1,
            PrintAccountSelectionModeEnum mode2) {
        PrintAccountSelectionModeEnum maxMode;

        // on equal priority the first mode is kept
        if (mode1.getOverridePriority() >= mode2
                .getOverridePriority()) {
            maxMode = mode1;
        } else {
            maxMode = mode2;
        }

        return maxMode;
    }

    protected int getOverridePriority() {
        return _overridePriority;
    }

    protected void setOverridePriority(int priority) {
        _overridePriority = priority;
    }

}
