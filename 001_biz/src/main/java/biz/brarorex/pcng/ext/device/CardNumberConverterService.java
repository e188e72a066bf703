/*
 * At system start, reads the configured card-number converter list and writes an application-log
 * warning for each JavaScript converter whose script path is not on the security allow list. The
 * list is split on pipes or semicolons, entries are trimmed and empty ones are dropped. Only
 * entries that start with the javascript prefix, in any letter case, are checked, and the prefix
 * is stripped before the check. Nothing is changed or blocked here; the method only logs.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.Events;

import com.google.common.base.Splitter;

import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class CardNumberConverterService {

    /**
     * Splits on either '|' or ';'; for example ' a | javascript:x.js ;' yields 'a' and
     * 'javascript:x.js', because the trailing empty piece is omitted.
     */
    private static final Splitter CONVERTER_LIST_SPLITTER = Splitter.onPattern("[\\|\\;]")
                                                                    .trimResults()
                                                                    .omitEmptyStrings();

    private static final String JAVASCRIPT_CONVERTER_PREFIX = "javascript:";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;

    @Autowired
    public CardNumberConverterService(ApplicationLogManager applicationLogManager,
                                      ConfigManager configManager) {
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
    }

    @EventListener
    public void onApplicationEvent(Events.SystemStarted event) {
        final String converterList = configManager.getString("ext-device.card-no-converter");
        // A null or blank setting skips the check entirely.
        if (StringUtils.isNotBlank(converterList)) {
            StreamSupport.stream(CONVERTER_LIST_SPLITTER.trimResults()
                                                        .omitEmptyStrings()
                                                        .split(converterList)
                                                        .spliterator(), false)
                         .forEach(converter -> {
                             if (isJavascriptConverter(converter)) {
                                 String converterWithNoPrefix = stripJavascriptPrefix(converter);
                                 try {
                                     // The check runs on the path after the prefix, so
                                     // 'JavaScript:conv.js' is checked as 'conv.js'.
                                     if (!SecurityConfig.isCardNumberConverterAllowed(converterWithNoPrefix)) {
                                         // The second message argument names the allow-list
                                         // setting that would need the script path added.
                                         applicationLogManager.logWarn(getClass(), "CardNumberConverterService.card-number-converter-script.not-allowed", new String[]{converterWithNoPrefix, "security.card-no-converter-script.path-allow-list"});
                                     }
                                 } catch (RuntimeException e) {
                                     // A failing check is logged for that entry, and the loop
                                     // continues with the next converter.
                                     logger.error("Error in checking if card number converter [{}] is allowed", converterWithNoPrefix, e);
                                 }
                             }
                         });
        }
    }

    private boolean isJavascriptConverter(String converter) {
        return StringUtils.startsWithIgnoreCase(converter, JAVASCRIPT_CONVERTER_PREFIX);
    }

    private String stripJavascriptPrefix(String converter) {
        // Cuts the fixed prefix length without checking it, so callers must first pass
        // isJavascriptConverter.
        return converter.substring(JAVASCRIPT_CONVERTER_PREFIX.length());
    }
}
