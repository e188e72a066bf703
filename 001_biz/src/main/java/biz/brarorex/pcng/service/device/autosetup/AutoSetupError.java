/*
 * Holds an auto-setup failure as either a literal message or a translation code with optional
 * arguments, plus an optional resolution stored the same two ways. Text is resolved only when a
 * getter is called, against a class and locale the caller supplies, so one error can be rendered
 * in whatever locale the reader needs.
 */
package biz.brarorex.pcng.service.device.autosetup;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AutoSetupError {

    private final String errorMessage;
    /**
     * When null or empty, getErrorMessage returns errorMessage verbatim; when set, errorMessage is
     * not consulted at all.
     */
    private final String translationCode;
    private final String[] translationArgs;

    private final String resolutionMessage;
    private final String resolutionTranslationCode;
    private final String[] resolutionTranslationArgs;

    /**
     * Literal message only; the translation and resolution fields stay null, so getResolution
     * returns null for this error.
     */
    public AutoSetupError(String errorMessage) {
        this(errorMessage, null, null, null, null, null);
    }

    public AutoSetupError(String errorMessage, String resolutionMessage) {
        this(errorMessage, null, null, resolutionMessage, null, null);
    }

    public AutoSetupError(String errorMessage, String translationCode, String[] translationArgs) {
        this(errorMessage, translationCode, translationArgs, null, null, null);
    }

    public AutoSetupError(String errorMessage,
                          String translationCode,
                          String[] translationArgs,
                          String resolutionMessage,
                          String resolutionTranslationCode,
                          String[] resolutionTranslationArgs) {
        this.errorMessage = errorMessage;
        this.translationCode = translationCode;
        this.translationArgs = translationArgs;
        this.resolutionMessage = resolutionMessage;
        this.resolutionTranslationCode = resolutionTranslationCode;
        this.resolutionTranslationArgs = resolutionTranslationArgs;
    }

    /**
     * A non-empty translation code takes precedence over the literal message. Null args select the
     * Messages overload without an argument array; for example, code set and args null gives
     * Messages.getString(cls, locale, code).
     */
    public String getErrorMessage(Class<?> translatingClass, Locale locale) {
        if (StringUtils.isEmpty(translationCode)) {
            return errorMessage;
        } else {
            if (translationArgs == null) {
                return Messages.getString(translatingClass, locale, translationCode);
            } else {
                return Messages.getString(translatingClass, locale, translationCode, translationArgs);
            }
        }
    }

    /**
     * Same precedence as getErrorMessage. Returns null when neither a resolution message nor a
     * resolution code was supplied, which is the case for the one- and three-argument
     * constructors.
     */
    @Nullable
    public String getResolution(Class<?> translatingClass, Locale locale) {
        if (StringUtils.isEmpty(resolutionTranslationCode)) {
            return resolutionMessage;
        } else {
            if (resolutionTranslationArgs == null) {
                return Messages.getString(translatingClass, locale, resolutionTranslationCode);
            } else {
                return Messages.getString(translatingClass, locale, resolutionTranslationCode, resolutionTranslationArgs);
            }
        }
    }

}
