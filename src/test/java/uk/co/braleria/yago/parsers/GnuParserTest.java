/*
 * Tests GnuParser on a fixed set of options: an int with a short -c and a long --cachesize, -maxw
 * and -maxh that must be given together, a required string -n, a boolean flag, and one required
 * argument. It checks that values land in the Option and Argument objects, that surplus words are
 * kept as extra args and that a second parse starts afresh. It also checks each mistake's message
 * and the usage text.
 */
package uk.co.braleria.yago.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class GnuParserTest {

	private final Option<Integer> count = new Option<Integer>("cachesize", false, 'c', "cachesize", DefaultArgReaders.createIntReader(), "cache");
	private final Option<Integer> w = new Option<Integer>("maxw", false, DefaultArgReaders.createIntReader(), "width");
	private final Option<Integer> h = new Option<Integer>("maxh", false, DefaultArgReaders.createIntReader(), "height");
	private final Option<String> name = new Option<String>("n", true, DefaultArgReaders.createStringReader(), "name");
	private final Option<Boolean> flag = new Option<Boolean>("flag", false, "a flag");
	private final Argument<String> first = new Argument<String>(true, DefaultArgReaders.createStringReader(), "first", "the first");

	private GnuParser parser() {
		GnuParser gp = new GnuParser(new Option<?>[] { count, w, h, name, flag }, new Argument<?>[] { first });
		// The bundle group makes -maxw and -maxh valid only together.
		gp.createBundleOptionGroup(new Option<?>[] { w, h });
		return gp;
	}

	/**
	 * Returns the message of the InvalidArgException that is expected; fail throws an
	 * AssertionError, which the catch does not take.
	 */
	private String mistake(String... args) {
		try {
			parser().parse(args);
			fail("parsed " + Arrays.asList(args));
			return null;
		} catch (InvalidArgException e) {
			return e.getMessage();
		}
	}

	@Test
	public void readsOptionsFlagsArgumentsAndExtraArgs() throws Exception {
		GnuParser gp = parser();
		// "--n" is accepted for a one-letter option, and the flag may come after the argument.
		// Words after "first" become extra args, here "two" and "three".
		gp.parse(new String[] { "-c", "3", "--n", "x", "one", "-flag", "two", "three" });
		assertEquals(Integer.valueOf(3), count.getArgValue());
		assertEquals("x", name.getArgValue());
		assertTrue(flag.isSet());
		assertFalse(w.isSet());
		assertEquals("one", first.getArgValue());
		assertEquals(Arrays.asList("two", "three"), gp.getExtraArgs());

		gp.parse(new String[] { "--cachesize", "0", "-n", "y", "-maxw", "5", "-maxh", "6", "one" });
		assertEquals(Integer.valueOf(0), count.getArgValue());
		assertFalse("a second parse starts afresh", flag.isSet());
		assertEquals(Integer.valueOf(6), h.getArgValue());
		assertTrue(gp.getExtraArgs().isEmpty());
	}

	@Test
	public void reportsEachMistake() {
		assertEquals("missing required option -n", mistake("one"));
		assertEquals("missing required argument first", mistake("-n", "x"));
		// The int reader rejects "many" with its own message.
		assertEquals("not a whole number", mistake("-n", "x", "-c", "many", "one"));
		assertEquals("unknown option -z", mistake("-n", "x", "-z", "one"));
		// -n is the last word, so it has no value.
		assertEquals("missing value for option -n", mistake("one", "-n"));
		assertEquals("options must be given together: [-maxw, -maxh]", mistake("-n", "x", "-maxw", "5", "one"));
	}

	@Test
	public void usageListsOptionsArgumentsAndDescription() {
		String usage = parser().getUsage("prog [options] first", "long description");
		assertTrue(usage, usage.startsWith("usage: prog [options] first\n"));
		// The layout is two spaces, the short and then the long name, "<value>" for options that
		// take one, a tab, then the description; required options get "(required)".
		assertTrue(usage, usage.contains("  -c, --cachesize <value>\tcache\n"));
		assertTrue(usage, usage.contains("  -n <value>\t(required) name\n"));
		assertTrue(usage, usage.contains("  -flag\ta flag\n"));
		assertTrue(usage, usage.contains("  first\tthe first\n"));
		assertTrue(usage, usage.endsWith("long description"));
	}
}
