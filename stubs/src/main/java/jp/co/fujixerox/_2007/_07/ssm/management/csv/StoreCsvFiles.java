// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type StoreCsvFiles, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

public class StoreCsvFiles
{
    private String folderName;
    private boolean override;

    public StoreCsvFiles()
    {
    }

    public void setFolderName(String value)
    {
        this.folderName = value;
    }

    public void setOverride(boolean value)
    {
        this.override = value;
    }
}
