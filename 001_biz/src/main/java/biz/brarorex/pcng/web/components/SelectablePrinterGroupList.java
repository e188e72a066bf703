package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.web.pages.PrinterCopySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * This component is used by any screens that have a list of
 * printer groups where the user can select several.
 */
public abstract class SelectablePrinterGroupList extends BaseComponent {

    /**
     * Per-group client data keyed by group name; it is filled during render only when
     * isRenderData() is true.
     */
    private final Map<String, String> group2Data = new HashMap<>();
    // PARAMETERS *********************************************************************************

    /**
     * The model for the select component. The values that are selected
     * from this list should match the internal group name.
     *
     * @return the model for the list.
     */
    public abstract IPropertySelectionModel getModel();

    /**
     * List of printer group names that are selected.
     *
     * @return the groups that are selected.
     */
    @Nullable
    public abstract List<String> getSelected();

    /**
     * The selected group values written by the component
     *
     * @param selected the items that are selected.
     */
    public abstract void setSelected(List<String> selected);

    /**
     * Flag to show whether a "select all" checkbox will be shown so
     * that all the contents of the list can be selected at once.
     *
     * @return true if the checkbox should be shown, false otherwise.
     */
    public abstract boolean isShowSelectAll();

    /**
     * Flag indicating that the additional data used for rendering in the client
     * should also be rendered.
     *
     * @return true if the additional data should be rendered.
     */
    public abstract boolean isRenderData();

    // TRANSIENT PROPERTIES ***********************************************************************

    /**
     * The group selections as booleans. Each value corresponding to a group in the model is true if that group
     * is selected.
     */
    public abstract Map<String, Boolean> getPrinterGroupSelections();

    public abstract void setPrinterGroupSelections(Map<String, Boolean> selections);

    // INJECTED BEANS *****************************************************************************

    public abstract PrinterManager getPrinterManager();

    // METHODS ********************************************************************************

    public Map<String, String> getGroup2Data() {
        return group2Data;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // The map is built before the body renders so the checkboxes can bind to it; on rewind the
        // ticked states are read back afterwards.
        makeGroupSelections();
        super.renderComponent(writer, cycle);
        if (cycle.isRewinding()) {
            populateSelectedGroups();
        }
    }

    /**
     * Creates the initial group selections.
     */
    private void makeGroupSelections() {
        Map<String, Boolean> groupSelections = new HashMap<>(getModel().getOptionCount());
        for (int i = 0; i < getModel().getOptionCount(); i++) {
            String groupName = (String) getModel().getOption(i);
            boolean selected = false;
            // When getSelected() is null no selection entries are added, but the render data below
            // is still built for every group.
            if (getSelected() != null) {
                for (String g : getSelected()) {
                    if (g.equals(groupName)) {
                        selected = true;
                        break;
                    }
                }
                groupSelections.put(groupName, Boolean.valueOf(selected));
            }
            if (isRenderData()) {
                // Entries are keyed by group name, so rendering again overwrites the data for the
                // same group.
                group2Data.put(groupName, new PrinterCopySettings.GroupData(groupName, getPrinterManager()).toString());
            }
        }
        setPrinterGroupSelections(groupSelections);
    }

    /**
     * Populates the selected groups when rewinding.
     */
    private void populateSelectedGroups() {

        // The map is a HashMap, so the order of the selected names is not defined.
        List<String> selectedGroups = getPrinterGroupSelections().entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        setSelected(selectedGroups);
    }

    /**
     * Returns the list of groups
     *
     * @return list of groups
     */
    public List<String> getPrinterGroups() {
        List<String> groups;
        groups = new ArrayList<>(getModel().getOptionCount());
        // Keeps the model's option order.
        for (int i = 0; i < getModel().getOptionCount(); i++) {
            groups.add((String) getModel().getOption(i));
        }
        return groups;
    }

    /**
     * Returns true if there are any groups to show.
     *
     * @return true if there are groups, false otherwise.
     */
    public boolean hasPrinterGroups() {
        return getModel().getOptionCount() > 0;
    }

}
