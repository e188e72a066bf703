/*
 * Presents a list of groups as Tapestry select options, optionally preceded by a blank entry with
 * an empty name and label. Options are the groups' internal names, labels are their display names
 * for the given locale, and submitted values are option indexes as strings.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;

import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

public class GroupPropertySelectionModel implements IPropertySelectionModel {
    private final String[] _internalNames;
    private final String[] _localizedNames;

    public GroupPropertySelectionModel(List<Group> groups, Locale locale, boolean addBlankOption) {
        int groupSize = groups.size();

        if (addBlankOption) {
            groupSize++;
        }

        _internalNames = new String[groupSize];
        _localizedNames = new String[groupSize];

        int offset = 0;

        if (addBlankOption) {
            _internalNames[0] = "";
            _localizedNames[0] = "";
            offset = 1;
        }

        for (int i = 0; i < groups.size(); i++) {
            Group g = groups.get(i);
            _internalNames[i + offset] = g.getGroupName();
            _localizedNames[i + offset] = g.getDisplayName(locale);
        }
    }

    public String getLabel(int index) {
        return _localizedNames[index];
    }
    public Object getOption(int index) {
        return _internalNames[index];
    }
    public int getOptionCount() {
        return _internalNames.length;
    }
    public String getValue(int index) {
        return String.valueOf(index);
    }

    /**
     * Maps a submitted index back to an internal name; a non-numeric or out-of-range value gives
     * null. Example: with the blank option and two groups, "2" gives the second group's name and
     * "0" gives the blank.
     */
    public Object translateValue(String value) {
        try {
            int sel = Integer.parseInt(value);
            return _internalNames[sel];
        } catch (Exception e) {
            return null;
        }
    }
}
