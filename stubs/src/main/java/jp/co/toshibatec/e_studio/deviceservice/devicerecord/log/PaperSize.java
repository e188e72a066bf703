// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PaperSize, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PaperSize
{
    private java.util.List<String> item = new java.util.ArrayList<>();

    public PaperSize()
    {
    }

    public java.util.List<String> getItem()
    {
        return item;
    }
}
