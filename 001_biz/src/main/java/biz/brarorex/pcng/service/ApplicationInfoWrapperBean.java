/*
 * Spring component named applicationInfo that wraps the ApplicationInfo singleton, fetched once at
 * construction, and exposes only its build ID.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.ApplicationInfo;

import org.springframework.stereotype.Component;

@Component("applicationInfo")
public class ApplicationInfoWrapperBean {

    private final ApplicationInfo applicationInfo;

    public ApplicationInfoWrapperBean() {
        applicationInfo = ApplicationInfo.getInstance();
    }

    public String getBuildID() {
        return applicationInfo.getBuildID();
    }

}
