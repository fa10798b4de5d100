/*
 * Loads an XLIFF document with the DOM parser and wraps each trans-unit element in an XLIFFUnit
 * that points into the same tree. Edits made through the units therefore reach disk only when save
 * serializes the shared Document. The language getters read only the first file element, while
 * save stamps the tool attribute on every file element.
 */
package translator.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * An XLIFF 1.2 document: its <file> languages and its trans-units in order.
 */
public class XLIFF {

    /**
     * Set from the first file element's tool attribute on load, and set to true after each save
     * because save writes that same marker.
     */
    public boolean isCafeTranXLIFF;
    private final Document doc;
    private final Element file;
    private final List<XLIFFUnit> units = new ArrayList<>();
    private XLIFFUnit checkTransUnit;

    /*
     * Reads the file. A <file tool="translator"> was written by this program.
     */
    public XLIFF(File f) throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        // Only the first file element is kept. A document without one leaves this null, and the
        // next line then throws a NullPointerException.
        file = (Element) doc.getElementsByTagName("file").item(0);
        isCafeTranXLIFF = "translator".equals(file.getAttribute("tool"));
        // The search covers the whole document, so the units of every file element go into one
        // list in document order.
        NodeList list = doc.getElementsByTagName("trans-unit");
        for (int i = 0; i < list.getLength(); i++) {
            units.add(new XLIFFUnit((Element) list.item(i)));
        }
    }

    /*
     * Writes the document (targets and stored matches) in UTF-8.
     */
    public void save(File f) throws Exception {
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            ((Element) files.item(i)).setAttribute("tool", "translator");
        }
        isCafeTranXLIFF = true;
        doc.setXmlStandalone(true);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(f));
    }

    public String getSourceLanguage() {
        return file.getAttribute("source-language");
    }

    public String getTargetLanguage() {
        return file.getAttribute("target-language");
    }

    public XLIFF getWorkflow() {
        return this;
    }

    public XLIFF getView() {
        return this;
    }

    public XLIFFUnit getCheckTransUnit() {
        return checkTransUnit;
    }

    public void setCheckTransUnit(XLIFFUnit unit) {
        checkTransUnit = unit;
    }

    public List<XLIFFUnit> getViewUnits() {
        return units;
    }

    /*
     * The non-empty target of the first unit whose source is exactly this text, or null.
     */
    public String findTarget(String source) {
        // Units are scanned in document order, and empty targets are skipped. For example, two
        // units with source "A" and targets "" and "X" return "X".
        for (XLIFFUnit u : units) {
            String t = u.getTargetText();
            if (u.getSourceText().equals(source) && !t.isEmpty()) {
                return t;
            }
        }
        return null;
    }
}
