/*
 * Shows a list of image files from the command line in a window, one at a time, scaled to fit the
 * content pane, with key bindings to move through them and to record file names in quickfiles.
 * Each key action calls showImage, which goes through setImage to either the cache or
 * fetchScaledImage and then hands the image to the DisplayJAI panel. Only zoom 1.0 images are
 * cached, and each cached display starts a timer task that pre-loads the next few files. The
 * fields index, zoomFactor, cache and timerId are shared between the Swing event thread and that
 * timer thread, and resizing the frame empties the cache because cached images were scaled to the
 * old pane size.
 */
package uk.co.braleria.images.gui;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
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

import uk.co.braleria.images.UsageException;
import uk.co.braleria.images.tools.ImageOperations;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

public class ImageMonkey extends JFrame {
    private static final Logger log = Logger.getLogger(ImageMonkey.class.getName());
    
    private static final Preferences prefs = Preferences.userNodeForPackage(ImageMonkey.class);
    
    private static final int DEFAULT_CACHE_SIZE = 5;
    /**
     * Read by main's parser and then by the constructor; when it is not given, cacheSize stays at
     * DEFAULT_CACHE_SIZE.
     */
    private static final Option<Integer> cacheCount = 
    	new Option<Integer>("cachesize", false, 'c', 
    			"cachesize", DefaultArgReaders.createIntReader(), 
    			"Number of images to cache in memory. Default is 5, 0 means disable caching." +
    			" You may run out of memory if this is too high.");

    
    private DisplayJAI displayPanel = new DisplayJAI();
    
    /**
     * Used only by fetchScaledImage to scale loaded images to the pane size.
     */
    ImageOperations io = new ImageOperations();

    /**
     * Position in imageFiles of the image on screen; showImage changes it only after the image has
     * loaded, so a failed load leaves the old position and title.
     */
    private int index = 0;
    
    /**
     * used for caching images
     */
    private Map<File, PlanarImage> cache;
    
    private AbstractAction nextAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            // Wraps from the last file to the first, and always shows at zoom 1.0 so the cache can
            // be used.
            int i = getNextIndex(index);
            showImage(i, 1.0f);
        }
    };
    
    /**
     * Wraps at the end: with 3 files, index 2 gives 0 and index 1 gives 2.
     */
    private int getNextIndex(int currentIndex) {
    	return currentIndex + 1 >= imageFiles.size() ? 0 : currentIndex + 1;
    }
    
    private AbstractAction previousAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            int i = getPreviousIndex(index);
            showImage(i, 1.0f);
        }
    };
    
    /**
     * Wraps at the start: with 3 files, index 0 gives 2.
     */
    private int getPreviousIndex(int currentIndex) {
    	return currentIndex == 0 ? (imageFiles.size() - 1) : (currentIndex - 1);
    }
    
    /**
     * Kept in command-line order; main never passes an empty list, so index 0 is always valid.
     */
    final List<File> imageFiles;
    
    /**
     * Parses options, turns the remaining arguments into files and opens the viewer. An empty
     * argument list or a help word goes through UsageException to the usage text; any other
     * exception prints its stack trace and then also falls through to the usage text.
     */
    public static void main(String[] args) {
    	GnuParser gp = new GnuParser(new Option[] { cacheCount });
    	gp.parseOrDie("ImageMonkey", args);
    	
    	try {
    		List<String> arguments = gp.getExtraArgs();
    		if (arguments.size() == 0) {
    			throw new UsageException("0 args");
    		}
    		if (Arrays.asList("--help", "help", "h", "-h").contains(arguments.get(0))) {
    			throw new UsageException("invalid args");
    		}
    		List<File> imageFiles = new ArrayList<File>(arguments.size());
    		for (String arg : arguments) {
    			imageFiles.add(new File(arg));
    		}
    		// Turns on the OpenGL pipeline property only when it is unset, so a value given on the
    		// JVM command line is kept.
    		String s = System.getProperty("sun.java2d.opengl");
    		if (s == null) {
                System.setProperty("sun.java2d.opengl","True");
    		}
    		
    		new ImageMonkey(imageFiles);
    		// Returning here skips the usage output below, which is reached only after an
    		// exception.
    		return;
    	} 
    	catch (UsageException e) {
    		// usage is printed below
		}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
		
		String s = gp.getUsage(ImageMonkey.class.getName() + " imagefile1 [imagefilen..]", getLongDescription());
		System.out.println(s);
    }
    
    private static String getLongDescription() {
    	 return "\n\tdisplays a window with the first image.\n" +
    	 	    "\timages are scaled to fit the window\n\n" +
    			" Controls:\n" +
    			"\tPgDn,n,SPACE:\tnext image\n" +
    			"\tPgUp,p,DEL:\t\tprev image\n" +
    			"\tHOME:\t\t\tfirst image\n" +
    			"\tEND:\t\t\tlast image\n\n" +
    			"\tr:\t\t\treload current image\n\n" +
    			"\tF1-F5:\t\t\tappend filename to quickfile\n" +
    			"\tSHIFT+[F1-F5]:\tremove curr imagename from quickfile\n" +
    			"\tCTRL+[F1-F5]:\tmove curr imagename to quickfile";
    }

    private float zoomFactor = 1.0f;
    
    /**
     * A cacheSize of 0 or below disables caching, and then the cache field is never created, so
     * every cache helper checks this first.
     */
    private boolean useCache() {
    	return cacheSize > 0;
    }
    private int cacheSize = DEFAULT_CACHE_SIZE;

    /** 
     * create a viewer for chosen image files
     **/
    public ImageMonkey(List<File> imageFiles) {
        super("imageviewer");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.imageFiles = imageFiles;

        add(new JScrollPane(displayPanel));
        setupKeys();
        
        if (cacheCount.isSet()) {
        	cacheSize = cacheCount.getArgValue();
        }
        
        if (useCache()) {
	        log.fine("allocating cache of " + cacheSize + " images");
	        // Access order is true, so each get or put moves the entry to the end and the eldest
	        // is the least recently used. After each insert, removeEldestEntry drops that eldest
	        // entry once the size passes cacheSize. With cacheSize 5, the sixth distinct file
	        // evicts the one used longest ago. The map is wrapped as synchronized because the
	        // event thread and the timer worker both use it.
	        cache = Collections.synchronizedMap(new LinkedHashMap<File, PlanarImage>(cacheSize + 1, 1.0f, true) {
				@Override
				public boolean removeEldestEntry(Map.Entry<File, PlanarImage> entry) {
	        		boolean b = cache.size() > cacheSize;
	        		if (b) {
	        			log.fine("remove eldest entry from cache currsize=" + cache.size());
	        		}
	        		return b;
	        	}
	        });
        }

        // Restores the last frame size saved by the resize listener, defaulting to 800 by 600;
        // values under 10 in either dimension are replaced by those defaults.
        int h = prefs.getInt("frameheight", 600);
        int w = prefs.getInt("framewidth", 800);
        
        log.finer("restore framesize prop=" + w + " h=" + h);
        if (w < 10 || h < 10) {
            log.warning("unsensible framesizes, using defaults prop=" + w + " h=" + h);
            w = 800;
            h = 600;
        }
        
        setSize(w, h);
        
        // Saves every new size to preferences and clears the cache, since cached images match the
        // old content pane size and would no longer fit.
        addComponentListener(new ComponentAdapter() {
        	@Override
        	public void componentResized(ComponentEvent e) {
        		int h = getHeight();
        		int w = getWidth();
        		log.finer("saving framesize prop=" + w + " h=" + h);
        		
        		prefs.putInt("frameheight", h);
        		prefs.putInt("framewidth", w);
        		
        		log.info("component resized: repainting");
        		repaint();
        		clearCache();
            }
        });
        
        
        setVisible(true);
        
        // Shows the first image on the event thread after setVisible, so the content pane already
        // has the real size that scaling depends on.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        		showImage(0, 1.0f);
        	}
        });
	}

    private void setupKeys() {
        // WHEN_IN_FOCUSED_WINDOW makes the bindings work whichever component in the frame has
        // focus.
        InputMap inputMap = displayPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = displayPanel.getActionMap();
        // GOTO NEXT
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "next");
        actionMap.put("next", nextAction);
        // goto PREVIOUS
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "previous");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "previous");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "previous");
        actionMap.put("previous", previousAction);
        // GOTO FIRST
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "first");
        actionMap.put("first", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		showImage(0, 1.0f);
            }
        });
        // GOTO LAST
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "last");
        actionMap.put("last", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		showImage(imageFiles.size() - 1, 1.0f);
        	}
        });
        // RELOAD
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "reload");
        actionMap.put("reload", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		showImage(index, 1.0f);
        	}
        });
        // ADD NAME TO FILES
        setupQuickfilesKeys(inputMap, actionMap, imageFiles);
        // ZOOM
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0), "zoomin");
        actionMap.put("zoomin", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		// Adds one to the current zoom each press: from 1.0 to 2.0, then 3.0, and so on;
        		// any zoom other than 1.0 bypasses the cache.
        		showImage(index, 1.0f + zoomFactor);
        	}
        });
        
        setupZoomKeys(inputMap, actionMap);
        // no zoom
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), "noscale");
        // Zoom 0 makes fetchScaledImage skip scaling, so the image shows at its own size and is
        // not cached.
        actionMap.put("noscale", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		showImage(index, 0.0f);
        	}
        });
    }
    /**
     * A daemon timer, so pending pre-cache work does not keep the JVM running after the window
     * exits.
     */
    Timer t = new Timer(true);
    /**
     * Each worker takes a new id when it starts; its loop stops as soon as a newer worker has
     * raised the value.
     */
    private volatile int timerId = 0;

    /**
     * Adds the shown image to the cache, marks it as most recently used, then schedules an
     * immediate background task that pre-loads the next files after currentIndex.
     */
    private void enCache(final PlanarImage pi, final File file, final int currentIndex) {
    	if (!useCache()) {
    		return;
    	}
        if (!cache.containsKey(file)) {
        	cache.put(file, pi);
        	log.info("cache " + file);
        }
        // touch the entry so it counts as most recently used
        cache.get(file);
        // run a cacheworker
    	t.schedule(new TimerTask() {
     		@Override
     		public void run() {
     			// Taking the id before waiting on the lock lets a newer worker stop an older one
     			// between two loads.
     			int myId = ++timerId;
     			log.fine("incremented timerId=" + timerId);
     			synchronized (t) {
     				// With the default cacheSize of 5 this pre-loads 3 files. With current index 8
     				// of 10 files, those are indexes 9, 0 and 1; a cacheSize of 2 or less
     				// pre-loads nothing.
     				final int toCache = cacheSize - 2;
     				log.fine("executing cacheworker id=" + myId + " toCache=" + toCache + " timerId=" + timerId);
     				int cached = 0;
     				TaskTimer tt = new TaskTimer();
     				int imageIndex = currentIndex;
     				for (int i = 0; i < toCache && myId == timerId; i++) {
     					try {
     						imageIndex = getNextIndex(imageIndex);
     						File nextFile = imageFiles.get(imageIndex);
     						if (!cache.containsKey(nextFile)) {
     							// Loaded at zoom 1.0 and at the current pane size, matching what
     							// setImage expects to find in the cache.
     							PlanarImage pi = fetchScaledImage(nextFile, 1.0f);
     							log.info("pre-caching " + nextFile + " workerid=" + myId);
     							cache.put(nextFile, pi);
     							cached++;
     						}
     						else {
     							log.fine("no need to pre-cache " + nextFile + " as already in cache");
     						}
     					} catch (IOException | RuntimeException e) {
     						log.warning("couldn't cache image for file=" + imageFiles.get(imageIndex));
     					}
     				}
     				if (cached > 0) {
     					log.info(tt.stopString() + " to pre-cache " + cached + " nextmost images");
     				}
     			}
     		}}, 0l);
    }
    
    private boolean isCached(File file) {
    	if (!useCache()) {
    		return false;
    	}
    	// Returns false when caching is off, so setImage never reaches fetchFromCache in that
    	// case.
    	return cache.containsKey(file); 
    }

    private PlanarImage fetchFromCache(File file) {
    	if (!useCache()) {
    		// Reached only if a caller skips the isCached check, because the cache map does not
    		// exist when caching is off.
    		throw new RuntimeException("nocache is set, but file requested from cache!");
    	}
    	return cache.get(file);
    }
    
	/**
	 * Does nothing when caching is off, since the map is then null.
	 */
	private void clearCache() {
		if (!useCache()) {
			return;
		}
        cache.clear();
	}

	private void setupZoomKeys(InputMap inputMap, ActionMap actionMap) {
		// Digit keys 0 to 9 map to zoom 1 to 10. Key 0 gives zoom 1.0 and so uses the cache; key 1
		// gives 2.0.
		for (int i = 0; i < 10; i ++) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, 0), "zoom" + i);
			final int zoomLevel = i;
			actionMap.put("zoom" + i, new AbstractAction() {
	        	public void actionPerformed(ActionEvent event) {
	        		showImage(index, zoomLevel + 1);
	        	}
	        });
		}
	}

	private void setupQuickfilesKeys(InputMap inputMap, ActionMap actionMap, final List<File> imageFiles) {
		// For each QuickFiles constant, binds its key alone to append, with Shift to remove and
		// with Ctrl to move the current file's name.
		for (final QuickFiles qf : QuickFiles.values()) {
			String actionname = "addto_" + qf.getFile().getName();
	        KeyStroke keyStroke = KeyStroke.getKeyStroke(qf.getKey(), 0);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
	        	public void actionPerformed(ActionEvent event) {
		        	try {
						File currF = imageFiles.get(index);
						String filename = currF.getName();
						qf.addName(filename);
						// The time stamp in the title changes with each press, showing that a
						// repeated press took effect.
						setTitle(getDefaultTitle() + " appended to " + qf.getFile().getName() + " " + df.format(new Date()));
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageMonkey.this, 
								"cannot write name to file: \n"+e.getMessage(), 
								"add name to file", JOptionPane.ERROR_MESSAGE);
					}
	        	}
	        });
	        actionname = "removefrom_" + qf.getFile().getName();
	        keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.SHIFT_MASK);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
	        	public void actionPerformed(ActionEvent event) {
	        		// Shows a message in the title instead of trying to edit a quickfile that does
	        		// not exist.
	        		if (!qf.getFile().exists()) {
	        			setTitle(getDefaultTitle() + " no such file:  " + qf.getFile().getName() + " " + df.format(new Date()));				
	        			return;
	        		}
		        	try {
						File currF = imageFiles.get(index);
						String filename = currF.getName();
						int linesRemoved = qf.removeName(filename);
						setTitle(getDefaultTitle() + " removed from " + qf.getFile().getName() + " (-" + linesRemoved + " lines) " + df.format(new Date()));				
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageMonkey.this, 
								"cannot remove name from file: \n"+e.getMessage(), 
								"remove name from file", JOptionPane.ERROR_MESSAGE);
					}
	        	}
	        });
	        actionname = "moveto_" + qf.getFile().getName();
	        keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.CTRL_MASK);
			inputMap.put(keyStroke, actionname);
			actionMap.put(actionname, new AbstractAction() {
	        	public void actionPerformed(ActionEvent event) {
		        	try {
						String filename = imageFiles.get(index).getName();
						int linesRemoved = 0;
						int filesEdited = 0;
						// Removes the name from every quickfile, the target included, before
						// appending it to the target. Only files that lost at least one line count
						// toward filesEdited.
						for (QuickFiles quickFile : QuickFiles.values()) {
							int lineCount = quickFile.removeName(filename);
							if (lineCount > 0) {
								linesRemoved += lineCount;
								filesEdited ++;
							}
						}
						qf.addName(filename);
						setTitle(getDefaultTitle() + " moved to " + qf.getFile().getName() + " (-" + linesRemoved + " lines from " + filesEdited + " files) " + df.format(new Date()));
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageMonkey.this, 
								"cannot move name to file: \n"+e.getMessage(), 
								"remove name from file", JOptionPane.ERROR_MESSAGE);
					}
	        	}
	        });
		}
	}
	
	private final DateFormat df = new SimpleDateFormat("HH:mm ss");

	private void showImage(int i, float zoomFactor) {
        // Kept so the previous title can be restored if loading fails.
        String title = getTitle();
        try {
        	File f = imageFiles.get(i);
        	setTitle("loading " + f.getName() + "...");
            setImage(f, zoomFactor, i);
            
            this.index = i;
            this.zoomFactor = zoomFactor;
            // The zoom appears in the title only when it differs from 1.0.
            setTitle(getDefaultTitle() + (zoomFactor != 1.0f ? " zoom=" + String.valueOf(zoomFactor) : ""));
        } catch (IOException e) {
            e.printStackTrace();
            setTitle(title);
            JOptionPane.showMessageDialog(ImageMonkey.this, 
                    "cannot show image: \n" + e.getMessage(), 
                    "show image", JOptionPane.ERROR_MESSAGE);
        }
    }

	private String getDefaultTitle() {
		// Shows a 1-based position, for example "a.jpg (3 /10)" for index 2 of 10.
		return imageFiles.get(index).getName() + " (" + (index + 1) + " /" + imageFiles.size() + ")";
	}

    private void setImage(File file, float zoomFactor, int currentIndex) throws IOException {
    	TaskTimer tt = new TaskTimer();
        PlanarImage img;
        String fileName = file.getName();
		log.info("load image from " + fileName);
		// Only zoom 1.0 reads the cache, since cached images are stored at the fit-to-window size;
		// any other zoom reloads from disk.
		if (zoomFactor == 1.0f && isCached(file)) { 
			log.info("found image in cache");
			img = fetchFromCache(file);
		}
		else {
			img = fetchScaledImage(file, zoomFactor);
		}
		setImage(img);
		// Only fit-to-window images go into the cache, and only they start a pre-cache worker.
		if (zoomFactor == 1.0f) {
			enCache(img, file, currentIndex);
		}
		log.info(tt.stopString() + " to display " + fileName);
    }

	private PlanarImage fetchScaledImage(File file, float zoomFactor) throws IOException {
		// Loads through the JAI fileload operation using the canonical path, which can throw the
		// IOException passed to callers.
		PlanarImage img = JAI.create("fileload", file.getCanonicalPath());
		// A zoom above 0 scales to the content pane size times the zoom minus 10 pixels, for
		// example 790 by 590 for an 800 by 600 pane at zoom 1; a zoom of 0 keeps the loaded size.
		if (zoomFactor > 0.0f) {
			// scale to the content pane size times the zoom factor
			img = io.scale(img, (int) zoomFactor * getContentPane().getWidth() - 10, (int) zoomFactor * getContentPane().getHeight() - 10, true);
		}
		return img;
	}

	private void setImage(PlanarImage pi) {
		// Replaces whatever image the panel was showing.
		displayPanel.set(pi);
	}

}
