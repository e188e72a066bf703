package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.service.GroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * This component is used by any screens that have a list of groups where the user can select several.
 */
public abstract class SelectableGroupList extends BaseComponent {

    // PARAMETERS *********************************************************************************

    /**
     * The model for the select component. The values that are selected
     * from this list should match the internal groups name.
     *
     * @return the model for the list.
     */
    public abstract IPropertySelectionModel getModel();

    /**
     * List of internal group names that are selected by default.
     *
     * @return the groups that are selected.
     */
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
     * Flag to determine whether to show the list with selected items first.
     *
     * @return true if selected should float to the top of the list.
     */
    public abstract boolean getSelectedAtTop();

    // TRANSIENT PROPERTIES ***********************************************************************

    /**
     * The group selections as booleans. Each value corresponding to a group in the model is true if that group
     * is selected.
     */
    public abstract Map<String, Boolean> getGroupSelections();

    public abstract void setGroupSelections(Map<String, Boolean> selections);

    // INJECTED BEANS *****************************************************************************

    public abstract GroupManager getGroupManager();

    // METHODS ********************************************************************************

    /**
     * @inheritDoc
     */
    @Override
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // The selections map must exist before the body renders so its checkboxes can bind to it;
        // on rewind the body writes into the map and the result is read back afterwards.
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
        Map<String, Boolean> groupSelections = new HashMap<>();
        // When nothing is preselected (null), the map stays empty, and getGroups then falls back
        // to model order.
        if (getSelected() != null) {
            groupSelections = IntStream.range(0, getModel().getOptionCount())
                    .mapToObj(i -> (String) getModel().getOption(i))
                    .collect(Collectors.toMap(Function.identity(), s -> getSelected().contains(s)));
        }
        setGroupSelections(groupSelections);
    }

    /**
     * Populates the selected groups when rewinding.
     */
    private void populateSelectedGroups() {
        // The map is a HashMap, so the order of the selected names is not defined.
        List<String> selectedGroups = getGroupSelections().entrySet().stream()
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
    public List<String> getGroups() {
        List<String> groups;
        groups = new ArrayList<>(getModel().getOptionCount());
        // Selected groups come first, then each part is sorted case-insensitively: {b=true,
        // A=false, c=true} gives [b, c, A].
        if (getSelectedAtTop() && !getGroupSelections().isEmpty()) {
            Comparator<Map.Entry<String, Boolean>> byValue = (o1, o2) -> {
                if (Objects.equals(o1.getValue(), o2.getValue())) {
                    return 0;
                }
                // Returning -1 for true places selected entries before unselected ones.
                return o1.getValue().booleanValue() ? -1 : 1;
            };
            Comparator<Map.Entry<String, Boolean>> byName =(o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey());
            return getGroupSelections().entrySet().stream()
                    .sorted(byValue.thenComparing(byName))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        } else {
            // Without sorting, the list follows the model's option order.
            for (int i = 0; i < getModel().getOptionCount(); i++) {
                groups.add((String) getModel().getOption(i));
            }
        }
        return groups;
    }

    /**
     * Returns true if there are any groups to show.
     *
     * @return true if there are groups, false otherwise.
     */
    public boolean hasGroups() {
        return getModel().getOptionCount() > 0;
    }

    /**
     * Formats group name for component use
     * @param group name of group to format
     * @return group name in system display format
     */
    public String formatGroupName(String group) {
        return Group.getDisplayName(group, getPage().getLocale());
    }
}
