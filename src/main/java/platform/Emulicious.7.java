/*
 * Builds three Swing menus that let the user choose MSX system ROM images: BIOSes, the disk ROM
 * and a second disk-ROM slot. Each menu clears and rebuilds its items whenever it is opened, so
 * the entries always show the stored properties and the bundled ROM's checksum at that moment.
 * Picking a file in a JFileChooser loads it into the running machine held in system_2, then stores
 * the chosen folder under "MSXdir" and the absolute path under "MSX" plus the ROM file name.
 * Picking "Internal" removes that key and reloads the bundled image.
 */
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
 * The MSX menu builders below are static. They reach the emulated machine through system_2 and
 * save the user's choices through properties, opening their dialogs over window.
 */
public class Emulicious extends JFrame implements UpdatableApplication
{

    /**
     * Machine currently being emulated. Every MSX menu action casts it to MSX at click time, so
     * those actions throw ClassCastException if a different system is active.
     */
    static EmulatableSystem system_2;

    /**
     * Returns a "BIOSes" menu with no items yet; its listener fills it on each opening. The menu
     * gets a fixed "Load file" submenu that lists a picker per BIOS name, then one submenu per
     * BIOS name offering Internal, Load file and external file choices.
     */
    private static JMenu makeMenuMSXBIOSes()
    {
        JMenu mBIOSes = new JMenu("BIOSes");
        mBIOSes.setMnemonic('b');
        mBIOSes.addMenuListener(new MenuListener()
        {
            // Created once per listener and reused. removeAll below detaches it, and it is added
            // back each time, so it keeps its own listener and the listener is never duplicated.
            JMenu mLoadFile = new JMenu("Load file");
            {
                mLoadFile.setMnemonic('l');
                mLoadFile.addMenuListener(new MenuListener()
                {
                    @Override
                    public void menuSelected(MenuEvent e) 
                    {
                        // This submenu is rebuilt on its own opening, separately from the parent
                        // menu's rebuild.
                        String[] filenames = MSX.getBIOSfilenames();
                        // Clearing first keeps repeated openings from stacking duplicate entries.
                        mLoadFile.removeAll();
                        for (final String s : filenames)
                        {
                            // The label is the text after the last '.', upper-cased, so "a.b.rom"
                            // shows as "ROM". A name without a dot gives lastIndexOf -1, so the
                            // whole name is used. Two names with the same extension get identical
                            // labels.
                            JMenuItem mFilename = new JMenuItem(s.substring(s.lastIndexOf('.') + 1).toUpperCase());
                            mLoadFile.add(mFilename);
                            mFilename.addActionListener(new ActionListener()
                            {
                                @Override
                                public void actionPerformed(ActionEvent e) 
                                {
                                    // The dialog starts in the folder saved under "MSXdir".
                                    // File(String) throws NullPointerException for a null path, so
                                    // that property must already hold a value.
                                    JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                                    // Alternative filter the user can switch to. It accepts
                                    // directories and any file whose name equals one of the BIOS
                                    // file names.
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
                                            // Both checks sit inside the loop, so if
                                            // getBIOSfilenames returns an empty array, even
                                            // directories are rejected.
                                            return false;
                                        }
                                        @Override
                                        public String getDescription()
                                        {
                                            return "MSX Files";
                                        }
                                    });
                                    // This filter becomes the active one, narrowing the view to
                                    // the exact name s for this entry. Directories still pass so
                                    // the user can navigate.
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
                                    // Nothing is loaded or saved unless the dialog is approved.
                                    // The properties are written only after loadBIOS returns, so
                                    // if it throws, no path is remembered.
                                    if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                    {
                                        ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                        // Stores the file's parent folder so the next chooser
                                        // opens there.
                                        properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                        // Key is "MSX" plus the BIOS file name, e.g.
                                        // "MSXbios.rom". The radio items and the Internal action
                                        // read and clear this same key.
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
                // Clearing and re-adding mLoadFile first keeps it as the top entry on every
                // opening.
                mBIOSes.removeAll();
                mBIOSes.add(mLoadFile);         

                String[] filenames = MSX.getBIOSfilenames();
                for (String s : filenames)
                {
                    // A fresh stream is opened for each name, because the MD5 check below reads it
                    // to the end.
                    InputStream is = MSX.getDefaultBIOS();
                    // Submenu title is the text after the last '/' with ".enc" removed, so
                    // "roms/main.rom.enc" becomes "main.rom".
                    JMenu mBIOS = new JMenu(s.substring(s.lastIndexOf('/') + 1).replace(".enc", ""));
                    mBIOSes.add(mBIOS);
                    
                    CheckBoxMenuItem mBIOSInternal = new CheckBoxMenuItem("Internal");
                    mBIOS.add(mBIOSInternal);
                    // The bundled copy counts only if it exists and its MD5 matches the expected
                    // value for s, ignoring case. A mismatch sets is to null. A match, or an
                    // absent stream, re-queries getDefaultBIOS, so the result afterwards is null
                    // exactly when the copy is unusable or still missing.
                    if (is != null && !Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
                    {
                        is = null;
                    }
                    else
                    {
                        is = MSX.getDefaultBIOS();
                    }
                    // Internal is both ticked and enabled only when the bundled image passed the
                    // check; its state ignores any stored file path.
                    mBIOSInternal.setSelected(is != null);
                    mBIOSInternal.setEnabled(is != null);
                    // Clicking Internal forgets the stored file for s and reloads the bundled BIOS
                    // through the no-argument loadBIOS.
                    mBIOSInternal.addActionListener(new ActionListener() 
                    {
                        @Override
                        public void actionPerformed(ActionEvent e) 
                        {
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadBIOS();
                        }
                    });

                    // Separates the Internal choice from the file-based choices.
                    mBIOS.addSeparator();
                    // Uses the MenuItem class from the common package. Listeners are attached once
                    // per external name in the loop below.
                    JMenuItem mLoadFileNew = new MenuItem("Load file");
                    mBIOS.add(mLoadFileNew);
                    // Each pass adds another listener to the same Load file item. One click
                    // therefore runs every listener in turn, each opening a chooser for its own
                    // name ss and storing under "MSX" plus ss.
                    for (final String ss : MSX.getExternalBIOSfilenames())
                    {
                        mLoadFileNew.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                // Same starting folder and precondition as the top-level Load file
                                // chooser.
                                JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                                fc.addChoosableFileFilter(new FileFilter()
                                {
                                    @Override
                                    public boolean accept(File f)
                                    {
                                        for (String fn : MSX.getBIOSfilenames())
                                        {
                                            // The loop variable fn is not compared. The result
                                            // depends only on ss, and the loop only runs once per
                                            // BIOS name, so an empty name list rejects everything.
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
                                // The default view shows only files named exactly ss, plus
                                // directories for navigation.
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
                                // Loads the chosen file into the running MSX. Only after that does
                                // it save the folder and the per-name path.
                                if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                {
                                    ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                    properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                    properties.setProperty("MSX" + ss, fc.getSelectedFile().getAbsolutePath());
                                }
                            }
                        });
                        // The radio item is pre-selected when a path is already stored under "MSX"
                        // plus ss. Its state comes only from that property and is recomputed on
                        // each opening.
                        JRadioButtonMenuItem mBIOSFile = new JRadioButtonMenuItem(ss, properties.getProperty("MSX" + ss) != null);
                        mBIOS.add(mBIOSFile);
                        mBIOSFile.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                // Clicking the radio item reopens a chooser rather than reusing
                                // the stored path directly.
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
                                // Pre-selects the previously stored file, so the dialog opens
                                // focused on the current choice.
                                if (properties.getProperty("MSX" + ss) != null)
                                {
                                    fc.setSelectedFile(new File(properties.getProperty("MSX" + ss)));
                                }
                                // Cancelling leaves both the loaded BIOS and the stored path
                                // unchanged.
                                if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                                {
                                    ((MSX)system_2).loadBIOS(fc.getSelectedFile());
                                    properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                    properties.setProperty("MSX" + ss, fc.getSelectedFile().getAbsolutePath());
                                }
                            }
                        });
                        // Adds one more listener to Internal per external name. A single click
                        // then clears the key for s and every ss key of this submenu before the
                        // next rebuild.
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
        // The menu is returned empty; its items appear only once the listener runs on the first
        // opening.
        return mBIOSes;        
    }

    /**
     * Returns a "Disk ROM" menu that is rebuilt on each opening. It has an Internal checkbox for
     * the bundled disk ROM and a submenu, named after MSX.getDiskROMName, with Load file and a
     * stored-file radio item. Loading goes through loadDiskROM.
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
                // Removes the previous build, including old listeners, before adding fresh items.
                mDiskROM.removeAll();
                
                // Stream for the checksum test; it is re-opened after a match because the test
                // consumes it.
                InputStream is = MSX.getDefaultDiskROM();
                {
                    CheckBoxMenuItem mDiskROMInternal = new CheckBoxMenuItem("Internal");
                    mDiskROM.add(mDiskROMInternal);
                    final String s = MSX.getDiskROMName();
                    // Same rule as for BIOSes: a mismatch against the expected MD5 for the disk
                    // ROM name disables Internal, while a match or absence re-queries the bundled
                    // stream.
                    if (is != null && !Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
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
                            // Clears the stored disk ROM path, then reloads the bundled image with
                            // the no-argument loadDiskROM.
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadDiskROM();
                        }
                    });
                }

                mDiskROM.addSeparator();

                {
                    final String s = MSX.getDiskROMName();
                    // Single submenu titled with the disk ROM name. Unlike BIOSes, there is one
                    // fixed name here, so each item gets exactly one listener.
                    JMenu mBIOS = new JMenu(s);
                    mDiskROM.add(mBIOS);

                    JMenuItem mLoadFileNew = new MenuItem("Load file");
                    mBIOS.add(mLoadFileNew);
                    mLoadFileNew.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // Starts in the shared "MSXdir" folder, so BIOS and disk ROM choices
                            // share one remembered location.
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    // fn is unused; files match only on the disk ROM name s. The
                                    // loop bounds how often the test runs, so an empty BIOS list
                                    // rejects all files.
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
                            // The active filter is restricted to the disk ROM name. Directories
                            // remain visible.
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
                            // On approval, loads through loadDiskROM(File), then stores the folder
                            // and the path under "MSX" plus the disk ROM name.
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROM(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });
                    // Selected when a path is stored for the disk ROM name. Clicking Internal
                    // removes that key, so the next opening shows it unselected.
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
                            // Opens the dialog on the stored file if one exists.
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
        // Like the BIOS menu, it is returned empty and filled on first opening.
        return mDiskROM;        
    }

    /**
     * Returns a "Disk B" menu with the same layout as Disk ROM, but fixed to the file name
     * "1FDinterleaved.rom". Loading and resetting go through loadDiskROMb.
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
                // Clearing on each opening keeps the menu in step with the properties after every
                // change.
                mDiskB.removeAll();
                
                // The Internal check reads the same bundled stream as the Disk ROM menu,
                // getDefaultDiskROM.
                InputStream is = MSX.getDefaultDiskROM();
                {
                    CheckBoxMenuItem mDiskROMInternal = new CheckBoxMenuItem("Internal");
                    mDiskB.add(mDiskROMInternal);
                    final String s = "1FDinterleaved.rom";
                    // That stream's MD5 is compared with the expected value for
                    // "1FDinterleaved.rom", not with the disk ROM name used by the other menu. So
                    // Internal is enabled here only when the bundled disk ROM matches this name's
                    // checksum.
                    if (is != null && !Utils.getMD5fromStream(is).equalsIgnoreCase(MSX.getExpectedMD5(s)))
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
                            // Removes the "MSX1FDinterleaved.rom" key and reloads the bundled
                            // image into the B slot.
                            properties.remove("MSX" + s);
                            ((MSX)system_2).loadDiskROMb();
                        }
                    });
                }

                mDiskB.addSeparator();

                {
                    // Same literal as above. The two blocks each declare their own s, so both must
                    // be edited together.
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
                            // Shares "MSXdir" with the other MSX menus.
                            JFileChooser fc = new JFileChooser(new File(properties.getProperty("MSXdir")));
                            fc.addChoosableFileFilter(new FileFilter()
                            {
                                @Override
                                public boolean accept(File f)
                                {
                                    // Filters on the fixed name only; the BIOS name list just sets
                                    // the number of loop passes.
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
                            // On approval, loads into the B slot first, then stores the folder and
                            // the path under "MSXdir" and "MSX1FDinterleaved.rom".
                            if (fc.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
                            {
                                ((MSX)system_2).loadDiskROMb(fc.getSelectedFile());
                                properties.setProperty("MSXdir", fc.getSelectedFile().getParent());
                                properties.setProperty("MSX" + s, fc.getSelectedFile().getAbsolutePath());
                            }
                        }
                    });
                    // Pre-selected when a path is stored under "MSX1FDinterleaved.rom".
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
                            // Opens the dialog on the remembered B-slot file when one is stored.
                            if (properties.getProperty("MSX" + s) != null)
                            {
                                fc.setSelectedFile(new File(properties.getProperty("MSX" + s)));
                            }
                            // Cancelling leaves the B slot and its stored path as they were.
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
        // Filled on each opening by the listener above.
        return mDiskB;        
    }

}
