/*
 * Runs the standard Tapestry action service, with one added step for a request context of exactly
 * five entries. In that case it first loads the page named at index 3 and validates it, so that
 * page's validation runs before the action is dispatched.
 */
package biz.brarorex.pcng.web.services;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.ActionService;
import org.apache.tapestry.engine.IEngineServiceView;
import org.apache.tapestry.request.ResponseOutputStream;

public class ValidatingActionService extends ActionService {
    
    private static final int CROSS_PAGE_CONTEXT_SIZE = 5;
    private static final int OWNER_PAGE_INDEX = 3; 

    @Override
    public void service(
            IEngineServiceView engine, 
            IRequestCycle cycle, 
            ResponseOutputStream output)
    throws ServletException, IOException {
        
        String[] serviceContext = getServiceContext(cycle.getRequestContext());
        
        if (serviceContext != null 
                && serviceContext.length == CROSS_PAGE_CONTEXT_SIZE) {
            
            IPage ownerPage = cycle.getPage(serviceContext[OWNER_PAGE_INDEX]);
            ownerPage.validate(cycle);
        }
        
        // Reached for every context length unless validate throws, so all other contexts are
        // handled exactly as by ActionService.
        super.service(engine, cycle, output);
    }
}
