package app.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import logging.Logger;
import app.panel.ClientMessage;

/**
 * Provides localized text.
 */
public final class Localization {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------
    private Properties      properties;
    /**
     * Entries are lowercase and take two forms: a bare language such as "es", or language_country
     * such as "es_es", which is matched against the lowercased Locale.toString().
     */
    private static Set<String> supportedLanguages;
    private String          language;
    private Locale          locale;

    // ---------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------
    static {
        supportedLanguages = new HashSet<String>();

        // Initialize a list of supported languages
        supportedLanguages.add("en");
        supportedLanguages.add("bg");
        supportedLanguages.add("zh");
        supportedLanguages.add("zh_cn");
        supportedLanguages.add("cs");
        supportedLanguages.add("da");
        supportedLanguages.add("nl");
        supportedLanguages.add("et");
        supportedLanguages.add("fi");
        supportedLanguages.add("fr");
        supportedLanguages.add("de");
        supportedLanguages.add("el");
        supportedLanguages.add("hu");
        supportedLanguages.add("hr");
        // Older Java runtimes report Indonesian as "in", so the code is kept in that form.
        supportedLanguages.add("in");
        supportedLanguages.add("it");
        supportedLanguages.add("ko");
        supportedLanguages.add("lv");
        supportedLanguages.add("lt");
        supportedLanguages.add("no");
        supportedLanguages.add("pl");
        supportedLanguages.add("pt");
        supportedLanguages.add("ro");
        supportedLanguages.add("ru");
        supportedLanguages.add("sk");
        supportedLanguages.add("sl");
        supportedLanguages.add("es_es");
        supportedLanguages.add("es");
        supportedLanguages.add("sv");
        supportedLanguages.add("th");
        supportedLanguages.add("tr");
        supportedLanguages.add("vi");
    }

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    /**
     * Initialize the strings with localized values based on the locale provided
     * @param locale The locale to use, falling back to US when not supported
     */
     public Localization ( Locale locale ) {
        this.locale      = locale;
        // The locale must not be null, since getLanguage is called on it here.
        this.language    = locale.getLanguage();

        // The locale may have a combined string eg es_es rather than just the language eg es
        String usedLocale = this.language;
        // The full form is preferred when it is listed. Example: Locale("zh","CN") gives "zh_CN",
        // lowercased to "zh_cn", which is supported. Locale("fr","CA") gives "fr_ca", which is not
        // listed, so it falls back to "fr".
        if (this.locale != null && supportedLanguages.contains(this.locale.toString().toLowerCase(this.locale)) ) {
            usedLocale = this.locale.toString().toLowerCase(this.locale);
        }

        // An unsupported locale switches both locale and language to US. Example: "ja_JP" becomes
        // en_US with language "en".
        if (!supportedLanguages.contains(usedLocale)) {
            this.locale      = Locale.US;
            this.language    = Locale.US.getLanguage();
        }

        // initiate the loading of XML based properties
        this.properties = new Properties();

        String propertyFile = "/boku.${locale}.xml";
        // The resource name comes from the full lowercased locale. Example: es_ES looks for
        // "/boku.es_es.xml", and the US fallback looks for "/boku.en_us.xml".
        InputStream inputStream = this.getClass().getResourceAsStream(propertyFile.replace("${locale}", this.locale.toString().toLowerCase(this.locale) ));

        // Not able to find by the full identified, so we'll just attempt following global
        if (inputStream == null) {
            // The second attempt uses only the language. Example: fr_CA, missing
            // "/boku.fr_ca.xml", loads "/boku.fr.xml".
            inputStream = this.getClass().getResourceAsStream(propertyFile.replace("${locale}", this.language ));
        }

        try {
            // At least one of the two resources must exist. A null stream is rejected by
            // loadFromXML with NullPointerException, which is not caught here.
            this.properties.loadFromXML(inputStream);
        } catch (IOException e) {
            // After an IOException the properties stay empty, so every getter below returns null.
            Logger.debug("Localization Loader", "Could not load localized proeprties");
        }
    }

    // ------------------------------------------------------------------------
    // Contract
    // ------------------------------------------------------------------------

    /**
     * Gets the loading status text.
     * @return Loading text.
     */
    public String getLoadLabel() {
        // getProperty returns null for a key missing from the loaded file.
        return (this.properties.getProperty("load"));
    }

    /**
     * Gets the progress status text.
     * @return Progress text.
     */
    public String getProgressLabel() {
        return (this.properties.getProperty("progress"));
    }

    /**
     * Gets the default header text.
     * @return The default header text.
     */
    private String getHeaderText() {
        return (this.properties.getProperty("general.header"));
    }

    /**
     * Gets the default ok button text.
     * @return The default ok button text.
     */
    private String getOkButtonText() {
        return (this.properties.getProperty("ok.button"));
    }

    /**
     * Gets the localized progress dialog.
     * @return A localized progress dialog map object.
     */
    public Map<String, ClientMessage> getProgressDialog() {
        // A new map is built on every call, so callers may change it without affecting later
        // dialogs.
        Map<String, ClientMessage> dialog = new HashMap<String, ClientMessage>();

        ClientMessage progressMessage = new ClientMessage("INPROGRESS", this.properties.getProperty("progress.delay"));
        dialog.put(progressMessage.getKey(), progressMessage);

        return (dialog);
    }

    /**
     * Gets the localized network error dialog.
     * @return A localized network error dialog map object.
     */
    public Map<String, ClientMessage> getNetworkErrorDialog() {
        Map<String, ClientMessage> dialog = new HashMap<String, ClientMessage>();

        ClientMessage headerMessage = new ClientMessage("DIALOG_HEADER", this.properties.getProperty("network.header"));
        dialog.put(headerMessage.getKey(), headerMessage);

        ClientMessage bodyMessage = new ClientMessage("DIALOG_BODY", this.properties.getProperty("network"));
        dialog.put(bodyMessage.getKey(), bodyMessage);

        // Every error dialog shares the single "ok.button" text for its button.
        ClientMessage buttonMessage = new ClientMessage("DIALOG_BUTTON1", this.getOkButtonText());
        dialog.put(buttonMessage.getKey(), buttonMessage);

        return (dialog);
    }

    /**
     * Gets the localized sim error dialog.
     * @return A localized sim error dialog map object.
     */
    public Map<String, ClientMessage> getSimErrorDialog() {
        Map<String, ClientMessage> dialog = new HashMap<String, ClientMessage>();

        ClientMessage headerMessage = new ClientMessage("DIALOG_HEADER", this.properties.getProperty("sim.header"));
        dialog.put(headerMessage.getKey(), headerMessage);

        ClientMessage bodyMessage = new ClientMessage("DIALOG_BODY", this.properties.getProperty("sim.error"));
        dialog.put(bodyMessage.getKey(), bodyMessage);

        ClientMessage buttonMessage = new ClientMessage("DIALOG_BUTTON1", this.getOkButtonText());
        dialog.put(buttonMessage.getKey(), buttonMessage);

        return (dialog);
    }

    /**
     * Gets the localized general error dialog.
     * @return A localized general error dialog map object.
     */
    public Map<String, ClientMessage> getGeneralErrorDialog() {
        Map<String, ClientMessage> dialog = new HashMap<String, ClientMessage>();

        // The general and sms dialogs share "general.header", while network and sim each have a
        // header key of their own.
        ClientMessage headerMessage = new ClientMessage("DIALOG_HEADER", this.getHeaderText());
        dialog.put(headerMessage.getKey(), headerMessage);

        ClientMessage bodyMessage = new ClientMessage("DIALOG_BODY", this.properties.getProperty("general"));
        dialog.put(bodyMessage.getKey(), bodyMessage);

        ClientMessage buttonMessage = new ClientMessage("DIALOG_BUTTON1", this.getOkButtonText());
        dialog.put(buttonMessage.getKey(), buttonMessage);

        return (dialog);
    }

    /**
     * Gets the localized sms error dialog.
     * @return A localized sms error dialog map object.
     */
    public Map<String, ClientMessage> getSmsErrorDialog() {
        Map<String, ClientMessage> dialog = new HashMap<String, ClientMessage>();

        ClientMessage headerMessage = new ClientMessage("DIALOG_HEADER", this.getHeaderText());
        dialog.put(headerMessage.getKey(), headerMessage);

        ClientMessage bodyMessage = new ClientMessage("DIALOG_BODY", this.properties.getProperty("sms.error"));
        dialog.put(bodyMessage.getKey(), bodyMessage);

        ClientMessage buttonMessage = new ClientMessage("DIALOG_BUTTON1", this.getOkButtonText());
        dialog.put(buttonMessage.getKey(), buttonMessage);

        return (dialog);
    }
}
