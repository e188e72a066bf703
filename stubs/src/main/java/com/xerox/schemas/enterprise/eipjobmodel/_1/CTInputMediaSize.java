// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTInputMediaSize, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTInputMediaSize
{
    private String mediaSizeType;

    public CTInputMediaSize()
    {
    }

    public void setMediaSizeType(String value)
    {
        this.mediaSizeType = value;
    }
}
