/*
 * Setup page for the print cost: a submit goes back or moves forward, and getRecommendedCost
 * suggests a per-page cost for the server's country. The cost values themselves are abstract page
 * properties bound by Tapestry.
 */
package biz.brarorex.pcng.web.setup;

import java.util.Locale;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.valid.IValidationDelegate;

/**
 * PrintCostPage
 */
public abstract class SetupPrintCost extends BaseSetupPage {

    public static final String NAME = "SetupPrintCost";

    public abstract double getDataCost();
    public abstract void setDataCost(double value);

    public abstract String getDataCostBy();
    public abstract void setDataCostBy(String value);

    public abstract String getSelectedButton();

    @SuppressWarnings({"UnusedDeclaration"})
    public void formSubmit(final IRequestCycle cycle) {
        setErrorMessage("");

        // Going back skips validation.
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(SetupPrintCost.NAME, cycle);
            return;
        }

        // Only the form's field validators can block the submit; no cost values are checked here.
        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            return;
        }

        gotoNextPage(SetupPrintCost.NAME, cycle);
    }

    /**
     * Uses the JVM's default locale, not the user's request locale, to pick the country. For
     * example, a default country of "GB" becomes "gb", giving 0.05, and the country name gets
     * "the" in front.
     */
    public String getRecommendedCost() {
        final String countryCode = Locale.getDefault().getCountry().toLowerCase();
        // -1 means no recommendation; countries without a case keep it, and the method then
        // returns an empty string.
        double recommendedCost = -1;

        // Amounts are in each country's own currency, as the inline notes show.
        switch (countryCode) {
            case "au":
                recommendedCost = 0.10;
                break;
            case "at":                          // Austria
                recommendedCost = 0.10;         // 10 cents
                break;
            case "be":                          // Belgium
                recommendedCost = 0.10;
                break;
            case "ca":
                recommendedCost = 0.10;        // 10 cents
                break;
            case "ch":                          // Switzerland
                recommendedCost = 0.09;         // 9 rappen
                break;
            case "it":                          // Italy
                recommendedCost = 0.10;
                break;
            case "za":                          // South Africa
                recommendedCost = 0.05;
                break;
            case "jp":                          // Japan
                recommendedCost = 10.00;
                break;
            case "gb":
                recommendedCost = 0.05;
                break;
            case "fi":                          // Finland
                recommendedCost = 0.10;
                break;
            case "fr":                          //  France
                recommendedCost = 0.10;         // 10 cents
                break;
            case "de":                          // Germany
                recommendedCost = 0.10;         // 10 cents (Euro) EUR
                break;
            case "in":                          // India
                recommendedCost = 3.50;
                break;
            case "ie":                          // Ireland
                recommendedCost = 0.10;         // 10 cents (Euro)
                break;
            case "hk":                          // Hong Kong
                recommendedCost = 0.80;         // 80 cents
                break;
            case "nl":      // Netherlands
                recommendedCost = 0.10;         // 10 cents EUR
                break;
            case "nz":                          // New Zealand
                recommendedCost = 0.12;         // 12 cents
                break;
            case "es":                          // Spain
                recommendedCost = 0.10;         // 10 cents (Euro) EUR
                break;
            case "us":                          // 10 cents
                recommendedCost = 0.10;
                break;
        }

        // Only a positive value, meaning a matched country, produces text.
        if (recommendedCost > 0) {
            String country = Locale.getDefault().getDisplayCountry();
            // These two country names read naturally only with "the" before them.
            if ("us".equals(countryCode) || "gb".equals(countryCode)) {
                country = "the " + country;
            }
            // The cost goes through the shared cost formatter before being put into the localized
            // message.
            return getMessages().format("print-recommended-cost", country, formatCostSetting(recommendedCost));
        }
        return "";
    }
}
