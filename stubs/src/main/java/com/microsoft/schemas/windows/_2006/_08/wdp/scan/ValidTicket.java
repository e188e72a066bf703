// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ValidTicket, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ValidTicket
{
    private boolean value;

    public ValidTicket()
    {
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
