/*
 * Lists placeholder tokens, each holding its own literal text.
 */
package biz.brarorex.pcng.domain;

public enum ScanActionFieldMacro
{
    USER("%user%"),
    DATE("%date%"),
    LABEL("%label%"),
    /**
     * The token text can differ from the constant name, e.g. ACCOUNT_NAME uses %account%.
     */
    ACCOUNT_NAME("%account%"),
    DEVICE_NAME("%device_name%"),
    DEVICE_LOCATION("%device_location%");
    
    private final String _val;
    
    private ScanActionFieldMacro(String val)
    {
        this._val = val;
    }
    
    public String val()
    {
        return this._val;
    }
}
