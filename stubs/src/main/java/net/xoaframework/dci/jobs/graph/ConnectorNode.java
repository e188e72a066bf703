// Stand-in for the device platform's net.xoaframework.dci.jobs.graph.ConnectorNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.graph;

import net.xoaframework.types.support.ValueMap;

public class ConnectorNode extends JobGraphNode {
    public ValueMap connectorParameters;
}
