package translator.xliff;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import translator.XMLHelper;

/*
 * A trans-unit. Source and target texts are the characters of their elements, inline tags as written.
 * A stored match is kept in the <target> attributes state-qualifier, match-quality (score) and
 * match-type.
 */
public class XLIFFUnit {

    private static final List<String> EMPTY = List.of("x", "bx", "ex");
    public boolean translate;
    private final Element unit;
    private final Element source;
    private Element target;
    private int score;
    private int type;

    XLIFFUnit(Element unit) {
        this.unit = unit;
        translate = !"no".equals(unit.getAttribute("translate"));
        source = child("source");
        target = child("target");
        if (target != null && target.hasAttribute("match-quality")) {
            score = Integer.parseInt(target.getAttribute("match-quality"));
            type = Integer.parseInt(target.getAttribute("match-type"));
        }
    }

    private Element child(String name) {
        for (Node n = unit.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    public String getSourceText() {
        return source == null ? "" : inner(source);
    }

    public String getTargetText() {
        return target == null ? "" : inner(target);
    }

    /*
     * Parses the text, its inline tags as markup and the rest as characters, into the target; text
     * whose tags are not well-formed goes in as is.
     */
    public void setTargetText(String text) {
        makeTarget();
        while (target.hasChildNodes()) {
            target.removeChild(target.getFirstChild());
        }
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            Document d = db.parse(new InputSource(new StringReader("<t>" + markup(text) + "</t>")));
            for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                target.appendChild(unit.getOwnerDocument().importNode(n, true));
            }
        } catch (Exception ex) {
            target.setTextContent(text);
        }
    }

    private void makeTarget() {
        if (target == null) {
            target = unit.getOwnerDocument().createElement("target");
            unit.insertBefore(target, source == null ? null : source.getNextSibling());
        }
    }

    /*
     * Clears the match; store also removes it from the file.
     */
    public void removeMatch(boolean store) {
        score = 0;
        type = 0;
        if (store && target != null) {
            target.removeAttribute("state-qualifier");
            target.removeAttribute("match-quality");
            target.removeAttribute("match-type");
        }
    }

    /*
     * Sets the match (score -1 and type 4: MT); store writes it into the file.
     */
    public void setMatch(int score, int type, boolean store) {
        this.score = score;
        this.type = type;
        if (store) {
            makeTarget();
            target.setAttribute("state-qualifier", type == 4 ? "mt-suggestion" : score == 100 ? "exact-match" : "fuzzy-match");
            target.setAttribute("match-quality", String.valueOf(score));
            target.setAttribute("match-type", String.valueOf(type));
        }
    }

    public int getMatchScore() {
        return score;
    }

    public int getMatchType() {
        return type;
    }

    /*
     * The text with the characters between its inline tags escaped.
     */
    private static String markup(String text) {
        StringBuilder sb = new StringBuilder();
        int end = 0;
        for (String tag : XMLHelper.getTags(text)) {
            int start = text.indexOf(tag, end);
            sb.append(XMLHelper.escape(text.substring(end, start))).append(tag);
            end = start + tag.length();
        }
        return sb.append(XMLHelper.escape(text.substring(end))).toString();
    }

    /*
     * The children of e: elements written as tags, text as its characters.
     */
    static String inner(Node e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) {
                sb.append('<').append(c.getTagName());
                NamedNodeMap a = c.getAttributes();
                for (int i = 0; i < a.getLength(); i++) {
                    sb.append(' ').append(a.item(i).getNodeName()).append("=\"")
                            .append(XMLHelper.escape(a.item(i).getNodeValue())).append('"');
                }
                // only XLIFF's empty inline elements close themselves, so that <g></g> reads back the same
                sb.append(c.hasChildNodes() || !EMPTY.contains(c.getTagName()) ? ">" + inner(c) + "</" + c.getTagName() + ">" : "/>");
            } else if (n instanceof Text) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }
}
