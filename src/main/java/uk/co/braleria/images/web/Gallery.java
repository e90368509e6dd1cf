/*
 * Represents one gallery directory. Each plain file in it becomes an Image only if copies with the
 * same name exist in its thumbs and fullsize subdirectories, and the directory's .blurb file
 * supplies optional gallery text. Images are sorted by original file name at construction, so the
 * list order fixes the positions used by getImage(int) and by the slide numbering built on it.
 */
package uk.co.braleria.images.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.CRC32;

public class Gallery {

    static final Logger log = Logger.getLogger(Gallery.class.getName());
    private final String id;
    private final String name;
    private static final String BLURBFILE_NAME = ".blurb";
    BlurbReader br;

    public Gallery(String id, File galleryDirectory, ImagesMetadata imd) {
        this.id = id;
        this.name = galleryDirectory.getName();
        File thumbDir = new File(galleryDirectory, "thumbs");
        File fullsizeDir = new File(galleryDirectory, "fullsize");
        File[] files = galleryDirectory.listFiles();
        for (File f : files) {
            // Subdirectories such as thumbs and fullsize fail isFile and are skipped. Names ending
            // in .blurb are skipped so that blurb text files are not taken for images.
            if ((f.isFile()) && !f.getName().endsWith(BLURBFILE_NAME)) {
                File thumbFile = new File(thumbDir, f.getName());
                File fullsizeFile = new File(fullsizeDir, f.getName());
                if (!thumbFile.exists()) {
                    log.warning("file " + thumbFile + " does not exist, ignoring file="
                            + f);
                } else if (!fullsizeFile.exists()) {
                    log.warning("file " + fullsizeFile + " does not exist, ignoring file="
                            + f);
                } else {
                    // image id is the CRC32 of gallery/filename
                    CRC32 crc = new CRC32();
                    // The id is the CRC32 of the gallery name, the platform separator and the file
                    // name, printed as a non-negative decimal. It stays the same across rebuilds
                    // as long as the names do not change.
                    String unencoded = name + File.separatorChar + f.getName();
                    crc.update(unencoded.getBytes());
                    images.add(new Image(String.valueOf(crc.getValue()), f, thumbFile,
                            fullsizeFile, imd));
                }
            }
        }
        br = new BlurbReader(new File(galleryDirectory, BLURBFILE_NAME));
        Collections.sort(images, new Comparator<Image>() {
            public int compare(Image image, Image image1) {
                return image.getOrig().getName().compareTo(image1.getOrig().getName());
            }
        });
    }

    /**
     * The constructor fills this list even though it is declared after it; field initialisers run
     * before the constructor body, so the list exists when the loop adds to it.
     */
    private final List<Image> images = new ArrayList<Image>();

    public List<Image> getImages() {
        return images;
    }

    /**
     * Searches linearly by the CRC id and throws rather than returning null.
     */
    public Image getImage(String id) throws NoSuchImageException {
        for (Image i : images) {
            if (i.getId().equals(id)) {
                return i;
            }
        }
        throw new NoSuchImageException(id);
    }

    /**
     * The number is zero-based; an index outside 0..size-1 is turned into NoSuchImageException.
     */
    public Image getImage(int number) throws NoSuchImageException {
        try {
            return images.get(number);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchImageException(this.id);
        }
    }

    public int getImageCount() {
        return images.size();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasBlurb() {
        return br.blurbExists();
    }

    public String getBlurb() {
        return br.getBlurb();
    }

}
