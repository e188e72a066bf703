// Stand-in for the device platform's jp.co.velralio.dsdk.function.Size2DSyntax, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function;

public class Size2DSyntax {
    public int getY(int p0) { return 0; }
}
