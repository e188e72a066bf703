// Stand-in for the device platform's jp.co.velralio.dsdk.function.Attribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function;

/** A scan setting or state value; attribute sets hold at most one attribute of each class. */
public interface Attribute {
}
