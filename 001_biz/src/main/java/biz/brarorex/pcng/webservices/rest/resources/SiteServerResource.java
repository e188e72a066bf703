package biz.brarorex.pcng.webservices.rest.resources;

import jakarta.ws.rs.Path;

/**
 * The REST resource registered only on site servers, in place of the primary's resources under
 * {@code /primary}. A site server answers no calls of its own here: the primary never calls a site
 * over REST (the site calls the primary, see PrimaryResource, and work for the site reaches it as
 * events), so this resource has no methods.
 */
@Path(SiteServerResource.PATH)
public class SiteServerResource {
    public static final String PATH = "/site";
}
