// Stand-in for the device platform's jp.co.velralio.dsdk.panel.WindowOpenException, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class WindowOpenException extends RuntimeException {
}
