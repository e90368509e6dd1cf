/*
 * Fills in a MapForm through its public fields the way a user would, with one 2000 by 2000 PNG
 * tile in a temporary folder as the only scanned map. One test clicks the "make map" button on the
 * Swing event thread and checks the size of the image written. The other calls makeMap directly
 * after spoiling one field at a time, and checks the exception class and the argument name,
 * reference or message it carries. Each test starts from the fields set in fillIn.
 */
package uk.co.braleria.images.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static uk.co.braleria.images.TestSupport.image;
import static uk.co.braleria.images.TestSupport.read;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.braleria.images.TestSupport;

public class MapFormTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MapForm form;
	private File tiles;

	@Before
	public void fillIn() throws Exception {
		tiles = tmp.newFolder("tiles");
		image(new File(tiles, "TQ300700.png"), 2000, 2000, 0xffcc00, "png");
		form = new MapForm();
		form.mapsRoot.setText("");
		form.mapsScan.setText(tiles.getPath());
		form.placeNames.setText("");
		form.postcodes.setText("");
		// The leading and trailing spaces are left in so the run shows the form copes with them;
		// the field holds a grid reference and an "x,y" pair.
		form.points.setText(" TQ315762  532000,175000 ");
		form.margin.setText("500");
		form.mapFile.setText(new File(tmp.getRoot(), "form.png").getPath());
		form.writeFile.setSelected(true);
		form.display.setSelected(false);
		form.chop.setSelected(false);
		// Only a width of 150 is given, so the 220 height the first test expects comes from the
		// map itself rather than from this field.
		form.scale.setSelected(true);
		form.scaleW.setText("150");
		form.scaleH.setText("");
	}

	@Test
	public void makeMapWritesTheMapFile() throws Exception {
		final AbstractButton make = TestSupport.button(form, "make map");
		// invokeAndWait runs the click on the event dispatch thread and returns only once the
		// action has finished, so the file exists before it is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				make.doClick();
			}
		});
		BufferedImage bi = read(new File(tmp.getRoot(), "form.png"));
		assertEquals(150, bi.getWidth());
		assertEquals(220, bi.getHeight());
	}

	@Test
	public void makeMapReportsItsMistakes() throws Exception {
		// Each step spoils one field, checks its mistake, then restores the field before the next
		// step, so each expected mistake is the one makeMap meets.
		form.scaleW.setText("");
		assertMistake(InvalidArgException.class, "scale");
		form.scale.setSelected(false);
		form.margin.setText("abc");
		assertMistake(InvalidArgException.class, "margin");
		form.margin.setText("");
		form.chop.setSelected(true);
		form.chopX.setText("x");
		assertMistake(InvalidArgException.class, "chop x");
		form.chop.setSelected(false);
		form.mapsScan.setText("");
		// With neither a maps root nor a scan directory there are no map files; this mistake is
		// compared by its message.
		assertMistake(MapFactory.NoMapFilesException.class, "maps root directory/scan directory not supplied");
		form.mapsScan.setText(tiles.getPath());
		form.points.setText("TQ315762 W5");
		assertMistake(CannotResolveReferenceException.class, "W5");
	}

	private void assertMistake(Class<? extends Exception> type, String what) {
		try {
			form.makeMap();
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it when makeMap succeeds.
			fail(what);
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			// The value compared depends on the type: the argument name for InvalidArgException,
			// the reference for CannotResolveReferenceException, and otherwise the message.
			String said = e instanceof InvalidArgException ? ((InvalidArgException) e).getArgName()
					: e instanceof CannotResolveReferenceException ? ((CannotResolveReferenceException) e).getReference() : e.getMessage();
			assertEquals(what, said);
		}
	}
}
