/*
 * starts each viewer's main in this JVM on three generated images, finds its window by title and
 * performs its key bindings through the action map. The tests then check the window title, the
 * quick files' contents, the size of the shown image and, by reflection, the viewer's private
 * cache and image fields. Every test needs a display, and quick files are deleted before and after
 * each test so that their expected contents start empty.
 */
package uk.co.braleria.images.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.braleria.images.TestSupport.act;
import static uk.co.braleria.images.TestSupport.actAndAnswer;
import static uk.co.braleria.images.TestSupport.image;
import static uk.co.braleria.images.TestSupport.run;

import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.media.jai.widget.DisplayJAI;

import uk.co.braleria.images.TestSupport;

public class ViewersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * paths of a.png 60x30 red, b.jpg 40x40 green and c.png 50x20 blue, each with a black 10x10
	 * square at its top left.
	 */
	private String[] files;

	@Before
	public void makeImages() throws Exception {
		// a failed assumption in @Before skips the test, since each one opens a window.
		TestSupport.assumeDisplay();
		files = new String[] { image(new File(tmp.getRoot(), "a.png"), 60, 30, 0xff0000, "png").getPath(),
				image(new File(tmp.getRoot(), "b.jpg"), 40, 40, 0x00ff00, "jpeg").getPath(),
				image(new File(tmp.getRoot(), "c.png"), 50, 20, 0x0000ff, "png").getPath() };
		// quick files left by an earlier run would add lines to the contents expected below.
		deleteQuickFiles();
	}

	@After
	public void close() throws Exception {
		TestSupport.disposeAll();
		deleteQuickFiles();
	}

	private void deleteQuickFiles() {
		for (QuickFiles qf : QuickFiles.values()) {
			qf.getFile().delete();
		}
	}

	/**
	 * expected contents use \n line endings, one file name per line.
	 */
	private static String read(QuickFiles qf) throws Exception {
		return new String(Files.readAllBytes(qf.getFile().toPath()), "UTF-8");
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * is not found.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** the navigation keys and the quickfiles, which every viewer has */
	private void navigateAndFile(JFrame jf, JComponent keys) throws Exception {
		act(keys, "next");
		assertEquals("b.jpg (2 /3)", jf.getTitle());
		// two steps back from b.jpg pass a.png and wrap round to the last image, c.png; next from
		// the last wraps to the first.
		act(keys, "previous");
		act(keys, "previous");
		assertEquals("c.png (3 /3)", jf.getTitle());
		act(keys, "next");
		assertEquals("a.png (1 /3)", jf.getTitle());
		act(keys, "last");
		// reload keeps the current image, here the last one.
		act(keys, "reload");
		assertEquals("c.png (3 /3)", jf.getTitle());
		act(keys, "first");

		// the title reports the append after the usual name and position.
		act(keys, "addto_imagenames_f1");
		assertTrue(jf.getTitle(), jf.getTitle().startsWith("a.png (1 /3) appended to imagenames_f1"));
		act(keys, "next");
		act(keys, "addto_imagenames_f1");
		assertEquals("a.png\nb.jpg\n", read(QuickFiles.F1));
		// moving adds b.jpg to F3 and takes it out of F1, which the title counts as -1 lines from
		// 1 files.
		act(keys, "moveto_imagenames_f3");
		assertTrue(jf.getTitle(), jf.getTitle().startsWith("b.jpg (2 /3) moved to imagenames_f3 (-1 lines from 1 files)"));
		assertEquals("a.png\n", read(QuickFiles.F1));
		assertEquals("b.jpg\n", read(QuickFiles.F3));
		act(keys, "removefrom_imagenames_f3");
		assertTrue(jf.getTitle(), jf.getTitle().startsWith("b.jpg (2 /3) removed from imagenames_f3 (-1 lines)"));
		assertEquals("", read(QuickFiles.F3));
		// F5 was never written, so removing from it only reports no such file.
		act(keys, "removefrom_imagenames_f5");
		assertTrue(jf.getTitle(), jf.getTitle().startsWith("b.jpg (2 /3) no such file:  imagenames_f5"));
		// callers go on from a.png, the first image.
		act(keys, "first");
	}

	/** Ctrl+R: the first image, 60x30, turned upright */
	private void rotate(JFrame jf, JComponent keys) throws Exception {
		String title = jf.getTitle();
		// an answer that is not a number leaves the title unchanged; 90 is reported back as a
		// double.
		actAndAnswer(keys, "rotate", "not a number");
		assertEquals(title, jf.getTitle());
		actAndAnswer(keys, "rotate", "90");
		assertEquals("a.png (1 /3) rotated 90.0 degrees", jf.getTitle());
	}

	/** waits up to 5s for the viewer's cache to hold the image file; the new window's first resize empties the cache, so this reloads each second */
	private void assertCached(JFrame jf, JComponent keys, String file) throws Exception {
		// the frame's cache is a Map keyed by File, and File equality compares paths, so the key
		// must be built from the same path string passed on the command line.
		Map<?, ?> cache = (Map<?, ?>) field(jf, "cache");
		for (int i = 1; i <= 100 && !cache.containsKey(new File(file)); i++) {
			if (i % 20 == 0) {
				act(keys, "reload");
			}
			Thread.sleep(50);
		}
		assertTrue("the next image is cached: " + cache.keySet(), cache.containsKey(new File(file)));
	}

	@Test
	public void imageViewer() throws Exception {
		run(ImageViewer.class, files);
		JFrame jf = (JFrame) TestSupport.window("a.png (1 /3)");
		DisplayJAI display = TestSupport.find(jf, DisplayJAI.class);
		navigateAndFile(jf, display);
		rotate(jf, display);
		RenderedImage shown = display.getSource();
		// after a 90 degree turn the 60x30 image is taller than wide.
		assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
	}

	@Test
	public void pixscavatorZoomsAndRotates() throws Exception {
		run(Pixscavator.class, files);
		JFrame jf = (JFrame) TestSupport.window("a.png (1 /3)");
		DisplayJAI display = TestSupport.find(jf, DisplayJAI.class);
		navigateAndFile(jf, display);
		// noscale shows the image at its own 60 pixel width, reported as zoom=0.0.
		act(display, "noscale");
		assertEquals("a.png (1 /3) zoom=0.0", jf.getTitle());
		assertEquals(60, display.getSource().getWidth());
		act(display, "zoom1");
		assertEquals("a.png (1 /3) zoom=2.0", jf.getTitle());
		// zoomin takes zoom from 2.0 to 3.0 here.
		act(display, "zoomin");
		assertEquals("a.png (1 /3) zoom=3.0", jf.getTitle());
		rotate(jf, display);
		// the 60 pixel width has become the height.
		assertEquals(60, display.getSource().getHeight());
	}

	@Test
	public void imageMonkeyPreCachesTheNextImages() throws Exception {
		// with three cache slots, b.jpg is expected in the cache before any key is pressed.
		run(ImageMonkey.class, "--cachesize", "3", files[0], files[1], files[2]);
		JFrame jf = (JFrame) TestSupport.window("a.png (1 /3)");
		DisplayJAI display = TestSupport.find(jf, DisplayJAI.class);
		assertCached(jf, display, files[1]);
		navigateAndFile(jf, display);
		// in this viewer zoom2 gives zoom=3.0.
		act(display, "zoom2");
		assertEquals("a.png (1 /3) zoom=3.0", jf.getTitle());
		TestSupport.disposeAll();

		// a cache size of 0 leaves the frame's cache field null.
		run(ImageMonkey.class, "-c", "0", files[0]);
		jf = (JFrame) TestSupport.window("a.png (1 /1)");
		assertEquals(null, field(jf, "cache"));
	}

	@Test
	public void imageMonkey2ScalesAndRotates() throws Exception {
		// ImageMonkey2 holds its key bindings on the content pane, and its image field holds what
		// it draws, scaled above the 60 pixel source here.
		run(ImageMonkey2.class, "--scaletype", "smooth", files[0], files[1], files[2]);
		JFrame jf = (JFrame) TestSupport.window("a.png (1 /3)");
		JComponent keys = (JComponent) jf.getContentPane();
		assertCached(jf, keys, files[1]);
		navigateAndFile(jf, keys);
		java.awt.Image shown = (java.awt.Image) field(jf, "image");
		assertTrue(shown.getWidth(null) > 60);
		rotate(jf, keys);
		shown = (java.awt.Image) field(jf, "image");
		// after turning, the image field holds 30x60, the turned source without the scaling seen
		// before.
		assertEquals(30, shown.getWidth(null));
		assertEquals(60, shown.getHeight(null));
	}

	/** an image that cannot be read, after the first: ImageMonkey pre-caches past it, ImageMonkey2 shows nothing for it and goes on */
	@Test
	public void imageMonkeysGoPastAnUnreadableImage() throws Exception {
		// the file holds text, so it cannot be decoded as an image.
		File bad = tmp.newFile("bad.png");
		Files.write(bad.toPath(), "not an image".getBytes("UTF-8"));
		run(ImageMonkey.class, "-c", "4", files[0], bad.getPath(), files[2]);
		JFrame jf = (JFrame) TestSupport.window("a.png (1 /3)");
		DisplayJAI display = TestSupport.find(jf, DisplayJAI.class);
		// with bad.png second, pre-caching still reaches c.png, the third.
		assertCached(jf, display, files[2]);
		act(display, "previous");
		assertEquals("c.png (3 /3)", jf.getTitle());
		TestSupport.disposeAll();

		run(ImageMonkey2.class, files[0], bad.getPath(), files[2]);
		jf = (JFrame) TestSupport.window("a.png (1 /3)");
		JComponent keys = (JComponent) jf.getContentPane();
		// the title still names the unreadable image and its position.
		act(keys, "next");
		assertEquals("bad.png (2 /3)", jf.getTitle());
		act(keys, "next");
		assertEquals("c.png (3 /3)", jf.getTitle());
	}

	@Test
	public void viewersWithoutArgumentsPrintTheirUsage() throws Exception {
		// run with no arguments, each viewer prints usage naming its own class and the F1-F5 keys.
		Class<?>[] viewers = { ImageViewer.class, Pixscavator.class, ImageMonkey.class, ImageMonkey2.class };
		for (Class<?> c : viewers) {
			String out = run(c);
			assertTrue(out, out.contains(c.getName()));
			assertTrue(out, out.contains("F1-F5"));
		}
		// forked, because a bad scaletype ends the program; fork's output begins with the exit
		// code, here 1.
		String out = TestSupport.fork(ImageMonkey2.class, "--scaletype", "blurry", "x.png");
		assertTrue(out, out.startsWith("1\n"));
		assertTrue(out, out.contains("must be one of: default fast smooth replicate area_avg  was=blurry"));
		// the failing run creates no imagenames_f1 in the working directory.
		assertFalse(new File("imagenames_f1").exists());
	}
}
