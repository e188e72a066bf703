// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeScreenFileList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Settings holder for a screen file list, whose setters store the custom setting, delete and link
 * buttons, and list type.
 */
public class TypeScreenFileList
{
    private com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting customSetting;
    private com.konicaminolta.service.extopenapi.TypeScreenDeleteButton deleteButton;
    private com.konicaminolta.service.extopenapi.CmTypeLinkButton dynamicLinkButton;
    private short listType;

    public TypeScreenFileList()
    {
    }

    public void setCustomSetting(com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting value)
    {
        this.customSetting = value;
    }

    public void setDeleteButton(com.konicaminolta.service.extopenapi.TypeScreenDeleteButton value)
    {
        this.deleteButton = value;
    }

    public void setDynamicLinkButton(com.konicaminolta.service.extopenapi.CmTypeLinkButton value)
    {
        this.dynamicLinkButton = value;
    }

    public void setListType(short value)
    {
        this.listType = value;
    }
}
