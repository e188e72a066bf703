package biz.brarorex.pcng.ext.paymentgateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a log line from chosen entries of a request parameter map, so that only parameters
 * known to be safe are written to the log. Names absent from the map are left out.
 * For example, adding "STATUS" and "ORDERID" gives "STATUS=9, ORDERID=123".
 */
public class ParameterMapValuesStringBuilder {

    private final Map<String, String> _parameters;
    private final List<String> _names = new ArrayList<>();

    public ParameterMapValuesStringBuilder(Map<String, String> parameters) {
        _parameters = parameters;
    }

    public ParameterMapValuesStringBuilder add(String name) {
        _names.add(name);
        return this;
    }

    public String build() {
        StringBuilder sb = new StringBuilder();
        for (String name : _names) {
            if (!_parameters.containsKey(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name).append('=').append(_parameters.get(name));
        }
        return sb.toString();
    }
}
