// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord type FilterListType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord;

public class FilterListType
{
    private java.util.List<jp.co.toshibatec.e_studio.common.SearchKeyType> filter = new java.util.ArrayList<>();

    public FilterListType()
    {
    }

    public java.util.List<jp.co.toshibatec.e_studio.common.SearchKeyType> getFilter()
    {
        return filter;
    }
}
