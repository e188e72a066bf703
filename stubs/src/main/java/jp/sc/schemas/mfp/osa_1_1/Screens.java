// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Screens, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Screens
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE> screen = new java.util.ArrayList<>();

    public Screens()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE> getScreen()
    {
        return screen;
    }
}
