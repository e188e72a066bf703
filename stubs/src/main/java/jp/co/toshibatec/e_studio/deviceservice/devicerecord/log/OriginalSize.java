// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type OriginalSize, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class OriginalSize
{
    private java.util.List<String> item = new java.util.ArrayList<>();

    public OriginalSize()
    {
    }

    public java.util.List<String> getItem()
    {
        return item;
    }
}
