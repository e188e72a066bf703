/*
 * Abstract base that gives each subclass a new framework object identity, activated with the
 * instance during construction, and fixed answers to the framework's component, lifecycle and
 * observation queries. The three observation methods register nothing; each only logs a warning
 * naming its arguments, so observers passed to them are never recorded here.
 */
package biz.brarorex.samsung;

import java.util.Map;

import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.lifecycle.LifecycleObject;
import net.xoaframework.dci.lifecycle.LifecycleState;
import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.ComponentDef;
import net.xoaframework.types.InterfaceBase;
import net.xoaframework.types.ObjectIdentity;

import org.apache.log4j.Logger;

abstract class BaseComponent implements InterfaceBase, LifecycleObject, Observable {

    private static final Logger logger = Logger.getLogger(BaseComponent.class);
    private final ObjectIdentity _identity;

    public BaseComponent() {
        _identity = ObjectIdentity.createNewObjectIdentity();
        // Activation happens here, before any subclass constructor body runs, so identity() and
        // debugDesc() always see an identity on which activate has been called.
        _identity.activate(this);
    }

    public void stopObserving(Observer client) throws CommonFailureEx {
        logger.warn("stopObserving: client=" + client);
    }

    public void sendDiagnosticEvent(Observer client, String clientData) throws CommonFailureEx {
        logger.warn("sendDiagnosticEvent: client=" + client + ",clientData=" + clientData);
    }

    public void observe(ObservationInfo client) throws CommonFailureEx {
        logger.warn("observe: client=" + client);
    }

    public ComponentDef implementation() {
        return new ComponentDef() {
            @Override
            public String getComponentName() {
                return "PaperCut";
            }

            @Override
            public Map<String, String> getComponentAttributes() {
                // Callers get null, not an empty map, for component attributes.
                return null;
            }
        };
    }

    public String debugDesc() {
        return getClass().getSimpleName() + "@" + identity();
    }

    public LifecycleState lifecycleState() {
        // Fixed value: no method here ever moves the state past created.
        return LifecycleState.LS_CREATED;
    }

    public ObjectIdentity identity() {
        return _identity;
    }

}
