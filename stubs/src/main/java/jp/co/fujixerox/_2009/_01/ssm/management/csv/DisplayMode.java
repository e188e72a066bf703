// Stand-in for the vendor's jp.co.fujixerox._2009._01.ssm.management.csv type DisplayMode, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2009._01.ssm.management.csv;

public class DisplayMode
{
    private boolean statusBar;
    private boolean toolBar;

    public DisplayMode()
    {
    }

    public void setStatusBar(boolean value)
    {
        this.statusBar = value;
    }

    public void setToolBar(boolean value)
    {
        this.toolBar = value;
    }
}
