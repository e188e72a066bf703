package biz.brarorex.pcng.webservices.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A servlet whose {@code @Autowired} members are filled from the root Spring web application
 * context when the servlet is initialised. Subclasses that override {@link #init()} call
 * {@code super.init()} first and can use their beans after it.
 */
public abstract class AutoWiringHttpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        super.init();
        getWebApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
    }

    /**
     * @return the root Spring web application context of this servlet's context
     */
    protected WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    }
}
