// Stand-in for the device platform's net.xoaframework.dci.print.printing.PrintJoblet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.print.printing;

public class PrintJoblet {
}
