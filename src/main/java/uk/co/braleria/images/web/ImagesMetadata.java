/*
 * Loads a table of image widths and heights from an images.xml file in the image root, keyed by
 * File, so that pages can emit size attributes without opening the images. The constructor does
 * all the parsing, with a SAX handler that fills the map; getMetadata only looks files up. A
 * missing root or file leaves the map empty, a parse error can leave it partly filled, and lookups
 * for absent files return null.
 */
package uk.co.braleria.images.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImagesMetadata {

    public static final Logger log = Logger.getLogger(ImagesMetadata.class.getName());

    /**
     * Keys are built as new File(rootDir, path), so a lookup must use a File built the same way
     * for equals to match.
     */
    private Map<File, Metadata> imageFiles = new HashMap<File, Metadata>();

    /**
     * Immutable width and height pair in which a negative value counts as absent.
     */
    public static class Metadata {

        private final int w;
        private final int h;

        public Metadata(int w, int h) {
            this.w = w;
            this.h = h;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }

        /**
         * Any negative value counts as no height, while 0 counts as present.
         */
        public boolean hasHeight() {
            return h > -1;
        }

        public boolean hasWidth() {
            return w > -1;
        }
    }

    public ImagesMetadata(final File rootDir) {
        if (rootDir.isDirectory() && rootDir.exists()) {
            File imagesXml = new File(rootDir, "images.xml");
            if (!imagesXml.isFile() || !imagesXml.exists()) {
                log.info("images.xml not found or doesn't exist");
                return;
            }
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // don't resolve external entities
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser sp = spf.newSAXParser();
                FileInputStream fis = new FileInputStream(imagesXml);
                try {
                    // The map is emptied before parsing, so its entries come only from this file.
                    imageFiles.clear();
                    sp.parse(fis, new DefaultHandler() {
                        @Override
                        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                            // Each image element needs path, width and height attributes. For
                            // example, <image path="g/thumbs/a.jpg" width="120" height="90"/> maps
                            // rootDir/g/thumbs/a.jpg to 120 by 90. Elements that lack any of the
                            // three attributes, or have sizes that are not integers, are logged at
                            // fine level and skipped, and the other elements still load.
                            if ("image".equals(qName)) {
                                String path = attributes.getValue("path");
                                String width = attributes.getValue("width");
                                String height = attributes.getValue("height");
                                if (path != null && width != null && height != null) {
                                    File f = new File(rootDir, path);
                                    try {
                                        imageFiles.put(f, new Metadata(Integer.parseInt(width), Integer.parseInt(height)));
                                    } catch (NumberFormatException e) {
                                        log.fine("invalid element path=" + path + " w=" + width + " h=" + height);
                                    }
                                } else {
                                    log.fine("invalid element path=" + path + " w=" + width + " h=" + height);
                                }
                            }
                        }

                    });
                } finally {
                    fis.close();
                }
            } catch (ParserConfigurationException e) {
                log.log(Level.WARNING, "exception", e);
            } catch (SAXException e) {
                log.log(Level.WARNING, "exception", e);
            } catch (IOException e) {
                log.log(Level.WARNING, "exception", e);
            }
        } else {
            log.info("images.xml not found or not a file");
        }
    }

    /**
     * Returns null for files with no entry, and callers check for that before reading sizes.
     */
    public Metadata getMetadata(File imageFile) {
        return this.imageFiles.get(imageFile);
    }
}
