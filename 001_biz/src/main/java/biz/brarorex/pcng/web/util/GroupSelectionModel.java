/*
 * Offers a list of groups for selection, each labelled by its display name in the given locale. It
 * can also convert itself into a value-and-label model keyed by group name.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.Group;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.tapestry.form.IPropertySelectionModel;

public class GroupSelectionModel extends TypeSelectionModel<Group> {
    private static final long serialVersionUID = 5243112811497932234L;

    public GroupSelectionModel(List<Group> typeList, Locale locale) {
        super(typeList, locale);
    }

    @Override
    public String getTypeLabel(int index) {
        return typeList.get(index).getDisplayName(locale);
    }

    public IPropertySelectionModel toValueAndLabelSelectionModel() {
        // Leaves out the all-users group, maps each group name to its display name, and collects
        // again into a LinkedHashMap in ascending display-name order. For example, names b and a
        // with labels Alpha and Zeta give values b, a and labels Alpha, Zeta. The first toMap
        // throws on duplicate group names, and keys and values stay aligned by index.
        Map<String, String> nameToDisplayName =
        typeList.stream()
                .filter(group -> !group.isAllUsersGroup())
                .collect(Collectors.toMap(Group::getGroupName, group -> group.getDisplayName(locale)))
                        .entrySet()
                        .stream()//sort by value
                        .sorted(Map.Entry.comparingByValue())
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (e1, e2) -> e2,
                                LinkedHashMap::new
                        ));

        return new ValueAndLabelSelectionModel(nameToDisplayName.keySet().toArray(new String[0]),
                nameToDisplayName.values().toArray(new String[0]));
    }
}
