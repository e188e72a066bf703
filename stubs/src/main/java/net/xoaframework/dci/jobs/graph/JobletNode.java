// Stand-in for the device platform's net.xoaframework.dci.jobs.graph.JobletNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.graph;

public class JobletNode {
    public static final JobletNode jobletParameters = new JobletNode();
    public void allEntries() {}
}
