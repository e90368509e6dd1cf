/*
 * Process-wide singleton holding the sorted list of galleries found under a fixed image root,
 * chosen by operating system. buildIndex scans the root into a fresh list and publishes it under a
 * lock on the class. getGalleries and getGallery read the last published list, which is null until
 * buildIndex has run once.
 */
package uk.co.braleria.images.web;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public class GalleryIndex {

    static final Logger log = Logger.getLogger(GalleryIndex.class.getName());
    private static final GalleryIndex gi = new GalleryIndex();
    private static File imageTreeRoot;
    static {
        // Any os.name whose lower-case form contains "win" selects the Windows path; every other
        // system uses /var/images.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
            imageTreeRoot = new File("c:\\temp\\t\\images");
        } else {
            imageTreeRoot = new File("/var/images");
        }
    }

    public static GalleryIndex getInstance() {
        return gi;
    }

    public void buildIndex() {
        List<Gallery> galleries;
        if (imageTreeRoot.exists()) {
            // One metadata table is loaded per rebuild and shared by every gallery and image built
            // in that rebuild.
            final ImagesMetadata imd = new ImagesMetadata(imageTreeRoot);
            // Only subdirectories become galleries; files directly in the root are ignored.
            File galleryDirectories[] = imageTreeRoot.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            List<Gallery> ret = new ArrayList<Gallery>(galleryDirectories.length);
            for (int i = 0; i < galleryDirectories.length; i++) {
                File f = galleryDirectories[i];
                // The directory name serves as both the gallery id and its display name.
                ret.add(new Gallery(f.getName(), f, imd));
            }
            Collections.sort(ret, new Comparator<Gallery>() {
                public int compare(Gallery gallery, Gallery gallery1) {
                    return gallery.getName().compareTo(gallery1.getName());
                }
            });
            galleries = ret;
        } else {
            log.warning("imageTreeRoot=" + imageTreeRoot + " does not exist! assuming 0 galleries");
            galleries = Collections.emptyList();
        }
        // The whole list is built first and swapped in as one reference, so readers see either the
        // old index or the new one, never a half-built one.
        synchronized (GalleryIndex.class) {
            this.galleries = galleries;
        }
    }

    private List<Gallery> galleries;

    public List<Gallery> getGalleries() {
        List<Gallery> galleries;
        synchronized (GalleryIndex.class) {
            if (this.galleries == null) {
                log.warning("galleries is null!");
            }
            galleries = this.galleries;
        }
        return galleries;
    }

    public Gallery getGallery(String id) throws NoSuchGalleryException {
        for (Gallery i : getGalleries()) {
            if (i.getId().equals(id)) {
                return i;
            }
        }
        throw new NoSuchGalleryException(id);
    }
}
