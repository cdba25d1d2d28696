/*
 * SAX callback handler. As the parser reports each start tag, startElement keeps selected boolean
 * preferences as CAPreferences objects in one list, and endDocument passes that whole list to the
 * worker's onCallBack in a single call. The list is created once in the constructor and never
 * cleared, so one instance serves one parse. The worker must be non-null because endDocument calls
 * it unconditionally.
 */
package com.sec.knox.containeragent2.ui.knoxsetupwizard;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* This class parses preference entries from XML
 * and hands them to SetupWizardBackgroundWorker when the document ends
 */
class XMLParser extends DefaultHandler {

    /**
     * Entries in document order, one per matching element, with duplicates kept.
     */
    private ArrayList<Object> mArrayCAPref;
    private SetupWizardBackgroundWorker mShareActivity;

    public XMLParser(SetupWizardBackgroundWorker sa) {
        mShareActivity = sa;
        mArrayCAPref = new ArrayList<Object>();
    }

    /**
     * Fires after the last element, so the callback sees every collected entry; input with no
     * matching elements still triggers it, with an empty list.
     */
    public void endDocument() throws SAXException {
        super.endDocument();

        mShareActivity.onCallBack(mArrayCAPref);

    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
    }

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        String name;
        String value;

        // Matches on localName, which SAX parsers fill only when namespace processing is on; for
        // an element such as <boolean name="personal_events" value="true"/> it is "boolean".
        if (localName.equals("boolean")) {
            // Only the four names tested here are kept; any other boolean entry, and every
            // non-boolean element, is skipped. The value is stored as the raw attribute string, so
            // the example above yields CAPreferences("personal_events", "true").
            if (attributes.getValue("name").equals("personal_contacts")) {
                name = attributes.getValue("name");
                value = attributes.getValue("value");
                CAPreferences caPref = new CAPreferences(name, value);
                mArrayCAPref.add(caPref);
            } else if (attributes.getValue("name").equals("personal_events")) {
                name = attributes.getValue("name");
                value = attributes.getValue("value");
                CAPreferences caPref = new CAPreferences(name, value);
                mArrayCAPref.add(caPref);
            } else if (attributes.getValue("name").equals("2way_bridge")) {
                name = attributes.getValue("name");
                value = attributes.getValue("value");
                CAPreferences caPref = new CAPreferences(name, value);
                mArrayCAPref.add(caPref);
            } else if (attributes.getValue("name").equals("quick_mode_change")) {
                name = attributes.getValue("name");
                value = attributes.getValue("value");
                CAPreferences caPref = new CAPreferences(name, value);
                mArrayCAPref.add(caPref);
            }
        }
    }
}
