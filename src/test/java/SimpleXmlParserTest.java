/*
 * Tests SimpleXmlParser on its own. It covers skipping the prolog and comments, entity and
 * character references, and CDATA. It also covers namespace prefixes scoped to the tags that
 * declare them, and the IOException thrown for a wrong root or malformed input. A further case
 * checks that the reply filter strips what precedes the XML declaration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.Test;

public class SimpleXmlParserTest {
    private static SimpleXmlParser parser(String xml) {
        return new SimpleXmlParser(new StringReader(xml));
    }

    /**
     * Pulls events until END_DOCUMENT; reaching it counts as failure, so the document must raise
     * an IOException somewhere before its end.
     */
    private static void fails(SimpleXmlParser parser) {
        try {
            while (parser.next().type != XmlEvent.END_DOCUMENT) {
                continue;
            }
            fail("parsed");
        } catch (IOException expected) {
            return;
        }
    }

    @Test
    public void readsThePrologTagsTextAndEmptyElements() throws Exception {
        SimpleXmlParser parser = parser("<?xml version=\"1.0\"?>\n<!-- a catalogue -->\n<catalogue><id>7</id>"
                + "<name/><text>&lt;&#229;&#xE4; &amp; &quot;&apos;&gt;<![CDATA[<b>]]></text></catalogue>");
        // Passes the declaration and the comment, so the first require meets the root.
        parser.readProlog();
        parser.require(XmlEvent.START_TAG, null, "catalogue");
        parser.require(XmlEvent.START_TAG, null, "id");
        // require checks and consumes a tag, and the text between tags is read with next().
        assertEquals("7", parser.next().text);
        parser.require(XmlEvent.END_TAG, null, "id");
        parser.require(XmlEvent.START_TAG, null, "name");
        parser.require(XmlEvent.END_TAG, null, "name");
        parser.require(XmlEvent.START_TAG, null, "text");
        // Named, decimal and hex references decode into one text event: &#229; gives å and &#xE4;
        // gives ä.
        assertEquals("<åä & \"'>", parser.next().text);
        // The CDATA section comes as its own text event, its markup kept literal.
        assertEquals("<b>", parser.next().text);
        parser.require(XmlEvent.END_TAG, null, "text");
        parser.require(XmlEvent.END_TAG, null, "catalogue");
        assertEquals(XmlEvent.END_DOCUMENT, parser.next().type);
    }

    @Test
    public void namespacesResolveThroughTheScopesOfTheirTags() throws Exception {
        SimpleXmlParser parser = parser("<c:catinfo xmlns:c=\"urn:cards\" xmlns=\"urn:default\">"
                + "<c:version c:kind=\"app\" note=\"a &amp; b\"/><c:url xmlns:c=\"urn:other\"/><tag/></c:catinfo>");
        // Prefix c resolves to urn:cards from the root's own declaration.
        parser.require(XmlEvent.START_TAG, "urn:cards", "catinfo");
        XmlEvent version = parser.next();
        assertEquals("urn:cards", version.namespace);
        // A prefixed attribute takes its prefix's namespace, printed as {uri}name. The unprefixed
        // note keeps none despite the default declaration, since XML Namespaces applies defaults
        // to elements only.
        assertEquals("{urn:cards}kind=\"app\"", version.attributes.elementAt(0).toString());
        assertEquals("note=\"a & b\"", version.attributes.elementAt(1).toString());
        parser.require(XmlEvent.END_TAG, "urn:cards", "version");
        // The inner xmlns:c rebinds c for url alone.
        parser.require(XmlEvent.START_TAG, "urn:other", "url");
        parser.require(XmlEvent.END_TAG, "urn:other", "url");
        // The unprefixed tag takes the root's default namespace.
        parser.require(XmlEvent.START_TAG, "urn:default", "tag");
        // Consumes tag's end so the next event is the root's end.
        parser.next();
        try {
            // After url closes, c is urn:cards again, so requiring urn:other here must throw.
            parser.require(XmlEvent.END_TAG, "urn:other", "catinfo");
            fail("the prefix kept the inner element's namespace");
        } catch (IOException expected) {
            assertNull(null);
        }
    }

    @Test
    public void aWrongRootAndBrokenDocumentsFail() throws Exception {
        SimpleXmlParser parser = parser("<html><body>Service closed</body></html>");
        parser.readProlog();
        try {
            // A reply that is not the catalogue must throw at the root instead of being read on.
            parser.require(XmlEvent.START_TAG, null, "cataloguecheck");
            fail("took another root");
        } catch (IOException expected) {
            assertNull(null);
        }
        // A mismatched end tag, input ending inside an element, an undeclared prefix, and an
        // entity XML does not predefine must each throw.
        fails(parser("<a><b></a>"));
        fails(parser("<a><b>cut short"));
        fails(parser("<x:a/>"));
        fails(parser("<a>&nbsp;</a>"));
    }

    @Test
    public void theReplyFilterDropsWhatComesBeforeTheXml() throws Exception {
        // A byte order mark, a blank line and a notice line precede the declaration; the filter
        // must drop them before the parser reads.
        byte[] reply = "\uFEFF\r\nNotice: slow today\n<?xml version=\"1.0\"?><cataloguecheck/>".getBytes("UTF-8");
        SimpleXmlParser parser = new SimpleXmlParser(
                new InputStreamReader(new ResponseFilterStream(new ByteArrayInputStream(reply)), "UTF-8"));
        parser.readProlog();
        parser.require(XmlEvent.START_TAG, null, "cataloguecheck");
    }
}
