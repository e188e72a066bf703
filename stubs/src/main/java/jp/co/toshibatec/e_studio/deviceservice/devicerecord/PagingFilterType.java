// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord type PagingFilterType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord;

public class PagingFilterType
{
    private int maxCount;
    private int startEntry;

    public PagingFilterType()
    {
    }

    public void setMaxCount(int value)
    {
        this.maxCount = value;
    }

    public void setStartEntry(int value)
    {
        this.startEntry = value;
    }
}
