// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerServiceType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

@jakarta.xml.bind.annotation.XmlSeeAlso(org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory.class)
@jakarta.jws.WebService(name = "ScannerServiceType", targetNamespace = "http://schemas.microsoft.com/windows/2006/08/wdp/scan")
public interface ScannerServiceType
{

    com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobResponseType createScanJob(com.microsoft.schemas.windows._2006._08.wdp.scan.CreateScanJobRequestType arg0);

    com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageResponseType retrieveImage(com.microsoft.schemas.windows._2006._08.wdp.scan.RetrieveImageRequestType arg0);

    com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobResponseType cancelJob(com.microsoft.schemas.windows._2006._08.wdp.scan.CancelJobRequestType arg0);

    com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketResponseType validateScanTicket(com.microsoft.schemas.windows._2006._08.wdp.scan.ValidateScanTicketRequestType arg0);

    com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsResponseType getScannerElements(com.microsoft.schemas.windows._2006._08.wdp.scan.GetScannerElementsRequestType arg0);
}
