// Stand-in for the device platform's net.xoaframework.dci.fax.faxmodem.FaxRemoteStationDescription, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax.faxmodem;

public class FaxRemoteStationDescription {
}
