/*
 * Binds the Spring bean "scriptSets" for injection as ScriptSets.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.web.util.ScriptSets;

public class ScriptSetsProvider extends AbstractBeanBinder<ScriptSets> {
    public ScriptSetsProvider() {
        super(ScriptSets.class, "scriptSets");
    }
}
