// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DocumentDescriptionType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DocumentDescriptionType
{
    private String255ExtType documentName;

    public DocumentDescriptionType()
    {
    }

    public void setDocumentName(String255ExtType value)
    {
        this.documentName = value;
    }
}
