// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeControl, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Keeps each value passed to its setters in a private field without checks. getID is the only
 * getter, so every other field can be written but not read back in this stub.
 */
public class CmTypeControl
{
    private String customName;
    private short editType;
    private String iD;
    private short meaningType;
    private String message;
    private com.konicaminolta.service.extopenapi.TypeControlSearchStringControl searchStringControl;
    private com.konicaminolta.service.extopenapi.TypeControlStringControl stringControl;
    private com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl stringSelectionControl;
    private short type;
    private short usageType;

    public CmTypeControl()
    {
    }

    public void setCustomName(String value)
    {
        this.customName = value;
    }

    public void setEditType(short value)
    {
        this.editType = value;
    }

    public String getID()
    {
        return iD;
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setMeaningType(short value)
    {
        this.meaningType = value;
    }

    public void setMessage(String value)
    {
        this.message = value;
    }

    public void setSearchStringControl(com.konicaminolta.service.extopenapi.TypeControlSearchStringControl value)
    {
        this.searchStringControl = value;
    }

    public void setStringControl(com.konicaminolta.service.extopenapi.TypeControlStringControl value)
    {
        this.stringControl = value;
    }

    public void setStringSelectionControl(com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl value)
    {
        this.stringSelectionControl = value;
    }

    public void setType(short value)
    {
        this.type = value;
    }

    public void setUsageType(short value)
    {
        this.usageType = value;
    }
}
