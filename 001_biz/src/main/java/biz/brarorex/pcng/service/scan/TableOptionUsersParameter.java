/*
 * Field-name suffixes that generateSupportedParameters joins to a field ID with an underscore,
 * such as "fullName".
 */
package biz.brarorex.pcng.service.scan;

public enum TableOptionUsersParameter {
    FULL_NAME("fullName"),
    HOME_DIRECTORY("homeDirectory"),
    EMAIL("email");

    private final String fieldName;

    TableOptionUsersParameter(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
