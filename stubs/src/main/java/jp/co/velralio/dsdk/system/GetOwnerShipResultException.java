// Stand-in for the device platform's jp.co.velralio.dsdk.system.GetOwnerShipResultException, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.system;

public class GetOwnerShipResultException extends RuntimeException {
}
