/*
 * Builds galleries under /var/images with ThumbGenerator, serves src/main/webapp from an embedded
 * Jetty on a free port, and checks the HTML and images that come back over HTTP. All tests share
 * one server and one image tree, set up once for the class. The class is skipped if /var/images
 * already exists, and the tree is deleted afterwards only if setup got as far as creating the
 * server. deployRebuildsTheIndex adds a gallery to the shared tree.
 */
package uk.co.braleria.images.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.braleria.images.TestSupport.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.braleria.images.TestSupport;
import uk.co.braleria.images.tools.ThumbGenerator;

/**
 * serves src/main/webapp with Jetty over galleries made under /var/images, the root GalleryIndex names
 */
public class WebGalleryTest {

	private static final File ROOT = new File("/var/images");
	private static Server server;
	private static String base;

	@BeforeClass
	public static void serveGalleries() throws Exception {
		Assume.assumeFalse("/var/images exists already: not touching it", ROOT.exists());
		image(new File(ROOT, "beach/sand.jpg"), 400, 300, 0xffcc66, "jpeg");
		image(new File(ROOT, "beach/sea.jpg"), 300, 400, 0x3366ff, "jpeg");
		image(new File(ROOT, "beach/shells.jpg"), 200, 200, 0xeeeeee, "jpeg");
		// ".blurb" holds a gallery's text and "sea.jpg.blurb" holds one image's text; both are
		// expected in the pages.
		Files.write(new File(ROOT, "beach/.blurb").toPath(), "A day by the sea".getBytes("UTF-8"));
		Files.write(new File(ROOT, "beach/sea.jpg.blurb").toPath(), "The sea at noon".getBytes("UTF-8"));
		image(new File(ROOT, "hills/top.jpg"), 100, 100, 0x00aa00, "jpeg");
		// With limits of 80 and 240, sand (400×300) gets an 80×60 thumb and sea (300×400) gets
		// 60×80 and a 180×240 full-size image.
		TestSupport.run(ThumbGenerator.class, "-t", "80", "-f", "240", "-s", ".jpg", "-imagexml", ROOT.getPath());

		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		WebAppContext context = new WebAppContext(new File(System.getProperty("basedir", "."), "src/main/webapp").getPath(), "/");
		// Classes are looked up in the test's class path before the webapp's own.
		context.setParentLoaderPriority(true);
		// Jasper looks for an InstanceManager under this attribute name and JettyJasperInitializer
		// sets up JSP support.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addServletContainerInitializer(new JettyJasperInitializer());
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		// server is still null when the assumption skipped the class, so a /var/images that
		// already existed is never deleted.
		if (server != null) {
			server.stop();
			delete(ROOT);
		}
	}

	/**
	 * Deletes children before their parent because File.delete fails on a directory that is not
	 * empty; listFiles gives null for a plain file.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** the status code then the body */
	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Bodies of error statuses come from getErrorStream, which may be null; the loop then
		// reads nothing.
		InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int i; is != null && (i = is.read(buf)) != -1; ) {
			bytes.write(buf, 0, i);
		}
		// ISO-8859-1 maps every byte to one character, so any body decodes.
		return c.getResponseCode() + "\n" + bytes.toString("ISO-8859-1");
	}

	/**
	 * Skips n matches, then returns the id from the next link into the gallery; the matches that
	 * are skipped are not asserted.
	 */
	private static String id(String page, String gallery, int n) {
		Matcher m = Pattern.compile("view_image.jspx\\?id=(\\d+)&gallery=" + gallery).matcher(page);
		for (int i = 0; i < n; i++) {
			m.find();
		}
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void indexListsGalleriesWithBlurbsSlideShowsAndThumbRows() throws Exception {
		String page = get("");
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("<h2>beach</h2><p>A day by the sea</p>"));
		assertTrue(page, page.contains("<a href=\"view_slide.jspx?gallery=hills&number=1\" class=\"imagemovement\">slide show</a>"));
		assertTrue(page, page.contains("<table><tr><td><a href=\"view_image.jspx?id=" + id(page, "beach", 0) + "&gallery=beach\">"
				+ "<img class=\"thumb\" src=\"load?thumb=true&id=" + id(page, "beach", 0) + "&gallery=beach\" width=\"80\" height=\"60\"/></a></td><td>"));
		assertTrue(page, page.contains("title=\"The sea at noon\" width=\"60\" height=\"80\"/></a></td><td>"));
		// shells (200×200) gets an 80×80 thumb, the last cell before the hills gallery.
		assertTrue(page, page.contains("height=\"80\"/></a></td></tr></table><h2>hills</h2>"));
	}

	@Test
	public void viewImageShowsTheFullsizeImageAndItsBlurb() throws Exception {
		// Index 1 is the second beach link, sea, whose full-size image is 180×240.
		String id = id(get(""), "beach", 1);
		String page = get("view_image.jspx?gallery=beach&id=" + id);
		assertTrue(page, page.contains("<img class=\"fullsize\" src=\"load?id=" + id + "&gallery=beach\" width=\"180\" height=\"240\"/></p><p>The sea at noon</p>"));
	}

	@Test
	public void viewSlideSteps() throws Exception {
		String page = get("view_slide.jspx?gallery=beach&number=2");
		// Slide numbers start at 1; at slide 2 of 3, first and previous both go to 1 and next and
		// last both go to 3.
		assertTrue(page, page.contains("<a href=\"view_slide.jspx?gallery=beach&number=1\" class=\"imagemovement\">first</a> "
				+ "<a href=\"view_slide.jspx?gallery=beach&number=1\" class=\"imagemovement\">previous</a> 2 of 3 "
				+ "<a href=\"view_slide.jspx?gallery=beach&number=3\" class=\"imagemovement\">next</a> "
				+ "<a href=\"view_slide.jspx?gallery=beach&number=3\" class=\"imagemovement\">last</a>"));
		assertTrue(page, page.contains("<p>The sea at noon</p>"));
		page = get("view_slide.jspx?gallery=beach&number=3");
		// On the last slide, next and last are plain text rather than links.
		assertTrue(page, page.contains("previous</a> 3 of 3 next last</p>"));
	}

	@Test
	public void loadServesThumbsAndFullsizeImagesAndRefusesUnknownOnes() throws Exception {
		String id = id(get(""), "hills", 0);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "load?thumb=true&gallery=hills&id=" + id).openConnection();
		BufferedImage thumb = ImageIO.read(c.getInputStream());
		assertEquals(80, thumb.getWidth());
		c = (HttpURLConnection) new URL(base + "load?gallery=hills&id=" + id).openConnection();
		assertEquals(240, ImageIO.read(c.getInputStream()).getWidth());
		String page = get("load?gallery=nowhere&id=" + id);
		assertTrue(page, page.startsWith("500\n") && page.contains("no such gallery!"));
		// A known gallery with an id it does not hold also answers 500.
		page = get("load?gallery=hills&id=1");
		assertTrue(page, page.startsWith("500\n") && page.contains("no such images!"));
	}

	@Test
	public void deployRebuildsTheIndex() throws Exception {
		image(new File(ROOT, "zoo/lion.jpg"), 50, 50, 0xaa8800, "jpeg");
		TestSupport.run(ThumbGenerator.class, "-t", "80", "-f", "240", "-s", ".jpg", new File(ROOT, "zoo").getPath());
		// zoo's thumbs exist, but the index served still lacks it until deploy rebuilds it.
		assertTrue(!get("").contains("<h2>zoo</h2>"));
		String page = get("deploy");
		assertTrue(page, page.startsWith("200\n<html><body>rebuilt index (took "));
		assertTrue(get("").contains("<h2>zoo</h2>"));
	}
}
