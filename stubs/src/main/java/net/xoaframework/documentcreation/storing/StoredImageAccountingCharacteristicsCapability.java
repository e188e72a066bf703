// Stand-in for the device platform's net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicsCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.storing;

public class StoredImageAccountingCharacteristicsCapability {
}
