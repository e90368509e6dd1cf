/*
 * Holds one picture's original, thumbnail and full-size files plus an optional per-image blurb,
 * and renders the HTML for its thumbnail link and its full-size view. Both tags point at the load
 * servlet with the image id and gallery id. They take width and height from the shared
 * ImagesMetadata only when it holds both values for that exact file.
 */
package uk.co.braleria.images.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Image {

    String id;
    File orig;
    File thumb;
    private final ImagesMetadata imd;
    File full;
    private BlurbReader br;
    private ElementEncoder ee = new ElementEncoder();

    public Image(String id, File orig, File thumb, File full, ImagesMetadata imd) {
        this.full = full;
        this.id = id;
        this.orig = orig;
        this.thumb = thumb;
        this.imd = imd;
        // The blurb lives beside the original as "<name>.blurb" and is read once, here.
        this.br = new BlurbReader(new File(orig.getParentFile(), orig.getName() + ".blurb"));
    }

    public File getFull() {
        return full;
    }

    public String getId() {
        return id;
    }

    public File getOrig() {
        return orig;
    }

    public File getThumb() {
        return thumb;
    }

    /**
     * Produces an anchor to view_image.jspx that wraps an img loaded from load?thumb=true; the
     * gallery is passed in because Image does not keep a reference to it. For example: <a
     * href="view_image.jspx?id=123&gallery=g"><img class="thumb"
     * src="load?thumb=true&id=123&gallery=g"/></a>.
     */
    public String getThumbHtml(Gallery g) {
        String imageRef = "id=" + getId() + "&gallery=" + g.getId();
        StringBuilder sb = new StringBuilder();
        sb.append(ee.generateElement("a", ElementEncoder.ElementType.complexOpen, "href", "view_image.jspx" + "?" + imageRef));
        List<String> imgAttributes = new ArrayList<String>();
        imgAttributes.addAll(Arrays.asList("class", "thumb", "src", "load?thumb=true&" + imageRef));
        if (hasBlurb()) {
            // A blurb becomes the tooltip, cut to 50 chars.
            String tooltip = truncate(getBlurb(), 50);
            imgAttributes.add("title");
            imgAttributes.add(tooltip);
        }
        // The lookup uses File equality, so it matches only when the thumbnail path equals a path
        // built from rootDir and a path attribute in images.xml.
        ImagesMetadata.Metadata md = imd.getMetadata(thumb);
        if (md != null) {
            if (md.hasWidth() && md.hasHeight()) {
                imgAttributes.add("width");
                imgAttributes.add(String.valueOf(md.getW()));
                imgAttributes.add("height");
                imgAttributes.add(String.valueOf(md.getH()));
            }
        }
        sb.append(ee.generateElement("img", ElementEncoder.ElementType.simple, imgAttributes.toArray(new String[imgAttributes.size()])));
        sb.append(ee.generateElement("a", ElementEncoder.ElementType.complexClose, (String[]) null));
        return sb.toString();
    }

    /**
     * Keeps the result within maxLen. For example, a 60-char string with maxLen 50 becomes its
     * first 47 chars plus "...", 50 chars in all. The substring call needs maxLen to be at least
     * 3.
     */
    private String truncate(String s, int maxLen) {
        if (s.length() > maxLen) {
            return s.substring(0, maxLen - 3) + "...";
        } else {
            return s;
        }
    }

    /**
     * Builds the same tag as the thumbnail without the link, loading the full-size file through
     * load without thumb=true.
     */
    public String getFullsizeHtml(Gallery g) {
        String imageref = "id=" + getId() + "&gallery=" + g.getId();
        List<String> imgAttributes = new ArrayList<String>();
        imgAttributes.add("class");
        imgAttributes.add("fullsize");
        imgAttributes.add("src");
        imgAttributes.add("load?" + imageref);
        ImagesMetadata.Metadata md = imd.getMetadata(full);
        if (md != null) {
            if (md.hasWidth() && md.hasHeight()) {
                imgAttributes.add("width");
                imgAttributes.add(String.valueOf(md.getW()));
                imgAttributes.add("height");
                imgAttributes.add(String.valueOf(md.getH()));
            }
        }
        return ee.generateElement("img", ElementEncoder.ElementType.simple, imgAttributes.toArray(new String[imgAttributes.size()]));
    }

    public boolean hasBlurb() {
        return br.blurbExists();
    }

    public String getBlurb() {
        return br.getBlurb();
    }

}
