// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type GetImageFileResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

public class GetImageFileResponse
{
    private com.xerox.webservices.scanservice._2.Image image;
    private String imageFileStatus;

    public GetImageFileResponse()
    {
    }

    public com.xerox.webservices.scanservice._2.Image getImage()
    {
        return image;
    }

    public String getImageFileStatus()
    {
        return imageFileStatus;
    }
}
