package translator;

import java.util.List;

/*
 * The open segment's source text and its inline tags.
 */
public class TranslateEvent {

    private final String source;
    private final List<String> tags;

    public TranslateEvent(String source) {
        this.source = source;
        this.tags = XMLHelper.getTags(source);
    }

    public String getSource() {
        return source;
    }

    public List<String> getTags() {
        return tags;
    }
}
