package biz.brarorex.pcng.webservices.servlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;

import javax.annotation.Nullable;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A filter whose {@code @Autowired} members are filled from the root Spring web application
 * context when the filter is initialised by the servlet container. Subclasses that override
 * {@link #init(FilterConfig)} call {@code super.init(filterConfig)} first.
 */
public abstract class AutoWiringFilter implements Filter {

    @Override
    public void init(@Nullable FilterConfig filterConfig) throws ServletException {
        // Without a config (the filter made as a Spring bean) there is no context to wire from.
        if (filterConfig != null) {
            WebApplicationContextUtils.getRequiredWebApplicationContext(filterConfig.getServletContext())
                    .getAutowireCapableBeanFactory().autowireBean(this);
        }
    }
}
