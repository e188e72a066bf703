/*
 * Builds the two-choice selection model for an account's overdraft. TRUE is labelled
 * default-overdraft, with the global balance read from account.global-overdraft and formatted, and
 * FALSE is labelled individual-overdraft.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Renderable component to display the overdraft settings panel for account
 * properties.
 */
public abstract class OverdraftSettings extends BaseComponent {

    public IPropertySelectionModel getOverdraftSelectionModel() {
        final String globalOverdraft = formatBalance(getConfigManager().getDouble("account.global-overdraft"));
        return new ValueAndLabelSelectionModel(new Boolean[] { Boolean.TRUE, Boolean.FALSE }, new String[] {
                format("default-overdraft", globalOverdraft), getMessages().getMessage("individual-overdraft") });

    }

}
