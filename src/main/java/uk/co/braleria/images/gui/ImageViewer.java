/*
 * A Swing window that shows one image at a time from a list of files given on the command line.
 * Each image is loaded through JAI and scaled to the content pane by ImageOperations. Keystrokes
 * bound on the display panel drive navigation, rotation and quickfile editing. Every handler reads
 * the shared index field, which showImage changes only after an image loads, so titles and
 * quickfile actions refer to the last image shown. The frame title reports progress, results and a
 * timestamp.
 */
package uk.co.braleria.images.gui;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ns.TaskTimer;

import uk.co.braleria.images.tools.ImageOperations;

/**
 * ImageViewer with keyboard navigation.
 * The list of image files is set when this object is created.
 */
public class ImageViewer extends JFrame {
	/**
	 * Usage text is written through this logger at INFO level.
	 */
	private static final Logger log = Logger.getLogger(ImageViewer.class.getName());
	
	/**
	 * Checked exception thrown in main only to jump straight to the usage message without printing
	 * a stack trace.
	 */
	private static class UsageException extends Exception {
		public UsageException(String message) {
			super(message);
		}
	}
	
	/**
	 * @param args list of image files to load/show
	 */
	public static void main(String[] args) {
		// Empty args raise UsageException, which is caught silently before usage is logged; other
		// exceptions print a trace and then log usage. Success returns early, and the visible
		// frame keeps the program running.
		try {
			if (args.length==0) {
				throw new UsageException("invalid args");
			}
			// Paths are not checked here; a bad path shows up only when showImage reaches it, as
			// an error dialog.
			List<File> imageFiles = new ArrayList<File>(args.length);
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				imageFiles.add(new File(arg));
			}
			new ImageViewer(imageFiles);
			return;
		} catch (UsageException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.log(Level.INFO, getUsage());
	}
	
	private static String getUsage() {
		return ImageViewer.class.getName()+ " imagefiles"
		+"\n\tdisplays a window with the first image."
		+"\n\timages are scaled to fit the window"
		+"\nNavigating:"
		+"\n\tPgDn=next image"
		+"\n\tPgUp=prev image"
		+"\n\tHOME=first image"
		+"\n\tEND=last image"
		+"\n\tr=reload current image"
		+"\nQuickFiles:(textfiles holding 1 filename per line, created in workingdir, called imagenames_${keyname})"
		+"\n\tF1-F5=add curr imagename to quickfile"
		+"\n\tSHIFT+[F1-F5]= remove curr imagename from quickfile"
		+"\n\tCTRL+[F1-F5]= move curr imagename to quickfile (remove from all other quickfiles)"
		+"\nEditing"
		+"\n\tCTRL+r= reload from file and rotate about centre"
		+"\n\nOptimisation:"
		+"\nBased on JAI 1.2, see http://java.sun.com/products/java-media/jai for details on how"
		+"to optimize for your system"
		;
	}
	
	/** 
	 * For QuickFiles added to.
	 */
	static enum QuickFiles {
		/** file for quick adding images to, named imagenames_KEY. */
		F1("imagenames_f1", KeyEvent.VK_F1),
		F2("imagenames_f2", KeyEvent.VK_F2),
		F3("imagenames_f3", KeyEvent.VK_F3),
		F4("imagenames_f4", KeyEvent.VK_F4),
		F5("imagenames_f5", KeyEvent.VK_F5),
		;
		/**
		 * Each constant pairs a file name, resolved against the working directory, with a key
		 * code; setupQuickfilesKeys binds the plain, SHIFT and CTRL forms of that key.
		 */
		private final File file;
		private final int key;
		public File getFile() {
			return file;
		}
		public int getKey() {
			return key;
		}
		/** constructs the file object with supplied name. */
		QuickFiles(String fileName, int key) {
			this.key = key;
			this.file = new File(fileName);
		}
		/**
		 * adds to file (creating if it doesn't exist).
		 * @param name line to add to the file w/ \n
		 * @throws IOException
		 */
		private void addName(String name) throws IOException {
			// Append mode creates the file if it is missing; duplicates are not checked, so
			// pressing F1 twice writes the same name twice.
			FileWriter fw = new FileWriter(file, true);
			fw.write(name+"\n");
			fw.close();
		}
		/**
		 * in the file, if the name is present - remove it.
		 * @param filename to lookfor.
		 * @return lines removed.
		 * @throws IOException
		 */
		private int removeName(String filename) throws IOException {
			// A missing file counts as zero removals and is not created.
			if (!file.exists()) {
				return 0;
			}
			// Reads the whole file into memory, matching whole lines exactly and case-sensitively,
			// and counts every match; three identical lines give a result of 3. The reader is
			// closed before the same file is reopened for writing.
			LineNumberReader lnr = new LineNumberReader(new FileReader(file));
			List<String> filenames = new ArrayList<String>(50);
			int removed = 0;
			String line;
			while ((line=lnr.readLine()) != null) {
				if (!line.equals(filename)) {
					filenames.add(line);
				} else {
					removed++;
				}
			}
			lnr.close();
			// Truncates and rewrites the kept lines even when nothing was removed, ending each
			// line with \n.
			FileWriter fw = new FileWriter(file, false);
			for (String fname : filenames) {
				fw.write(fname+"\n");
			}
			fw.close();
			return removed;
		}
	}
	
	/**
	 * Ordered list shared by all key handlers; this class only reads it.
	 */
	final List<File> imageFiles;
	
	/**
	 * displayPanel is created by its field initializer before this body runs. The first showImage
	 * is posted with invokeLater so it runs after the frame is visible and laid out, giving the
	 * content pane a real size for scaling.
	 */
	public ImageViewer(List<File> imageFiles) {
		super("imageviewer");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.imageFiles = imageFiles;
		add(new JScrollPane(displayPanel));
		setupKeys(imageFiles);
		setSize(600,400);
		setVisible(true);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showImage(0);
			}});
	}
	
	/**
	 * Sets up navigation keys. assumes imagefiles is ordered.
	 * @param imageFiles
	 */
	private void setupKeys(final List<File> imageFiles) {
		// WHEN_IN_FOCUSED_WINDOW makes the bindings fire whichever component in the window has
		// focus.
		InputMap inputMap = displayPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = displayPanel.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
		actionMap.put("next", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// Wraps past the end; with 5 files, index 4 goes to 0.
				showImage((index + 1 >= imageFiles.size()) ? 0 : index + 1);
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "previous");
		actionMap.put("previous", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// Wraps before the start; with 5 files, index 0 goes to 4.
				showImage((index==0) ? imageFiles.size()-1 : index-1);
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "first");
		actionMap.put("first", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				showImage(0);
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "last");
		actionMap.put("last", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				showImage(imageFiles.size()-1);
			}
		});
		// Reloads the file from disk and rescales it to the current window size.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "reload");
		actionMap.put("reload", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				showImage(index);
			}
		});
		setupQuickfilesKeys(inputMap, actionMap, imageFiles);
		// The CTRL modifier makes this keystroke distinct from the plain R reload binding.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "rotate");
		actionMap.put("rotate", new AbstractAction() {						
			public void actionPerformed(ActionEvent event) {
				// The text is parsed as degrees and converted to radians; the default offered is
				// 90. A cancelled dialog returns null and does nothing.
				String angle = JOptionPane.showInputDialog(ImageViewer.this, "enter angle between -1 and 1 to rotate", "90");
				if (angle == null) {
					return;
				}
				// Kept so the title can be restored if the angle does not parse.
				String title = getTitle();				
				try {
					float angleDegrees = Float.parseFloat(angle);
					float angleRads = (float)Math.toRadians(angleDegrees);
					setTitle("rotating "+angleDegrees+" degrees..."); 
					TaskTimer tt = new TaskTimer();
					File file = imageFiles.get(index);
					String fileName = file.getName();
					log.log(Level.INFO, "Creating operation to load image from '"+fileName+"'");
					// Loads the original file again, so repeated rotations do not build on each
					// other; index is unchanged and the rotated result is scaled by setImage.
					RenderedOp img = JAI.create("fileload", file.getCanonicalPath());
					PlanarImage pi = io.rotate(img, angleRads);
					setImage(pi);
					log.log(Level.INFO, tt.stopString()+" to display "+fileName );
					setTitle(getDefaultTitle()+" rotated "+angleDegrees+" degrees");
				} catch (NumberFormatException e) {
					setTitle(title);
					log.log(Level.INFO, "cannot parse "+angle+" into float.. ignoring");
				}				catch (IOException e) {
					e.printStackTrace();
				} 
			}
		});
	}

	/**
	 * sets up keys for quickfiles.
	 * @param inputMap
	 * @param actionMap
	 * @param imageFiles
	 */
	private void setupQuickfilesKeys(InputMap inputMap, ActionMap actionMap, final List<File> imageFiles) {
		// Each of the five constants gets three bindings, and action names include the file name
		// so they stay unique per key.
		for (final QuickFiles qf: QuickFiles.values()) {		
			String actionname = "addto_"+qf.getFile().getName();
			KeyStroke keyStroke = KeyStroke.getKeyStroke(qf.getKey(), 0);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					try {
						// Only the bare file name is recorded, not its directory.
						final File currF = imageFiles.get(index);
						String filename = currF.getName();
						qf.addName(filename);
						setTitle(getDefaultTitle()+" appended to "+qf.getFile().getName()+" "+df.format(new Date()));					
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageViewer.this, "cannot write name to file: \n"+e.getMessage(), "add name to file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			actionname = "removefrom_"+qf.getFile().getName();
			keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.SHIFT_MASK);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					// A missing quickfile is reported in the title and is not created.
					if (!qf.getFile().exists()) {
						setTitle(getDefaultTitle()+" no such file:  "+qf.getFile().getName()+" "+df.format(new Date()));
						return;
					}
					try {
						final File currF = imageFiles.get(index);
						String filename = currF.getName();
						int linesRemoved = qf.removeName(filename);
						setTitle(getDefaultTitle()+" removed from "+qf.getFile().getName()+" (-"+linesRemoved+" lines) "+df.format(new Date()));
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageViewer.this, "cannot remove name from file: \n"+e.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			actionname = "moveto_"+qf.getFile().getName();
			keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.CTRL_MASK);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
				public void actionPerformed(ActionEvent event) {
					try {
						final File currF = imageFiles.get(index);
						String filename = currF.getName();
						// remove from all files
						int linesRemoved = 0;
						int filesEdited = 0;
						// Removes the name from every quickfile, the target included, then appends
						// it once, so it ends up as a single line at the end of the target.
						// Example: two lines in f1 and one in f3, then CTRL+F3 gives "-3 lines
						// from 2 files" plus one appended line.
						for (QuickFiles other : QuickFiles.values()) {
							int lines = other.removeName(filename);
							if (lines>0) {
								linesRemoved += lines;
								filesEdited++;
							}
						}
						qf.addName(filename);
						setTitle(getDefaultTitle()+" moved to "+qf.getFile().getName()+" (-"+linesRemoved+" lines from "+filesEdited+" files) "+df.format(new Date()));					
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageViewer.this, "cannot move name to file: \n"+e.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});			
			
		}
	}
	
	/**
	 * Timestamp added to result titles, so repeating an action still visibly changes the title.
	 */
	private final DateFormat df = new SimpleDateFormat("HH:mm ss");
	
	/**
	 * shows image. title will contain success or fail/crash info.
	 * @param i index to get from imagefiles
	 */
	private void showImage(final int i) {
		// The old title is restored if loading throws IOException; index is set only after
		// setImage returns, so a failed load keeps the current image selected.
		String title = getTitle();
		try {
			final File f = imageFiles.get(i);
			setTitle("loading "+f.getName()+"...");
			setImage(f);
			index = i;
			setTitle(getDefaultTitle());
		} catch (IOException e) {
			e.printStackTrace();
			setTitle(title);
			JOptionPane.showMessageDialog(this, "cannot show image: \n"+e.getMessage(), "show image", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @return name of the current image with its position in the list
	 */
	private String getDefaultTitle() {
		// Shows a 1-based position, e.g. index 2 of 10 files gives "a.jpg (3 /10)".
		return imageFiles.get(index).getName()+" ("+(index+1)+" /"+imageFiles.size()+")";
	}
	
	/**
	 * Displays image using a DisplayJAI
	 */
	private DisplayJAI displayPanel = new DisplayJAI();
	/**
	 * Shared by rotation and by scaling in setImage.
	 */
	ImageOperations io = new ImageOperations();
	/**
	 * Current position in imageFiles, read by every handler; starts at 0 to match the first
	 * showImage(0).
	 */
	private int index = 0;
	
	/**
	 * Creates a JAI op to show from filename
	 * @param file
	 * @throws IOException
	 */
	private void setImage(File file) throws IOException {
		TaskTimer tt = new TaskTimer();
		String fileName = file.getName();
		log.log(Level.INFO, "Creating operation to load image from '"+fileName+"'");
		// JAI "fileload" builds an operation on the canonical path; getCanonicalPath can throw the
		// IOException this method declares.
		RenderedOp img = JAI.create("fileload", file.getCanonicalPath());
		setImage(img);			
		log.log(Level.INFO, tt.stopString()+" to display "+fileName);
	}

	/**
	 * Scales (to window) & sets onscreen.
	 * @param pi
	 */
	private void setImage(PlanarImage pi) {
		// Scales to the content pane less a 10-pixel margin, read on each call, so a resized
		// window takes effect on the next load or reload.
		pi = io.scale(pi, getContentPane().getWidth()-10, getContentPane().getHeight()-10, true);
		displayPanel.set(pi);
	}
}
