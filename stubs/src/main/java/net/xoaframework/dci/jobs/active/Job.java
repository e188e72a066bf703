// Stand-in for the device platform's net.xoaframework.dci.jobs.active.Job, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

import java.util.ArrayList;
import java.util.List;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.jobs.graph.JobGraphNode;
import net.xoaframework.types.support.ValueMap;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.ObjectIdentity;

public class Job implements Observable {
    public String clientData() {
        return null;
    }

    public JobGraph currentGraph() {
        return new JobGraph();
    }

    public JobGraphBase currentGraphBase() {
        return new JobGraphBase();
    }

    public NodeManagers nodeManagers() {
        return new NodeManagers();
    }

    public boolean externalInterventionRequired() {
        return false;
    }

    public JobState jobState() {
        return new JobState();
    }

    public void cancelJob() {
    }

    private final ObjectIdentity identity = ObjectIdentity.createNewObjectIdentity();

    public void observe(ObservationInfo client) {
    }

    public void stopObserving(Observer client) {
    }

    public void sendDiagnosticEvent(Observer client, String clientData) {
    }

    public ObjectIdentity identity() {
        return identity;
    }

    public ComponentDef implementation() {
        return null;
    }

    public String debugDesc() {
        return toString();
    }

    public static class JobGraph {
        public Entries entries = new Entries();

        public static class Entries {
            public List<JobGraphNode> entries = new ArrayList<JobGraphNode>();
        }
    }

    public static class JobGraphBase {
        public ValueMap jobParameterSettings = new ValueMap();
    }

    public static class NodeManagers {
        public List<NodeManager> values = new ArrayList<NodeManager>();
    }

    public static class JobState {
        public boolean interventionRequired;
    }
}
