/*
 * Checks the localized texts. Every listed language must supply its own strings rather than the
 * English ones, a locale with a country must reuse its bare language's texts, and an unlisted
 * locale must fall back to English.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import app.panel.ClientMessage;

public class LocalizationTest {

    /**
     * Languages expected to have their own translation. Japanese is not listed, so it can serve as
     * the unlisted case.
     */
    private static final List<String> LANGUAGES = List.of("bg", "zh", "cs", "da", "nl", "et", "fi", "fr", "de",
            "el", "hu", "hr", "in", "it", "ko", "lv", "lt", "no", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv",
            "th", "tr", "vi");

    private static String body(Map<String, ClientMessage> dialog) {
        return dialog.get("DIALOG_BODY").getMessage();
    }

    @Test
    public void everyListedLanguageHasItsOwnTexts() {
        Localization english = new Localization(Locale.ENGLISH);
        for (String language : LANGUAGES) {
            Localization texts = new Localization(new Locale(language));
            // Differing from English on the progress label and the SMS error body shows that the
            // language did not fall back. The load label is only checked for presence.
            assertNotEquals(language, english.getProgressLabel(), texts.getProgressLabel());
            assertNotEquals(language, body(english.getSmsErrorDialog()), body(texts.getSmsErrorDialog()));
            assertNotNull(language, texts.getLoadLabel());
            assertNotNull(language, texts.getProgressDialog().get("INPROGRESS").getMessage());
            for (Map<String, ClientMessage> dialog : List.of(texts.getGeneralErrorDialog(),
                    texts.getNetworkErrorDialog(), texts.getSimErrorDialog())) {
                // Every entry of the three error dialogs needs a message; the failure text names
                // the language and the entry's key.
                for (ClientMessage message : dialog.values()) {
                    assertNotNull(language + " " + message.getKey(), message.getMessage());
                }
            }
        }
    }

    @Test
    public void countryVariantsFallBackToTheirLanguage() {
        // A locale with a country must give the same label as its bare language.
        assertEquals(new Localization(new Locale("zh")).getLoadLabel(), new Localization(Locale.SIMPLIFIED_CHINESE).getLoadLabel());
        assertEquals(new Localization(new Locale("es")).getLoadLabel(), new Localization(new Locale("es", "ES")).getLoadLabel());
    }

    @Test
    public void unlistedLocaleGetsEnglish() {
        assertEquals("Loading...", new Localization(Locale.JAPAN).getLoadLabel());
    }
}
