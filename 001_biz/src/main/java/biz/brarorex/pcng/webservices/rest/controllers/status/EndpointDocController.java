/*
 * Lists the path pattern of every registered request mapping as a sorted list of strings. It omits
 * its own /endpoints path.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.pattern.PathPattern;

@RestController
public class EndpointDocController {

    /**
     * Spring's registry of all controller mappings, read on each call.
     */
    private final RequestMappingHandlerMapping handlerMapping;

    @Autowired
    public EndpointDocController(final RequestMappingHandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    @RequestMapping(value = "/endpoints", method = RequestMethod.GET)
    public List<String> endpoints() {
        // Mappings without a parsed path-pattern condition give null and are skipped. A pattern
        // shared by several mappings appears once per mapping, since nothing removes duplicates.
        return handlerMapping.getHandlerMethods().keySet().stream()
                .map(RequestMappingInfo::getPathPatternsCondition)
                .filter(Objects::nonNull)
                .flatMap(patternsRequestCondition -> patternsRequestCondition.getPatterns().stream())
                .map(PathPattern::getPatternString)
                .filter(pattern -> !pattern.equals("/endpoints"))
                .sorted()
                .collect(Collectors.toList());
    }
}
