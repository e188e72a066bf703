// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type SmartCardServiceProvider, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

/**
 * A provider maps service keys to the names of the classes that implement them.
 */
public class SmartCardServiceProvider extends java.util.Properties
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final double version;
    private final String info;

    public SmartCardServiceProvider(String arg0, double arg1, String arg2)
    {
        this.name = arg0;
        this.version = arg1;
        this.info = arg2;
    }
}
