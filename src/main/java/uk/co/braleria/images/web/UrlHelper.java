/*
 * Stateless singleton with helpers for laying out zero-based cells in a grid of colCount columns.
 */
package uk.co.braleria.images.web;

public class UrlHelper {

    private static UrlHelper ourInstance = new UrlHelper();

    public static UrlHelper getInstance() {
        return ourInstance;
    }

    private UrlHelper() {
    }

    public boolean isStartOfRow(int cell, int colCount) {
        if (cell == 0) {
            return true;
        } else {
            return (cell % colCount == 0);
        }
    }

    public boolean isEndOfRow(int cell, int colCount) {
        // With colCount 4, cells 0, 4 and 8 start rows, and cells 3, 7 and 11 end them.
        return (((cell + 1) % colCount) == 0);
    }
}
