/*
 * Builds the browser title, content heading and header resources for admin-section pages.
 * Subclasses supply the section name, title parts, script lists and help links through abstract
 * getters, and the concrete methods here combine them. getHeaderDelegate merges the UI style's
 * script paths, the comma-separated additional scripts and, when auto-loading is on, scripts
 * collected from the page's components. It then passes them, together with style sheets and legacy
 * scripts, to AdminBorderUtils to build the header renderer.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.AdminBorderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRender;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides the basic admin section border
 */
public abstract class BaseAdminBorder extends BaseBorder {

    /**
     * Spring injects this field; it supplies the base script and style sheet paths used by
     * getHeaderDelegate.
     */
    @Autowired
    private UIStyle uiStyle;

    public abstract String getAdditionalScripts();

    public abstract String getAdditionalLegacyScripts();

    /**
     * Whether to automatically load all javascript components that are on the page with the border.
     * Includes {@link JavascriptComponent} tagged components that have not been modified to be
     * {@link BaseJavascriptComponent}s
     *
     * Note, {@link BaseJavascriptComponent} are only included if their scripts are made available
     * through binding "scripts" (as a list)
     */
    public abstract boolean isAutoLoadJavascript();


    public abstract String getActiveSectionName();

    /**
     * Parts are joined with " : " as application name, optional section label, page-specific
     * title, then optional detail. With a blank section name and no detail, this gives just
     * "AppName : PageTitle".
     */
    public String getPageTitle() {
        StringBuilder title = new StringBuilder();
        title.append(ApplicationInfo.getInstance().getApplicationName());
        if (StringUtils.isNotBlank(getActiveSectionName())) {
            title.append(" : ").append(getSectionLabel(getActiveSectionName()));
        }
        title.append(" : ").append(getPageTitle(getPage().getPageName()));
        if (StringUtils.isNotBlank(getContentTitleDetail())) {
            title.append(" : ").append(getContentTitleDetail());
        }
        return title.toString();
    }


    public abstract String getContentTitleDetail();

    /**
     * Builds the message key from the lower-cased name, so "Devices" becomes "section-devices". A
     * null name throws, which is why getPageTitle only calls this for a non-blank section name.
     */
    public String getSectionLabel(String sectionName) {
        String key = "section-" + sectionName.toLowerCase();
        return getMessage(key);
    }

    public abstract String getContentTitle();


    /**
     * An explicit content title wins. Otherwise it falls back to the page title plus the detail,
     * joined with ": " rather than the " : " used in the browser title.
     */
    public String getContentTitleValue() {
        String content = getContentTitle();

        if (StringUtils.isBlank(content)) {
            content = getPageTitle(getPage().getPageName());
            if (StringUtils.isNotBlank(getContentTitleDetail())) {
                content += ": " + getContentTitleDetail();
            }
        }

        return content;
    }

    public IRender getHeaderDelegate() {
        // Order is kept: UI style paths first, then the additional scripts, then component
        // scripts. Duplicates across these groups are not removed.
        List<String> allScripts = new ArrayList<>(uiStyle.additionalScriptPaths());
        if (StringUtils.isNotBlank(getAdditionalScripts())) {
            allScripts.addAll(parseScriptsList(getAdditionalScripts()));
        }
        if (isAutoLoadJavascript()) {
            allScripts.addAll(getJavascriptComponents());
        }
        return AdminBorderUtils.getHeaderDelegate(
            uiStyle.additionalStyleSheetPaths(),
            parseScriptsList(getAdditionalLegacyScripts()), allScripts);
    }

    /**
     * Splits on commas, trims each entry and drops blanks, so " a.js, ,b.js " gives [a.js, b.js].
     */
    private List<String> parseScriptsList(String scriptList) {
        return Arrays.stream(scriptList.split(","))
            .map(String::trim)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());
    }

    /**
     * Scans all components on the page for {@link BaseJavascriptComponent} that
     * have made scripts available through binding "scripts" and returns all these
     */
    private Set<String> getJavascriptComponents() {

        Collection<Object> components = getContainer().getComponents().values();
        // Each BaseJavascriptComponent must bind "scripts" to a List of String, since the cast is
        // unchecked. Collecting into a Set merges scripts that several components request.
        Set<String> javaScripts = components.stream()
            .filter(obj -> obj instanceof BaseJavascriptComponent)
            .flatMap(c ->
                ((List<String>) ((BaseJavascriptComponent) c).getBinding("scripts").getObject()).stream()
            ).collect(Collectors.toSet());

        //also allow pure annotations
        javaScripts.addAll(components.stream().filter(this::isJavascriptComponent).map(c ->
            c.getClass().getSuperclass().getAnnotation(JavascriptComponent.class).value()
        ).collect(Collectors.toSet()));
        return javaScripts;
    }

    /**
     * The annotation is read from the direct superclass, which for Tapestry-enhanced abstract
     * components is the hand-written class. Classes without a superclass are skipped.
     */
    private boolean isJavascriptComponent(Object obj) {
        return obj.getClass().getSuperclass() != null && obj.getClass().getSuperclass().isAnnotationPresent(JavascriptComponent.class);
    }

    public abstract String getContentTitleManualLink();

    /**
     * Lets the template show the manual link only when a non-blank link is supplied.
     */
    public boolean hasContentTitleManualLink() {
        return StringUtils.isNotBlank(getContentTitleManualLink());
    }

    public abstract String getContentTitleKnowledgeBaseLink();

    /**
     * Same check as the manual link, applied to the knowledge base link.
     */
    public boolean hasContentTitleKnowledgeBaseLink() {
        return StringUtils.isNotBlank(getContentTitleKnowledgeBaseLink());
    }
}
