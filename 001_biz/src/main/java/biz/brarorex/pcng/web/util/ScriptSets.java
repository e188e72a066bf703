/*
 * Builds ordered lists of script paths for page templates, one list per page kind, by
 * concatenating small private streams such as the jQuery set, the common set and the configure
 * script. Every public method builds a fresh list on each call. Both settings it reads, the
 * development-environment flag and whether analytics is enabled, are therefore checked per call
 * rather than fixed at construction. Each list keeps the order in which its streams are
 * concatenated, so a template that emits the paths in sequence loads jQuery before the scripts
 * listed after it.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Utility class for script file paths that are used by templates
 */
@Service
public class ScriptSets
{

  private final AnalyticsConfigurationService analyticsConfigurationService;
  private final ServerConfig serverConfig;

  @Autowired
  public ScriptSets(
      final AnalyticsConfigurationService analyticsConfigurationService,
      final ServerConfig serverConfig)
  {
    // Both collaborators are required; a null fails construction at once with a
    // NullPointerException instead of later inside a page render.
    this.analyticsConfigurationService = Preconditions.checkNotNull(analyticsConfigurationService);
    this.serverConfig = Preconditions.checkNotNull(serverConfig);
  }

  public Iterable<String> setupUI()
  {
    return basicPageScripts();
  }

  private Stream<String> commonJs()
  {
    return Stream.of(
        "/js/lib/underscore/underscore-min.js",
        "/js/common.js",
        "/js/lib/require.js");
  }

  /* ****** USER UI SCRIPTS ***** */
  public Iterable<String> userUI()
  {
    return Streams.concat(
        jQuery(),
        Stream.of("/js/dropzone/dropzone.min.js"))
        .collect(Collectors.toList());
  }

  public Iterable<String> userUI_requireJs()
  {
    // Kept apart from userUI: this list holds the common, configure and user analytics scripts,
    // and the analytics entry appears only while analytics is enabled.
    return Streams.concat(
        commonJs(),
        configureJs(),
        userAnalyticsJs())
        .collect(Collectors.toList());
  }

  /* ****** ADMIN UI SCRIPTS ***** */
  public Iterable<String> adminUI()
  {
    return Streams.concat(
        jQuery(),
        Stream.of(
            "/js/json-js/json2.js",
            "/js/jquery/plugins/jquery.lightbox-0.5.1.min.js",
            "/js/jquery/plugins/jquery.are-you-sure.js",
            "/js/jquery/plugins/jquery.fileDownload.min.js")).collect(Collectors.toList());
  }

  public Iterable<String> adminUI_requireJs()
  {
    return Streams.concat(
        commonJs(),
        configureJs(),
        adminAnalyticsJs())
        .collect(Collectors.toList());
  }

  public Iterable<String> releaseStationUI()
  {
    // Unlike the admin and user pages, this page gets everything in one list: jQuery, the jQuery
    // UI build, then the common set, configure and admin analytics.
    return Streams.concat(
        jQuery(),
        Stream.of("/js/jquery/ui/jquery-ui-1.13.3.custom.min.js"),
        commonJs(),
        configureJs(),
        adminAnalyticsJs()).collect(Collectors.toList());

  }

  public Iterable<String> home()
  {
    return basicPageScripts();
  }

  /* ****** ERROR PAGE SCRIPTS ***** */
  public Iterable<String> error()
  {
    return basicPageScripts();
  }

  /* ****** PRIVATE HELPER METHODS ***** */
  private Iterable<String> basicPageScripts()
  {
    // Shared by setupUI, home and error, which therefore return equal lists: three jQuery paths,
    // three common paths, then configure.js.
    return Streams.concat(
        jQuery(),
        commonJs(),
        configureJs()).collect(Collectors.toList());
  }

  /* ****** USER MOBILE UI SCRIPTS ***** */
  public Iterable<String> userMobile()
  {
    return Streams.concat(
        jQuery(),
        commonJs(),
        Stream.of("/js/mobile.js")).collect(Collectors.toList());
  }

  /* ****** LIBRARY SCRIPTS ***** */
  public List<String> jQueryScripts()
  {
    return jQuery().collect(Collectors.toList());
  }

  private Stream<String> jQuery()
  {
    // Development mode serves the unminified migrate file and production the minified one; the
    // core file always comes first and config.js last.
    return Stream.of(
        "/js/jquery/jquery-3.7.1.min.js",
        serverConfig.isRunningInDevelopmentEnvironment() ? "/js/jquery/jquery-migrate-3.4.1.js" : "/js/jquery/jquery-migrate-3.4.1.min.js",
        "/js/jquery/config.js");
  }

  private Stream<String> configureJs()
  {
    return Stream.of("/js/pages/configure.js");
  }

  private Stream<String> userAnalyticsJs()
  {
    // Returning Stream.empty() lets callers concatenate unconditionally; when analytics is off the
    // list simply lacks this entry.
    if (analyticsConfigurationService.isEnabled())
    {
      return Stream.of("/js/pages/UserAnalytics.js");
    }
    else
    {
      return Stream.empty();
    }
  }

  private Stream<String> adminAnalyticsJs()
  {
    if (analyticsConfigurationService.isEnabled())
    {
      return Stream.of("/js/pages/AdminAnalytics.js");
    }
    else
    {
      return Stream.empty();
    }
  }

}
