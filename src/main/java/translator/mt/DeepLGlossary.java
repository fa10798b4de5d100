package translator.mt;

import java.util.HashSet;

/**
 * A DeepL glossary as listed by the API: its name, its id and the language pairs of its
 * dictionaries, stored as "SOURCE-TARGET" (e.g. "EN-DE").
 */
public class DeepLGlossary{

    private String name,
                   id;
    private HashSet<String> langPairs = new HashSet<>();

    public DeepLGlossary(String name, String id){
        this.name = name;
        this.id = id;
    }

    public String getName(){
        return name;
    }

    public String getID(){
        return id;
    }

    public void addLanguagePair(String pair){
        langPairs.add(pair);
    }

    public boolean containsLangPair(String pair){
        return langPairs.contains(pair);
    }
}
