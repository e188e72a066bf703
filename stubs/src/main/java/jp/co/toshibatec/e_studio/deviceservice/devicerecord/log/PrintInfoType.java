// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.devicerecord.log type PrintInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.devicerecord.log;

public class PrintInfoType
{
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ColorMode colorMode;
    private java.lang.String duplex;
    private jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PaperSize paperSize;

    public PrintInfoType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.ColorMode getColorMode()
    {
        return colorMode;
    }

    public java.lang.String getDuplex()
    {
        return duplex;
    }

    public jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.PaperSize getPaperSize()
    {
        return paperSize;
    }
}
