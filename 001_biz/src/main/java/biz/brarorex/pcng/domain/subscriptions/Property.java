package biz.brarorex.pcng.domain.subscriptions;

/**
 * A named value attached to a subscription, e.g. "promotion-name".
 */
public class Property {

    private final String id;
    private final String value;

    public Property(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value as a whole number, or defaultValue when it is blank or not a number.
     */
    public int getValueAsInt(int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
