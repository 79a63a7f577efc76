/*
 * Serializable pair of a language code and its display name. It is fixed by the constructor and
 * read through getters only, so it can be passed between components whole.
 */
package tw.melmemex.map.Data;

import java.io.Serializable;

public class Language implements Serializable {
    private String languageCode;
    private String languageName;

    public Language(String languageCode, String languageName) {
        this.languageCode = languageCode;
        this.languageName = languageName;
    }

    /**
     *@return Language code.
     */
    public String getLanguageCode() { return languageCode; }

    /**
     *@return Language name.
     */
    public String getLanguageName() { return languageName; }
}
