/*
 * A Swing panel that collects map options across two tabs, keeps them in per-user Preferences and
 * turns them into a map. The form's fields are shared by the inner tab panels; they are filled
 * from Preferences at the end of the constructor and written back by the save button. The make
 * button checks the fields, sets up a fresh MapFactory, resolves the whitespace-separated point
 * references through RefResolver, then writes and/or displays the returned images. Numeric fields
 * use -1 for empty, both in Preferences and when passed to MapFactory, and each checked failure is
 * shown in a dialog.
 */
package uk.co.braleria.images.gui.map;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class MapForm extends JPanel {

	public MapForm() {
		setLayout(new BorderLayout(4,4));
		
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		JTabbedPane jtp = new JTabbedPane();
		add(jtp);
		jtp.addTab("map settings", new MapSettingsPanel());
		jtp.addTab("file locations", new FilesPanel());
		JPanel buttonPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4,2));
		JButton make = new JButton("make map");
		JButton save = new JButton("save settings");
		// One listener serves both buttons; any source other than make is treated as save.
		ActionListener al = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object o = e.getSource();
				if (o == make) {
					try {
						makeMap();
					} catch (InvalidArgException e1) {
						JOptionPane.showMessageDialog(MapForm.this, 
								e1.getArgName()+" is invalid"+"\n"
										+e1.getMessage()+"\n"
										+ "(value was "+e1.getArgValue()+")");
					} catch (MapFactory.NoMapFilesException e1) {
						JOptionPane.showMessageDialog(MapForm.this, "I couldn't find any map files:\n" + e1.getMessage());
					} catch (CannotResolveReferenceException e1) {
						JOptionPane.showMessageDialog(MapForm.this, "I couldn't resolve reference=" + e1.getReference() + "\n" + e1.getMessage());
					} catch (MapFactory.BadReferenceException e1) {
						JOptionPane.showMessageDialog(MapForm.this, "I couldn't understand reference=" + e1.getReference() + "\n" + e1.getMessage());
					}
				} else {
					saveSettings();
				}
			}
		};
		save.addActionListener(al);
		make.addActionListener(al);
		buttonPan.add(save);
		buttonPan.add(make);
		add(buttonPan,BorderLayout.SOUTH);
		// Field initialisers have already run before this body, so the controls exist to be
		// filled.
		readSettings();
	}

	/** makes the map from the settings, then displays it and/or writes it to the map file */
	void makeMap() throws InvalidArgException, MapFactory.NoMapFilesException,
			CannotResolveReferenceException, MapFactory.BadReferenceException {
		// A new factory on each click means no tiles or options carry over from an earlier map.
		MapFactory mf = new MapFactory();
		if (chop.isSelected()) {
			// An empty chop x field gives -1, which leaves chopping off in MapFactory even when
			// the box is ticked.
			mf.setChop(get("chop x", chopX),get("chop y", chopY));
		}
		mf.setDrawLines(lines.isSelected());
		mf.setDrawRings(circles.isSelected());
		if (scale.isSelected()) {
			int sw = get("scale width", scaleW);
			int sh = get("scale height", scaleH);
			// One empty dimension is allowed and stays -1, but both empty is rejected.
			if (sw == -1 && sh == -1) {
				throw new InvalidArgException("scale",sw+","+sh," at least 1 must be >-1");
				
				
			}
			mf.setMaxW(sw);
			mf.setMaxH(sh);
		}
		int m = get("margin", margin);
		// An empty margin keeps the factory's default.
		if (m != -1) {
			mf.setMargin(m);
		}
		String scan = mapsScan.getText();
		// A scan path must be a directory; with no scan path, a maps root is required. When both
		// are given, tiles from both are added.
		if (scan.length() > 0) {
			File f = new File(scan);
			if (!f.isDirectory()) {
				throw new MapFactory.NoMapFilesException("scan directory=" + f + " isn't a directory");
			}
			mf.findTiles(f);
		} else if (mapsRoot.getText().length() == 0) {
			throw new MapFactory.NoMapFilesException("maps root directory/scan directory not supplied");
		}
		if (mapsRoot.getText().length() > 0) {
			mf.setMapsRoot(mapsRoot.getText());
		}
		// These checks come after tiles are added, so directory errors are reported before a
		// missing point list or map file.
		if (points.getText().trim().length() == 0) {
			throw new InvalidArgException("points", points.getText(), "no points supplied");
		}
		if (writeFile.isSelected() && mapFile.getText().length() == 0) {
			throw new InvalidArgException("map file", "", "no map file to write to");
		}
		// Empty file fields are passed as null.
		RefResolver rr = new RefResolver(postcodes.getText().length() == 0 ? null : postcodes.getText(),
				placeNames.getText().length() == 0 ? null : placeNames.getText());
		// Trimming first stops leading spaces from producing an empty first token.
		List<PlanarImage> pis = mf.createMap(rr.getPoints(points.getText().trim().split("\\s+")));
		if (writeFile.isSelected()) {
			MainClass.saveFiles(mapFile.getText(), pis, "png");
		}
		if (display.isSelected()) {
			MainClass.displayFrames(pis, false, JFrame.DISPOSE_ON_CLOSE);
		}
	}

	/** the number in field, -1 when it is empty */
	private static int get(String name, JTextField field) throws InvalidArgException {
		// Text that does not parse becomes -1 and is rejected unless the field is blank. Typing -1
		// itself is also rejected, because it cannot be told apart from a failed parse.
		int i = get(field.getText());
		if (i == -1 && field.getText().trim().length() > 0) {
			throw new InvalidArgException(name, field.getText(), "cannot convert to number");
		}
		return i;
	}
	Preferences prefs = Preferences.userNodeForPackage(MapForm.class);
	private void saveSettings() {
		prefs.putBoolean("circles",circles.isSelected());
		prefs.putBoolean("lines",lines.isSelected());
		prefs.putBoolean("display",display.isSelected());
		prefs.putBoolean("writeFile",writeFile.isSelected());
		prefs.putBoolean("chop",chop.isSelected());
		prefs.putBoolean("scale",scale.isSelected());
		// Numbers that do not parse are stored as -1, which readSettings turns back into an empty
		// field.
		prefs.putInt("margin", get(margin.getText()));
		prefs.putInt("scaleW",get(scaleW.getText()));
		prefs.putInt("scaleH",get(scaleH.getText()));
		prefs.putInt("chopY", get(chopY.getText()));
		prefs.putInt("chopX",get(chopX.getText()));
		prefs.put("mapFile",mapFile.getText());
		prefs.put("mapsRoot",mapsRoot.getText());
		prefs.put("mapsScan",mapsScan.getText());
		prefs.put("placeNames", placeNames.getText());
		prefs.put("postcodes",postcodes.getText());
		prefs.put("points",points.getText());
	}
	private void readSettings() {
		// On first run every checkbox defaults to ticked and every text field to empty.
		circles.setSelected(prefs.getBoolean("circles",true));
		lines.setSelected(prefs.getBoolean("lines",true));
		display.setSelected(prefs.getBoolean("display",true));
		writeFile.setSelected(prefs.getBoolean("writeFile",true));
		chop.setSelected(prefs.getBoolean("chop",true));
		scale.setSelected(prefs.getBoolean("scale",true));
		circles.setSelected(prefs.getBoolean("circles",true));
		margin.setText(get(prefs.getInt("margin", -1)));
		scaleW.setText(get(prefs.getInt("scaleW", -1)));
		scaleH.setText(get(prefs.getInt("scaleH", -1)));
		chopY.setText(get(prefs.getInt("chopY",-1)));
		chopX.setText(get(prefs.getInt("chopX",-1)));
		
		mapFile.setText(prefs.get("mapFile",""));
		mapsRoot.setText(prefs.get("mapsRoot",""));
		mapsScan.setText(prefs.get("mapsScan",""));
		placeNames.setText(prefs.get("placeNames", ""));
		postcodes.setText(prefs.get("postcodes",""));
		points.setText(prefs.get("points",""));
	}
	/**
	 * Parses an integer and returns -1 for anything that fails, including empty text and text with
	 * surrounding spaces.
	 */
	private static int get(String val) {
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	/**
	 * The reverse of get(String): -1 becomes empty text.
	 */
	private static String get(int i) {
		return  i==-1?"":String.valueOf(i);
			
	}
	JCheckBox circles = new JCheckBox();
	JCheckBox lines = new JCheckBox();
	JCheckBox display = new JCheckBox();
	JCheckBox writeFile = new JCheckBox();
	JCheckBox chop = new JCheckBox();
	JCheckBox scale = new JCheckBox();
	JTextField scaleW = new JTextField();
	JTextField scaleH = new JTextField();
	JTextField chopX = new JTextField();
	JTextField chopY = new JTextField();
	JTextField margin = new JTextField();
	
	JTextField mapFile = new JTextField();
	JTextField mapsRoot = new JTextField();
	JTextField mapsScan = new JTextField();
	JTextField placeNames = new JTextField();
	JTextField postcodes = new JTextField();
	JTextField points = new JTextField(20);
	class MapSettingsPanel extends JPanel {
		
		public MapSettingsPanel() {
			setLayout(new FlowLayout());
			JPanel jp0 = new JPanel(new GridLayout(4,2,0,4));
			add(jp0);
			jp0.add(new JLabel("circles:"));
			jp0.add(circles);
			jp0.add(new JLabel("lines:"));
			jp0.add(lines);
			jp0.add(new JLabel("display:"));
			jp0.add(display);
			jp0.add(new JLabel("write map file:"));
			jp0.add(writeFile);
			jp0.add(new JLabel("chop (x, y pixels):"));
			jp0.add(row(chop, chopX, chopY));
			jp0.add(new JLabel("scale (width, height):"));
			jp0.add(row(scale, scaleW, scaleH));
			jp0.add(new JLabel("margin (metres):"));
			jp0.add(margin);
			jp0.add(new JLabel("points:"));
			jp0.add(points);
		}

		/**
		 * A checkbox followed by its two number fields in one grid row.
		 */
		private JPanel row(JCheckBox jcb, JTextField x, JTextField y) {
			JPanel jp = new JPanel(new GridLayout(1, 3, 2, 0));
			jp.add(jcb);
			jp.add(x);
			jp.add(y);
			return jp;
		}
	}
	class FilesPanel extends JPanel {
		
		public FilesPanel() {
			super(new BorderLayout());
			JPanel jp = new JPanel(new GridLayout(5,2,4,4));
			add(jp);
			jp.add(new JLabel("maps root directory:"));
			jp.add(new FileControl(mapsRoot,JFileChooser.DIRECTORIES_ONLY));
			jp.add(new JLabel("scan directory:"));
			jp.add(new FileControl(mapsScan,JFileChooser.DIRECTORIES_ONLY));
			jp.add(new JLabel("place name file:"));
			jp.add(new FileControl(placeNames,JFileChooser.FILES_ONLY));
			jp.add(new JLabel("postcodes file:"));
			jp.add(new FileControl(postcodes,JFileChooser.FILES_ONLY));
			jp.add(new JLabel("map file:"));
			jp.add(new FileControl(mapFile,JFileChooser.FILES_ONLY));
		}
	}
	
	/**
	 * A text field with a "..." button that opens the shared file chooser at the current path and
	 * writes the chosen absolute path back into the field.
	 */
	class FileControl extends JPanel implements ActionListener {

		private final int selectionMode;
		private JTextField jtf;
		public FileControl(JTextField jtf,int selectionMode) {
			super(new BorderLayout(2,0));
			this.selectionMode = selectionMode;
			this.jtf = jtf;
			add(new JScrollPane(jtf));
			JButton jb = new JButton("...");
			add(jb,BorderLayout.EAST);
			jb.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The chooser is shared by every control, so its mode and button text are set again on
			// each open.
			jfc.setApproveButtonText("Select");
			jfc.setFileSelectionMode(selectionMode);
			String text = jtf.getText();
			if (text.length()>0) {
				File f = new File(text);
				jfc.setSelectedFile(f);
			}
			if (JFileChooser.APPROVE_OPTION==jfc.showOpenDialog(FileControl.this)) {
				jtf.setText(jfc.getSelectedFile().getAbsolutePath());
			}
		}		
	}
	/**
	 * One chooser for the whole form, starting in the user's home directory.
	 */
	JFileChooser jfc = new JFileChooser(System.getProperty("user.home"));
}
