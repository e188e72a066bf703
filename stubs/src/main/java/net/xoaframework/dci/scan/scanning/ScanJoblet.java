// Stand-in for the device platform's net.xoaframework.dci.scan.scanning.ScanJoblet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.scan.scanning;

public class ScanJoblet {
}
