// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type StoreCsvFiles, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

@jakarta.xml.bind.annotation.XmlType(name = "")
public class StoreCsvFiles
{
    private jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFiles.File file;
    private String folderName;
    private boolean override;

    public StoreCsvFiles()
    {
    }

    public void setFile(jp.co.fujixerox._2007._07.ssm.management.csv.StoreCsvFiles.File value)
    {
        this.file = value;
    }

    public void setFolderName(String value)
    {
        this.folderName = value;
    }

    public void setOverride(boolean value)
    {
        this.override = value;
    }

    public static class File
    {
        private String href;

        public File()
        {
        }

        public void setHref(String value)
        {
            this.href = value;
        }
    }
}
