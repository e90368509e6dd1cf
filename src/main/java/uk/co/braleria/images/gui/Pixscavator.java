/*
 * Shows a list of image files one at a time in a scrollable JAI display window, controlled only by
 * key bindings. main turns the arguments into Files and builds the frame. The constructor
 * registers key actions on the display panel, then loads the first image. Every navigation and
 * zoom action goes through showImage. It loads the file through JAI and scales it to the window
 * with ImageOperations unless the zoom is zero. Only then does it update the shared index and
 * zoomFactor fields that later actions read. Function keys record the current image's name in
 * per-key quick files.
 */
package uk.co.braleria.images.gui;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.event.ActionEvent;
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

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.AbstractAction;
import javax.swing.Action;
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

public class Pixscavator extends JFrame {

	/**
	 * Signals bad command-line arguments; main catches it silently and prints the usage text
	 * instead of a stack trace.
	 */
	private static class UsageException extends Exception {
		public UsageException(String message) {
			super(message);
		}

	}


	/**
	 * main method.
	 * @param args for starting the image viewer, an array of image filenames
	 */
	public static void main(String[] args){

		// A successful start returns early; both a UsageException and any other exception fall
		// through to print usage, the latter after its stack trace.
		try {
			if (args.length == 0) {
				throw new UsageException("invalid args");
			}
			List<File> imageFiles = new ArrayList<File>(args.length);
			for(int i=0;i<args.length;i++) {
				String arg = args[i];
				imageFiles.add(new File(arg));
			}

			new Pixscavator(imageFiles);
			return;
		} catch (UsageException e) {
			// ignore, drop through to print usage..
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(getUsage());
	}

	/**
	 * Help text for the key bindings registered in setupKeys, setupZoomKeys and
	 * setupQuickfilesKeys.
	 */
	private static String getUsage() {

		return Pixscavator.class.getName() + " imagefile1 [imagefilen..]"
		+"\n\tdisplays a window with the first image."
		+"\n\timages are scaled to fit the window"
		+"\n\n Controls:"
		+"\n\tPgDn,n,SPACE:"+"\tnext image"
		+"\n\tPgUp,p,DEL:\t\tprev image"
		+"\n\tHOME:\t\t\tfirst image"
		+"\n\tEND:\t\t\tlast image"
		+"\n"
		+"\n\tr:\t\t\treload current image"
		+"\n\to:\t\t\treload image at original size"
		+"\n\tz:\t\t\treload image at zoomfactor+1"
		+"\n\t0-9:\t\treload image at zoomfactor n"
		+"\n"
		+"\n\tF1-F5:\t\t\tappend filename to quickfile"
		+"\n\tSHIFT+[F1-F5]:\tremove curr imagename from quickfile"
		+"\n\tCTRL+[F1-F5]:\tmove curr imagename to quickfile"
		;
	}

	/**
	 * Inside this class the name QuickFiles refers to this nested enum, so its addName and
	 * removeName are the ones the key actions call.
	 */
	enum QuickFiles {
		F1("imagenames_f1",KeyEvent.VK_F1),
		F2("imagenames_f2",KeyEvent.VK_F2),
		F3("imagenames_f3",KeyEvent.VK_F3),
		F4("imagenames_f4",KeyEvent.VK_F4),
		F5("imagenames_f5",KeyEvent.VK_F5);

		private final int key;
		private final File f;

		public File getFile() {
			return f;
		}

		public int getKey() {
			return key;
		}

		/**
		 * File names are relative, so each quick file lives in the process's working directory.
		 */
		private QuickFiles(String fileName,int key) {
			this.key = key;
			this.f = new File(fileName);
		}

		/**
		 * Appends the name as one new line, creating the file if absent.
		 */
		private void addName(String name) throws IOException {
			FileWriter fw = new FileWriter(f,true);
			fw.write(name+"\n");
			fw.close();
		}

		/**
		 * Drops every line exactly equal to filename and rewrites the file with the rest,
		 * returning how many lines were dropped; a missing file returns 0 and is not created.
		 * Example: lines a, b, a with filename a leaves just b and returns 2.
		 */
		private int removeName(String filename) throws IOException {
			if (!f.exists()) return 0;

			LineNumberReader lnr = new LineNumberReader(new FileReader(f));

			String line;
			List<String> filenames = new ArrayList<String>(50);
			int removed=0;
			while ((line = lnr.readLine()) != null) {
				if (!line.equals(filename)) {
					filenames.add(line);
				}else {
					removed++;
				}
			}
			lnr.close();

			// Opened without append, so the file is truncated and then holds only the kept lines,
			// in their original order.
			FileWriter fw = new FileWriter(f,false);
			for(String fname : filenames) {
				fw.write(fname+"\n");
			}
			fw.close();
			return removed;
		}
	}


	/**
	 * Fixed order of the images; index points into this list.
	 */
	final List<File> imageFiles;
	/**
	 * Zoom last applied by showImage; the z key adds one to it, so from 1 it goes to 2, then 3,
	 * and after o (zero) back to 1.
	 */
	private float zoomFactor = 1f;

	public Pixscavator(List<File> imageFiles) {
		super("imageviewer");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		this.imageFiles = imageFiles;

		// displayPanel is a field initialised before this constructor body runs, so it already
		// exists here even though it is declared further down.
		add(new JScrollPane(displayPanel));
		setupKeys(imageFiles);

		setSize(600,400);
		setVisible(true);

		// show the first image
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Deferred to the event thread after the frame is shown, so setImage scales
				// against the real content pane size.
				showImage(0, 1);
			}
		});
	}

	/**
	 * Binds keys to named actions on the display panel. WHEN_IN_FOCUSED_WINDOW makes the actions
	 * fire while the window has focus, whichever component holds it. Each action reads the index
	 * field when the key is pressed, not when it is bound.
	 */
	private void setupKeys(final List<File> imageFiles) {

		InputMap inputMap = displayPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = displayPanel.getActionMap();

		// next image
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), "next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "next");

		// Wraps past the end: with 3 files, index 2 goes to 0. Zoom resets to 1.
		Action nextAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// jump to the next image ...
				showImage(index+1<imageFiles.size() ? index+1 : 0,1);
			}
		};

		actionMap.put("next", nextAction);


		// previous image
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "previous");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "previous");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "previous");

		// Wraps before the start: with 3 files, index 0 goes to 2.
		Action previousAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// jump to the previous image ...
				showImage(index==0 ? imageFiles.size()-1 : index-1,1);
			}
		};

		actionMap.put("previous", previousAction);

		// first image
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "first");
		actionMap.put("first", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// jump to the first image ...
				showImage(0,1);
			}
		});

		// last image
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "last");
		actionMap.put("last", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// jump to the last image ...
				showImage(imageFiles.size()-1,1);
			}
		});

		// reload same image
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "reload");
		actionMap.put("reload", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// reload the same image...
				showImage(index,1);
			}
		});

		// Registers each of F1 to F5 plain, with Shift and with Ctrl.
		setupQuickfilesKeys(inputMap, actionMap,imageFiles);

		// zoom by factor
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0), "zoomin");
		// Unlike the digit keys, z builds on the current zoom: from zoom 2 it reloads at 3.
		actionMap.put("zoomin", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// reload the same image...
				showImage(index,1+zoomFactor);
			}
		});
		setupZoomKeys(inputMap, actionMap);

		// Zoom 0 skips scaling in setImage, so the image is shown at its own size inside the
		// scroll pane.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), "noscale");
		actionMap.put("noscale", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// reload the same image...
				showImage(index,0);
			}
		});

		// Ctrl+R is a different keystroke from plain R, so both bindings coexist.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK), "rotate");
		actionMap.put("rotate", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {

				String angle = JOptionPane.showInputDialog(Pixscavator.this,"enter angle between -1 and 1 to rotate","90");
				// Null means the dialog was cancelled; nothing changes then.
				if(angle!=null) {
					// Saved so that a parse failure can restore the title.
					String title = getTitle();
					try {
						// The entered number is taken as degrees and converted to radians for
						// ImageOperations.rotate.
						float angleDegrees = Float.parseFloat(angle);
						float angleRads = (float) Math.toRadians(angleDegrees);
						setTitle("rotating "+ angleDegrees +" degrees...");

						TaskTimer tt = new TaskTimer();
						File file = imageFiles.get(index);
						String fileName = file.getName();
						System.out.println("Creating operation to load image from '"+fileName+"'");
						RenderedOp img = JAI.create("fileload",file.getCanonicalPath());
						// Rotates a freshly loaded copy of the file and shows it unscaled. index
						// and zoomFactor stay as they were, so the next reload shows the file
						// without the rotation.
						PlanarImage pi = io.rotate(img, angleRads);
						setImage(pi,0);
						System.out.println(tt.stopString()+" to display "+fileName);
						setTitle(getDefaultTitle()+" rotated "+angleDegrees+" degrees");
					} catch (NumberFormatException e1) {
						setTitle(title);
						System.out.println("cannot parse "+angle+" into float.. ignoring");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});




	}


	/**
	 * Digit n reloads at zoom n+1, so 0 gives the fitted view and 3 gives zoom 4. zoomLevel is
	 * copied into a final local so each anonymous action captures its own value.
	 */
	private void setupZoomKeys(InputMap inputMap, ActionMap actionMap) {
		for(int i=0;i<10;i++) {
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0+i, 0), "zoom"+i);
			final int zoomLevel=i;
			actionMap.put("zoom"+i, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// reload the same image...
					showImage(index,zoomLevel+1);
				}
			});
		}
	}


	/**
	 * Each function key gets three actions: plain appends the current image name to its file,
	 * Shift removes the name from that file, and Ctrl moves the name there. Only the file name is
	 * written, without its directory.
	 */
	private void setupQuickfilesKeys(InputMap inputMap, ActionMap actionMap,final List<File> imageFiles) {

		for(final QuickFiles qf : QuickFiles.values()) {
			String actionname = "addto_"+qf.getFile().getName();
			KeyStroke keyStroke = KeyStroke.getKeyStroke(qf.getKey(), 0);
			inputMap.put(keyStroke , actionname);
			actionMap.put(actionname, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						File currF = imageFiles.get(index);
						String filename = currF.getName();

						qf.addName(filename);

						Pixscavator.this.setTitle(getDefaultTitle()+" appended to "+qf.getFile().getName()+" "+df.format(new Date()));
					}catch(IOException ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(Pixscavator.this, "cannot write name to file: \n"+ex.getMessage(), "add name to file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			actionname = "removefrom_"+qf.getFile().getName();
			keyStroke = KeyStroke.getKeyStroke(qf.getKey(), KeyEvent.SHIFT_DOWN_MASK);
			inputMap.put(keyStroke , actionname);
			actionMap.put(actionname, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Checked here so a missing file gives a note in the title instead of
					// reporting zero lines removed.
					if (!qf.getFile().exists()) {
						Pixscavator.this.setTitle(getDefaultTitle()+" no such file:  "+qf.getFile().getName()+" "+df.format(new Date()));
					}else {
						try {
							File currF = imageFiles.get(index);
							String filename = currF.getName();

							int linesRemoved = qf.removeName(filename);

							Pixscavator.this.setTitle(getDefaultTitle()+" removed from "+qf.getFile().getName()+" (-"+linesRemoved+" lines) "+df.format(new Date()));

						} catch (IOException ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(Pixscavator.this, "cannot remove name from file: \n"+ex.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});

			actionname = "moveto_"+qf.getFile().getName();
			keyStroke = KeyStroke.getKeyStroke(qf.getKey(),KeyEvent.CTRL_DOWN_MASK);
			inputMap.put(keyStroke , actionname);
			actionMap.put(actionname, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						String filename = imageFiles.get(index).getName();
						int linesRemoved = 0;
						int filesEdited =0;
						// Removes the name from all five files, the target included, so after the
						// append the target holds it exactly once. Example: with the name twice in
						// F2 and once in F3, Ctrl+F3 reports -3 lines from 2 files.
						for (QuickFiles quickFile : QuickFiles.values()) {
							int lineCount = quickFile.removeName(filename);
							if (lineCount>0) {
								linesRemoved += lineCount;
								filesEdited++;
							}
						}
						qf.addName(filename);
						Pixscavator.this.setTitle(getDefaultTitle()+" moved to "+qf.getFile().getName()+" (-"+linesRemoved+" lines from "+filesEdited+" files) "+df.format(new Date()));

					} catch (IOException ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(Pixscavator.this, "cannot move name to file: \n"+ex.getMessage(), "remove name from file", JOptionPane.ERROR_MESSAGE);
					}
				}
			});


		}
	}

	/**
	 * Formats the time shown after quick-file actions, for example 14:05 09.
	 */
	private final DateFormat df = new SimpleDateFormat("HH:mm ss");

	/**
	 * Loads image i at the given zoom. index and zoomFactor are updated only after setImage
	 * succeeds, so a failed load keeps the previous image current and restores its title.
	 */
	private void showImage(int i,float zoomFactor) {
		String title = getTitle();
		try {
			File f = imageFiles.get(i);
			setTitle("loading "+f.getName()+"...");
			setImage(f, zoomFactor);
			index = i;
			this.zoomFactor = zoomFactor;
			// The zoom appears in the title only when it differs from 1.
			setTitle(getDefaultTitle()+(zoomFactor!=1 ? " zoom="+zoomFactor: ""));
		} catch (IOException e) {
			e.printStackTrace();
			setTitle(title);
			JOptionPane.showMessageDialog(this, "cannot show image: \n"+e.getMessage(), "show image", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Numbers the current index from 1 for display: index 1 of 5 files, named cat.jpg, gives
	 * cat.jpg (2 /5).
	 */
	private String getDefaultTitle() {
		return imageFiles.get(index).getName()+" ("+(index+1)+" /"+imageFiles.size()+")";
	}

	private DisplayJAI displayPanel = new DisplayJAI();
	ImageOperations io = new ImageOperations();
	/**
	 * Starts at 0, matching the first image the constructor shows.
	 */
	private int index=0;


	/**
	 * Creates a JAI fileload operation on the canonical path and times the display with TaskTimer;
	 * here the declared IOException can only come from getCanonicalPath.
	 */
	private void setImage(File file,float zoomFactor) throws IOException {

		TaskTimer tt = new TaskTimer();
		String fileName = file.getName();
		System.out.println("Creating operation to load image from '"+fileName+"'");
		RenderedOp img = JAI.create("fileload",file.getCanonicalPath());
		setImage(img,zoomFactor);
		System.out.println(tt.stopString()+" to display "+fileName);

	}


	private void setImage(PlanarImage pi,float zoomFactor) {

		// A zoom of 0 or less leaves the image at its own size. Otherwise the size is the content
		// pane size times the whole-number part of the zoom, less 10 pixels. The boolean argument
		// is passed through to ImageOperations.scale.
		if (zoomFactor>0f) {
			pi = io.scale(pi, (int)zoomFactor*getContentPane().getWidth()-10, (int)zoomFactor*getContentPane().getHeight()-10, true);
		}

		displayPanel.set(pi);
	}

}
