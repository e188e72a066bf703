/*
 * Backs the scanning and OCR options page: choosing cloud or on-premise OCR, adding on-premise OCR
 * servers, selecting OCR languages and setting despeckle and deskew, all stored in ConfigManager.
 * pageBeginRender fills an options map and the language selection from config, and the form binds
 * to them. saveOptions runs performSave inside a transaction to check the submission and write it
 * back. saveOnPremOCRServer turns hostnames into on-premise server URLs, and saveOcrLanguages
 * turns language display names back into codes. Cloud entitlement figures come from
 * DocProcEntitlementManager and also drive the error messages shown on render and on save.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.ocr.OcrLanguages;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OptionsCapture extends OptionsPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(OptionsCapture.class);

    private static final String DEFAULT_LANGUAGE = "eng";

    /**
     * Port appended to each on-premise OCR server URL built from an entered hostname.
     */
    private static final int ON_PREM_PORT = 9181;

    private TransactionHelper transactionHelper;

    private CloudServicesActivation cloudServicesActivation;

    private ConfigManager configManager;

    @Autowired
    private ExtDeviceManager extDeviceManager;

    @Autowired
    private DocProcEntitlementManager docProcEntitlementManager;

    @Nullable
    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(@Nullable Map<String, Object> options);

    public abstract String getSubmitTag();

    public abstract void setOcrLanguageSelectionModel(
        IPropertySelectionModel ocrLanguageSelectionModel);

    public abstract IPropertySelectionModel getOcrLanguageSelectionModel();

    public abstract void setSelectedOcrLanguageList(List<String> selectedLanguageList);

    @Nullable
    public abstract List<String> getSelectedOcrLanguageList();

    /**
     * For code that runs after pageBeginRender; a null map means it was never built, and
     * checkState then throws IllegalStateException.
     */
    private Map<String, Object> getPageOptions() {
        final Map<String, Object> options = getOptions();
        Preconditions.checkState(options != null, "Page options not initialised yet");
        return options;
    }

    @Override
    public void pageBeginRender(final PageEvent event) {

        // The full map is built once. Later renders refresh only the six entries derived from
        // config and keep what the user typed, such as ocrMode and onPremOCRServer. replace
        // changes only keys already present, and createOptionsMap put all six there.
        if (getOptions() == null) {
            setOptions(createOptionsMap());
        } else {
            getPageOptions().replace("onPremModeSetup", isOnPremModeSetUp());
            getPageOptions().replace("onPremServerConfigured", isOnPremServerConfigured());
            getPageOptions().replace("onPremURLs", getOnPremiseOcrServerUrlsAsString());
            getPageOptions().replace("docprocDespeckle", isDocprocDespeckle());
            getPageOptions().replace("docprocDeskew", isDocprocDeskew());
            getPageOptions().replace("onCloudPackLicensed", isOnCloudOcrPackLicensed());
        }

        // The selection is reloaded from config on every render, as the model's options: display names.
        setSelectedOcrLanguageList(configuredOcrLanguageCodes().stream()
            .map(code -> Optional.ofNullable(OcrLanguages.getLanguageDisplayName(code)).orElse(code))
            .collect(Collectors.toCollection(ArrayList::new)));
        // A new model is set on every render; it offers every known language, labelled by display
        // name with the code as value.
        setOcrLanguageSelectionModel(new OcrLanguageSelectionModel());
    }

    /**
     * Returns the configured codes, or a list holding just eng when none are configured, so at
     * least one language is always selected on render.
     */
    private List<String> configuredOcrLanguageCodes() {
        final List<String> langCodes =
            configManager.getStringList("system.scan.ocr.selected-languages");
        if (langCodes.isEmpty()) {
            // no configuration, use default instead
            logger.debug("No language codes configured, include English by default");
            langCodes.add(DEFAULT_LANGUAGE);
        }
        return langCodes;
    }

    @VisibleForTesting
    private Map<String, Object> createOptionsMap() {
        final Map<String, Object> options = new HashMap<>();

        options.put("ocrMode", DocProcServerMode.readFromConfig(getConfigManager()));
        // cloudServicesActivated and onPremOCRPackLicensed are set only here and are not refreshed
        // on later renders.
        options.put("cloudServicesActivated", cloudServicesActivation.isActivated());
        // The hostname field starts empty and is emptied again after each add attempt.
        options.put("onPremOCRServer", "");
        options.put("onPremOCRPackLicensed", isOnPremOcrPackLicensed());
        options.put("onCloudPackLicensed", isOnCloudOcrPackLicensed());
        options.put("onPremModeSetup", isOnPremModeSetUp());
        options.put("onPremServerConfigured", isOnPremServerConfigured());
        options.put("onPremURLs", getOnPremiseOcrServerUrlsAsString());
        options.put("docprocDespeckle", isDocprocDespeckle());
        options.put("docprocDeskew", isDocprocDeskew());

        return options;
    }

    private boolean isOnPremModeSetUp() {
        return DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
    }

    /**
     * The on-premise server counts as configured when at least one URL is stored under the api-url
     * key.
     */
    private boolean isOnPremServerConfigured() {
        return !configManager.getStringList("system.scan.ocr.on-prem.api-url")
            .isEmpty();
    }

    /**
     * The whole save runs in one runInTransaction call, so its config writes happen within the
     * transaction TransactionHelper provides.
     */
    public void saveOptions(final IRequestCycle cycle) {
        transactionHelper.runInTransaction(() -> {
            performSave(cycle);
        });
    }

    private void performSave(IRequestCycle cycle) {
        String docProcModeOption =
            getPageOptions().getOrDefault("ocrMode", "").toString();

        // if user chooses to cloud ocr, but limit reached
        if (docProcModeOption.equals(DocProcServerMode.CLOUD.toString())
            && isOnPremModeSetUp()
            && docProcEntitlementManager.getRemainingAvailability(false) < 0){

            // Reached when cloud is chosen while on-premise is configured and the remaining cloud
            // allowance is below zero; nothing else is checked or saved.
            addErrorMessage(getMessages().getMessage("err-licence-limit"));
            return;
        }

        // A submission with no submit tag saves nothing.
        if (Strings.isNullOrEmpty(getSubmitTag())) {
            return;
        }

        // verify server hostname for on prem ocr
        if ("addOCRServerHostname".equals(getSubmitTag())) {
            // For this button only the new server is saved; validation and the other settings are
            // skipped.
            saveOnPremOCRServer();
            return;
        }

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // The mode is written before saveOnPremOCRServer, which sets it to ON_PREM when a valid
        // new server is added, so adding a server overrides the chosen mode.
        configManager.setString("system.scan.ocr.mode", docProcModeOption);

        saveOnPremOCRServer();
        saveOcrLanguages();

        // The casts rely on these entries holding Booleans, as createOptionsMap and
        // pageBeginRender put them.
        configManager
            .setBoolean("system.scan.docproc.despeckle", (Boolean) getPageOptions().get("docprocDespeckle"));
        configManager
            .setBoolean("system.scan.docproc.deskew", (Boolean) getPageOptions().get("docprocDeskew"));

    }

    /**
     * Turns the selected display names back into codes. A name with no code becomes eng,
     * duplicates merge in the set, and an empty selection saves eng, so selecting only an unknown
     * name saves just eng. The list is cleared afterwards; pageBeginRender fills it again from
     * config.
     */
    private void saveOcrLanguages() {
        List<String> selectedLanguageList = getSelectedOcrLanguageList();
        Preconditions.checkNotNull(selectedLanguageList);
        Set<String> langCodes = selectedLanguageList.stream()
            .map(OcrLanguages::getLanguageCode)
            .map(code -> code == null ? DEFAULT_LANGUAGE : code)
            .collect(Collectors.toSet());
        if (langCodes.isEmpty()) {
            langCodes.add(DEFAULT_LANGUAGE);
        }
        saveOCRLanguages(langCodes);
        selectedLanguageList.clear();
    }

    /**
     * Stores the codes as one comma-separated string in the set's iteration order; a set holding
     * only eng is stored as eng.
     */
    private void saveOCRLanguages(final Set<String> langCodes) {
        logger.debug("Saving configuration for OCR language codes: {}", langCodes);
        final StringJoiner joiner = new StringJoiner(",");
        langCodes.forEach(joiner::add);
        configManager
            .setString("system.scan.ocr.selected-languages", joiner.toString());
    }

    /**
     * Adds the hostname typed into onPremOCRServer as a server URL. A name that is neither a valid
     * domain name nor an IP address, or one whose URL is already stored, gives an error and saves
     * nothing. Whether or not it is saved, the field ends up emptied.
     */
    private void saveOnPremOCRServer() {
        // nothing to add if no hostname was entered
        if (getPageOptions().getOrDefault("onPremOCRServer", "").toString().isEmpty()) {
            return;
        }

        final Map<String, Object> options = getPageOptions();
        String newHostname = options.getOrDefault("onPremOCRServer", "").toString();
        List<String> onPremURLs = getOnPremiseOcrServerUrls();

        if (!InternetDomainName.isValid(newHostname) && !InetAddresses.isInetAddress(newHostname)) {
            addErrorMessage(getMessages().getMessage("err-invalid-hostname"));
            getPageOptions().replace("onPremOCRServer", "");
            return;
        }

        String newURL = generateOnPremOCRServerURL(newHostname);

        // Duplicates are found by exact string equality between the built URL and each stored URL.
        boolean isServerExisted = onPremURLs.stream().anyMatch(url -> url.equals(newURL));
        if (isServerExisted) {
            addErrorMessage(getMessages().getMessage("err-duplicate-hostname"));
            getPageOptions().replace("onPremOCRServer", "");
            return;
        }

        onPremURLs.add(newURL);

        configManager
            .setString("system.scan.ocr.mode", DocProcServerMode.ON_PREM.name());

        // Writes all URLs, old and new, back as one comma-separated long string.
        configManager.setLongString("system.scan.ocr.on-prem.api-url",
            onPremURLs.stream().map(Object::toString).collect(Collectors.joining(",")));

        getPageOptions().replace("onPremOCRServer", "");
    }

    private String generateOnPremOCRServerURL(final String hostname) {
        final String host = hostname.contains(":") ? "[" + hostname + "]" : hostname;
        return "https://" + host + ":" + ON_PREM_PORT;
    }

    /**
     * Raw stored value for display; empty when no server is stored.
     */
    private String getOnPremiseOcrServerUrlsAsString() {
        return configManager.getLongString("system.scan.ocr.on-prem.api-url", "");
    }

    public List<String> getOnPremiseOcrServerUrls() {
        return configManager.getStringList("system.scan.ocr.on-prem.api-url");
    }

    public String getOcrSearchPlaceHolder() {
        return getMessages().getMessage("ocr-search-languages-placeholder");
    }

    public String getOcrLanguagePerformanceWarning() {
        return getMessages().getMessage("ocr-language-performance-warning");
    }

    /**
     * Picks the label in this order: unlimited allowance, then a positive available count
     * formatted into the label, otherwise the unlicensed label.
     */
    public String getCloudDocProcEntitlementMessage() {
        if (docProcEntitlementManager.isUnlimited(false)) {
            return getMessages().getMessage("docproc-cloud-label-unlimited");
        }

        if (docProcEntitlementManager.getAvailable(false) > 0) {
            return getMessages()
                .format("docproc-cloud-label", docProcEntitlementManager.getAvailable(false));
        }

        return getMessages().getMessage("docproc-cloud-label-unlicensed");
    }

    private boolean isOnPremOcrPackLicensed() {
        // on-premise OCR is always treated as licensed
        return true;
    }

    /**
     * Cloud OCR counts as licensed only when the pack is licensed, the available allowance is
     * above zero and the licence is unexpired. As a side effect, outside the request cycle's
     * rewind phase, it adds an error message when the configured mode is not on-premise and the
     * remaining allowance is below zero, so the warning appears on each render.
     */
    private boolean isOnCloudOcrPackLicensed() {
        LicenseManager.License license = LicenseUtils.getLicenceWithoutChecks(configManager);
        boolean isExpired = license.isExpired();

        // report an error when rendering if the cloud limit has been exceeded
        if (!getRequestCycle().isRewinding()
            && !isOnPremModeSetUp()
            && docProcEntitlementManager.getRemainingAvailability(false) < 0){

            addErrorMessage(getMessages().getMessage("err-licence-limit"));
        }


        return LicenseUtils.isPackLicensed(configManager, "extra-cloud-doc-proc")
            && docProcEntitlementManager.getAvailable(false) > 0 && !isExpired;
    }

    private boolean isDocprocDespeckle() {
        return configManager.getBoolean("system.scan.docproc.despeckle");
    }

    private boolean isDocprocDeskew() {
        return configManager.getBoolean("system.scan.docproc.deskew");
    }

    @Autowired
    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setCloudServicesActivation(
        final CloudServicesActivation cloudServicesActivation) {
        this.cloudServicesActivation = cloudServicesActivation;
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }


    /**
     * Built from two lists in OcrLanguages read by index: label and option are the display name at
     * an index, and value is the code at the same index, so both lists must match in order and
     * length. translateValue maps a code to its display name, or returns the code when no name is
     * known.
     */
    private static class OcrLanguageSelectionModel implements IPropertySelectionModel {

        private final List<String> languageCodes;
        private final List<String> languageLabels;

        public OcrLanguageSelectionModel() {
            this.languageCodes = OcrLanguages.getLanguageCodes();
            this.languageLabels = OcrLanguages.getLanguageDisplayNames();
        }

        @Override
        public int getOptionCount() {
            return languageLabels.size();
        }

        @Override
        public Object getOption(final int index) {
            return languageLabels.get(index);
        }

        @Override
        public String getLabel(final int index) {
            return languageLabels.get(index);
        }

        @Override
        public String getValue(final int index) {
            return languageCodes.get(index);
        }

        @Override
        public String translateValue(final String langCode) {
            return Optional.ofNullable(OcrLanguages.getLanguageDisplayName(langCode))
                .orElse(langCode);
        }
    }

    /**
     * The message text passes through WebUtils.sanitizeHtmlContent before it is returned.
     */
    public String getGlobalSettingsCloudWarning() {
        final String rawLabel = getMessage("global-settings-cloud-warning");
        return WebUtils.sanitizeHtmlContent(rawLabel);
    }
}
