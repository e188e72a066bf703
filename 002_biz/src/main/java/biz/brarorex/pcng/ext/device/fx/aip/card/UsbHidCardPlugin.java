/*
 * Starts the card plugin and, once the base start has run, pushes its configuration into the
 * plugin registry. Settings come first from JVM system properties whose names begin with
 * "plugin.card". Only when there are none is the "getPluginProperties" action queried, and its
 * JSON "results" object is used minus the "result" and "msg" entries. When both sources are empty
 * the registry is not notified. The embedded server port is fixed at 8081.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.plugin.repository.PluginException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class UsbHidCardPlugin extends XCPPlugin {
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardPlugin.class.getName());

    /**
     * UsbHidCardPlugin constructor
     *
     * @param pluginDescriptor
     */
    public UsbHidCardPlugin(PluginDescriptor pluginDescriptor) {
        super(pluginDescriptor);
    }

    @Override
    public void onStart() throws PluginException {
        super.onStart();

        setPluginProperties();
    }

    static JSONObject parseXCPResponse(String response) throws ParseException {
        JSONObject jo = (JSONObject) JSONValue.parseWithException(response);
        // For {"results":{"result":"ok","msg":"done","plugin.card.a":"1"}} this returns
        // {"plugin.card.a":"1"}. A response without "results" gives null, and malformed text
        // throws ParseException.
        jo = (JSONObject) jo.get("results");

        if (jo != null) {
            jo.remove("result");
            jo.remove("msg");
        }
        return jo;
    }

    @Override
    public int getEmbeddedServerPort() {
        return (8080 + 1);
    }

    static void setPluginProperties() {
        Properties properties = fetchPluginPropertiesFromSystem();
        // System properties take precedence; the action is consulted only when none matched.
        if (properties.isEmpty()) {
            properties = fetchPluginPropertiesFromAction();
        }
        if (!properties.isEmpty()) {
            // update the parameters in the plugin registry
            XCPPluginRegistry.getInstance().notifyPluginConfig(properties);
        }
    }

    static Properties fetchPluginPropertiesFromAction() {
        Properties properties = new Properties();
        try {
            String response = XCPUtils.xcpDoAction("getPluginProperties", null);
            if (response != null) {
                JSONObject jo = parseXCPResponse(response);
                if (jo != null) {
                    // Values keep their parsed JSON types, so numbers or booleans land in the
                    // Properties as non-String objects.
                    properties.putAll(jo);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; the empty result means setPluginProperties skips the
            // registry.
            logger.severe("Failed to process plugin configuration: " + ex);
        }
        return properties;
    }

    private static Properties fetchPluginPropertiesFromSystem() {
        Properties properties = new Properties();
        Iterator it = System.getProperties().keySet().iterator();
        while (it.hasNext()) {
            String propName = (String) it.next();
            // Plain prefix match, so "plugin.card.reader" qualifies, as does any longer name
            // starting with these characters.
            if (propName.startsWith("plugin.card")) {
                properties.put(propName, System.getProperties().getProperty(propName));
            }
        }
        return properties;
    }

}
