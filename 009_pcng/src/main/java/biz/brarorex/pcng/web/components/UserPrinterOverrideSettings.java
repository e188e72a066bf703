/*
 * Declares an abstract component that adds no members to BaseComponent.
 */
package biz.brarorex.pcng.web.components;

public abstract class UserPrinterOverrideSettings extends BaseComponent {
}
