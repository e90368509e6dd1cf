/*
 * Per-request helper for the slide view: it reads the gallery id and a one-based image number from
 * the request, then builds links to the first, previous, next and last slides. Numbers are
 * one-based here and are turned into Gallery's zero-based index only in getCurrentImage.
 */
package uk.co.braleria.images.web;

import javax.servlet.http.HttpServletRequest;

public class SlideHelper {

    private int imageNumber = 1;
    private Gallery g;

    public SlideHelper(HttpServletRequest request) throws NoSuchGalleryException {
        g = GalleryIndex.getInstance().getGallery(request.getParameter("gallery"));
        String imageParam = request.getParameter("number");
        try {
            // A missing, blank or non-numeric number leaves slide 1. An out-of-range number is
            // kept and fails only when getCurrentImage is called.
            if (imageParam != null && !"".equals(imageParam.trim())) {
                imageNumber = Integer.parseInt(imageParam);
            }
        } catch (NumberFormatException e) {
            // leave default image (1)
        }

    }

    public Image getCurrentImage() throws NoSuchImageException {
        return g.getImage(imageNumber - 1);
    }

    public Gallery getGallery() {
        return g;
    }

    public String getNextHref() {
        return getHref("next", imageNumber + 1);
    }

    public String getPreviousHref() {
        return getHref("previous", imageNumber - 1);
    }

    public String getLastHref() {
        return getHref("last", g.getImageCount());
    }

    public String getFirstHref() {
        return getHref("first", 1);
    }

    public int getImageCount() {
        return g.getImageCount();
    }

    public int getImageNumber() {
        return imageNumber;
    }

    private String getHref(String hrefText, int imageNumber) {
        // Returns the bare label without a link when the target lies outside 1..count or is the
        // current slide. For example, on slide 1 of 5, "previous" (0) and "first" (1) are plain
        // text, while "next" links to number=2.
        if (imageNumber < 1 || imageNumber > g.getImageCount() || imageNumber == this.imageNumber) {
            return hrefText;
        }
        return getHref(g, hrefText, imageNumber);
    }

    public static String getHref(Gallery g, String hrefText, int imageNumber) {
        return "<a href=\"" + getRef(g, imageNumber) + "\" class=\"imagemovement\">" + hrefText + "</a>";
    }

    private static String getRef(Gallery g, int i) {
        return "view_slide.jspx?gallery=" + g.getId() + "&number=" + i;
    }

    public static String getSlideshowHref(Gallery g) {
        return getHref(g, "slide show", 1);
    }
}
