package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.UpdatableApplication;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import network.Network;
import system.EmulatableSystem;

/**
 * Main window. Settings live in static fields and in properties, so every menu listener reads and
 * writes the same state and needs no frame instance.
 */
@SuppressWarnings("serial")
public class Emulicious extends JFrame implements UpdatableApplication {

    // Turbo
    private static boolean turbo;
    /**
     * Turbo speed in percent. 0 means turbo runs unthrottled; the menu offers only 0, 150, 200 and
     * 300.
     */
    private static int throttleTurbo;
    
    // Throttle
    private static int throttle;
    /**
     * While true, Increase and Decrease Throttle leave throttle unchanged.
     */
    private static boolean audioSync;
    
    // Network
    private static String host;
    private static int port;
    private static final Network network;
    
    /**
     * A null system counts as nothing loaded, so settings menus save without asking to reload.
     */
    static EmulatableSystem system;
    static Emulicious window;
    static final Properties properties;

    private static CheckBoxMenuItem menuItemTurbo;
    private static MenuItem  menuItemIncreaseThrottle, menuItemDecreaseThrottle;
    
    /**
     * Each item stores its size in milliseconds under "SoundBufferMillis". The new size applies
     * only after the ROM is reloaded.
     */
    private static JMenu makeMenuSoundBufferSize() {
        JMenu menu = new JMenu("Buffer Size");
        final int [] bufferSizes = { 40, 60, 80, 100, 120, 140, 160, 180, 200 };
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[bufferSizes.length];
        for (int i = 0; i < menuItems.length; i++) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(bufferSizes[i] + " ms");
            menuItems[i] = menuItem;
            final int bufferSizeIndex = i;
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Stays NO_OPTION when nothing is loaded, so the setting is saved without a
                    // dialog or a reload.
                    int result = JOptionPane.NO_OPTION;
                    if (system != null) {
                        result = JOptionPane.showConfirmDialog(window,
                            "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                            "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }
                    // Cancel leaves the stored value unchanged. No saves it but does not reload,
                    // so it applies on the next load.
                    if (result != JOptionPane.CANCEL_OPTION) {
                        properties.setProperty("SoundBufferMillis", Integer.toString(bufferSizes[bufferSizeIndex]));
                        if (result == JOptionPane.YES_OPTION) {
                            reloadROM();
                        }
                    }
                }
            });
            menu.add(menuItem);
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                // Selection is rebuilt from the stored value each time the menu opens. A value
                // outside bufferSizes leaves no item selected.
                int bufferSize = properties.getInt("SoundBufferMillis");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(bufferSize == bufferSizes[i]);
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    private static JMenu makeMenuNetwork() {
    	JMenu menu = new JMenu("Network");
        menu.setMnemonic('n');
        
        // Host listens on the configured port. Connect dials host on the same port.
        MenuItem host_item = new MenuItem("Host", 'h');
        menu.add(host_item);
        host_item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	network.listen(port);
            }
        });
        
        // The label takes host's value when the menu is built, so a later change to host does not
        // update it.
        MenuItem connect_item = new MenuItem("Connect to " + host, 'c');
        connect_item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	network.connect(host, port);
            }
        });
        menu.add(connect_item);
    	
    	return menu;
    }
    
    /**
     * Builds the Speed menu. Its menuSelected listener keeps every item's state in sync with the
     * static fields each time the menu opens.
     */
    private static JMenu makeMenuSpeed() {
        JMenu menu = new JMenu("Speed");
        menu.setMnemonic('e');
        final JRadioButtonMenuItem menuItemThrottle100 = new JRadioButtonMenuItem("Throttle 100%");
        menuItemThrottle100.setMnemonic('1');
        menu.add(menuItemThrottle100);
        menuItemThrottle100.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttle = 100;
                // Picking a fixed throttle turns audio sync off, so Increase and Decrease work
                // again.
                setAudioSync(false);
            }
        });
        menuItemThrottle100.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        final JRadioButtonMenuItem menuItemUnthrottled = new JRadioButtonMenuItem("Unthrottled");
        menuItemUnthrottled.setMnemonic('u');
        menu.add(menuItemUnthrottled);
        menuItemUnthrottled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Any value of 10000 or more shows as Unthrottled and disables Increase and
                // Decrease while the menu is open.
                throttle = 2097151;
                setAudioSync(false);
            }
        });
        final JRadioButtonMenuItem menuItemAudioSync = new JRadioButtonMenuItem("Sync To Audio");
        menuItemAudioSync.setMnemonic('a');
        menu.add(menuItemAudioSync);
        menuItemAudioSync.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setAudioSync(true);
            }
        });
        menu.addSeparator();
        menuItemIncreaseThrottle = new MenuItem("Increase Throttle", 'i');
        menu.add(menuItemIncreaseThrottle);
        menuItemIncreaseThrottle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!audioSync) {
                    // Step is 10 percentage points, for example 100 to 110.
                    throttle += 10;
                }
            }
        });
        menuItemIncreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        menuItemDecreaseThrottle = new MenuItem("Decrease Throttle", 'd');
        menu.add(menuItemDecreaseThrottle);
        menuItemDecreaseThrottle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!audioSync) {
                    // Floor is 10, for example 15 goes to max(10, 5) = 10, so throttle never
                    // reaches zero or goes negative.
                    throttle = Math.max(10, throttle - 10);
                }
            }
        });
        menuItemDecreaseThrottle.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        menu.addSeparator();
        final CheckBoxMenuItem menuItemPause = new CheckBoxMenuItem("Pause");
        menuItemPause.setMnemonic('p');
        menu.add(menuItemPause);
        menuItemPause.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	togglePause();
            }
        });
        menuItemPause.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0));
        final MenuItem menuItemAdvanceFrame = new MenuItem("Advance Frame");
        menu.add(menuItemAdvanceFrame);
        menuItemAdvanceFrame.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Acts only while paused with a system loaded.
                if (!isRunning() && system != null) {
                	toggleTurbo();
                }
            }
        });
        menuItemAdvanceFrame.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        // Advance Frame and Turbo share the Space accelerator. menuSelected enables only one of
        // them, chosen by pause state.
        menuItemAdvanceFrame.setEnabled(false);
        menu.addSeparator();
        menuItemTurbo = new CheckBoxMenuItem("Turbo", turbo);
        menu.add(menuItemTurbo);
        menuItemTurbo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	toggleTurbo();
            }
        });
        menuItemTurbo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        // Only the turbo speed items are grouped, so at most one turbo speed shows as selected.
        ButtonGroup group = new ButtonGroup();
        // The initial selection comes from the stored "ThrottleTurbo", where 0 means unthrottled.
        final JRadioButtonMenuItem menuItemTurboUnthrottled = new JRadioButtonMenuItem("Turbo Unthrottled", properties.getInt("ThrottleTurbo") == 0);
        menu.add(menuItemTurboUnthrottled);
        group.add(menuItemTurboUnthrottled);
        menuItemTurboUnthrottled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 0;
                // Unthrottled turbo is kept by removing the key rather than storing 0.
                properties.remove("ThrottleTurbo");
            }
        });
        final JRadioButtonMenuItem menuItemTurbo150 = new JRadioButtonMenuItem("Turbo Throttle 150%", properties.getInt("ThrottleTurbo") == 150);
        menu.add(menuItemTurbo150);
        group.add(menuItemTurbo150);
        menuItemTurbo150.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 150;
                // Stored as a decimal string, read back with getInt when the menu is built.
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        final JRadioButtonMenuItem menuItemTurbo200 = new JRadioButtonMenuItem("Turbo Throttle 200%", properties.getInt("ThrottleTurbo") == 200);
        menu.add(menuItemTurbo200);
        group.add(menuItemTurbo200);
        menuItemTurbo200.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 200;
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        final JRadioButtonMenuItem menuItemTurbo300 = new JRadioButtonMenuItem("Turbo Throttle 300%", properties.getInt("ThrottleTurbo") == 300);
        menu.add(menuItemTurbo300);
        group.add(menuItemTurbo300);
        menuItemTurbo300.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                throttleTurbo = 300;
                properties.setProperty("ThrottleTurbo", "" + throttleTurbo);
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                // Shown as paused only when a system is loaded and not running.
                menuItemPause.setSelected(!isRunning() && system != null);
                menuItemAdvanceFrame.setEnabled(menuItemPause.isSelected());
                menuItemTurbo.setEnabled(!menuItemPause.isSelected());
                menuItemTurbo.setSelected(turbo);
                menuItemThrottle100.setSelected(!audioSync && throttle == 100);
                menuItemUnthrottled.setSelected(!audioSync && throttle >= 10000);
                // Increase and Decrease are disabled in the unthrottled range, where a 10-point
                // step would have no visible effect.
                menuItemIncreaseThrottle.setEnabled(throttle < 10000);
                menuItemDecreaseThrottle.setEnabled(throttle < 10000);
                menuItemAudioSync.setSelected(audioSync);
            }
            // Swing ignores accelerators on disabled items. Re-enabling here keeps Space, Page Up
            // and Page Down working once the menu closes.
            public void menuDeselected(MenuEvent event) {
                menuItemTurbo.setEnabled(true);
                menuItemAdvanceFrame.setEnabled(true);
                menuItemIncreaseThrottle.setEnabled(true);
                menuItemDecreaseThrottle.setEnabled(true);
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    /**
     * Submenus are built the first time the menu opens rather than at startup.
     */
    private static JMenu makeMenuEmulation() {
        JMenu menu = new JMenu("Emulation");
        menu.setMnemonic('m');
        
        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                // Order of these calls is the order of the submenus on screen.
                menu.add(makeMenuAllSystems());
                menu.add(makeMenuGameBoy());
                menu.add(makeMenuGameBoyColor());
                menu.add(makeMenuMasterSystem());
                menu.add(makeMenuGameGear());
                menu.add(makeMenuMSX());

                // Removing the listener makes the build run once. Without it, every opening would
                // append another full set of submenus.
                menu.removeMenuListener(this);
            }

            @Override
            public void menuDeselected(MenuEvent e) { }

            @Override
            public void menuCanceled(MenuEvent e) { }
        });

        return menu;
    }
    
    private static JMenu makeMenuAllSystems() {
        JMenu menu = new JMenu("All Systems");
        menu.setMnemonic('a');
        menu.add(makeMenuUninitializedMemory());
        return menu;
    }
    
    private static JMenu makeMenuGameBoy() {
        JMenu menu = new JMenu("Game Boy");
        menu.setMnemonic('g');
        menu.add(makeMenuGameBoyBootROMs());
        menu.add(makeMenuGameBoyColorScheme());
        final CheckBoxMenuItem menuItemPreferGameBoyColor = new CheckBoxMenuItem("Prefer Game Boy Color");
        menu.add(menuItemPreferGameBoyColor);
        menuItemPreferGameBoyColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Stored as "true" or "false", so it reads back with parseBoolean.
                properties.setProperty("GameBoyPreferGameBoyColor", Boolean.toString(menuItemPreferGameBoyColor.isSelected()));
            }
        });
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                menuItemPreferGameBoyColor.setSelected(Boolean.parseBoolean(properties.getProperty("GameBoyPreferGameBoyColor")));
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    private static JMenu makeMenuGameBoyColorScheme() {
        JMenu menu = new JMenu("Color Scheme");
        menu.setMnemonic('c');
        // names and colorSchemes are parallel arrays matched by index.
        String[] names = new String[]{ "Grayscale", "Linear Grayscale", "Game Boy", "Green", "Blue", "Red" };
        // A null entry means no property: selecting it removes the key. Other entries hold four
        // space-separated hex colours.
        String[] colorSchemes = new String[]{ null, "ffffff aaaaaa 555555 000000", "919b06 5f7404 486408 3c4d00", "d0f7d0 6fbf6f 346934 082108", "d0e0f8 7088c0 345668 081820", "f8d0e0 c07088 683456 081820" };
        // Read once for the initial selection. menuSelected reads it again on each opening.
        final String property = properties.getProperty("GameBoyDmgColors");
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[names.length];
        for (int i = 0; i < menuItems.length; i++) {
            // The null entry matches only when the key is absent. The others need an exact string
            // match, so any other stored value selects nothing.
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(names[i], colorSchemes[i] == null ? property == null : colorSchemes[i].equals(property));
            menuItems[i] = menuItem;
            menu.add(menuItem);
            final String colorScheme = colorSchemes[i];
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Clicking an already-selected item deselects it, and then nothing is stored.
                    // The next opening restores the selection from properties.
                    if (menuItem.isSelected()) {
                        if (colorScheme != null) {
                            properties.put("GameBoyDmgColors", colorScheme);
                        } else {
                            properties.remove("GameBoyDmgColors");
                        }
                        // Called after the property is updated, so the new value is the one
                        // applied.
                        updateDmgColors();
                    }
                }
            });
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                String property = properties.getProperty("GameBoyDmgColors");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(colorSchemes[i] == null ? property == null : colorSchemes[i].equals(property));
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    private static JMenu makeMenuGameBoyColorColorCorrection() {
        JMenu menu = new JMenu("Color Correction");
        menu.setMnemonic('c');
        String[] names = new String[]{ "Default", "Disabled" };
        // Same layout as the colour schemes: null is Default, which removes the key, and
        // "Disabled" stores nine zeros.
        String[] colorCorrections = new String[]{ null, "0 0 0 0 0 0 0 0 0" };
        final String property = properties.getProperty("GameBoyCgbColorCorrection");
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[names.length];
        for (int i = 0; i < menuItems.length; i++) {
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(names[i], colorCorrections[i] == null ? property == null : colorCorrections[i].equals(property));
            menuItems[i] = menuItem;
            menu.add(menuItem);
            final String colorCorrection = colorCorrections[i];
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (menuItem.isSelected()) {
                        // A non-null entry is stored. Default removes the key instead, so an
                        // absent key means default.
                        if (colorCorrection != null) {
                            properties.put("GameBoyCgbColorCorrection", colorCorrection);
                        } else {
                            properties.remove("GameBoyCgbColorCorrection");
                        }
                        // Called after the property is updated, so the new correction is the one
                        // applied.
                        updateCgbColorCorrection();
                    }
                }
            });
        }
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                String property = properties.getProperty("GameBoyCgbColorCorrection");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(colorCorrections[i] == null ? property == null : colorCorrections[i].equals(property));
                }
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    private static JMenu makeMenuGameBoyColor() {
        JMenu menu = new JMenu("Game Boy Color");
        menu.setMnemonic('c');
        menu.add(makeMenuGameBoyColorBootROMs());
        menu.add(makeMenuGameBoyColorColorCorrection());
        return menu;
    }
    
    private static JMenu makeMenuMasterSystem() {
        JMenu menu = new JMenu("Master System");
        menu.setMnemonic('m');
        menu.add(makeMenuMasterSystemBIOSes());
        menu.add(makeMenuMasterEverdrive());
        menu.add(makeMenuMasterSystemPixelAspectRatio());
        menu.add(makeMenuMasterSystemTiming());
        menu.add(makeMenuMasterSystemVolumeLevels());
        // FM Unit, Hide Borders and VDP constraints need a reload. Like the buffer size, Cancel
        // keeps the old value and No saves without reloading.
        final CheckBoxMenuItem menuItemFMchip = new CheckBoxMenuItem("FM Unit", Boolean.parseBoolean(properties.getProperty("SMSFM")));
        menuItemFMchip.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    // Checked stores "true". Unchecked removes the key, which parseBoolean reads
                    // back as unchecked.
                    if (menuItemFMchip.isSelected()) {
                        properties.setProperty("SMSFM", "true");
                    } else {
                        properties.remove("SMSFM");
                    }
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemFMchip);
        final CheckBoxMenuItem menuItemHideBorders = new CheckBoxMenuItem("Hide Borders", Boolean.parseBoolean(properties.getProperty("SMSHideBorders")));
        menuItemHideBorders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    if (!menuItemHideBorders.isSelected()) {
                        properties.setProperty("SMSHideBorders", "false");
                    } else {
                        properties.remove("SMSHideBorders");
                    }
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemHideBorders);
        final CheckBoxMenuItem menuItemVDPconstraints = new CheckBoxMenuItem("Emulate VDP constraints", Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));
        menuItemVDPconstraints.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int result = JOptionPane.NO_OPTION;
                if (system != null) {
                    result = JOptionPane.showConfirmDialog(window,
                        "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?",
                        "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (result != JOptionPane.CANCEL_OPTION) {
                    // Unlike FM Unit, this stores "false" explicitly instead of removing the key.
                    properties.setProperty("EmulateVDPconstraints", Boolean.toString(menuItemVDPconstraints.isSelected()));
                    if (result == JOptionPane.YES_OPTION) {
                        reloadROM();
                    }
                }
            }
        });
        menu.add(menuItemVDPconstraints);
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent event) {
                menuItemFMchip.setSelected(Boolean.parseBoolean(properties.getProperty("SMSFM")));
                menuItemHideBorders.setSelected(Boolean.parseBoolean(properties.getProperty("SMSHideBorders")));
                menuItemVDPconstraints.setSelected(Boolean.parseBoolean(properties.getProperty("EmulateVDPconstraints")));
            }
            public void menuDeselected(MenuEvent event) {
            }
            public void menuCanceled(MenuEvent event) {
            }
        });
        return menu;
    }
    
    private static JMenu makeMenuGameGear() {
        JMenu menu = new JMenu("Game Gear");
        menu.setMnemonic('e');
        menu.add(makeMenuGameGearBIOSes());
        menu.add(makeMenuGameGearRegion());
        menu.add(makeMenuEverdriveGG());
        menu.add(makeMenuXTerminatorGG());
        menu.add(makeMenuGameGearPixelAspectRatio());
        menu.add(makeMenuOffscreenArea());
        return menu;
    }
}
