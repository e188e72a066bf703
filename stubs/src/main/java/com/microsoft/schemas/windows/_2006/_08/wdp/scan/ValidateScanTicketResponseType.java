// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ValidateScanTicketResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ValidateScanTicketResponseType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ValidationInfo validationInfo;

    public ValidateScanTicketResponseType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ValidationInfo getValidationInfo()
    {
        return validationInfo;
    }

    public void setValidationInfo(com.microsoft.schemas.windows._2006._08.wdp.scan.ValidationInfo value)
    {
        this.validationInfo = value;
    }
}
