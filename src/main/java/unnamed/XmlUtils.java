package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlUtils {

    /**
     * Parses the file; null when it cannot be read or parsed.
     */
    public static Document loadDocument(File file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception ex) {
            AppLogger.trace(ex, "XmlUtils : failed to load %s", file);
            return null;
        }
    }

    /**
     * The element's attribute, or the default when the element has no such attribute.
     */
    public static String getValue(Element element, String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }
}
