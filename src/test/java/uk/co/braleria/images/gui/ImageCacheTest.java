/*
 * checks ImageCache eviction with two slots: a put into a full cache drops the lowest priority
 * entry, among equal priorities the oldest, and is ignored when every held entry outranks it;
 * setAllPriorities, clear and a cache made with no slots are checked too.
 */
package uk.co.braleria.images.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.jai.PlanarImage;

import org.junit.Test;

public class ImageCacheTest {

	private final PlanarImage pi = PlanarImage.wrapRenderedImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
	private final File a = new File("a"), b = new File("b"), c = new File("c"), d = new File("d"), e = new File("e");

	@Test
	public void fullCacheMakesRoomByPriorityThenAge() {
		ImageCache cache = new ImageCache(2);
		cache.put(pi, a, 5);
		cache.put(pi, b, 3);
		// c goes in without a priority and stays, while b at priority 3 is dropped.
		cache.put(pi, c);
		assertFalse("the lowest priority makes room", cache.isCached(b));
		assertTrue(cache.isCached(a) && cache.isCached(c));
		cache.put(pi, d, 5);
		assertFalse("then the oldest", cache.isCached(a));
		assertSame(pi, cache.get(d));
		assertEquals(2, cache.getMaxSize());

		cache.put(pi, e, 4);
		assertFalse("ignored when every entry has a higher priority", cache.isCached(e));
		// with a and d both at priority 1, e at 4 now gets in and pushes out c, the older of the
		// two.
		cache.setAllPriorities(1);
		cache.put(pi, e, 4);
		assertTrue(cache.isCached(e) && cache.isCached(d));
		assertFalse(cache.isCached(c));

		cache.clear();
		assertNull(cache.get(d));

		// the no-argument constructor gives a cache that keeps nothing.
		ImageCache noSlots = new ImageCache();
		noSlots.put(pi, a);
		assertFalse("a cache without slots holds nothing", noSlots.isCached(a));
	}
}
