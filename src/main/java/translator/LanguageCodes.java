package translator;

import java.util.Locale;

/*
 * English names of the open project's languages.
 */
public class LanguageCodes {

    public static String sourceLanguage = "English";
    public static String targetLanguage = "German";

    /*
     * Sets both names from language codes such as "en-US" or "de".
     */
    public static void setLanguages(String sourceCode, String targetCode) {
        sourceLanguage = Locale.forLanguageTag(sourceCode).getDisplayLanguage(Locale.ENGLISH);
        targetLanguage = Locale.forLanguageTag(targetCode).getDisplayLanguage(Locale.ENGLISH);
    }
}
