/*
 * Builds one NpkConfig per package element of npk.xml, filling its dir, apk and the src-to-dest
 * map of its file children. Any parse or read error is printed and turns the whole result into
 * null.
 */
package com.telmemex.assistant.mobile.market.util.npk;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads npk.xml: &lt;package dir="..." apk="..."&gt;&lt;file src="..." dest="..."/&gt;...&lt;/package&gt;
 */
public class NpkConfigParser {

    /**
     * null when the file cannot be read.
     */
    public static List<NpkConfig> parse(String xmlPath) {
        try {
            // Parsing the whole file first means a malformed document fails before any config is
            // built.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath));
            List<NpkConfig> result = new ArrayList<NpkConfig>();
            // This finds package elements at any depth, not only the root's children; a file with
            // none gives an empty list, not null.
            NodeList packages = doc.getElementsByTagName("package");
            for (int i = 0; i < packages.getLength(); i++) {
                Element element = (Element) packages.item(i);
                NpkConfig config = new NpkConfig();
                // A missing attribute reads as an empty string, not null.
                config.dirName = element.getAttribute("dir");
                config.apkName = element.getAttribute("apk");
                NodeList files = element.getElementsByTagName("file");
                for (int j = 0; j < files.getLength(); j++) {
                    Element file = (Element) files.item(j);
                    // A repeated src keeps only its last dest, since the map replaces the earlier
                    // value.
                    config.fileMap.put(file.getAttribute("src"), file.getAttribute("dest"));
                }
                result.add(config);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
