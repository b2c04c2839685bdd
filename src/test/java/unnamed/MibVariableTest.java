/*
 * Checks that MibVariable keeps walk as a collection type and turns table into scalar, and that
 * toXML yields one parseable element carrying the collection type and both thresholds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A variable's collection type and its XML form.
 */
public class MibVariableTest {

    @Test
    public void unknownCollectionTypeFallsBackToScalar() {
        MibVariable variable = new MibVariable();
        variable.setCollectionType("walk");
        assertEquals("walk", variable.getCollectionType());
        variable.setCollectionType("table");
        assertEquals("scalar", variable.getCollectionType());
    }

    @Test
    public void toXmlIsAClosedElementWithTheThresholds() throws Exception {
        // The eighth and ninth arguments come back as low and high threshold, the last as
        // collection type.
        MibVariable variable = new MibVariable("1.3.6.1.2.1.2.2.1.10", "Performance", "ifInOctetsPs", "Inbound traffic",
                "Counter", "false", "Kbps", "ifInOctetsPs", "ifSpeed", "walk");
        // Parsing throws unless toXML gives one well-formed element.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(variable.toXML().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertEquals("walk", element.getAttribute("collectionType"));
        assertEquals("ifInOctetsPs", element.getAttribute("lowThreshold"));
        assertEquals("ifSpeed", element.getAttribute("highThreshold"));
    }
}
