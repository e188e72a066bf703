/*
 * Answers admin-only JSON lookups that match a search term against groups and users. Each public
 * endpoint first checks the session Visit: a missing or logged-out visit yields 401, a non-admin
 * login type yields 403, and a blank term yields an empty list. The default endpoint returns typed
 * entries with ids, capping groups and users with getMaxResultSize so their sum fits within max.
 * The find endpoint returns display names only, listing matching system filter groups ahead of
 * database groups. The WebEngine locale drives every label and group name.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.scan.ScanActionListViewAsTypeEnum;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS REST resource for site-wide user and group lookups. Only available to logged in admins.
 */
@Resource
@Path(UserGroupResource.PATH)
public class UserGroupResource {

    public static final String PATH = "/internal/usergroups";
    private static final Logger logger = LoggerFactory.getLogger(UserGroupResource.class);

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private HttpServletResponse httpResponse;

    @Inject
    private Visit visit;

    @Inject
    private WebEngine webEngine;

    @Inject
    private UserManager userManager;

    @Inject
    private GroupManager groupManager;

    /**
     * Returns groups first, then users. Users come either from an exact card-number match (at most
     * one entry) or from a name search limited to maxResults. Groups are fetched here with a limit
     * of -1 and trimmed afterwards.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	public List<UserGroupJsonResponseCmd> findUserGroups(@QueryParam("t") @DefaultValue ("") String term,
                                                         @QueryParam("max") @DefaultValue ("30") int maxResults){

        // Runs before the auth checks, so 401 and 403 responses also carry no-cache headers.
        configureRequest();

        Visit visit = getVisit();
        if (visit == null || !visit.isLoggedIn()){
            logger.debug("Denying request with no login session from {}", getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        if (visit.getLoginType() != LoginType.Admin){
            logger.debug("Denying request for user login type {} from {}", visit.getLoginType(), getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // A blank term returns before any manager call.
        if (StringUtils.isBlank(term)){
            return Lists.newArrayList();
        }
        List<Group> groupList = getGroupManager().findGroups(term, null, false, 0, -1);
        List<UserGroupJsonResponseCmd> userGroups = groupList.stream().map(this::createBasicGroupEntity).collect(Collectors.toList());

        List<UserGroupJsonResponseCmd> users;
        // A card-number hit replaces the name search entirely, so partial name matches are not
        // listed alongside it.
        User exactMatch = getUserManager().getUserByCardNumber(term);
        if (exactMatch != null){
            users = Collections.singletonList(createBasicUserEntity(exactMatch));
        } else {
            UserListFilter filter = new UserListFilter();
            // Wildcards in the term are escaped first so a "%" or "_" in the term matches
            // literally, then the escaped term is wrapped to match anywhere in the name.
            filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(term) + "%");
            List<User> matches = getUserManager().getUserList(filter, 0, maxResults, null, false);
            users = matches.stream().map(this::createBasicUserEntity).collect(Collectors.toList());
        }

        int userGroupSize = userGroups.size();
        int userSize = users.size();
        // Each side is capped using the other side's count; for example, max 30 with 25 groups and
        // 10 users gives 20 groups and 10 users, while 20 groups and 5 users stay untouched.
        int userGroupMaxResult = getMaxResultSize(maxResults, userGroupSize, userSize);
        int userMaxResult = getMaxResultSize(maxResults, userSize, userGroupSize);
        // subList returns a view of the original list, and trimming happens only when a cap
        // actually applies.
        if (userGroupMaxResult != userGroupSize){
            userGroups = userGroups.subList(0, userGroupMaxResult);
        }
        if (userMaxResult != userSize){
            users = users.subList(0, userMaxResult);
        }

        List<UserGroupJsonResponseCmd> result = new ArrayList<>(userGroups.size() + users.size());
        result.addAll(userGroups);
        result.addAll(users);
        return result;
    }

    /**
     * Unlike findUserGroups, this endpoint does not call configureRequest, so no no-cache headers
     * or locale attribute are set.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("find")
    public List<String> find(@QueryParam("term") final String term,
                             @QueryParam("max") @DefaultValue ("30") int maxResults) {
        Visit visit = getVisit();
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request with no login session from {}", getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        if (visit.getLoginType() != LoginType.Admin) {
            logger.debug("Denying request for user login type {} from {}", visit.getLoginType(), getHttpServletRequest().getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (StringUtils.isBlank(term)){
            return Collections.emptyList();
        }

        // Falls back to the JVM default locale when no WebEngine is injected.
        final Locale locale = getWebEngine() != null ? getWebEngine().getLocale() : Locale.getDefault();

        // Populate the list with the matching special items first
        List<String> specialGroups = UserUtils.getSupportedFilterSystemGroups()
                .stream()
                .filter(g -> Group.getDisplayName(g, locale).toLowerCase().contains(term.toLowerCase()))
                .map(g -> Group.getDisplayName(g, locale))
                .collect(Collectors.toList());

        // Special matches use up part of the budget; for example, max 30 with 2 special matches
        // leaves 28 for the database query. Database special groups are filtered out after the
        // query, so the total can come out below max.
        int dbMaxResult = maxResults - specialGroups.size();

        // When the special matches fill or exceed max, they are returned alone and are not cut
        // down to max.
        if (dbMaxResult < 1) {
            return specialGroups;
        }

        // Return combined "special" entries and "normal" groups (excluding special group entries)
        return Stream.concat(
                specialGroups.stream(),
                getGroupManager().findGroups(term, "", false, 0, dbMaxResult)
                        .stream().filter(g -> !g.isSpecialGroup())
                        .map(g -> g.getDisplayName(locale)))
                .collect(Collectors.toList());
    }

    /**
     * Computes how many of paramOne's entries to keep when paramOne and paramTwo share a budget of
     * maxResults. If both fit together, paramOne is kept whole. If both exceed half, each gets
     * half, so an odd max such as 31 yields 15 + 15. Otherwise the larger side gets half plus the
     * unused part of the smaller side's half.
     */
    private static int getMaxResultSize(final int maxResults, final int paramOne, final int paramTwo){
        final int halfOfMaxResult = maxResults / 2;
        int maxResult = paramOne;

        if ((paramOne + paramTwo) > maxResults){
            if (paramOne > halfOfMaxResult && paramTwo > halfOfMaxResult){
                maxResult = halfOfMaxResult;
            }else {
                // For example, with max 30, paramOne 25 and paramTwo 10, half is 15, so 15 + (15 -
                // 10) = 20. Called the other way round, paramOne 10 is not over half and stays 10.
                maxResult = paramOne > halfOfMaxResult ? halfOfMaxResult + (halfOfMaxResult - paramTwo) : paramOne;
            }
        }
        return maxResult;
    }

    protected UserGroupJsonResponseCmd createBasicUserEntity(final User user){
        final String localizedLabel = ScanActionListViewAsTypeEnum.USER.getLocalizedName(getWebEngine().getLocale());
        // The description is "userName - fullName", or just the user name when the full name is
        // blank.
        String description = StringUtils.isBlank(user.getFullName()) ? user.getUserName() : user.getUserName() + " - " + user.getFullName();
        return new UserGroupJsonResponseCmd(user.getId(), ScanActionListViewAsTypeEnum.USER.getName(), localizedLabel, description);
    }

    protected UserGroupJsonResponseCmd createBasicGroupEntity(final Group group){
        final Locale locale = getWebEngine().getLocale();
        final String localizedLabel = ScanActionListViewAsTypeEnum.GROUP.getLocalizedName(locale);
        String description = group.getDisplayName(locale);
        // A blank display name becomes the empty string.
        description = StringUtils.isBlank(description) ? "" : description;
        return new UserGroupJsonResponseCmd(group.getId(), ScanActionListViewAsTypeEnum.GROUP.getName(), localizedLabel, description);
    }

    /**
     * Sets no-cache headers on the response and, when a WebEngine is present, exposes its locale
     * as the request attribute "locale".
     */
    protected void configureRequest(){
        WebUtils.setNoCacheHeaders(getHttpServletResponse());

        WebEngine webEngine = getWebEngine();
        if (webEngine != null) {
            Locale locale = webEngine.getLocale();
            getHttpServletRequest().setAttribute("locale", locale);
        }
    }


    protected HttpServletRequest getHttpServletRequest() {
        return httpRequest;
    }

    protected HttpServletResponse getHttpServletResponse() {
        return httpResponse;
    }


    /**
     * May return null; both endpoints treat a null visit the same as a visit that is not logged
     * in.
     */
    @CheckForNull
    protected Visit getVisit() {
        return visit;
    }


    @CheckForNull
    protected WebEngine getWebEngine() {
        return webEngine;
    }

    protected UserManager getUserManager() {
        return userManager;
    }

    protected GroupManager getGroupManager() {
        return groupManager;
    }
}
