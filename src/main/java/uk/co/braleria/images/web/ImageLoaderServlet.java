/*
 * Servlet that streams an image's bytes to the response, finding the image in the shared
 * GalleryIndex from the gallery and id request parameters. The thumb parameter selects the
 * thumbnail when it is exactly "true" and the full-size file otherwise. An unknown gallery or
 * image, or a read failure, ends the request with a ServletException.
 */
package uk.co.braleria.images.web;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageLoaderServlet extends HttpServlet {

    static final Logger log = Logger.getLogger(ImageLoaderServlet.class.getName());

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String id = req.getParameter("id");
        String gallery = req.getParameter("gallery");
        String thumb = req.getParameter("thumb");
        try {
            GalleryIndex gi = GalleryIndex.getInstance();
            Gallery g = gi.getGallery(gallery);
            Image i = g.getImage(id);
            // Any value other than "true", including a missing parameter, serves the full-size
            // file.
            if ("true".equals(thumb)) {
                writeFile(res, i.getThumb());
            } else {
                writeFile(res, i.getFull());
            }
        } catch (NoSuchGalleryException e) {
            log.info("gallery not found=" + e.getId());
            throw new ServletException("no such gallery!");
        } catch (NoSuchImageException e) {
            log.info("gallery not found=" + e.getId());
            throw new ServletException("no such images!");
        }
    }

    /**
     * Copies the file to the response output stream in 256-byte chunks. The input stream is closed
     * in finally even if writing fails; the response stream is left open for the container.
     */
    private void writeFile(HttpServletResponse res, File file) throws ServletException {
        try {
            OutputStream os = res.getOutputStream();
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] buf = new byte[256];
                for (int i; (i = is.read(buf)) != -1; ) {
                    os.write(buf, 0, i);
                }
                os.flush();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "error writing images file to response", e);
            throw new ServletException("couldn't find images!");
        }
    }
}
