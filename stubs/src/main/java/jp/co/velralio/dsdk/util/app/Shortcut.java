// Stand-in for the device platform's jp.co.velralio.dsdk.util.app.Shortcut, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.util.app;

public class Shortcut {
}
