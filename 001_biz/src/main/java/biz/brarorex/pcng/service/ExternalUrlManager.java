/*
 * Declares how callers get URLs for fixed purposes such as licensing, update checks, news and
 * support. Each purpose is a URLType constant that also records whether the URL needs a POST
 * request.
 */
package biz.brarorex.pcng.service;

import javax.annotation.Nullable;

public interface ExternalUrlManager {

    enum URLType {
        ObtainNewLicense(false),
        UpdateCheck(false),
        ObtainUpgradedLicense(false),
        UsersExceeded(false),
        DevicesExceeded(false),
        AddMoreUsers(false),
        /**
         * ObtainPremiumSupport is the only constant built with requiresPOST set to true.
         */
        ObtainPremiumSupport(true),
        News(false),
        DashboardNews(false),
        SupportInfo(false);

        private final boolean requiresPOST;

        URLType(boolean requiresPOST) {
            this.requiresPOST = requiresPOST;
        }

        public boolean isRequiresPOST() {
            return requiresPOST;
        }
    }

    public boolean hasUrl(URLType urlType);

    public String getUrl(
        URLType urlType,
        boolean includeAppEdition
    );

    public String getUrl(
        URLType urlType,
        boolean includeAppEdition,
        @Nullable LicenseManager.License license
    );

}
