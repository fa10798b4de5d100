/*
 * Collects the match texts of the open segment and shows them as an HTML table in a read-only
 * pane. Adding, clearing and copying are synchronized, so worker threads can report matches while
 * the pane is only updated on the event thread. The two tag methods place the open segment's
 * inline tags into a translation: one by position around the text, the other by appending whatever
 * tags are missing.
 */
package translator;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import translator.html.CTHTMLEditorKit;
import translator.ui.HTMLFormat;

/*
 * Lists the matches of the open segment; cleared on every segment change.
 */
public class MatchBoard extends JPanel {

    private final MainView mv;
    private final JTextPane pane = new JTextPane();
    private final List<String[]> matches = new ArrayList<>();

    public MatchBoard(MainView mv) {
        super(new BorderLayout());
        this.mv = mv;
        pane.setEditorKit(new CTHTMLEditorKit());
        pane.setEditable(false);
        add(new JScrollPane(pane), BorderLayout.CENTER);
    }

    public synchronized void setMTMatch(String text, String service, String type) {
        matches.add(new String[]{text, service, type});
        showMatches();
    }

    public synchronized void clearMatches() {
        matches.clear();
        showMatches();
    }

    public synchronized List<String[]> getMatches() {
        // Returns a copy, so callers can iterate without holding the lock while other threads keep
        // adding matches.
        return new ArrayList<>(matches);
    }

    private void showMatches() {
        StringBuilder sb = new StringBuilder("<html>" + HTMLFormat.styles + "<body><table width=100%>");
        for (String[] m : matches) {
            sb.append("<tr>").append(HTMLFormat.defaultRowLeftAlign2).append(m[1]).append(" ").append(m[2])
                    .append("</td>").append(HTMLFormat.defaultRowLeftAlign2).append(HTMLFormat.text(m[0])).append("</td></tr>");
        }
        String html = sb.append("</table></body></html>").toString();
        // The HTML is built from a snapshot while the lock is held, then set on the event thread
        // as Swing requires.
        SwingUtilities.invokeLater(() -> pane.setText(html));
    }

    /*
     * Puts the source's inline tags into the translation: the leading ones in front, the trailing
     * ones at the end and the inner ones before the trailing ones.
     */
    public String transferSegmentTags(String source, String translation, TranslateEvent event) {
        List<String> tags = event.getTags();
        StringBuilder lead = new StringBuilder();
        int pos = 0, first = 0;
        // Walks the tags from the front while the source continues with each one: for source
        // "<b>a<x/>b</b>" with tags <b>, <x/>, </b>, only <b> is leading, so first becomes 1.
        while (first < tags.size() && source.startsWith(tags.get(first), pos)) {
            lead.append(tags.get(first));
            pos += tags.get(first).length();
            first++;
        }
        StringBuilder trail = new StringBuilder();
        int end = source.length(), last = tags.size();
        // Walks back from the end without crossing first: in the same example </b> ends the
        // source, so last becomes 2, <x/> stays inner, and the result is "<b>" + translation +
        // "<x/>" + "</b>".
        while (last > first && source.startsWith(tags.get(last - 1), end - tags.get(last - 1).length())) {
            trail.insert(0, tags.get(last - 1));
            end -= tags.get(last - 1).length();
            last--;
        }
        StringBuilder inner = new StringBuilder();
        for (String tag : tags.subList(first, last)) {
            inner.append(tag);
        }
        return lead + translation + inner + trail;
    }

    /*
     * Appends every tag of the open segment that the text lacks, so that no tag is lost.
     */
    public String matchHiddenNontranslatables(String text) {
        TranslateEvent event = mv.getMemoryView().getTranslateEvent();
        if (event == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        Map<String, Integer> needed = new HashMap<>();
        for (String tag : event.getTags()) {
            // n counts how often this tag has occurred so far in the segment's tags; the text is
            // re-scanned each time, so tags appended here count too. With tags a, a and one a in
            // the text, the second a finds only 1 < 2 and is appended.
            int n = needed.merge(tag, 1, Integer::sum);
            if (XMLHelper.getTags(sb.toString()).stream().filter(tag::equals).count() < n) {
                sb.append(tag);
            }
        }
        return sb.toString();
    }
}
