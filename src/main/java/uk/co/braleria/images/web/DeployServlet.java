/*
 * Servlet that builds the shared gallery index when the container initialises it and rebuilds it
 * on each GET, answering with a short HTML page that gives the time the rebuild took.
 */
package uk.co.braleria.images.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ns.TaskTimer;

public class DeployServlet extends HttpServlet {

    public void init() throws ServletException {
        GalleryIndex.getInstance().buildIndex();
    }

    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse res)
            throws ServletException, IOException {
        TaskTimer tt = new TaskTimer();
        // buildIndex rescans the image tree and swaps in the new list, so pages served after this
        // see galleries that were added or removed.
        GalleryIndex.getInstance().buildIndex();
        res.getWriter().write("<html><body>rebuilt index (took " + tt.stopString() + ")</body></html>");
    }
}
