/*
 * Reads a text file as UTF-8 into a string once, during construction, and exposes it. A missing or
 * unreadable file leaves the blurb null, and blurbExists then reports false.
 */
package uk.co.braleria.images.web;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlurbReader {

    public static final Logger log = Logger.getLogger(BlurbReader.class.getName());

    private String blurb = null;
    
    public BlurbReader(File blurbFile) {
        if (blurbFile.exists()) {
            try {
                log.info("reading blurbfile=" + blurbFile);
                Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(blurbFile), "UTF-8"));
                try {
                    // The file length in bytes only sets the builder's starting capacity; the
                    // decoded character count may differ.
                    StringBuilder sb = new StringBuilder((int)blurbFile.length());
                    char buf[] = new char[256];
                    // Copies up to 256 chars per read until read returns -1 at end of stream.
                    for (int i = 0; (i = r.read(buf, 0, buf.length)) != -1; ) sb.append(buf, 0, i);
                    blurb = sb.toString();
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                // Any partly read text is dropped, because blurb is assigned only after the whole
                // file has been read.
                log.log(Level.WARNING, "error reading blurb", e);
            }
        } else {
            log.info("no blurbfile=" + blurbFile);
        }
    }
    
    public boolean blurbExists() {
        return blurb != null;
    }

    public String getBlurb() {
        return blurb;
    }
}
