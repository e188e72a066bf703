/*
 * Four notification channels, CLIENT, WINPOPUP, EMAIL and CUSTOM, built on the commons-lang Enum,
 * which registers each constant under its class when the constant is constructed.
 */
package biz.brarorex.pcng.domain;

import java.util.List;

public class NotificationMethod extends org.apache.commons.lang.enums.Enum {

    public static final NotificationMethod CLIENT = new NotificationMethod("CLIENT");
    public static final NotificationMethod WINPOPUP = new NotificationMethod("WINPOPUP");
    public static final NotificationMethod EMAIL = new NotificationMethod("EMAIL");
    public static final NotificationMethod CUSTOM = new NotificationMethod("CUSTOM");

    private static final long serialVersionUID = -7403845362444106101L;

    protected NotificationMethod(String name) {
        super(name);
    }

    /**
     * The commons-lang lookup returns null for an unknown name instead of throwing, so callers
     * must handle null.
     */
    public static NotificationMethod getEnum(String name) {
        return (NotificationMethod) getEnum(NotificationMethod.class, name);
    }

    /**
     * The list holds the constants in the order they were created.
     */
    public static List<NotificationMethod> getEnumList() {
        return getEnumList(NotificationMethod.class);
    }


}
