/*
 * Applies the Metric serialisation settings to status types and defines the OK, WARNING and ERROR
 * levels.
 */
package biz.brarorex.pcng.domain.status;

@Metric
public interface Status {

    enum StatusType {
        OK,
        WARNING,
        ERROR;

    }

}
