/*
 * Runs a full-window viewer that shows image files one at a time, each scaled to the current frame
 * size, with keyboard navigation and keys that record the shown file's name in quick files. `main`
 * parses the options and file arguments and builds the frame. Each key action calls `showImage`,
 * which loads through `fetchScaledImage` and then starts a low-priority thread to prepare the next
 * file. `fetchScaledImage` reads the source size through two blocking `ImageObserver` helpers and
 * keeps results in a cache shared with that thread. A window resize clears the cache and stores
 * the new size in user preferences for the next start.
 */
package uk.co.braleria.images.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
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
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ns.TaskTimer;

import uk.co.braleria.images.UsageException;
import uk.co.braleria.images.tools.ImageOperations;
import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;

/** uses ImageOperations incl caching.
 */
public class ImageMonkey2 extends JFrame implements ImageObserver {
    /**
     * Per-user preference node that keeps the frame width and height between runs; the constructor
     * reads it and the resize listener writes it.
     */
    private static final Preferences prefs = Preferences
            .userNodeForPackage(ImageMonkey2.class);
    private static final Logger log = Logger.getLogger(ImageMonkey2.class.getName());

    /**
     * Observer handed to `getWidth`/`getHeight` in the prefetch thread so the toolkit starts
     * producing the scaled image; returning true keeps it subscribed until production ends.
     */
    private ImageObserver nullObserver=new ImageObserver()
    {

        public boolean imageUpdate(Image img, int infoflags, int x, int y,
                int width, int height) {
            return true;
        }
        
    };
    /**
     * Pairs each `java.awt.Image` scaling hint with the text a user types for it; `deflt` is shown
     * and parsed as "default".
     */
    static enum ScaleType {
        deflt("default", Image.SCALE_DEFAULT), fast("fast", Image.SCALE_FAST), smooth(
                "smooth",
                Image.SCALE_SMOOTH), replicate("replicate",
                Image.SCALE_REPLICATE), areaaveraging("area_avg",
                Image.SCALE_AREA_AVERAGING);
        private ScaleType(String name, int value) {
            this.name = name;
            constVal = value;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public int getConstVal() {
            return constVal;
        }

        private String name;

        private int constVal;

        /**
         * Builds the space-separated list of accepted names, with a trailing space, used in the
         * option help and in the parse error.
         */
        public static String getValuesPrintout() {
            StringBuilder sb = new StringBuilder();
            for (ScaleType st : values()) {
                sb.append(st + " ");
            }
            return sb.toString();
        }
    }

    /**
     * Optional `scaletype` option; when it is not given, `fetchScaledImage` falls back to
     * `Image.SCALE_FAST`.
     */
    static final Option<ScaleType> scaleType = new Option<ScaleType>("scaletype",
            false, new ArgReader<ScaleType>() {

                // Matches on the display name exactly, so "area_avg" gives `areaaveraging`, while
                // "areaaveraging" or "Smooth" end in the exception below.
                public ScaleType readArg(String argValue)
                        throws InvalidArgException {
                    for (ScaleType st : ScaleType.values()) {
                        if (st.getName().equals(argValue))
                            return st;
                    }
                    throw new InvalidArgException("must be one of: "
                            + ScaleType.getValuesPrintout() + " was="
                            + argValue, argValue);
                }

            },
            "Scaling type, values correspond to the constants in java.awt.Image and are: "
                    + ScaleType.getValuesPrintout());

    
    /**
     * Ordered list of the files given on the command line; `index` points into it, and it is never
     * changed after construction.
     */
    final List<File> imageFiles;

  
    /**
     * Any `UsageException` falls through to the usage printout; any other exception prints its
     * stack trace and then prints usage as well.
     */
    public static void main(String[] args) {
        
        GnuParser gp = new GnuParser(
                new Option[] { scaleType });
        // Rejected options end the program inside the parser, so the code below only sees
        // arguments it accepted.
        gp.parseOrDie("ImageMonkey", args);
        try {
            // The remaining non-option arguments are the image paths, in display order.
            List<String> arguments = gp.getExtraArgs();
            if (arguments.size() == 0)
                throw new UsageException("0 args");
            // Only the first argument is checked, so "a.jpg help" is treated as two image files.
            if(Arrays.asList(new String[]{"--help","help","h","-h"}).contains(arguments.get(0)))
                throw new UsageException("invalid args");
            
            // Paths are wrapped as `File` objects without checking that they exist; a missing file
            // only shows up when `showImage` reaches it.
            List<File> imageFiles = new ArrayList<File>(arguments.size());
            for (String arg : arguments) {
                imageFiles.add(new File(arg));
            }

            // hardware accel
            String s = System.getProperty("sun.java2d.opengl");
            // Turns on the Java2D OpenGL pipeline only when the user has not set the property, so
            // an explicit "false" on the command line is kept.
            if (s == null) {
                System.setProperty("sun.java2d.opengl", "True");
            }

            // The frame shows itself and loads the first image from its constructor, so nothing
            // more is done here.
            new ImageMonkey2(imageFiles);

            // Returning here skips the usage printout that the failure paths below fall through
            // to.
            return;
        } catch (UsageException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after a usage error or an exception; prints the option help with the key
        // list from `getLongDescription`.
        String s = gp.getUsage(ImageMonkey2.class.getName()
                + " imagefile1 [imagefilen..]", getLongDescription());

        System.out.println(s);
    }

    /**
     * Help text for the key bindings; `setupKeys` and `setupQuickfilesKeys` define the bindings
     * themselves.
     */
    private static String getLongDescription() {
        return "\n\tdisplays a window with the first image.\n"
                + "\timages are scaled to fit the window\n\n"
                + " Controls:\n"
                + "\tPgDn,n,SPACE:\tnext image\n"
                + "\tPgUp,p,DEL:\t\tprev image\n"
                + "\tHOME:\t\t\tfirst image\n"
                + "\tEND:\t\t\tlast image\n\n"
                + "\tr:\t\t\treload current image\n\n"
                + "\tF1-F5:\t\t\tappend filename to quickfile\n"
                + "\tSHIFT+[F1-F5]:\tremove curr imagename from quickfile\n"
                + "\tCTRL+[F1-F5]:\tmove curr imagename to quickfile";
    }

   

    /**
     * Builds and shows the frame; the first image is loaded only after the frame is visible and
     * sized.
     */
    public ImageMonkey2(List<File> imageFiles) {
        super("imageviewer");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
       
        this.imageFiles = imageFiles;
        // Key bindings are registered before the window is shown, and each one reads `index` when
        // it fires.
        setupKeys(imageFiles);
        // fetch the last used size
        int h = prefs.getInt("frameheight", 600);
        int w = prefs.getInt("framewidth", 800);
        log.finer("restore framesize prop=" + w + " h=" + h);
        // A stored size below 10 pixels on either side, for example 5 by 600, replaces both values
        // with 800 by 600.
        if (w < 10 || h < 10) {
            log.warning("unsensible framesizes, using defaults prop=" + w
                    + " h=" + h);
            w = 800;
            h = 600;
        }
        setSize(w, h);

        // Every resize writes the new size to preferences, so the next start opens at the last
        // size.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // save the dimension
                int h = getHeight();
                int w = getWidth();
                log.finer("saving framesize prop=" + w + " h=" + h);
                prefs.putInt("frameheight", h);
                prefs.putInt("framewidth", w);
                log.info("component resized: repainting");
                // Repainting redraws the current image at the old scale; the next navigation loads
                // images at the new size.
                repaint();
                // reset cache, the cached images were scaled to the old size
                cache.clear();
            }
        });

        // show window
        setVisible(true);

        // show the first image (only after the frame is setup, as we need the
        // frame to have width)
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Runs on the event thread after pending layout events, so `getWidth` and
                // `getHeight` return the shown frame size.
                showImage(0);
            }

        });

    }
    /**
     * Unused in the code here.
     */
    static final Font font = new Font("SansSerif", Font.PLAIN, 20);

    /**
     * Paints the whole frame white first so that no part of a previous, larger image stays
     * visible.
     */
    @Override
    public void paint(Graphics g) {
        drawBlankScreen(g);
      
        if (gotImage) {
            // Draws at the frame origin without centring, passing the frame as observer so that
            // image loading triggers repaints.
            g.drawImage(image, 0,0 ,this);
           
        }
    }

    private void drawBlankScreen(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Binds keys on the content pane with `WHEN_IN_FOCUSED_WINDOW`, so they work whichever child
     * has focus; each action passes a target index to `showImage`.
     */
    private void setupKeys(final List<File> imageFiles) {
        InputMap inputMap = ((JPanel) this.getContentPane())
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = ((JPanel) this.getContentPane()).getActionMap();
        // forward
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "next");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "next");
        actionMap.put("next", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Wraps around: with 5 files, index 4 goes to 0.
                showImage((index + 1) >= imageFiles.size() ? 0 : index + 1);
            }
        });

        // previous
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "previous");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "previous");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "previous");
        actionMap.put("previous", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Wraps backwards: with 5 files, index 0 goes to 4.
                showImage(index == 0 ? imageFiles.size() - 1 : index - 1);
            }
        });

        // first
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "first");
        actionMap.put("first", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                showImage(0);
            }
        });

        // last
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "last");
        actionMap.put("last", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Last file, for example index 4 when there are 5.
                showImage(imageFiles.size() - 1);
            }
        });

        // reload
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "reload");
        actionMap.put("reload", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                showImage(index);
            }
        });
        
        // Adds three bindings per quick file, for the plain, Shift and Ctrl variants of its key.
        setupQuickfilesKeys(inputMap, actionMap, imageFiles);

        
        
        // no scale
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), "noscale");
        // Bound to "o"; it redisplays the current index just like the reload key.
        actionMap.put("noscale", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                showImage(index);
            }
        });

        // rotate
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "rotate");
        actionMap.put("rotate", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {

                // A cancelled dialog returns null, and then nothing changes.
                String angle = JOptionPane.showInputDialog(ImageMonkey2.this, "enter angle between -1 and 1 to rotate", "90");
                if (angle != null) {
                    String oldTitle = getTitle();
                    try {
                        // Text that is not a float ends in the `NumberFormatException` handler,
                        // which restores the title and only logs.
                        float angleDegrees = Float.parseFloat(angle);
                        setTitle("rotating " + angleDegrees + " degrees...");
                        // Reloads the source file at full size through JAI, so the rotation does
                        // not use the scaled copy shown on screen.
                        PlanarImage pi = JAI.create("fileload", imageFiles.get(index).getCanonicalPath());
                        // The angle is converted to radians; for example 90 becomes about 1.5708.
                        // The result replaces `image` until the next `showImage`, and it is never
                        // cached.
                        image = io.rotate(pi, (float) Math.toRadians(angleDegrees)).getAsBufferedImage();
                        gotImage = true;
                        repaint();
                        setTitle(getDefaultTitle() + " rotated " + angleDegrees + " degrees");
                    } catch (NumberFormatException e) {
                        // Restores the title saved before the dialog, because the "rotating" title
                        // may already be set.
                        setTitle(oldTitle);
                        log.info("cannot parse " + angle + " into float.. ignoring");
                    } catch (IOException e) {
                        setTitle(oldTitle);
                        log.log(Level.WARNING, "exception", e);
                    }
                }
            }
        });
    }

    /**
     * For each quick file, adds three bindings: the bare key appends the current name, Shift
     * removes it, and Ctrl moves it.
     */
    private void setupQuickfilesKeys(InputMap inputMap, ActionMap actionMap,final List<File> imageFiles) {
        for (final QuickFiles qf: QuickFiles.values()) {
            // add to file
            String actionname = "addto_"+qf.getFile().getName();
            // Action names are built from the quick file's file name, so each quick file gets its
            // own entry in the shared `ActionMap`.
            KeyStroke keyStroke = KeyStroke.getKeyStroke(qf.getKey(), 0);
            inputMap.put(keyStroke, actionname);
            actionMap.put(actionname, new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Only the bare file name is recorded, without its directory, so files
                        // with the same name in different folders give the same entry.
                        File currF = imageFiles.get(index);
                        String filename = currF.getName();
                        // execute the command
                        qf.addName(filename);
                        //reset the title
                        setTitle(getDefaultTitle()+" appended to "+qf.getFile().getName()+" "+df.format(new Date()));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(ImageMonkey2.this, "cannot write name to file: \n"+e.getMessage(), "add name to file", JOptionPane.ERROR_MESSAGE);
                     }
                }
            });
            // remove from file
             actionname = "removefrom_"+qf.getFile().getName();
             keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.SHIFT_MASK);
            inputMap.put(keyStroke, actionname);
            actionMap.put(actionname, new AbstractAction() {
                
                public void actionPerformed(ActionEvent event) {
                    // A missing quick file only updates the title, so `removeName` is never called
                    // for it.
                    if(!qf.getFile().exists())
                    {
                        setTitle(getDefaultTitle()+" no such file:  "+qf.getFile().getName()+" "+df.format(new Date()));
                        return;
                    }
                    try {
                        File currF = imageFiles.get(index);
                        String filename = currF.getName();
                        // execute the command
                        int linesRemoved = qf.removeName(filename);
                        //reset the title
                        setTitle(getDefaultTitle()+" removed from "+qf.getFile().getName()+ " (-"+linesRemoved+" lines) "+df.format(new Date()));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(ImageMonkey2.this, "cannot remove name from file: \n"+e.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
                     }
                   
                    
                }
            });
            
            // move to
            actionname = "moveto_"+qf.getFile().getName();
            keyStroke = KeyStroke.getKeyStroke(qf.getKey(), InputEvent.CTRL_MASK);
           inputMap.put(keyStroke, actionname);
           actionMap.put(actionname, new AbstractAction() {
               public void actionPerformed(ActionEvent event) {
                   try {
                       String filename =imageFiles.get(index).getName();
                       
                       int linesRemoved = 0;
                       int filesEdited = 0;
                       
                       // remove the name from all files
                       for (QuickFiles quickFile: QuickFiles.values()) {
                           // Removes the name from every quick file, including the target, before
                           // appending it. For example, if it was in two files once each, the
                           // title shows "-2 lines from 2 files".
                           int lineCount =quickFile.removeName(filename);
                           if(lineCount>0)
                           {
                               linesRemoved+=lineCount;
                               filesEdited++;
                           }
                       }
                       // Appends after the removal loop, so the target ends up with exactly one
                       // copy added by this move.
                       qf.addName(filename);
                       
                        //reset the title
                        setTitle(getDefaultTitle()+" moved to "+qf.getFile().getName()+ " (-"+linesRemoved+" lines"+" from "+filesEdited+" files) "+df.format(new Date()));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(ImageMonkey2.this, "cannot move name to file: \n"+e.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
                     }
                   
                    
                }
            });
        }
        
    }

 

    /**
     * Time stamp for title messages, so the same action done twice still changes the title
     * visibly.
     */
    private final DateFormat df = new SimpleDateFormat("HH:mm ss");
    /**
     * Shows file i and records it as the current index, then starts scaling i+1 in the background.
     * On failure it restores the previous title and shows an error dialog.
     */
    private void showImage(int i)
    {
        // Saved so a failed load can put back the title that was shown before "loading...".
        String title = getTitle();
        try
        {
            File f = imageFiles.get(i);
            log.fine("show image="+f);
            setTitle("loading "+f.getName()+"...");
            displayImage(f);
            // `index` changes only after the display call returns, so after an exception it still
            // names the image that was there before.
            index = i;
            setTitle(getDefaultTitle());
            // cache next
            if ((i + 1) < imageFiles.size()) {
                // Prefetching stops at the last file and does not wrap to file 0.
                final File nextFile = imageFiles.get(i + 1);
                log.fine("cache file="+nextFile+"?");
                // This check is not atomic with the scaling, so the next file may be scaled twice.
                if (!cache.containsKey(nextFile)) {
                    // The background thread shares `fetchScaledImage`, which is synchronized, so
                    // it cannot run a scale at the same time as the event thread.
                    Thread t = new Thread(new Runnable() {
                        
                        public void run() {
                            log.fine("caching f2="+nextFile);
                            Image image = fetchScaledImage(nextFile, getWidth(), getHeight());
                            // Ensure the scaled image is finished
                            if (image != null) {
                                image.getWidth(nullObserver);
                                image.getHeight(nullObserver);
                            }
                        }
                    });
                    // Minimum priority lets navigation on the event thread take precedence over
                    // the prefetch.
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                }
            }
           
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The key actions, not this method, choose valid indexes, so this handler covers load
            // failures.
            setTitle(title);
            JOptionPane.showMessageDialog(this, "cannot show image: \n"+e.getMessage(), "show image", JOptionPane.ERROR_MESSAGE);

        }
    }
    /**
     * Title format "name (k /n)" with a 1-based position; for example index 2 of 10 files gives
     * "(3 /10)".
     */
    private String getDefaultTitle() {
        return imageFiles.get(index).getName() + " (" + (index + 1) + " /"
                + imageFiles.size() + ")";
    }
    /**
     * Position of the shown file in `imageFiles`; it starts at 0 and is written only by
     * `showImage`.
     */
    private int index = 0;
    /**
     * Blanks the window, scales the file to the current frame size, and shows it if it was
     * obtained.
     */
    private void displayImage(File file)
            throws IOException {
        // Clearing the flag first makes `paint` show a white frame while scaling runs, instead of
        // the previous image.
        gotImage = false;
        repaint();
        // Create the desired scaled image
       image = fetchScaledImage(file, getWidth(), getHeight());
       // A null result leaves the frame blank, and the caller still records the new index and
       // title.
       if(image!=null)
       {
           gotImage=true;
           repaint();
       }
    }
    /**
     * Tells `paint` whether `image` holds something to draw.
     */
    private boolean gotImage = false;
    
  
    /**
     * Turns the asynchronous `ImageObserver` size reporting into a blocking read of one int
     * property. The value -1 means not yet known, and 0 means the image failed.
     */
    private abstract static class IntFetcher implements ImageObserver
    {
        /**
         * Shared between the caller and toolkit callbacks, so it is read and written only while
         * holding this object's lock.
         */
        private int prop =-1;
        /**
         * Sets `prop` from the flags: ERROR or ABORT gives 0; an update with neither WIDTH nor
         * HEIGHT leaves -1; otherwise the subclass takes the value from the arguments. It wakes
         * all waiters and returns true only while the value is still unknown, which keeps the
         * toolkit sending updates.
         */
        public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y,
                int width, int height) {
            // Later updates for an image already measured are declined by returning false.
            if(gotProperty())
            {
                // property already known, no more updates needed
                return false;
            }
            // a failed image has no size (0), an update without the size leaves it unknown
            prop=(infoflags & (ERROR | ABORT))!=0 ? 0 : (infoflags & (WIDTH | HEIGHT))==0 ? -1 : getPropertyFromUpdate(img,infoflags,x,y,width,height);
            // For example, an update with the WIDTH flag and width 640 sets `prop` in the width
            // fetcher to 640, so the method returns false.
            boolean ret = gotProperty();
            log.fine("notifying all ret="+ret);
             notifyAll();
             return !ret;
           
        }
        
        /**
         * True once `prop` holds a size or the failure value 0.
         */
        private boolean gotProperty()
        {
            return prop!=-1;
        }
        
        /**gets the prop sync from the image
         * */
        public int getPropertySynchronous(Image i)
        {
            // Reset under the lock before asking the image, so a value left over from the previous
            // image is not returned.
            synchronized (this) {
                prop=-1;
            }
            // the image may call imageUpdate before this returns, so a -1 here keeps the updated value
            int p=getPropertyFromImage(i);
            synchronized (this) {
                // A size the image already knows is taken straight away; otherwise
                // `getWidth`/`getHeight` returned -1 and registered this observer.
                if (p!=-1) {
                    prop=p;
                }
                // Loops until a callback supplies a value; an interrupt is caught and the wait
                // starts again.
                while (!gotProperty()) {
                    try {
                        log.fine("waiting on property update");
                        wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            log.fine("returning prop="+prop);
            return prop;
        }
        /**
         * Asks the image directly with this object as observer, and returns -1 while the size is
         * still unknown.
         */
        abstract int getPropertyFromImage(Image i);
        /**get the prop from the image observer*/
        abstract int getPropertyFromUpdate(Image img, int infoflags, int x, int y,
                int width, int height);
    }
   
    /**
     * Reads the width; width and height use two separate fetchers because each keeps one pending
     * value.
     */
    private IntFetcher widthFetcher =new IntFetcher()
    {

        @Override
        int getPropertyFromImage(Image i) {
            return i.getWidth(this);
        }

        @Override
        int getPropertyFromUpdate(Image img, int infoflags, int x, int y,
                int width, int height) {
            if (log.isLoggable(Level.FINE))
                log.fine("prop update width="+width);
            return width;
        }
        
    };
    /**
     * Same as the width fetcher, but takes the height argument from updates.
     */
    private IntFetcher heightFetcher =new IntFetcher()
    {

        @Override
        int getPropertyFromImage(Image i) {
            return i.getHeight(this);
        }

        @Override
        int getPropertyFromUpdate(Image img, int infoflags, int x, int y,
                int width, int height) {
            if (log.isLoggable(Level.FINE))
                log.fine("prop update height="+height);
            return height;
        }
        
    };
    /**
     * imagefile-> image
     */
   private  Map<File, Image> cache = Collections.synchronizedMap(new WeakHashMap<File, Image>());

    /**
     * Performs the scale and rotate operations this viewer uses.
     */
    ImageOperations io = new ImageOperations();
    /**
     * Image drawn by `paint`; it is replaced by `displayImage` and by the rotate action.
     */
    private Image image;
    /** fetch the image, check the cache,
     * scale the image (if not already done)
     * @param f the image file
     * @return the scaled image, or null if the image has no size or its file cannot be turned into a URL
     * (synchronized: the event thread and the caching thread share the width and height fetchers)
     */
    private synchronized Image fetchScaledImage(File f,int maxW,int maxH)
    {
        // A zero frame size is only logged, and scaling goes ahead with it.
        if(maxW==0|| maxH==0) {
            log.warning("maxW="+maxW+" maxH="+maxH);
         }
        try {
            // check cache first
            if (cache.containsKey(f)) {
             // A cached entry was scaled for the frame size in place when it was stored, because a
             // resize clears the cache.
             log.info("found image in cache!");
             return cache.get(f);
            }
            // Times loading plus scaling for the log line below.
            TaskTimer tt = new TaskTimer();
            // Toolkit images load lazily, so both sizes are read through the blocking fetchers
            // before scaling. This method is synchronized because the two fetchers are shared, and
            // they are used one after the other.
            Image image = Toolkit.getDefaultToolkit().createImage(f.toURL());
            
            //only get or show image when this is done
            int imageW =widthFetcher.getPropertySynchronous(image);
            int imageH =heightFetcher.getPropertySynchronous(image);
            // Zero means the fetcher saw ERROR or ABORT, so an unreadable file gives null here
            // rather than an exception.
            if(imageW==0||imageH==0)
            {
                log.warning("imagew or h was null! ignoring");
                return null;
            }
            if(log.isLoggable(Level.FINE))
            log.fine("paint maxW="+maxW+" maxH="+maxH+" imageW="+imageW+" imageH="+imageH);
            
             // Uses the scaling hint from the command line, or `SCALE_FAST` when none was given.
             int constVal =scaleType.isSet()? scaleType.getArgValue().getConstVal():Image.SCALE_FAST;
            // Passes the source size and the frame size to `ImageOperations`, with the scaling
            // hint chosen above.
            image =io.scale(image, imageW, imageH, maxW, maxH, true, constVal);
          log.info(tt.stopString()+" to load image and getScaledInstance");
            // Locks the cache so the size check and the put are not split by a `clear` from a
            // resize.
            synchronized (cache) {
                // not when the window was resized (and the cache cleared) while this image was scaled
                if (maxW==getWidth() && maxH==getHeight()) {
                    // A result scaled for an earlier frame size is still returned to the caller
                    // but is not stored.
                    cache.put(f, image);
                }
            }
            
            return image;
        }
        catch (MalformedURLException e) {
            log.log(Level.WARNING, "exception", e);
            return null;           
        }
        
        
    }
    
}
