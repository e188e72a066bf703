// Stand-in for the vendor's toshiba.eraser.common type SessionTokenType, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.common;

public class SessionTokenType
{

    public SessionTokenType()
    {
    }
}
