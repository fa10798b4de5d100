package translator;

import javax.swing.text.JTextComponent;

/*
 * A machine translation service: it translates the open segment and transfers its result.
 */
public interface MT {

    void setAPIKey(String key);

    void clearCache();

    JTextComponent getMTPane();

    String[] getLanguages();

    void setLanguagePair(String source, String target);

    void setLanguageCodesPair(String sourceCode, String targetCode);

    void apply(boolean auto);

    void translate(String source);
}
