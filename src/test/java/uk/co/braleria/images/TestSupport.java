package uk.co.braleria.images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * test helpers: images, running a main as a user does, and driving windows
 */
public class TestSupport {

	/** writes a w x h image of colour rgb with a black 10x10 square at its top left */
	public static File image(File f, int w, int h, int rgb, String format) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so the same image can be written as png or as jpeg
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		// the black square is a fixed mark for tests: Transparentizer keeps it opaque, and Scale's
		// sharpening shows up in the grey beside it
		g.fillRect(0, 0, 10, 10);
		g.dispose();
		// f must have a parent folder in its path; mkdirs lets tests write into folders such as
		// g/sub that don't exist yet
		f.getParentFile().mkdirs();
		ImageIO.write(bi, format, f);
		return f;
	}

	public static BufferedImage read(File f) throws IOException {
		return ImageIO.read(f);
	}

	/** runs main in this JVM; returns what it printed and logged */
	public static String run(Class<?> main, String... args) throws Exception {
		return run(null, main, args);
	}

	/** as run, with in as standard input */
	public static String run(InputStream in, Class<?> main, String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		InputStream stdin = System.in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// autoflush, so nothing is left buffered when bytes is read after main returns
		final PrintStream capture = new PrintStream(bytes, true);
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				// log records appear as level then message, e.g. "INFO: UnsharpMask", which tests
				// match on
				capture.println(r.getLevel() + ": " + r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// a handler on the root logger receives the records of every logger that passes them up
		Logger.getLogger("").addHandler(handler);
		System.setOut(capture);
		// out, err and the log share one stream, so their lines keep the order they were written
		// in
		System.setErr(capture);
		if (in != null) {
			System.setIn(in);
		}
		try {
			Method m = main.getMethod("main", String[].class);
			// the cast passes args as the single String[] parameter; without it varargs would
			// spread the array into separate arguments
			m.invoke(null, (Object) args);
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(stdin);
			Logger.getLogger("").removeHandler(handler);
		}
		// only what was written before main returned; windows that main opened stay open after
		// this
		return bytes.toString();
	}

	/** runs main in a new JVM, as for a program that exits; returns its exit code then its output */
	public static String fork(Class<?> main, String... args) throws Exception {
		// a new JVM, so a main that calls System.exit ends that process and not the tests
		return fork(null, null, main, args);
	}

	/** as fork, with the environment variable name set to value */
	public static String fork(String name, String value, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// the same java and classpath as the tests, so the child finds both the test and the main
		// classes
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		for (String a : args) {
			cmd.add(a);
		}
		// stderr is merged into stdout, so the one reader below drains everything and the child
		// can't block on a full error pipe
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (name != null) {
			pb.environment().put(name, value);
		}
		Process p = pb.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[4096];
		// read to the end before waitFor; waiting first could leave the child blocked on a full
		// output pipe
		for (int i; (i = is.read(buf)) != -1; ) {
			bytes.write(buf, 0, i);
		}
		// exit code first, so callers check e.g. startsWith("1\n")
		return p.waitFor() + "\n" + bytes.toString();
	}

	public static void assumeDisplay() {
		// on a headless JVM the test is skipped, not failed
		Assume.assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
	}

	/** the first showing window whose title starts with prefix, waiting up to 10s */
	public static Window window(String prefix) throws InterruptedException {
		// 200 tries 50ms apart gives 10s
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// only frames and dialogs have titles; any other window is passed over
				String title = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : null;
				if (w.isShowing() && title != null && title.startsWith(prefix)) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window titled " + prefix + "...");
	}

	public static void disposeAll() throws Exception {
		// waits on the event thread so the next test starts with no windows left
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}

	/** the first component of type c inside root */
	public static <T> T find(Container root, Class<T> c) {
		// depth first in component order; null when nothing inside root is a c
		for (Component child : root.getComponents()) {
			if (c.isInstance(child)) {
				return c.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** performs the named action of component's action map on the event thread, as its key binding does */
	public static void act(final JComponent component, final String action) throws Exception {
		// invokeAndWait, so the action's effects, such as a new title, are visible when this
		// returns
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				component.getActionMap().get(action).actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, action));
			}
		});
	}

	/** starts the named action, then types answer into the input dialog that it opens and presses OK */
	public static void actAndAnswer(final JComponent component, final String action, final String answer) throws Exception {
		// the action doesn't return until its dialog is closed, so it is only queued here; waiting
		// for it would never end
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				component.getActionMap().get(action).actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, action));
			}
		});
		JDialog dialog = null;
		// up to 10s; if no dialog shows, d stays null and filling it in below fails
		for (int i = 0; i < 200 && dialog == null; i++) {
			for (Window w : Window.getWindows()) {
				// the last showing dialog found wins
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		final JDialog d = dialog;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(d, JTextField.class).setText(answer);
				button(d, "OK").doClick();
			}
		});
		// an empty task returns only after the events queued before it, letting what the OK click
		// set off run before this returns
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** the button labelled text inside root */
	public static AbstractButton button(Container root, String text) {
		// the label must match exactly; depth first, null when no button has it
		for (Component child : root.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
