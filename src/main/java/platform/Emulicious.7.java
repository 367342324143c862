package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.RecentFilesList;
import common.UpdatableApplication;
import common.Utils;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;

import platform.debugger.DAPDebugger;
import platform.viewers.PaletteViewer;
import platform.viewers.SoundViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.VideoViewer;
import system.EmulatableSystem;
import system.MSX;

/**
 * Main application window. Its state is static and shared by all menus: the current system, the
 * properties and the recent-file lists.
 */
public class Emulicious extends JFrame implements UpdatableApplication
{
    /**
     * A null value means no ROM is loaded; the reload dialogs are only shown when it is non-null.
     * The BIOS and disk ROM handlers cast it to MSX without checking, so those menus must only be
     * used while an MSX system is running. Otherwise the cast or the call fails.
     */
    static EmulatableSystem system_2;
    static Emulicious window;
    public static final MemoryEditorModel memoryEditorModel;
  
    /**
     * Recent-file lists that the matching file choosers below append to after a successful pick.
     */
    final static RecentFilesList recentMasterEverdriveOSfiles;
    final static RecentFilesList recentMasterEverdriveFontFiles;
    final static RecentFilesList recentMasterSystemBIOSfiles;
    final static RecentFilesList recentGameGearBIOSfiles;
    final static RecentFilesList recentXTerminatorOSfiles;     
    final static Properties properties;

    // Viewers    
    private static MenuItem menuItemDebugger;
    private static MenuItem menuItemMemory;
    
    private static MenuItem menuItemTilemap;
    private static MenuItem menuItemTile;
    private static MenuItem menuItemSprite;
    private static MenuItem menuItemPalette;
    private static MenuItem menuItemMemoryTracer;
    private static MenuItem menuItemSoundViewer;

    /**
     * The constant names are persisted under "System" and read back with valueOf, so renaming a
     * constant makes older stored settings unreadable. The menu labels are also derived from these
     * names.
     */
    private enum EmulationSystem
    {
        AUTOMATIC,
        GAME_BOY,
        GAME_BOY_COLOR,
        MASTER_SYSTEM,
        GAME_GEAR,
        MSX,
    }

    private static JMenu makeMenuMSXTiming()
    {
        JMenu mTiming = new JMenu("Timing");
        mTiming.setMnemonic('t');
        JRadioButtonMenuItem mTimingNTSC = new JRadioButtonMenuItem("NTSC (60 Hz)", !Boolean.parseBoolean(properties.getProperty("MSXPAL")));
        mTimingNTSC.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // Starting from NO_OPTION means that with no ROM loaded the setting is stored
                // without asking and nothing is reloaded. Cancel leaves the setting untouched. No
                // stores it without reloading. Closing the dialog returns CLOSED_OPTION, which
                // also takes the No path.
                int r = JOptionPane.NO_OPTION;
                if (system_2 != null)
                {
                    r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }        
                if (r != JOptionPane.CANCEL_OPTION)
                {
                    // NTSC is stored as the absence of MSXPAL. Boolean.parseBoolean returns false
                    // for null, so a missing key reads as NTSC.
                    properties.remove("MSXPAL");
                    if (r == JOptionPane.YES_OPTION)
                    {
                        reloadROM();
                    }
                }
            }
        });
        mTiming.add(mTimingNTSC);
        // Starts as the inverse of the NTSC item so exactly one of the two is selected.
        JRadioButtonMenuItem mTimingPAL = new JRadioButtonMenuItem("PAL (50 Hz)", !mTimingNTSC.isSelected());
        mTimingPAL.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                int r = JOptionPane.NO_OPTION;
                if (system_2 != null)
                {
                    r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }        
                if (r != JOptionPane.CANCEL_OPTION)
                {
                    properties.setProperty("MSXPAL", "true");
                    if (r == JOptionPane.YES_OPTION)
                    {
                        reloadROM();
                    }
                }
            }
        });
        mTiming.add(mTimingPAL);
        
        mTiming.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e) 
            {
                // The two items share no ButtonGroup, so their selection is re-derived from MSXPAL
                // every time the menu opens rather than kept in the items.
                mTimingPAL.setSelected(Boolean.parseBoolean(properties.getProperty("MSXPAL")));
                mTimingNTSC.setSelected(!mTimingPAL.isSelected());
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }        
        });
        
        return mTiming;        
    }
    
    /**
     * Builds the MSX BIOSes menu. It is rebuilt from scratch on every open and offers a built-in
     * "Internal" BIOS or a user file for each BIOS name.
     */
    private static JMenu makeMenuMSXBIOSes()
    {
        JMenu mBIOSes = new JMenu("BIOSes");
        mBIOSes.setMnemonic('b');
        mBIOSes.addMenuListener(new MenuListener()
        {
            // This menu is created once per BIOSes menu and re-added on every rebuild. Its own
            // listener regenerates its entries from getBIOSfilenames each time it opens.
            JMenu mLoadFile = new JMenu("Load file");
            {
                mLoadFile.setMnemonic('l');
                mLoadFile.addMenuListener(new MenuListener()
                {
                    @Override
                    public void menuSelected(MenuEvent e) 
                    {
                        String[] filenames = MSX.getBIOSfilenames();
                        // Entries are rebuilt on every open; clearing first keeps them from piling
                        // up.
                        mLoadFile.removeAll();
                        for (final String s : filenames)
                        {
                            // The label is the part after the last '.', uppercased, e.g. "x.abc"
                            // gives "ABC". A name without a '.' gives lastIndexOf -1, so the whole
                            // name is uppercased.
                            JMenuItem mFilename = new JMenuItem(s.substring(s.lastIndexOf('.') + 1).toUpperCase());
                            mLoadFile.add(mFilename);
                            mFilename.addActionListener(new ActionListener()
                            {
                                @Override
                                public void actionPerformed(ActionEvent e) 
                                {
                                    // The chooser starts in the directory stored under MSXdir. new
                                    // File throws on a null path, so that key must be set before
                                    // this runs.
                                    JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                                    fc.addChoosableFileFilter(new FileFilter()
                                    {
                                        @Override
                                        public boolean accept(File f)
                                        {
                                            for (String fn : MSX.getBIOSfilenames())
                                            {
                                                if (f.getName().equals(fn)) { return true; }
                                                if (f.isDirectory()) { return true; }
                                            }
                                            return false;
                                        }
                                        @Override
                                        public String getDescription()
                                        {
                                            return "MSX Files";
                                        }
                                    });
                                    // Set after the choosable filter so this one is active. It
                                    // shows only files whose name equals s exactly,
                                    // case-sensitively, plus directories so the user can still
                                    // navigate.
                                    fc.setFileFilter(new FileFilter()
                                    {
                                        @Override
                                        public boolean accept(File f)
                                        {
                                            if (f.getName().equals(s)) { return true; }
                                            if (f.isDirectory()) { return true; }
                                            return false;
                                        }
                                        @Override
                                        public String getDescription()
                                        {
                                            return "MSX Files";
                                        }
                                    });
                                    // The BIOS is loaded before anything is remembered, so if
                                    // loadBIOS throws, neither the directory nor the path is
                                    // stored.
                                    if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                    {
                                        ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                        properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                        // The key is "MSX" followed by the full string from
                                        // getBIOSfilenames. The Internal item at 243 removes the
                                        // same key, which switches back to the built-in BIOS.
                                        properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                                    }
                                }
                            });
                        }
                    }
                    @Override public void menuDeselected(MenuEvent e) { }
                    @Override public void menuCanceled(MenuEvent e) { }
                });                
            }
            @Override
            public void menuSelected(MenuEvent e) 
            {
                // The whole menu is rebuilt on each open so the items reflect the current
                // properties and the BIOSes available right now.
                mBIOSes.removeAll();
                mBIOSes.add(mLoadFile);         

                InputStream is = MSX.getDefaultBIOS();
                String[] filenames = MSX.getBIOSfilenames();
                for (String s : filenames)
                {
                    // The label strips everything up to the last '/' and every ".enc", e.g.
                    // "dir/name.rom.enc" becomes "name.rom".
                    JMenu mBIOS = new JMenu(s.substring(s.lastIndexOf('/') + 1).replace(".enc", ""));
                    mBIOSes.add(mBIOS);
                    
                    CheckBoxMenuItem mBIOSInternal = new CheckBoxMenuItem("Internal");
                    mBIOS.add(mBIOSInternal);
                    if (is != null && Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
                    {
                        is = null;
                    }
                    else
                    {
                        is = MSX.getDefaultBIOS();
                    }
                    // The Internal item is both checked and enabled only when is is non-null after
                    // the checksum step, so it cannot be toggled off directly.
                    mBIOSInternal.setSelected(is != null);
                    mBIOSInternal.setEnabled(is != null);
                    mBIOSInternal.addActionListener(new ActionListener() 
                    {
                        @Override
                        public void actionPerformed(ActionEvent e) 
                        {
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadBIOS();
                        }
                    });

                    mBIOS.addSeparator();
                    JMenuItem mLoadFileNew = new MenuItem("Load file");
                    mBIOS.add(mLoadFileNew);
                    for (final String ss : MSX.getExternalBIOSfilenames())
                    {
                        mLoadFileNew.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                                fc.addChoosableFileFilter(new FileFilter()
                                {
                                    @Override
                                    public boolean accept(File f)
                                    {
                                        for (String fn : MSX.getBIOSfilenames())
                                        {
                                            if (f.getName().equals(ss)) { return true; }
                                            if (f.isDirectory()) { return true; }
                                        }
                                        return false;
                                    }
                                    @Override
                                    public String getDescription()
                                    {
                                        return "MSX Files";
                                    }
                                });
                                fc.setFileFilter(new FileFilter()
                                {
                                    @Override
                                    public boolean accept(File f)
                                    {
                                        if (f.getName().equals(ss)) { return true; }
                                        if (f.isDirectory()) { return true; }
                                        return false;
                                    }
                                    @Override
                                    public String getDescription()
                                    {
                                        return "MSX Files";
                                    }
                                });
                                if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                {
                                    ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                    properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                    properties.setProperty("MSX" + ss, fc.getSelectedFile().getAbsolutePath());
                                }
                            }
                        });
                        // Checked when a path is stored under "MSX" + ss. The item belongs to no
                        // ButtonGroup, so its state comes only from that key when the menu is
                        // rebuilt.
                        JRadioButtonMenuItem mBIOSFile = new JRadioButtonMenuItem(ss, properties.getProperty("MSX" + ss) != null);
                        mBIOS.add(mBIOSFile);
                        mBIOSFile.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                                fc.addChoosableFileFilter(new FileFilter()
                                {
                                    @Override
                                    public boolean accept(File f)
                                    {
                                        for (String fn : MSX.getBIOSfilenames())
                                        {
                                            if (f.getName().equals(ss)) { return true; }
                                            if (f.isDirectory()) { return true; }
                                        }
                                        return false;
                                    }
                                    @Override
                                    public String getDescription()
                                    {
                                        return "MSX Files";
                                    }
                                });
                                // Opens the chooser on the previously stored file when there is
                                // one.
                                if (properties.getProperty("MSX" + ss) != null)
                                {
                                    fc.setSelectedFile(new File(properties.getProperty("MSX" + ss)));
                                }
                                if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                {
                                    ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                    properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                    properties.setProperty("MSX" + ss, fc.getSelectedFile().getAbsolutePath());
                                }
                            }
                        });
                        // Choosing Internal also clears each external file key, so none of the
                        // radio items is checked after the next rebuild.
                        mBIOSInternal.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                properties.remove("MSX" + ss);
                            }
                        });
                    }
                }
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        return mBIOSes;        
    }
    /**
     * Builds the Disk ROM menu. It follows the same pattern as the BIOS menu but keys on "MSX" +
     * getDiskROMName() and loads through loadDiskROM.
     */
    private static JMenu makeMenuMSXdiskROM()
    {
        JMenu mDiskROM = new JMenu("Disk ROM");
        mDiskROM.setMnemonic('d');
        mDiskROM.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent arg0) 
            {
                // Rebuilt on every open so the Internal and file items reflect current properties.
                mDiskROM.removeAll();
                
                InputStream is = MSX.getDefaultDiskROM();
                {
                    CheckBoxMenuItem mDiskROMInternal = new CheckBoxMenuItem("Internal");
                    mDiskROM.add(mDiskROMInternal);
                    final String s = MSX.getDiskROMName();
                    if (is != null && Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
                    {
                        is = null;
                    }
                    else
                    {
                        is = MSX.getDefaultDiskROM();
                    }
                    mDiskROMInternal.setSelected(is != null);
                    // Enabled only when is is still non-null after the checksum step; the same
                    // value drives the checked state.
                    mDiskROMInternal.setEnabled(is != null);
                    mDiskROMInternal.addActionListener(new ActionListener() 
                    {
                        @Override
                        public void actionPerformed(ActionEvent e) 
                        {
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadDiskROM();
                        }
                    });
                }

                mDiskROM.addSeparator();

                {
                    final String s = MSX.getDiskROMName();
                    JMenu mBIOS = new JMenu(s);
                    mDiskROM.add(mBIOS);

                    JMenuItem mLoadFileNew = new MenuItem("Load file");
                    mBIOS.add(mLoadFileNew);
                    mLoadFileNew.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    for (String fn : MSX.getBIOSfilenames())
                                    {
                                        if (f.getName().equals(s)) { return true; }
                                        if (f.isDirectory()) { return true; }
                                    }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            fc.setFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    if (f.getName().equals(s)) { return true; }
                                    if (f.isDirectory()) { return true; }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROM(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });
                    // Checked when a custom disk ROM path is stored under "MSX" + s.
                    JRadioButtonMenuItem mBIOSFile = new JRadioButtonMenuItem(s, properties.getProperty("MSX" + s) != null);
                    mBIOS.add(mBIOSFile);
                    mBIOSFile.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    for (String fn : MSX.getBIOSfilenames())
                                    {
                                        if (f.getName().equals(s)) { return true; }
                                        if (f.isDirectory()) { return true; }
                                    }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            // Opens the chooser on the stored disk ROM file if there is one.
                            if (properties.getProperty("MSX" + s) != null)
                            {
                                fc.setSelectedFile(new File(properties.getProperty("MSX" + s)));
                            }
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROM(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });                    
                }
            }
            @Override public void menuDeselected(MenuEvent arg0) { }
            @Override public void menuCanceled(MenuEvent arg0) { }
        });
        return mDiskROM;        
    }
    /**
     * Builds the Disk B menu. It has the same layout as Disk ROM, but the file name is fixed,
     * loading goes through loadDiskROMb, and the key is "MSX1FDinterleaved.rom".
     */
    private static JMenu makeMenuMSXdiskB()
    {
        JMenu mDiskB = new JMenu("Disk B");
        mDiskB.setMnemonic('b');
        mDiskB.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent arg0) 
            {
                mDiskB.removeAll();
                
                InputStream is = MSX.getDefaultDiskROM();
                {
                    CheckBoxMenuItem mDiskROMInternal = new CheckBoxMenuItem("Internal");
                    mDiskB.add(mDiskROMInternal);
                    // Also used for the checksum lookup and as the property key suffix, so it must
                    // match the name the Load file items store under.
                    final String s = "1FDinterleaved.rom";
                    if (is != null && Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
                    {
                        is = null;
                    }
                    else
                    {
                        is = MSX.getDefaultDiskROM();
                    }
                    mDiskROMInternal.setSelected(is != null);
                    mDiskROMInternal.setEnabled(is != null);
                    mDiskROMInternal.addActionListener(new ActionListener() 
                    {
                        @Override
                        public void actionPerformed(ActionEvent e) 
                        {
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadDiskROMb();
                        }
                    });
                }

                mDiskB.addSeparator();

                {
                    final String s = "1FDinterleaved.rom";
                    JMenu mBIOS = new JMenu(s);
                    mDiskB.add(mBIOS);

                    JMenuItem mLoadFileNew = new MenuItem("Load file");
                    mBIOS.add(mLoadFileNew);
                    mLoadFileNew.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    for (String fn : MSX.getBIOSfilenames())
                                    {
                                        if (f.getName().equals(s)) { return true; }
                                        if (f.isDirectory()) { return true; }
                                    }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            fc.setFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    // Only a file named exactly this string, case-sensitively, or
                                    // a directory passes this filter.
                                    if (f.getName().equals(s)) { return true; }
                                    if (f.isDirectory()) { return true; }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROMb(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });
                    JRadioButtonMenuItem mBIOSFile = new JRadioButtonMenuItem(s, properties.getProperty("MSX" + s) != null);
                    mBIOS.add(mBIOSFile);
                    mBIOSFile.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    for (String fn : MSX.getBIOSfilenames())
                                    {
                                        if (f.getName().equals(s)) { return true; }
                                        if (f.isDirectory()) { return true; }
                                    }
                                    return false;
                                }
                                @Override
                                public String getDescription()
                                {
                                    return "MSX Files";
                                }
                            });
                            if (properties.getProperty("MSX" + s) != null)
                            {
                                fc.setSelectedFile(new File(properties.getProperty("MSX" + s)));
                            }
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROMb(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });                    
                }
            }
            @Override public void menuDeselected(MenuEvent arg0) { }
            @Override public void menuCanceled(MenuEvent arg0) { }
        });
        return mDiskB;        
    }
    /**
     * Builds the System menu with one radio item per EmulationSystem constant; they share a
     * ButtonGroup so only one is selected.
     */
    private static JMenu makeMenuSystem()
    {        
        JMenu mSystem = new JMenu("System");
        mSystem.setMnemonic('y');
        ButtonGroup bgSystem = new ButtonGroup();
        for (final EmulationSystem c : EmulationSystem.values())
        {            
            // Builds a display label from the constant name, e.g. GAME_BOY_COLOR becomes
            // "Game_boy_color", and the loop below turns it into "Game Boy Color". MSX is
            // special-cased because it would otherwise come out as "Msx".
            String s = c == EmulationSystem.MSX ? "MSX" : c.name().charAt(0) + c.name().toLowerCase().substring(1);
            // Some basic underscore handling for prettyfing the System name
            for (int j=s.indexOf('_');j>0;j=s.indexOf('_'))
            {
                final String s1 = s.substring(0, j);
                final String s2 = s.substring(j+1);
                s = s1 + ' ' + Character.toUpperCase(s2.charAt(0)) + s2.substring(1);
            }

            // The stored "System" value must be exactly one of this enum's constant names, because
            // valueOf throws on anything else, null included. Item 667 writes it with c + "",
            // which yields that name, since the enum does not override toString.
            JRadioButtonMenuItem mItem = new JRadioButtonMenuItem(s, EmulationSystem.valueOf(properties.getProperty("System")) == c);
            mSystem.add(mItem);
            bgSystem.add(mItem);
            mItem.addActionListener(new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int r = JOptionPane.NO_OPTION;
                    if (system_2 != null)
                    {
                        r = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }        
                    if (r != JOptionPane.CANCEL_OPTION)
                    {
                        if (c == EmulationSystem.AUTOMATIC)
                        {
                            // Automatic is stored as the absence of the key rather than as the
                            // name AUTOMATIC.
                            properties.remove("System");
                        }
                        else
                        {
                            properties.setProperty("System", c + "");
                        }
                        if (r == JOptionPane.YES_OPTION)
                        {
                            reloadROM();
                        }
                    }
                }
            });
        }
        return mSystem;	        
    }
    /**
     * Builds the Tools menu. Its items are kept in static fields so the menu listener below can
     * enable and disable them.
     */
    private static JMenu makeMenuTools()
    {
        JMenu mTools = new JMenu("Tools");
        mTools.setMnemonic('t');
                
        menuItemDebugger = new MenuItem("Debugger", 100);
        mTools.add(menuItemDebugger);        
        // setAction takes the item's text from the action, so the current label is passed as the
        // action name to keep it.
        menuItemDebugger.setAction(new AbstractAction(menuItemDebugger.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openDebugger(false);
            }
        });
        menuItemMemory = new MenuItem("Memory Editor", 109);
        mTools.add(menuItemMemory);
        menuItemMemory.setAction(new AbstractAction(menuItemMemory.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Same condition as the enabled state computed at 833. The action checks it again
                // because the item is re-enabled whenever the menu closes.
                if (system_2 != null && !isFullscreen())
                {
                    MemoryEditor.open(window, Emulicious.memoryEditorModel, false);
                }
            }
        });

        menuItemTilemap = new MenuItem("Tilemap Viewer", 97);
        mTools.add(menuItemTilemap);
        menuItemTilemap.setAction(new AbstractAction(menuItemTilemap.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenTilemapViewer())
                {                    
                    TilemapViewer.open(window, false);
                }
            }
        });        
        menuItemTile = new MenuItem("Tile Viewer", 116);
        mTools.add(menuItemTile);
        menuItemTile.setAction(new AbstractAction(menuItemTile.getText())
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenTileViewer())
                {                    
                    TileViewer.open(window, false);
                }
            }
        });        
        menuItemSprite = new MenuItem("Sprite Viewer", 115);
        mTools.add(menuItemSprite);
        menuItemSprite.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenSpriteViewer())
                {                    
                    SpriteViewer.open(window, false);
                }
            }
        });

        menuItemPalette = new MenuItem("Palette Viewer", 112);
        mTools.add(menuItemPalette);
        menuItemPalette.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (canOpenPaletteViewer())
                {
                    PaletteViewer.open(window, false);
                }
            }
        });
        menuItemMemoryTracer = new MenuItem("Memory Tracer", 99);
        mTools.add(menuItemMemoryTracer);
        menuItemMemoryTracer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                openMemoryTracer();
            }
        });
        menuItemSoundViewer = new MenuItem("Sound Viewer", 111);
        mTools.add(menuItemSoundViewer);
        menuItemSoundViewer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                SoundViewer.open(window, false);
            }
        });
        
        mTools.addSeparator();
        mTools.add(makeMenuRemoteDebugging());
        mTools.addSeparator();        
        final CheckBoxMenuItem mCombineVideoViewers = new CheckBoxMenuItem("Combine Video Viewers");
        mTools.add(mCombineVideoViewers);
        mCombineVideoViewers.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // When any of the four video viewers is open they are merged right away. Otherwise
                // only the preference is stored, for when they are opened later.
                if (mCombineVideoViewers.isSelected())
                {
                    if (PaletteViewer.isOpen() || TileViewer.isOpen() || TilemapViewer.isOpen() || SpriteViewer.isOpen())
                    {
                        VideoViewer.open(window, false);
                    }
                    else
                    {
                        properties.setProperty("CombineVideoViewers", "true");
                    }
                }
                else
                {
                    // Unchecking always splits, whether or not a combined viewer is open.
                    VideoViewer.split(window);
                }
            }
        });
        final CheckBoxMenuItem mReopenTools = new CheckBoxMenuItem("Reopen Tools");
        mTools.add(mReopenTools);
        mReopenTools.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                // Only the false state is written. Checking removes the key, so reading falls back
                // to whatever Properties returns for a missing key.
                if (mReopenTools.isSelected())
                {
                    Emulicious.properties.remove("ReopenTools");
                }
                else
                {
                    Emulicious.properties.setProperty("ReopenTools", "false");
                }
            }
        });
        
        mTools.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                // Enabled states are worked out only while the menu is open, from the current
                // system and window state.
                menuItemDebugger.setEnabled(canOpenDebugger());
                menuItemMemory.setEnabled(system_2 != null && !isFullscreen());

                menuItemTilemap.setEnabled(canOpenTilemapViewer());
                menuItemTile.setEnabled(canOpenTileViewer());
                menuItemSprite.setEnabled(canOpenSpriteViewer());
                menuItemPalette.setEnabled(canOpenPaletteViewer());
                menuItemMemoryTracer.setEnabled(canOpenMemoryTracer());
                menuItemSoundViewer.setEnabled(canOpenSoundViewer());
                // Both check boxes are re-read from properties on each open instead of keeping
                // their own state.
                mCombineVideoViewers.setSelected(Boolean.parseBoolean(properties.getProperty("CombineVideoViewers")));
                mReopenTools.setSelected(Boolean.parseBoolean(properties.getProperty("ReopenTools")));
            }
            @Override
            public void menuDeselected(MenuEvent e)
            {
                // Everything is re-enabled when the menu closes. Tilemap, Tile, Sprite, Palette
                // and Memory Editor each recheck their condition before opening.
                menuItemDebugger.setEnabled(true);
                menuItemMemory.setEnabled(true);
                menuItemTilemap.setEnabled(true);
                menuItemTile.setEnabled(true);
                menuItemSprite.setEnabled(true);
                menuItemPalette.setEnabled(true);
                menuItemMemoryTracer.setEnabled(true);
                menuItemSoundViewer.setEnabled(true);
            }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        
        return mTools;
    }
    /**
     * Builds the Remote Debugging submenu. The Enabled check box mirrors "RemoteDebuggingEnabled",
     * and a browser item is added only when BROWSE is supported.
     */
    private static JMenu makeMenuRemoteDebugging()
    {
        JMenu mRemoteDebugging = new JMenu("Remote Debugging");
        mRemoteDebugging.setMnemonic('d');
        
        final CheckBoxMenuItem mRemoteDebuggingEnabled = new CheckBoxMenuItem("Enabled", Boolean.parseBoolean(properties.getProperty("RemoteDebuggingEnabled")));
        mRemoteDebugging.add(mRemoteDebuggingEnabled);
        mRemoteDebuggingEnabled.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Checking starts the debugger on the configured port; unchecking disposes it.
                if (mRemoteDebuggingEnabled.isSelected())
                {
                    try
                    {
                        enableRemoteDebugging();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }                    
                }
                else
                {
                    DAPDebugger.dispose();
                }
                
                // The check box state is written after the attempt, so it is stored as true even
                // if enableRemoteDebugging threw.
                properties.put("RemoteDebuggingEnabled", Boolean.toString(mRemoteDebuggingEnabled.isSelected()));
            }
        });        

        Desktop desktop = Desktop.getDesktop();        
        if (desktop.isSupported(Desktop.Action.BROWSE))
        {
            MenuItem mShowVSCodeExtension = new MenuItem("Show VS Code Extension");
            mRemoteDebugging.add(mShowVSCodeExtension);        
            mShowVSCodeExtension.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try 
                    {
                        desktop.browse(new URL("https://marketplace.visualstudio.com/items?itemName=example-publisher.example-debugger").toURI());
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }                    
                }
            });
        }
        
        mRemoteDebugging.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                // Re-read on each open so the check box follows the stored setting.
                mRemoteDebuggingEnabled.setSelected(Boolean.parseBoolean(Emulicious.properties.getProperty("RemoteDebuggingEnabled")));
            }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        
        return mRemoteDebugging;
    }
    
    /**
     * Starts the debugger on the port stored under "RemoteDebuggingPort"; an IOException from
     * creating it reaches the caller.
     */
    static void enableRemoteDebugging() throws IOException
    {
        DAPDebugger.create(properties.getInt("RemoteDebuggingPort"));
    }
    
    /**
     * Builds the Help menu. Browser and mail items are added only when Desktop and the matching
     * action are supported. Configure Updates is always present.
     */
    private static JMenu makeMenuHelp()
    {
        JMenu mHelp = new JMenu("Help");
        mHelp.setMnemonic('h');
        if (Desktop.isDesktopSupported())
        {
            final Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE))
            {
                {
                    final MenuItem item = new MenuItem("Visit Homepage", 104);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://www.emulator-home.example").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
                {
                    final MenuItem item = new MenuItem("Chat with the community", 99);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://discord.gg/INVITE").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
                {
                    final MenuItem item = new MenuItem("Contact The Author", 99);
                    mHelp.add(item);
                    item.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            try 
                            {
                                desktop.browse(new URL("https://emulator-home.example/contact").toURI());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }                                                
                        }
                    });                
                }
            }
            if (desktop.isSupported(Desktop.Action.MAIL))
            {
                final MenuItem item = new MenuItem("Report A Bug", 114);
                mHelp.add(item);
                item.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The body is split into lines with a bare newline.
                        String N = "\n";
                        try 
                        {
                            // The three-argument URI constructor percent-encodes characters that
                            // are not legal in a URI, so the spaces and newlines in the body
                            // become %20 and %0A.
                            desktop.mail(new URI("mailto", "bugs@emulator-home.example?BODY=" +
                                    "Operating System(choose one, delete others): Windows/Linux/Mac OS(X)" + N + 
                                    "Emulated System(choose one, delete others): Game Boy/Master System" + N + 
                                    "Game the bug occurred with:" + N +
                                    "Bug description:", null));
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }                                                
                    }
                });                
            }
        }
        {
            final MenuItem item = new MenuItem("Configure Updates...", 117);
            mHelp.add(item);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The dialog starts from the current "Update" value. Its result is read right
                    // after construction, which relies on the dialog blocking until the user
                    // closes it.
                    CheckUpdatesDialog choose = new CheckUpdatesDialog(window, window, Emulicious.properties.getInt("Update"));
                    Emulicious.properties.setProperty("Update", Integer.toString(choose.getResult()));
                }
            });
        }
        return mHelp;
    }

    /**
     * Lets the user pick a Master System BIOS. On approval it stores the path, the directory and a
     * recent-file entry, in that order. Nothing changes on cancel.
     */
    static void showMasterSystemBIOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterSystemBIOSdir")));
        // Only the extension filter is offered, with no all-files choice.
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Master System BIOSes (*.sms)"; 
            }
            @Override
            public boolean accept(File f)
            {
                // The match is case-insensitive through toLowerCase, e.g. "BIOS.SMS" passes.
                // Directories pass so the user can navigate.
                if (!f.getName().toLowerCase().endsWith(".sms")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterSystemBIOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterSystemBIOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterSystemBIOSfiles.add(fc.getSelectedFile());
        }
    }
    /**
     * Same flow as the Master System chooser, for Master Everdrive OS files.
     */
    static void showMasterEverdriveOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterEverdriveOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Master Everdrive OSes (*.sms;*.mso)"; 
            }
            @Override
            public boolean accept(File f)
            {
                // Accepts .sms or .mso in any letter case, plus directories.
                if (!f.getName().toLowerCase().endsWith(".sms")) 
                {
                    if (!f.getName().toLowerCase().endsWith(".mso"))
                    {
                        if (!f.isDirectory())
                        {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterEverdriveOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterEverdriveOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterEverdriveOSfiles.add(fc.getSelectedFile());
        }
    }
    /**
     * Same flow as the BIOS choosers, for Master Everdrive font files with a .bin extension.
     */
    static void showMasterEverdriveFontFileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("MasterEverdriveFontDir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "1 bpp fonts (*.bin)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".bin")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("MasterEverdriveFont", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("MasterEverdriveFontDir", fc.getSelectedFile().getParent());
            Emulicious.recentMasterEverdriveFontFiles.add(fc.getSelectedFile());
        }
    }
    /**
     * Same flow as the Master System chooser, for Game Gear BIOS files with a .gg extension.
     */
    static void showGameGearBIOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("GameGearBIOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "Game Gear BIOSes (*.gg)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".gg")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("GameGearBIOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("GameGearBIOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentGameGearBIOSfiles.add(fc.getSelectedFile());
        }
    }
    /**
     * Same flow again, for X-Terminator OS files. It uses the .gg extension like the Game Gear
     * chooser but keeps its own directory and recent list.
     */
    static void showXTerminatorOSfileChooser(Component component)
    {
        JFileChooser fc = new JFileChooser(new File(Emulicious.properties.getProperty("XTerminatorOSdir")));
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public String getDescription()
            {
                return "X-Terminator OSes (*.gg)"; 
            }
            @Override
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(".gg")) 
                {
                    if (!f.isDirectory())
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        if (fc.showOpenDialog(component) == JFileChooser.APPROVE_OPTION)
        {
            Emulicious.properties.setProperty("XTerminatorOS", fc.getSelectedFile().getAbsolutePath());
            Emulicious.properties.setProperty("XTerminatorOSdir", fc.getSelectedFile().getParent());
            Emulicious.recentXTerminatorOSfiles.add(fc.getSelectedFile());
        }
    }
}
