/*
 * Adapts one scan template field for form binding by keeping a separate field object for every
 * advanced field kind, keyed by kind name, so per-kind settings survive when the form switches
 * type. The constructor seeds all defaults and then replaces the entry for the source field's
 * detected kind. The user-table accessors parse and rewrite the JSON data of the users-table entry
 * on every call. getCopyField pushes the shared id, label, required flag and placeholder onto
 * every entry before returning a copy of the selected kind's entry.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.TableOptionUsers;
import biz.brarorex.pcng.service.scan.TableOptionUsersFilterType;

import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.NumberField;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.scan.template.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.togglz.core.util.Strings;

public class FieldWrapperForm {
    private String id;
    private String label;
    private boolean required;
    private String placeholder;
    private AdvancedFieldType fieldType;
    /**
     * Stays -1 until a position is set.
     */
    private int position = -1;

    private final UserManager userManager;

    //stores the state of all our fields
    Map<String, Field> fields;

    /**
     * The getter has a side effect: a null type is replaced with TEXT and kept.
     */
    public String getFieldTypeName() {
        if (fieldType == null) {
        	fieldType = AdvancedFieldType.getDefault();
        }
        return fieldType.getName();
    }

    /**
     * Null or empty names select TEXT.
     */
    public void setFieldTypeName(String fieldTypeName) {
        fieldType = AdvancedFieldType.getAdvancedFieldType(fieldTypeName);
    }

    public TextField getTextField() {
        return (TextField) fields.get(AdvancedFieldType.TEXT.getName());
    }

    public void setTextField(TextField textField) {
        fields.put(AdvancedFieldType.TEXT.getName(), textField);
    }

    public AdvancedFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(AdvancedFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public TableOptionTemplate getTableField() {
        return (TableOptionTemplate) fields.get(AdvancedFieldType.TABLE_CSV.getName());
    }

    public void setTableField(TableOptionTemplate tableField) {
        fields.put(AdvancedFieldType.TABLE_CSV.getName(), tableField);
    }

    public TableOptionTemplate getTableUsersField() {
        return (TableOptionTemplate) fields.get(AdvancedFieldType.TABLE_USERS.getName());
    }

    public void setTableUsersField(TableOptionTemplate tableField) {
        fields.put(AdvancedFieldType.TABLE_USERS.getName(), tableField);
    }

    /**
     * Parses the users-table data afresh on each call, so it reflects the latest setData.
     */
    public String getTableUsersFilterType() {
        return this.getTableUsersData().getFilter().getName();
    }

    /**
     * Read-modify-write: the current data is parsed, only the filter is changed, and the whole
     * data is serialised back. Other values in the data, such as groups, go through the same round
     * trip.
     */
    public void setTableUsersFilterType(String filterName) {
        TableOptionUsers.Data userGroupData = this.getTableUsersData();
        userGroupData.setFilter(TableOptionUsersFilterType.forValue(filterName));
        this.getTableUsersField().setData(userGroupData.toJsonString());
    }

    public String getTableUsersFilterGroups() {
        return Strings.join(this.getTableUsersData().getGroups(), ", ");
    }

    public List<String> getTableUsersFilterGroupsList() {
        return this.getTableUsersData().getGroups();
    }

    /**
     * Example: "a, b ,,a" splits into pieces that are trimmed, emptied pieces dropped and
     * duplicates removed, giving [a, b]. That list is then written back as JSON like the filter.
     */
    public void setTableUsersFilterGroups(String groupsString) {
        TableOptionUsers.Data userGroupData = this.getTableUsersData();
        userGroupData.setGroups(Strings.splitAndTrim(groupsString, ",")
                .stream()
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .distinct()
                .collect(Collectors.toList()));
        this.getTableUsersField().setData(userGroupData.toJsonString());
    }

    /**
     * Builds a new TableOptionUsers from the stored data and userManager each time; nothing is
     * cached between calls.
     */
    private TableOptionUsers.Data getTableUsersData() {
        return new TableOptionUsers(this.getTableUsersField().getData(), userManager).getData();
    }

    public TableOptionTemplate getDropdownField() {
        return (TableOptionTemplate) fields.get(AdvancedFieldType.TABLE_DROPDOWN.getName());
    }

    public void setDropdownField(TableOptionTemplate tableField) {
        fields.put(AdvancedFieldType.TABLE_DROPDOWN.getName(), tableField);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * initDefaultFields must run first so the map exists before the detected kind's entry is
     * overwritten. The other four entries keep their defaults. userManager is assigned last, so
     * the user-table accessors must not be called during construction.
     */
    public FieldWrapperForm(Field field, UserManager userManager) {
        this.initDefaultFields();
        this.id = field.getId();
        this.label = field.getLabel();
        this.required = field.isRequired();
        this.placeholder = field.getPlaceholder();
        this.fieldType = AdvancedFieldType.getAdvancedFieldFromField(field);
        fields.put(fieldType.getName(), field.copy(field.getValue(), field.getPlaceholder()));
        this.userManager = userManager;
    }

    /**
     * Shared properties are written to every entry, not just the selected one. A missing entry for
     * the selected kind yields a new TextField rather than null.
     */
    public Field getCopyField() {
        fields.forEach((k, f) -> {
            f.setId(getId());
            f.setLabel(getLabel());
            f.setRequired(isRequired());
            f.setPlaceholder(getPlaceholder());
        });
        Field field = fields.get(fieldType.getName());
        if (field == null) {
            return new TextField();
        }
        return field.copy(field.getValue(), field.getPlaceholder());
    }

    /**
     * Each default is stored under the kind computed by the same mapping the constructor uses, so
     * constructor lookups and these keys agree.
     */
    private void initDefaultFields() {
        NumberField numberField = new NumberField();
        TextField textField = new TextField();
        TableOptionTemplate csvTableField = new TableOptionTemplate(TableOptionSource.CSV);
        TableOptionTemplate dropdownField = new TableOptionTemplate(TableOptionSource.DROPDOWN);
        TableOptionTemplate userGroupsField = new TableOptionTemplate(TableOptionSource.USERS);
        fields = new HashMap<>();
        fields.put(AdvancedFieldType.getAdvancedFieldFromField(numberField).getName(), numberField);
        fields.put(AdvancedFieldType.getAdvancedFieldFromField(textField).getName(), textField);
        fields.put(AdvancedFieldType.getAdvancedFieldFromField(csvTableField).getName(), csvTableField);
        fields.put(AdvancedFieldType.getAdvancedFieldFromField(dropdownField).getName(), dropdownField);
        fields.put(AdvancedFieldType.getAdvancedFieldFromField(userGroupsField).getName(), userGroupsField);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public NumberField getNumberField() {
        return (NumberField) fields.get(AdvancedFieldType.NUMBER.getName());
    }

    public void setNumberField(NumberField numberField) {
        fields.put(AdvancedFieldType.NUMBER.getName(), numberField);

    }

    /**
     * The int is boxed; passing null to setPosition throws NullPointerException on unboxing.
     */
    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getPositionAsString() {
        return String.valueOf(position);
    }

    /**
     * Non-numeric or empty text throws NumberFormatException and leaves position unchanged.
     */
    public void setPositionAsString(String position) {
        this.position = Integer.parseInt(position);
    }
}
