/*
 * Holds the outcome of an authentication check as a validity flag and an error text; both can be
 * changed after construction through their setters.
 */
package biz.brarorex.pcng.service;

public class AuthenticationResponse
{

    private boolean _valid;
    private String _error;

    public AuthenticationResponse(boolean valid, String error)
    {
        _valid = valid;
        _error = error;
    }

    public String getError()
    {
        return _error;
    }

    public void setError(String error)
    {
        _error = error;
    }

    public boolean isValid()
    {
        return _valid;
    }

    public void setValid(boolean valid)
    {
        _valid = valid;
    }
}
