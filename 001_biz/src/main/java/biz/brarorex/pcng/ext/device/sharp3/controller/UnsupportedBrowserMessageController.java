package biz.brarorex.pcng.ext.device.sharp3.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Controller responsible for showing message saying that the application is not
 * designed to run in the browser.
 */
public class UnsupportedBrowserMessageController extends BaseController {

    @Override
    public String getPageName() {
        return "unsupportedBrowserMessage.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {

        // No interaction with users defined, can not be called to process
        // requests
        return null;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {

        // No interaction with users defined, can not be called to setup request
        return null;
    }
    
    /**
     * Set up a message to be displayed.
     */
    public void setupMessage(HttpServletRequest request, String message) {
        // This uses the same "message" request attribute that StartController.setup fills with its
        // prompt.
        request.setAttribute("message", message);
    }

}
