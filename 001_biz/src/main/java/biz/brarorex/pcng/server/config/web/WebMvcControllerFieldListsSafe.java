package biz.brarorex.pcng.server.config.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@ControllerAdvice
@Order
public class WebMvcControllerFieldListsSafe {

    private static final Logger logger = LoggerFactory.getLogger(WebMvcControllerFieldListsSafe.class);

    /**
     * setDisallowedFields replaces any disallowed list set earlier, so after this the list holds
     * only these four patterns.
     */
    @InitBinder
    public void configureFieldLists(WebDataBinder dataBinder) {
        // Deny list pattern
        List<String> denyList = Arrays.asList("class.*", "Class.*", "*.class.*", "*.Class.*");

        // Ensure this super "class" attacker path is always banned
        // See Spring "WebDataBinder.setAutoGrowNestedPaths" notes.
        dataBinder.setDisallowedFields(denyList.toArray(new String[0]));

        // Ensure we do not allow class path to be in an allowed fields list either
        final String[] currentAllowedFields = dataBinder.getAllowedFields();
        // This is null when no allow list has been set. In that case every field not disallowed
        // can bind.
        if (currentAllowedFields != null) {
            List<String> currentAllowList = new ArrayList<>(Arrays.asList(dataBinder.getAllowedFields()));
            // Only exact string matches are removed. "class.*" is dropped, but "class.name" stays.
            if (currentAllowList.removeAll(denyList)) {
                logger.warn("Removed allowed fields from MVC Controller.");
                dataBinder.setAllowedFields(currentAllowList.toArray(new String[0]));
            }
        }
    }
}
