// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintInfoType
{
    private String colorMode;
    private java.lang.String duplex;
    private String paperSize;

    public PrintInfoType()
    {
    }

    public String getColorMode()
    {
        return colorMode;
    }

    public java.lang.String getDuplex()
    {
        return duplex;
    }

    public String getPaperSize()
    {
        return paperSize;
    }
}
