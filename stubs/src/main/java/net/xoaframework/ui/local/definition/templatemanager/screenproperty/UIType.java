// Stand-in for the device platform's net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public class UIType {
    public static final UIType UI_TYPE_1 = new UIType("UI_TYPE_1");
    public static final UIType UI_TYPE_2 = new UIType("UI_TYPE_2");

    private final String name;

    private UIType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
