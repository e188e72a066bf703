/*
 * Base for results that carry a success flag and an error message, both given to the constructor
 * and changeable later through setters.
 */
package biz.brarorex.pcng.util;

public abstract class AbstractResponse {
    private boolean _success;
    private String _errorMessage;

    /**
     * The two fields are never checked against each other, so success can go with a non-null error
     * message.
     */
    public AbstractResponse(boolean success, String errorMessage) {
        _success = success;
        _errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean isSuccess() {
        return _success;
    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }

}
