// Stand-in for the vendor's com.konicaminolta.service.extopenapi type MediaInfoList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class MediaInfoList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.MediaInfo> mediaInfo = new java.util.ArrayList<>();

    public MediaInfoList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.MediaInfo> getMediaInfo()
    {
        return mediaInfo;
    }
}
