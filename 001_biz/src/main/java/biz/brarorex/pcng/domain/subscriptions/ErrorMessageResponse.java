package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Error body of a failed gateway call: the status code, a message and the keyed error details.
 * The code is null when the body held no error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMessageResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer code;
    private String message;
    private List<MessageResponse> errorDetails = new ArrayList<>();

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<MessageResponse> getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(List<MessageResponse> errorDetails) {
        this.errorDetails = errorDetails;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
