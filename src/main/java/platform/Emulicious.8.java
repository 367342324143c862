package platform;
import common.FileChooser;
import common.Properties;
import common.RecentFilesList;
import common.UpdatableApplication;
import components.input.KeyInputProvider;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import patching.IPS;

import replay.Bk2ReplayData;
import replay.InputLog;
import replay.MSXInputLog;
import replay.MSXReplayKeyboard;
import replay.ParseException;
import replay.ParseExceptionHandler;
import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/**
 * Main window. Its state is held in static fields shared by all static helpers, so only one
 * emulator window is expected per process.
 */
public class Emulicious extends JFrame implements UpdatableApplication {
    /**
     * Parallel to MASTER_SYSTEM_ERROR_MESSAGES: entry i of each describes the same error
     * breakpoint, so both arrays must keep the same order and length.
     */
    private static final String[] MASTER_SYSTEM_ERROR_LABELS = { "Break on invalid VDP access", "Break on access to mirror RAM", "Break on illegal memory setup" };
    private static final String[] MASTER_SYSTEM_ERROR_MESSAGES = { "Error Breakpoint Hit: Accessing the VDP too fast", "Error Breakpoint Hit: Accessing mirror RAM", "Error Breakpoint Hit: Illegal memory setup" };

    private static final String[] GAME_BOY_ERROR_LABELS;
    private static final String[] GAME_BOY_ERROR_MESSAGES;

    private static final Pattern PATTERN_SMS_SAVESTATE;
    private static final Pattern PATTERN_GB_SAVESTATE;

    private static KeyInputProvider keyInputProvider;
    private static String path;
    private static Bk2ReplayData replayData;
    static Emulicious window;

    static final RecentFilesList recentGameBoyBootROMfiles;
    static final RecentFilesList recentGameBoyColorBootROMfiles;
    static final RecentFilesList recentMSXBIOSfiles;
    static final RecentFilesList recentMSXdiskROMfiles;
    static final RecentFilesList recentMSXdiskBfiles;

    static final Properties properties;

    private static Thread runnerThread;

    static void showGameBoyBootROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("GameBoyBootROMdir")));
        
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Boy Boot ROMs (*.bin;*.gb)";
            }

            public boolean accept(File f) {
                // Directories must pass so the user can browse into them. Extensions are compared
                // in lower case, so ".GB" matches too.
                if (f.getName().toLowerCase().endsWith(".bin") || f.getName().toLowerCase().endsWith(".gb") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Saves both the full path and its parent directory, so the next dialog opens where this
        // file was found. A file is added to the recent list only on approval; cancelling changes
        // nothing. The other boot ROM and BIOS choosers follow the same rule.
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("GameBoyBootROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("GameBoyBootROMdir", fileChooser.getSelectedFile().getParent());
            recentGameBoyBootROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showGameBoyColorBootROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("GameBoyColorBootROMdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Boy Color Boot ROMs (*.bin;*.gbc)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".bin") || f.getName().toLowerCase().endsWith(".gbc") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("GameBoyColorBootROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("GameBoyColorBootROMdir", fileChooser.getSelectedFile().getParent());
            recentGameBoyColorBootROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showMSXBIOSfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXBIOSdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX BIOSes (*.rom)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".rom") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXBIOS", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("MSXBIOSdir", fileChooser.getSelectedFile().getParent());
            recentMSXBIOSfiles.add(fileChooser.getSelectedFile());
        }
    }

    static void showMSXDiskROMfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXDiskROMdir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX Disk ROMs (*.rom)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".rom") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXDiskROM", fileChooser.getSelectedFile().getAbsolutePath());
            properties.setProperty("MSXDiskROMdir", fileChooser.getSelectedFile().getParent());
            recentMSXdiskROMfiles.add(fileChooser.getSelectedFile());
        }
    }

    /**
     * Drive B is chosen as a directory, not a file. It is inserted into drive index 1 right away,
     * but only while an MSX is running. For other systems, only the path is stored for later use.
     */
    static void showMSXDiskBfileChooser(Component parent) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("MSXDiskBdir")));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            properties.setProperty("MSXDiskB", fileChooser.getSelectedFile().getAbsolutePath());
            // Stores the parent of the chosen directory, so the next dialog opens one level above
            // it, where the directory can be picked again.
            properties.setProperty("MSXDiskBdir", fileChooser.getSelectedFile().getParent());
            recentMSXdiskBfiles.add(fileChooser.getSelectedFile());
            EmulatableSystem system = getEmulatedSystem();
            if (getEmulatedSystem() instanceof MSX) {
                ((MSX) system).insertDisk(1, fileChooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    private static void showPatchFileChooser(Component parent) {
        // Select patch file
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("PatchDir")));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "IPS patches (*.ips)";
            }

            public boolean accept(File f) {
                if (f.getName().toLowerCase().endsWith(".ips") || f.isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // The patch is applied before PatchDir is stored, so a failed patch leaves the stored
            // directory unchanged.
            applyPatch(fileChooser.getSelectedFile());
            properties.setProperty("PatchDir", fileChooser.getSelectedFile().getParent());
        }
    }

    private static void showFileChooser(Component parent) {
        showFileChooser(parent, null);
    }

    /**
     * @return true if something was selected, false if chooser was cancelled
     */
    private static boolean showFileChooser(Component parent, final IPS patch) {
        JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("RomDir")));
        final boolean defaultAll = patch == null;

        if (patch != null) {
            fileChooser.setDialogTitle("Select ROM to patch");
        }
        fileChooser.setAcceptAllFileFilterUsed(false);

        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Gameboy Games (*.gb)";
            }

            // Accepts a ZIP archive if any of its first ten entries has a matching extension, so a
            // match further into the archive hides the archive. Capping the scan bounds the work,
            // because accept runs for every file the chooser lists. Any failure to open or read
            // the archive counts as not accepted. The same rules hold for every filter below.
            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gb")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gb") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Gameboy Color Games (*.gbc)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gbc")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gbc") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Master System Games (*.sms)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".sms")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".sms") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Game Gear Games (*.gg)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".gg")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gg") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "MSX Games (*.rom,*.dsk)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            if (entry.getName().toLowerCase().endsWith(".rom") || entry.getName().toLowerCase().endsWith(".dsk")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".rom") || f.getName().toLowerCase().endsWith(".dsk") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        fileChooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "ROM Patches (*.ips)";
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            if (((ZipEntry) entries.nextElement()).getName().toLowerCase().endsWith(".ips")) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".ips") || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Set after the specific filters so that this combined filter is the one selected when the
        // dialog opens. It also accepts ".sg", which no single filter offers.
        fileChooser.setFileFilter(new FileFilter() {
            public String getDescription() {
                // When a ROM is being chosen for a patch, ".ips" files are left out of both the
                // description and the matching, so a patch cannot be picked as the target.
                if (defaultAll) {
                    return "All supported Games (*.gb;*.gbc;*.sms;*.gg;*.sg;*.rom;*.dsk;*.ips)";
                } else {
                    return "All supported Games (*.gb;*.gbc;*.sms;*.gg;*.sg;*.rom;*.dsk)";
                }
            }

            public boolean accept(File f) {
                try {
                    if (f.getName().toLowerCase().endsWith(".zip")) {
                        ZipFile zf;
                        zf = new ZipFile(f);
                        Enumeration entries = zf.entries();
                        for (int i = 0; i < 10; i++) {
                            if (!entries.hasMoreElements()) {
                                break;
                            }
                            ZipEntry z = (ZipEntry) entries.nextElement();
                            if (z.getName().toLowerCase().endsWith(".gb")
                                    || z.getName().toLowerCase().endsWith(".gbc")
                                    || z.getName().toLowerCase().endsWith(".sms")
                                    || z.getName().toLowerCase().endsWith(".gg")
                                    || z.getName().toLowerCase().endsWith(".sg")
                                    || z.getName().toLowerCase().endsWith(".rom")
                                    || z.getName().toLowerCase().endsWith(".dsk")
                                    || (defaultAll && z.getName().toLowerCase().endsWith(".ips"))) {
                                zf.close();
                                return true;
                            }
                        }
                        zf.close();
                        return false;
                    } else if (f.getName().toLowerCase().endsWith(".gb")
                            || f.getName().toLowerCase().endsWith(".gbc")
                            || f.getName().toLowerCase().endsWith(".sms")
                            || f.getName().toLowerCase().endsWith(".gg")
                            || f.getName().toLowerCase().endsWith(".sg")
                            || f.getName().toLowerCase().endsWith(".rom")
                            || f.getName().toLowerCase().endsWith(".dsk")
                            || (defaultAll && f.getName().toLowerCase().endsWith(".ips"))
                            || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Preselects the ROM that was last patched, so applying several patches to the same ROM
        // needs no browsing.
        if (patch != null) {
            String lastFile = properties.getProperty("LastPatchedROM");
            if (lastFile != null) {
                fileChooser.setSelectedFile(new File(lastFile));
            }
        }
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // Opened before the properties are updated, so the stored paths change only after the
            // open call returns normally.
            openFile(fileChooser.getSelectedFile(), patch);
            if (patch != null) {
                properties.setProperty("LastPatchedROM", fileChooser.getSelectedFile().getAbsolutePath());
            }
            // Opening an .ips file leaves RomDir unchanged, so the next ROM dialog still opens
            // where the ROMs are.
            if (!fileChooser.getSelectedFile().getName().toLowerCase().endsWith(".ips")) {
                properties.setProperty("RomDir", fileChooser.getSelectedFile().getParent());
            }
            return true;
        } else {
            return false;
        }
    }

    private static void showLoadFileChooser(Component parent) {
        final EmulatableSystem system = getEmulatedSystem();
        Pattern pattern = null;
        if (system instanceof GameBoy) {
            pattern = PATTERN_GB_SAVESTATE;
        } else if (system instanceof MasterSystem) {
            pattern = PATTERN_SMS_SAVESTATE;
        }
        // For systems other than Game Boy and Master System, no dialog is shown and nothing
        // happens.
        if (pattern != null) {
            final Pattern pattern2 = pattern;
            JFileChooser fileChooser = new JFileChooser(new File(properties.getProperty("SaveStateDir")));
            fileChooser.setDialogTitle("Load State...");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "All supported SaveStates";
                }

                public boolean accept(File f) {
                    // BESS files are accepted only for Game Boy, in addition to the usual numbered
                    // save-state names. Directories pass so the user can navigate.
                    if (system instanceof GameBoy && f.getName().toLowerCase().endsWith(".bess")) {
                        return true;
                    } else if (pattern2.matcher(f.getName().toLowerCase()).matches() || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                // The state is loaded before SaveStateDir is stored, so a load that throws leaves
                // the stored directory unchanged.
                loadState(fileChooser.getSelectedFile());
                properties.setProperty("SaveStateDir", fileChooser.getSelectedFile().getParent());
            }
        }

    }

    private static void showSaveFileChooser(Component parent) {
        final EmulatableSystem system = getEmulatedSystem();
        Pattern pattern = null;
        if (system instanceof GameBoy) {
            pattern = PATTERN_GB_SAVESTATE;
        } else if (system instanceof MasterSystem) {
            pattern = PATTERN_SMS_SAVESTATE;
        }
        if (pattern != null) {
            final Pattern pattern2 = pattern;
            JFileChooser fileChooser = new FileChooser(new File(properties.getProperty("SaveStateDir")));
            fileChooser.setDialogTitle("Save State...");
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "All supported SaveStates";
                }

                public boolean accept(File f) {
                    if (pattern2.matcher(f.getName().toLowerCase()).matches() || f.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Requires a loaded ROM whose file name contains a dot, because the name is cut at the
            // last dot to form the base name.
            String filename = getROMfile().getName();
            String basename = filename.substring(0, filename.lastIndexOf('.'));
            // Suggests the first unused slot in the chooser's current directory. For Game Boy,
            // "tetris.gb" gives "tetris.sn0", then "tetris.sn1" if that exists, and so on. The
            // first candidate uses the literal "0", so the counter starts at 1.
            if (system instanceof GameBoy) {
                basename += ".sn";
                File savestate = new File(fileChooser.getCurrentDirectory(), basename + "0");
                int number = 1;
                while (savestate.exists()) {
                    savestate = new File(savestate.getParentFile(), basename + number);
                    number++;
                }
                fileChooser.setSelectedFile(savestate);
            } else if (system instanceof MasterSystem) {
                basename += ".S";
                File savestate = new File(fileChooser.getCurrentDirectory(), basename + "00");
                int number = 1;
                while (savestate.exists()) {
                    savestate = new File(savestate.getParentFile(), basename + String.format("%02d", number));
                    number++;
                }
                fileChooser.setSelectedFile(savestate);
            }
            if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
                File savestate = fileChooser.getSelectedFile();
                // A typed name that does not match the save-state pattern is used as a base name,
                // and the next free numbered slot is appended. For example, "boss" becomes
                // "boss.sn0" on Game Boy or "boss.S00" on Master System. The pattern is tested on
                // the lowercased name, so ".S00" is matched as ".s00".
                if (!pattern2.matcher(savestate.getName().toLowerCase()).matches()) {
                    String basename2 = savestate.getName();
                    if (system instanceof GameBoy) {
                        basename2 += ".sn";
                        savestate = new File(fileChooser.getCurrentDirectory(), basename2 + "0");
                        int number = 1;
                        while (savestate.exists()) {
                            savestate = new File(savestate.getParentFile(), basename2 + number);
                            number++;
                        }
                    } else if (system instanceof MasterSystem) {
                        basename2 += ".S";
                        savestate = new File(savestate.getParentFile(), basename2 + "00");
                        int number = 1;
                        while (savestate.exists()) {
                            savestate = new File(savestate.getParentFile(), basename2 + String.format("%02d", number));
                            number++;
                        }
                    }
                }
                saveState(savestate);
                // Takes the directory from the chooser's selection rather than from the renamed
                // file.
                properties.setProperty("SaveStateDir", fileChooser.getSelectedFile().getParent());
            }
        }
    }

    /**
     * Reassigns the static path, so after the first call every later call sees only the archive
     * path. The cut is made at the first ".zip" in any letter case. For example,
     * "/roms/pack.ZIP/game.gb" becomes "/roms/pack.ZIP". A path without ".zip" is returned
     * unchanged, and a null path gives null.
     */
    public static File getROMfile() {
        if (path == null) {
            return null;
        }
        if (path.toLowerCase().contains(".zip")) {
            // cut off the entry path after the zip archive
            path = path.substring(0, path.toLowerCase().indexOf(".zip") + ".zip".length());
        }
        return new File(path);
    }

    /**
     * Replays are only taken on MSX. For any other system the replay is neither started nor
     * stored, and the previous replay stays open.
     */
    private static void runReplay(Bk2ReplayData replay) throws IOException {
        if (getEmulatedSystem() instanceof MSX) {
            // Close the previous replay
            if (replayData != null) {
                replayData.close();
            }
            replayInputLog(replay.getMSXInputLog(), new ParseExceptionHandler() {
                // Reads replayData when the error is raised, not when the handler is made. After
                // the assignment below, it therefore closes the replay this call started. A
                // failure to close is only printed, and the user still sees the parse error.
                public void handleParseException(ParseException e) {
                    try {
                        if (replayData != null) {
                            replayData.close();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    JOptionPane.showMessageDialog(window, e.getMessage(), "Error parsing input log", JOptionPane.ERROR_MESSAGE);
                }
            });
            // Stored after replayInputLog returns, which may already have reset the machine
            // synchronously.
            replayData = replay;
        }
    }

    /**
     * Only an MSX log on a running MSX is replayed; any other combination is ignored without
     * notice. The reset comes first so the replay keyboard drives a freshly reset machine from its
     * first frame. The keyboard is plugged into input port 0.
     */
    public static void replayInputLog(final InputLog inputLog, final ParseExceptionHandler parseExceptionHandler) {
        if (getEmulatedSystem() instanceof MSX && inputLog instanceof MSXInputLog) {
            Runnable command = new Runnable() {
                public void run() {
                    // Reset
                    reset();
                    // Set input log
                    getEmulatedSystem().plugInInputDevice(0, new MSXReplayKeyboard((MSXInputLog) inputLog, keyInputProvider, parseExceptionHandler));
                }
            };
            // From the runner thread the work is handed to the Swing event thread instead of
            // running in place. From any other thread it runs at once, before this method returns.
            if (Thread.currentThread() == runnerThread) {
                SwingUtilities.invokeLater(command);
            } else {
                command.run();
            }
        }

    }

    public static String getErrorBreakpointLabel(EmulatableSystem system, int i) {
        // Matches the exact simple class name rather than using instanceof, so a subclass of
        // MasterSystem with another name gets the generic text. The index must be within the array
        // for the system, which has three entries for Master System. Otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        if ("MasterSystem".equals(system.getClass().getSimpleName())) {
            return MASTER_SYSTEM_ERROR_LABELS[i];
        } else if (system instanceof GameBoy) {
            return GAME_BOY_ERROR_LABELS[i];
        } else {
            return "Error Breakpoint hit";
        }
    }

    public static String getErrorMessage(int i) {
        final EmulatableSystem system = getEmulatedSystem();

        // Uses the same rules as getErrorBreakpointLabel, but for the currently emulated system.
        // The i-th message belongs with the i-th label.
        if ("MasterSystem".equals(system.getClass().getSimpleName())) {
            return MASTER_SYSTEM_ERROR_MESSAGES[i];
        } else if (system instanceof GameBoy) {
            return GAME_BOY_ERROR_MESSAGES[i];
        } else {
            return "Error Breakpoint hit";
        }
    }
}
