/*
 * Checked exception carrying the gallery id that a lookup could not find.
 */
package uk.co.braleria.images.web;

public class NoSuchGalleryException extends Exception {

    private String id;

    public String getId() {
        return id;
    }

    public NoSuchGalleryException(String id) {
        this.id = id;
    }
}
