/*
 * Tests RefResolver, which turns text into points in metres: two-letter grid references, postcodes
 * from a CSV file, names from a "name: reference" file, and plain "x,y" pairs. It also checks how
 * GridRef prints a reference at several precisions, and which exception and message each kind of
 * unresolvable reference gives. The input files are written into a temporary folder for each test.
 */
package uk.co.braleria.images.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file in the test's temporary folder.
	 */
	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void resolvesEveryKindOfPoint() throws Exception {
		// The header line and the two-field "bad,line" stay in the file; the test shows they don't
		// stop E14 from being read.
		File postcodes = write("pc.csv", "postcode,x,y\nE14,537500,180500\nbad,line\n");
		File names = write("names.txt", "root:/maps\nhome: TQ315762\nnowhere: ZZ100100\nBig Ben: TQ302797\n");
		// Worked: TQ315762 gives 531500,176200, so the TQ square starts at 500000,100000 and each
		// three-digit half is in 100 m units (315 × 100 + 500000). SV is the origin and NT is
		// 300000,600000. "home" resolves through the names file to the same point as TQ315762.
		RefResolver rr = new RefResolver(postcodes.getPath(), names.getPath());
		assertEquals(Arrays.asList(new Point(531500, 176200), new Point(0, 0), new Point(300000, 600000),
				new Point(537500, 180500), new Point(531500, 176200), new Point(1, 2)),
				rr.getPoints(new String[] { "TQ315762", "SV000000", "NT000000", "E14", "home", "1,2" }));
		// postcodes and names as people write them
		assertEquals(new Point(537500, 180500), rr.getPoint(" e14"));
		// Names and postcodes match regardless of case, and a leading space is ignored, as " e14"
		// shows above.
		assertEquals(new Point(531500, 176200), rr.getPoint("Home"));
		assertEquals(new Point(530200, 179700), rr.getPoint("Big Ben"));
		// HP's square starts at 400000,1200000; TM340910 is 600000 + 34000 and 200000 + 91000.
		assertEquals(new Point(400000, 1200000), rr.getPoint("HP000000"));
		assertEquals(new Point(634000, 291000), rr.getPoint("TM340910"));
	}

	@Test
	public void gridRefPrintsAndPlacesAPointInsideItsSquare() throws Exception {
		// The offsets are measured from the square's top-left corner, so y 23800 gives northing
		// 100000 + (100000 − 23800) = 176200, the point of TQ315762.
		GridRef ref = new GridRef(new OsGrid().getLetter("TQ"), 31500, 23800);
		assertEquals("TQ315762", ref.getValue(3));
		// The argument is the number of digits for each coordinate: 3 gives 315/762, 1 gives 3/7
		// and 4 gives 3150/7620.
		assertEquals("TQ37", ref.getValue(1));
		assertEquals("TQ31507620", ref.getValue(4));
		// A point on the top edge, at y 0, prints as 99 at 1 km precision, the last row inside the
		// square, rather than 100.
		assertEquals("TQ0599", new GridRef(new OsGrid().getLetter("TQ"), 5000, 0).getValue(2));
		// A resolver without files still reads grid references, and GridRef.getPoint matches it.
		assertEquals(new RefResolver(null, null).getPoint("TQ315762"), ref.getPoint());
	}

	@Test
	public void reportsReferencesItCannotResolve() throws Exception {
		RefResolver rr = new RefResolver(write("pc.csv", "E14,537500,180500\n").getPath(), null);
		// Each case pairs a reference with its expected message: a non-digit, unknown square
		// letters, and a postcode missing from the file.
		String[][] cases = { { "TQ31576X", "unparseable" }, { "ZZ315762", "unparseable" }, { "W5", "uncrecognized postcode" } };
		for (String[] c : cases) {
			try {
				rr.getPoint(c[0]);
				fail(c[0]);
			} catch (CannotResolveReferenceException e) {
				assertEquals(c[0], e.getReference());
				assertEquals(c[1], e.getMessage());
			}
		}
		// With no postcode file, any postcode fails with "cannot get postcodes", still naming the
		// reference.
		try {
			new RefResolver(null, null).getPoint("E14");
			fail();
		} catch (CannotResolveReferenceException e) {
			assertEquals("E14", e.getReference());
			assertEquals("cannot get postcodes", e.getMessage());
		}
		// A malformed "x,y" pair is reported as MapFactory.BadReferenceException rather than
		// CannotResolveReferenceException, and it still carries the reference.
		try {
			rr.getPoint("1,x");
			fail();
		} catch (MapFactory.BadReferenceException e) {
			assertEquals("1,x", e.getReference());
		}
	}
}
