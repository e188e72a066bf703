package biz.brarorex.pcng.util;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.enums.Enum;

/**
 * A commons-lang type-safe enum whose constants have a display name in the message bundle of the
 * enum's package. The message key is the class name without its package, then the constant's
 * name, e.g. "PrintJobType.PRINT" or "NetSettings.Inner.CODE" for a nested class.
 *
 * The static lookups are public so that any class can call them through this type.
 */
public abstract class LocalizedEnum extends Enum {

    private static final long serialVersionUID = 1L;

    protected LocalizedEnum(String name) {
        super(name);
    }

    /**
     * @return the constant's name: callers write it where a stored value names the constant and
     *         read it back by name (UserAccountConfig.toConfigString, the site server offline policies)
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return the display name of this constant in the given locale
     */
    public String getLocalizedName(@Nullable Locale locale) {
        return Messages.getString(getEnumClass(), locale,
                ClassUtils.getShortClassName(getEnumClass()) + "." + getName());
    }

    /**
     * @return the constant of the given class with the given name, or null if there is none
     */
    @Nullable
    public static LocalizedEnum getEnum(Class enumClass, @Nullable String name) {
        return (LocalizedEnum) Enum.getEnum(enumClass, name);
    }

    /**
     * @return the constant of the given class with the given name, or the default if there is none
     */
    public static <T extends LocalizedEnum> T getEnum(Class<T> enumClass, @Nullable String name, T defaultValue) {
        final LocalizedEnum e = getEnum(enumClass, name);
        return e != null ? enumClass.cast(e) : defaultValue;
    }

    public static List getEnumList(Class enumClass) {
        return Enum.getEnumList(enumClass);
    }

    public static Map getEnumMap(Class enumClass) {
        return Enum.getEnumMap(enumClass);
    }

    public static Iterator iterator(Class enumClass) {
        return Enum.iterator(enumClass);
    }
}
