/*
 * Spring service that chooses the in-product tips script URL: the test URL when the config flag
 * enable.test.tips.url is true, the production URL otherwise.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TipsConfiguration {

    protected static final String PROD_TIPS_URL = "https://cdn.tips.example/in-product/app.js.gz";
    protected static final String TEST_TIPS_URL = "https://cdn.tips.example/in-product/app-test.js.gz";

    private final ConfigManager configManager;

    @Autowired
    public TipsConfiguration(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    public String getUrl() {
        // Read on every call, and false when the key is unset, so the production URL is the
        // default.
        boolean useTestTipsUrl = configManager.getBoolean("enable.test.tips.url", false);
        return useTestTipsUrl ? TEST_TIPS_URL : PROD_TIPS_URL;
    }
}
