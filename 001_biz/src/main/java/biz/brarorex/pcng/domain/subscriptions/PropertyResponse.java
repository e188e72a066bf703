/*
 * Read-only id and value pair bound from JSON by Jackson, which skips any property the class does
 * not declare.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyResponse {

    private String id;

    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
