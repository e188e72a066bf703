// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type ListCsvFolderResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

public class ListCsvFolderResponse
{

    public ListCsvFolderResponse()
    {
    }

    public static class Folder
    {
        private java.lang.String name;
        private java.lang.String state;

        public Folder()
        {
        }

        public java.lang.String getName()
        {
            return name;
        }

        public java.lang.String getState()
        {
            return state;
        }
    }
}
