// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type STInputEdgeEraseSettingsType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class STInputEdgeEraseSettingsType
{
    private java.math.BigInteger bottom;
    private java.math.BigInteger left;
    private java.math.BigInteger right;
    private java.math.BigInteger top;

    public STInputEdgeEraseSettingsType()
    {
    }

    public void setBottom(java.math.BigInteger value)
    {
        this.bottom = value;
    }

    public void setLeft(java.math.BigInteger value)
    {
        this.left = value;
    }

    public void setRight(java.math.BigInteger value)
    {
        this.right = value;
    }

    public void setTop(java.math.BigInteger value)
    {
        this.top = value;
    }
}
