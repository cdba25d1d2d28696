/*
 * Parses an XML customer configuration file into a DOM document and answers dotted-path lookups
 * against it. getCustomerInstance picks the file with getCustomerPath and reloads it into a single
 * shared instance on every call. search walks the path one element name at a time from the
 * document root, and get returns the text of the element it finds. Lookups need a document from an
 * earlier successful load, because search dereferences mDocument directly.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CscParser {
    /**
     * Holds the last successfully parsed document; a failed load leaves the previous one in place.
     */
    private Document mDocument = null;

    private static CscParser sCustomerInstance = null;

    /**
     * Synchronized so that concurrent callers create only one instance. Each call reloads the
     * file, so changes to the file are picked up at the cost of a full parse.
     */
    public static synchronized CscParser getCustomerInstance() {
        String csc_xml_file = getCustomerPath();

        if (sCustomerInstance == null) {
            sCustomerInstance = new CscParser();
            sCustomerInstance.load(csc_xml_file);
        } else {
            sCustomerInstance.load(csc_xml_file);
        }
        return sCustomerInstance;
    }

    /**
     * Returns true only when the file exists and parses. A missing file, a parse error or an I/O
     * error each return false and leave mDocument unchanged.
     */
    public boolean load(String fileName) {
        DocumentBuilder builder = null;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e("CscParser", "ParserConfigurationException occured: " + e.getMessage());
            return false;
        }

        File file = new File(fileName);
        if (file.exists()) {
            try {
                mDocument = builder.parse(file);
                return true;
            } catch (SAXException e) {
                Log.e("CscParser", "SAXException occured: " + e.getMessage());
            } catch (IOException e) {
                Log.e("CscParser", "IOException occured: " + e.getMessage());
            }
        }
        Log.d("CscParser", "File didn't exist");

        return false;
    }

    public boolean isLoaded() {
        if (mDocument != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the value of the element's first child, which for a plain text element such as
     * <A>x</A> is "x". It returns null when the path is not found or the element has no children.
     */
    public String get(String path) {
        Node node = search(path);

        if (node != null) {
            Node firstChild = node.getFirstChild();
            if (firstChild != null) {
                return firstChild.getNodeValue();
            }
        }

        return null;
    }

    /**
     * Path tokens name children below the root element, not the root itself: for "A.B" it finds
     * child A of the root, then child B of A. A null path returns null, and mDocument must already
     * be loaded or this throws.
     */
    public Node search(String path) {
        if (path != null) {
            Node node = mDocument.getDocumentElement();
            StringTokenizer tokenizer = new StringTokenizer(path, ".");

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (node == null) {
                    return null;
                }
                // Once a step finds nothing, node becomes null and the next token returns null; if
                // that was the last token, the null is returned after the loop.
                node = search(node, token);
            }
            return node;
        } else
            return null;
    }

    /**
     * Compares only direct children and returns the first one whose node name matches, so among
     * duplicate siblings the earliest wins.
     */
    private Node search(Node parent, String name) {
        if (parent == null) {
            return null;
        } else {
            NodeList children = parent.getChildNodes();
            if (children != null) {
                Node child;
                int n = children.getLength();
                for (int i = 0; i < n; i++) {
                    child = children.item(i);
                    if (child.getNodeName().equals(name)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The file under the OMC path is used only when it exists and is readable; every other case
     * falls back to the system path.
     */
    public static String getCustomerPath() {
        String omc_path = getOmcPath();
        String customerPath = "/system/csc/customer.xml";

        if (omc_path != "") {
            File omcFile = new File(omc_path + "/customer.xml");

            if (omcFile.exists()) {
                if (omcFile.canRead()) {
                    customerPath = omc_path + "/customer.xml";
                    Log.i("CscParser", "getCustomerPath : omc customer file can read");
                } else {
                    customerPath = "/system/csc/customer.xml";
                    Log.e("CscParser", "getCustomerPath : omc customer file exist but can't read");
                }
            } else {
                customerPath = "/system/csc/customer.xml";
                Log.e("CscParser", "getCustomerPath : /system/csc/customer.xml file exist");
            }
        } else {
            customerPath = "/system/csc/customer.xml";
            Log.e("CscParser", "getCustomerPath : /system/csc/customer.xml file exist");
        }

        return customerPath;
    }

    /**
     * Reads the system property, with an empty string as the default when it is unset.
     */
    public static String getOmcPath() {
        return android.os.SystemProperties.get("persist.sys.omc_path", "");
    }
}
