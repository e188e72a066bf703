// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type ValidateAndContinueResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

public class ValidateAndContinueResponse
{
    private com.xerox.webservices.office.smart_auth._1.AccessAllowedType accessAllowed;
    private com.xerox.webservices.office.smart_auth._1.ConfirmType confirm;
    private com.xerox.webservices.office.smart_auth._1.NumericPromptType numericPrompt;
    private com.xerox.webservices.office.smart_auth._1.PromptType prompt;

    public ValidateAndContinueResponse()
    {
    }

    public com.xerox.webservices.office.smart_auth._1.AccessAllowedType getAccessAllowed()
    {
        return accessAllowed;
    }

    public void setAccessAllowed(com.xerox.webservices.office.smart_auth._1.AccessAllowedType value)
    {
        this.accessAllowed = value;
    }

    public com.xerox.webservices.office.smart_auth._1.ConfirmType getConfirm()
    {
        return confirm;
    }

    public void setConfirm(com.xerox.webservices.office.smart_auth._1.ConfirmType value)
    {
        this.confirm = value;
    }

    public com.xerox.webservices.office.smart_auth._1.NumericPromptType getNumericPrompt()
    {
        return numericPrompt;
    }

    public void setNumericPrompt(com.xerox.webservices.office.smart_auth._1.NumericPromptType value)
    {
        this.numericPrompt = value;
    }

    public com.xerox.webservices.office.smart_auth._1.PromptType getPrompt()
    {
        return prompt;
    }

    public void setPrompt(com.xerox.webservices.office.smart_auth._1.PromptType value)
    {
        this.prompt = value;
    }
}
