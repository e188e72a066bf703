// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTEdgeErase, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTEdgeErase
{
    private com.xerox.schemas.enterprise.eipjobmodel._1.CTInputEdgeErase side1;
    private com.xerox.schemas.enterprise.eipjobmodel._1.CTInputEdgeErase side2;

    public CTEdgeErase()
    {
    }

    public void setSide1(com.xerox.schemas.enterprise.eipjobmodel._1.CTInputEdgeErase value)
    {
        this.side1 = value;
    }

    public void setSide2(com.xerox.schemas.enterprise.eipjobmodel._1.CTInputEdgeErase value)
    {
        this.side2 = value;
    }
}
