package platform.debugger;

import common.FileChangeWatcher;
import common.FileChooser;
import common.MenuItem;
import common.Properties;
import disassembler.Symbols;
import disassembler.Z80Disassembler;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import platform.Emulicious;

/**
 The debugger window.
 */
@SuppressWarnings("serial")
public class Debugger extends JDialog implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener {

    // Data
    private int[] memory;
    private List<Z80Disassembler.SourceLine> lines = DISASSEMBLING;
    private File symbolFile;
    private FileChangeWatcher symbolFileChangeWatcher;
    private final Properties properties;

    private static boolean dapDebugging;

    /**
     * Only the first call creates a watcher. Later calls keep the existing one, even if symbolFile
     * has changed since it was created.
     */
    private void createSymbolFileChangeWatcher() {
        if (symbolFileChangeWatcher == null) {
            symbolFileChangeWatcher = new FileChangeWatcher(symbolFile);
            symbolFileChangeWatcher.startWatching(1_000, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // This does nothing while no symbol file is set.
                    reloadSymbols();
                }
            });
        }
    }

    private void removeSymbolFileChangeWatcher() {
        if (symbolFileChangeWatcher != null) {
            symbolFileChangeWatcher.stopWatching();
            // Cleared so that a later createSymbolFileChangeWatcher builds a new watcher.
            symbolFileChangeWatcher = null;
        }
    }


    /**
     * Reads lines of the form "<hex port> <name> [in|out]". For example, "7E name in" maps key
     * -126 to "name". A line without a direction maps both keys, and extra tokens after the
     * direction are ignored. Port 0 has one key for both directions, because -0 equals 0.
     */
    public static util.map.Map<String> loadPortNames(File sourceFile) {
        util.map.Map<String> ports = new util.map.HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile)));
            String aktline = reader.readLine();
            while (aktline != null) {
                try {
                    // Splits on single spaces, so fields separated by more than one space do not
                    // line up.
                    String[] pieces = aktline.split(" ");
                    if (pieces.length >= 2) {
                        int value = Integer.parseInt(pieces[0], 16);
                        // input ports are stored under the negated port number
                        if (pieces.length > 2 && "in".equals(pieces[2])) {
                            ports.put(-value, pieces[1]);
                        } else if (pieces.length > 2 && "out".equals(pieces[2])) {
                            ports.put(value, pieces[1]);
                        } else {
                            // With no direction given, the name applies to both reading and
                            // writing the port.
                            ports.put(value, pieces[1]);
                            ports.put(-value, pieces[1]);
                        }

                    }
                } catch (Exception e) {
                    // A line that fails to parse is reported and skipped, and the rest of the file
                    // is still read.
                    e.printStackTrace();
                }
                aktline = reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing file gives an empty map and prints nothing.
        return ports;
    }

    /**
     * Only the part after the last dot counts as the extension: "game.sms" gives "game". A name
     * whose only dot is the first character, like ".rom", is kept whole.
     */
    private static String getRomFileNameWithoutExtension() {
        File romFile = Emulicious.getROMfile();
        int index = romFile.getName().lastIndexOf('.');
        if (index > 0) {
            return romFile.getName().substring(0, index);
        } else {
            return romFile.getName();
        }
    }

    /**
     * Finds the most likely source file.
     *
     * @return
     *         the most likely source file for the current ROM.
     */
    static File findSourceFile() {
        // Searches the ROM directory first, climbing to its parent. Only if nothing exists there
        // is the SrcDir directory tried, and there the generic names like main.asm are skipped.
        File sourceFile = findSourceFile(null, false, true);
        if (sourceFile.exists()) {
            return sourceFile;
        }

        String srcDir = Emulicious.getProperties().getProperty("SrcDir");
        if (srcDir != null && new File(srcDir).isDirectory()) {
            File srcDirSourceFile = findSourceFile(new File(srcDir), true, false);
            if (srcDirSourceFile.exists()) {
                return srcDirSourceFile;
            }
        }

        // This file may not exist. Callers get it as a suggested name, so they must check exists()
        // themselves.
        return sourceFile;
    }

    /**
     * Never returns null. If nothing is found, the result is the last candidate tried, which is
     * normally "<rom name without extension>.asm" in dir. For "game.sms" that is "game.asm". The
     * order of the checks is the priority order.
     */
    private static File findSourceFile(File dir, boolean skipProbablyRom, boolean searchDeeper) {
        File romFile = Emulicious.getROMfile();
        File sourceFile = null;

        if (dir == null) {
            dir = romFile.getParentFile();
        }

        String romFileWithoutExtension = getRomFileNameWithoutExtension();

        sourceFile = new File(dir, romFileWithoutExtension + ".map");
        // A .map file recognised by Symbols.isRGBDSMapSymbols is passed over as a source here,
        // although findSymbolsFile still accepts it.
        if (sourceFile.exists() && !Symbols.isRGBDSMapSymbols(sourceFile)) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFile.getName() + ".map");
        if (sourceFile.exists() && !Symbols.isRGBDSMapSymbols(sourceFile)) {
            return sourceFile;
        }
        // skipProbablyRom leaves out main.map, main.asm, main.s and header.asm. These generic
        // names are only trusted in the ROM's own directory or below it, not in a parent or
        // configured directory.
        if (!skipProbablyRom) {
            sourceFile = new File(dir, "main.map");
            if (sourceFile.exists()) {
                return sourceFile;
            }
        }
        sourceFile = new File(dir, romFileWithoutExtension + ".lst");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFile.getName() + ".asm");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        sourceFile = new File(dir, romFileWithoutExtension + ".asm");
        if (sourceFile.exists()) {
            return sourceFile;
        }
        if (new File(dir, romFileWithoutExtension + ".s").exists()) {
            return new File(dir, romFileWithoutExtension + ".s");
        }

        // If none of these exist, sourceFile keeps the ".asm" candidate from above as the
        // fallback.
        if (!skipProbablyRom) {
            if (new File(dir, "main.asm").exists()) {
                sourceFile = new File(dir, "main.asm");
            } else if (new File(dir, "main.s").exists()) {
                sourceFile = new File(dir, "main.s");
            } else if (new File(dir, "header.asm").exists()) {
                sourceFile = new File(dir, "header.asm");
            }
        }

        if (sourceFile.exists()) {
            return sourceFile;
        }

        File foundFile;
        if (new File(dir, "src").exists() && new File(dir, "src").isDirectory()) {
            // Subdirectories are searched with searchDeeper off, so a match below dir never climbs
            // back to a parent.
            foundFile = findSourceFile(new File(dir, "src"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "srcs").exists() && new File(dir, "srcs").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "srcs"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "source").exists() && new File(dir, "source").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "source"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }
        if (new File(dir, "code").exists() && new File(dir, "code").isDirectory()) {
            foundFile = findSourceFile(new File(dir, "code"), skipProbablyRom, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }

        // Climbing to the parent happens at most once, and only from the ROM directory itself. If
        // that directory has no parent, null makes the callee search the ROM directory again, this
        // time without the generic names.
        if (searchDeeper && dir.equals(romFile.getParentFile())) {
            foundFile = findSourceFile(dir.getParentFile(), true, false);
            if (foundFile.exists()) {
                return foundFile;
            }
        }

        // The full subdirectory walk runs only for a folder that has .vscode but no
        // .vscode/extensions.
        boolean searchVSCodeFolder = new File(dir, ".vscode").isDirectory() && !new File(new File(dir, ".vscode"), "extensions").isDirectory();
        if (searchVSCodeFolder) {
            foundFile = searchSourceFile(dir);
            if (foundFile != null) {
                return foundFile;
            }
        }

        return sourceFile;
    }

    // Recursively searches the subdirectories of dir for a source file
    private static File searchSourceFile(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }

        File sourceFile;
        for (File file : dir.listFiles()) {
            if (!file.isDirectory()) {
                continue;
            }
            sourceFile = findSourceFile(file, false, false);
            if (sourceFile.exists()) {
                return sourceFile;
            }
            sourceFile = searchSourceFile(file);
            if (sourceFile != null) {
                return sourceFile;
            }
        }
        return null;
    }

    /**
     * Searches the ROM directory, then the SymDir directory. If neither has a match, the
     * ROM-directory fallback is returned, and it may not exist.
     */
    private static File findSymbolsFile() {
        File symbolsFile = findSymbolsFile(null);
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        String symDir = Emulicious.getProperties().getProperty("SymDir");
        if (symDir != null && new File(symDir).isDirectory()) {
            File symDirSymbolsFile = findSymbolsFile(new File(symDir));
            if (symDirSymbolsFile.exists()) {
                return symDirSymbolsFile;
            }
        }

        return symbolsFile;
    }

    /**
     * Never returns null. The fallback is "<name without extension>.sym", for example "game.sym"
     * for "game.gg". If a "build" folder exists, the fallback is "build/<name>.cdb" instead.
     * Earlier checks take priority.
     */
    private static File findSymbolsFile(File dir) {
        File romFile = Emulicious.getROMfile();
        File symbolsFile = null;

        if (dir == null) {
            dir = romFile.getParentFile();
        }

        String romFileWithoutExtension = getRomFileNameWithoutExtension();

        symbolsFile = new File(dir, romFileWithoutExtension + ".map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, "main.map");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".cdb");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, "tniasm.sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFile.getName() + ".lst");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }
        symbolsFile = new File(dir, romFileWithoutExtension + ".lst");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        symbolsFile = new File(dir, romFileWithoutExtension + ".sym");
        if (symbolsFile.exists()) {
            return symbolsFile;
        }

        // The first of src, srcs or source that exists decides the result, even if nothing is
        // found inside it. The remaining folders and the parent and build checks below are then
        // not reached.
        if (new File(dir, "src").exists() && new File(dir, "src").isDirectory()) {
            return findSymbolsFile(new File(dir, "src"));
        }
        if (new File(dir, "srcs").exists() && new File(dir, "srcs").isDirectory()) {
            return findSymbolsFile(new File(dir, "srcs"));
        }
        if (new File(dir, "source").exists() && new File(dir, "source").isDirectory()) {
            return findSymbolsFile(new File(dir, "source"));
        }

        if (dir.getParentFile() != null) {
            if (new File(dir.getParentFile(), romFileWithoutExtension + ".cdb").exists()) {
                return new File(dir.getParentFile(), romFileWithoutExtension + ".cdb");
            }
            if (new File(dir.getParentFile(), romFileWithoutExtension + ".map").exists()) {
                return new File(dir.getParentFile(), romFileWithoutExtension + ".map");
            }
        }

        if (new File(dir, "build").exists() && new File(dir, "build").isDirectory()) {
            symbolsFile = new File(new File(dir, "build"), romFileWithoutExtension + ".cdb");
            if (symbolsFile.exists()) {
                return symbolsFile;
            }
        }

        return symbolsFile;
    }

    private static File getConfigFile() {
        File romFile = Emulicious.getROMfile();
        File romDir = romFile.getParentFile();
        String romFileWithoutExtension = getRomFileNameWithoutExtension();
        // Prefers "<full name>.cfg", such as "game.sms.cfg". Otherwise it returns "game.cfg",
        // which may not exist.
        File configFile = new File(romDir, romFile.getName() + ".cfg");
        if (configFile.exists()) {
            return configFile;
        } else {
            return new File(romDir, romFileWithoutExtension + ".cfg");
        }
    }

    // [file menu]

    private final MenuItem menuItemSaveAs = new MenuItem("Save As...", 115);
    private final MenuItem menuItemLoadSymbols = new MenuItem("Load Symbols...", 108);
    private final MenuItem menuItemReloadSymbols = new MenuItem("Reload Symbols", 114);

    private JMenu makeMenuFile() {
        Properties properties = this.properties;

        JMenu menuFile = new JMenu("File");
        menuFile.setMnemonic('f');
        menuFile.add(menuItemSaveAs);
        menuItemSaveAs.setAction(new AbstractAction(menuItemSaveAs.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSaveDisassemblyFileChooser(Debugger.this);
            }
        });

        menuFile.addSeparator();

        menuFile.add(menuItemLoadSymbols);
        menuItemLoadSymbols.setAction(new AbstractAction(menuItemLoadSymbols.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSymbolFileChooser(Debugger.this);
            }
        });
        menuFile.add(menuItemReloadSymbols);
        menuItemReloadSymbols.setAction(new AbstractAction(menuItemReloadSymbols.getText()) {

            public void actionPerformed(ActionEvent e) {
                reloadSymbols();
            }
        });
        final JCheckBoxMenuItem menuItemReloadOnChange = new JCheckBoxMenuItem("Reload Symbols On File Change",
                Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
        menuItemReloadOnChange.setMnemonic('c');
        menuFile.add(menuItemReloadOnChange);
        menuItemReloadOnChange.setAction(new AbstractAction(menuItemReloadOnChange.getText()) {

            public void actionPerformed(ActionEvent e) {
                properties.setProperty("ReloadSymbolFileOnChange", Boolean.toString(menuItemReloadOnChange.isSelected()));
                if (menuItemReloadOnChange.isSelected()) {
                    createSymbolFileChangeWatcher();
                } else {
                    removeSymbolFileChangeWatcher();
                }
            }
        });

        menuFile.addSeparator();
        MenuItem menuItemLoadSources = new MenuItem("Load Sources...", 99);
        menuFile.add(menuItemLoadSources);
        menuItemLoadSources.setAction(new AbstractAction(menuItemLoadSources.getText()) {

            public void actionPerformed(ActionEvent e) {
                showSourceFileChooser(Debugger.this);
            }
        });
        final JCheckBoxMenuItem menuItemLoadSourcesAutomatically = new JCheckBoxMenuItem("Load Sources Automatically",
                Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
        menuItemLoadSourcesAutomatically.setMnemonic('a');
        menuFile.add(menuItemLoadSourcesAutomatically);
        menuItemLoadSourcesAutomatically.setAction(new AbstractAction(menuItemLoadSourcesAutomatically.getText()) {

            public void actionPerformed(ActionEvent e) {
                properties.setProperty("LoadSourcesAutomatically", Boolean.toString(menuItemLoadSourcesAutomatically.isSelected()));
            }
        });

        menuFile.addSeparator();
        MenuItem menuItemClose = new MenuItem("Close", 108);
        menuFile.add(menuItemClose);
        menuItemClose.setAction(new AbstractAction(menuItemClose.getText()) {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // While dapDebugging is set, Close only hides the dialog.
                if (!dapDebugging) {
                    Debugger.close();
                }
            }
        });

        // The check boxes are reread from the properties each time the menu opens, so they show
        // the current values.
        menuFile.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                menuItemReloadSymbols.setEnabled(canReloadSymbols());
                menuItemReloadOnChange.setSelected(Boolean.parseBoolean(properties.getProperty("ReloadSymbolFileOnChange")));
                menuItemLoadSourcesAutomatically.setSelected(Boolean.parseBoolean(properties.getProperty("LoadSourcesAutomatically")));
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // Enabled again when the menu closes. This is harmless because reloadSymbols
                // itself does nothing without a symbol file.
                menuItemReloadSymbols.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        return menuFile;
    }

    private void showSaveDisassemblyFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(properties.getProperty("AsmDir"));
        fileChooser.setDialogTitle("Save As...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Assembler File (*.asm)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.isDirectory();
            }
        });
        String name = Emulicious.getROMfile().getName();
        int extensionIndex = name.lastIndexOf('.');
        if (extensionIndex >= 0) {
            name = name.substring(0, extensionIndex);
        }
        fileChooser.setSelectedFile(new File(name + ".asm"));
        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            try {
                // AsmDir is remembered only after the write succeeds.
                Z80Disassembler.writeToFile(memory, lines, fileChooser.getSelectedFile().getPath(), getLoadedSymbols());
                properties.setProperty("AsmDir", fileChooser.getSelectedFile().getParent());
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(parent, "An error occurred while trying to create the disassembly!", "Error saving disassembly",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showSymbolFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
        fileChooser.setDialogTitle("Load Symbols...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "WLA DX Symbols (*.sym)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".sym") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "SDCC Symbols (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Z88dk Symbols (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Sjasm Symbols (*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        // The combined filter is set last, so it is the one selected when the dialog opens.
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "All supported Symbols (*.sym;*.map;*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".sym") || f.getName().toLowerCase().endsWith(".map") || f.getName().toLowerCase().endsWith(".lst")
                        || f.isDirectory();
            }
        });
        // The preselected file may not exist and only serves as a suggested name.
        fileChooser.setSelectedFile(findSymbolsFile());
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            loadSymbols(fileChooser.getSelectedFile());
            // SymDir is stored so that a later findSymbolsFile also searches this directory.
            properties.setProperty("SymDir", fileChooser.getSelectedFile().getParent());
            updateDisassemblyLines();
        }
    }

    private void showSourceFileChooser(Component parent) {
        JFileChooser fileChooser = new FileChooser(Emulicious.getROMfile().getParentFile());
        fileChooser.setDialogTitle("Load Sources...");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Assembler File (*.asm;*.s)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "SDCC Map (*.map)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".map") || f.isDirectory();
            }
        });
        fileChooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "Sjasm Listing (*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            public String getDescription() {
                return "All supported source files (*.asm;*.s;*.map;*.lst)";
            }

            public boolean accept(File f) {
                return f.getName().toLowerCase().endsWith(".asm") || f.getName().toLowerCase().endsWith(".s") || f.getName().toLowerCase().endsWith(".map")
                        || f.getName().toLowerCase().endsWith(".lst") || f.isDirectory();
            }
        });
        fileChooser.setSelectedFile(findSourceFile());
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            try {
                // The selection and scroll position are captured before the sources replace the
                // lines, and they are restored afterwards so the view stays on the same addresses.
                int visibleAddress = getVisibleAddress();
                int selectedAddress = getSelectedAddress();
                readAssemblyLines(fileChooser.getSelectedFile());
                // SrcDir is stored only if reading succeeded. On an IOException the properties and
                // the view are left untouched, and nothing is reported.
                properties.setProperty("SrcDir", fileChooser.getSelectedFile().getParent());
                setSelectedAddress(selectedAddress, false, false);
                scrollToVisible(visibleAddress);
            } catch (IOException e) {
                // Ignore
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloading is possible once any symbol file has been loaded.
     */
    private boolean canReloadSymbols() {
        if (symbolFile != null) {
            return true;
        } else {
            return false;
        }
    }

    private void reloadSymbols() {
        if (canReloadSymbols()) {
            loadSymbols(symbolFile);
            // The disassembly lines are rebuilt so that the reloaded names show up.
            updateDisassemblyLines();
        }
    }

}
