/*
 * Checked exception carrying the id passed when an image lookup fails.
 */
package uk.co.braleria.images.web;

public class NoSuchImageException extends Exception {
    public NoSuchImageException(String id) {
        this.id = id;
    }

    private String id;

    public String getId() {
        return id;
    }

}
