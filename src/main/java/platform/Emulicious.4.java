package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import common.Properties;
import common.UpdatableApplication;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import system.EmulatableSystem;

/**
 * Main frame. Its state and menu items are static and shared by the menu builders below.
 * properties and displayWindow must be set before makeMenuGraphics runs, because it reads both
 * while building.
 */
public class Emulicious extends JFrame implements UpdatableApplication {
    private static boolean soundMuted;
    private static DisplayWindow displayWindow;
    private static SoundOutput sound;
    static EmulatableSystem system;
    static Emulicious window;
    static final Properties properties;
    private static MenuItem menuItemIncreaseScale;
    private static MenuItem menuItemDecreaseScale;
    private static MenuItem menuItemNoFrameskip;
    private static MenuItem menuItemIncreaseFrameskip;
    private static MenuItem menuItemDecreaseFrameskip;
    private static JRadioButtonMenuItem menuItemOriginalSize;
    private static CheckBoxMenuItem menuItemMute;
    private static MenuItem menuItemIncreaseVolume;
    private static MenuItem menuItemDecreaseVolume;

    /**
     * Builds the Graphics menu. Most checkboxes store "true" when set and remove the key when
     * cleared. Boolean.parseBoolean(null) is false, so a missing key reads as off.
     */
    private static JMenu makeMenuGraphics() {
        JMenu menuGraphics = new JMenu("Graphics");
        menuGraphics.setMnemonic('g');
        
        menuGraphics.add(makeMenuFrameskip());
        // Not initialised from properties here; menuSelected sets its check state each time the
        // menu opens.
        final CheckBoxMenuItem menuItemFullscreen = new CheckBoxMenuItem("Start in Fullscreen");
        menuGraphics.add(menuItemFullscreen);
        menuItemFullscreen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (!menuItemFullscreen.isSelected()) {
                    properties.remove("Fullscreen");
                } else {
                    properties.setProperty("Fullscreen", Boolean.toString(menuItemFullscreen.isSelected()));
                }
            }
        });
        
        // Initial state comes from the stored key; menuSelected later resyncs it with the window's
        // actual always-on-top state.
        final CheckBoxMenuItem menuItemAlwaysOnTop = new CheckBoxMenuItem("Always on Top", Boolean.parseBoolean(properties.getProperty("WindowEmuliciousAlwaysOnTop")));
        menuGraphics.add(menuItemAlwaysOnTop);
        menuItemAlwaysOnTop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (menuItemAlwaysOnTop.isSelected()) {
                    properties.put("WindowEmuliciousAlwaysOnTop", "" + menuItemAlwaysOnTop.isSelected());
                } else {
                    properties.remove("WindowEmuliciousAlwaysOnTop");
                }
                Emulicious.window.setAlwaysOnTop(menuItemAlwaysOnTop.isSelected());
            }
        });

        menuGraphics.addSeparator();
        final CheckBoxMenuItem menuItemDisableFrameBlending = new CheckBoxMenuItem("Disable Frame Blending", Boolean.parseBoolean(properties.getProperty("DisableFrameBlending")));
        menuGraphics.add(menuItemDisableFrameBlending);
        menuItemDisableFrameBlending.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (menuItemDisableFrameBlending.isSelected()) {
                    properties.put("DisableFrameBlending", "" + menuItemDisableFrameBlending.isSelected());
                } else {
                    properties.remove("DisableFrameBlending");
                }
                displayWindow.setFrameBlendingDisabled(menuItemDisableFrameBlending.isSelected());
            }
        });
        
        
        menuGraphics.addSeparator();
        
        menuItemIncreaseScale = new MenuItem("Increase Size", 'i');
        menuGraphics.add(menuItemIncreaseScale);
        menuItemIncreaseScale.setAction(new AbstractAction(menuItemIncreaseScale.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Rounds to the nearest whole scale and then adds one. Example: 2.0 + 1.5 = 3.5
                // and 2.6 + 1.5 = 4.1, which truncate to 3 and 4.
                displayWindow.setScale((int) (displayWindow.getScale() + 1.5f));
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        // Unmodified +/- change the scale; the same keys with Alt change the volume.
        menuItemIncreaseScale.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0));

        menuItemDecreaseScale = new MenuItem("Decrease Size", 'd');
        menuGraphics.add(menuItemDecreaseScale);
        menuItemDecreaseScale.setAction(new AbstractAction(menuItemDecreaseScale.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Steps down to the next whole scale below. Example: 3.0 - 0.5 = 2.5 and 2.4 - 0.5
                // = 1.9, which truncate to 2 and 1. From 1.0 the result is 0.
                displayWindow.setScale((int) (displayWindow.getScale() - 0.5f));
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        menuItemDecreaseScale.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
        
        menuGraphics.addSeparator();
        
        // None of these size radio items is added to a ButtonGroup here. menuSelected sets each
        // one's selection from the display state whenever the menu opens.
        menuItemOriginalSize = new JRadioButtonMenuItem("Original Size");
        menuGraphics.add(menuItemOriginalSize);
        menuItemOriginalSize.setAction(new AbstractAction(menuItemOriginalSize.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(1.0f);
                // Original size is stored as the absence of the Scale key rather than as 1.0.
                properties.remove("Scale");
            }
        });
        menuItemOriginalSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0));
        
        JRadioButtonMenuItem menuItemSize2X = new JRadioButtonMenuItem("2X Size");
        menuGraphics.add(menuItemSize2X);
        menuItemSize2X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(2.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize3X = new JRadioButtonMenuItem("3X Size");
        menuGraphics.add(menuItemSize3X);
        menuItemSize3X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(3.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize4X = new JRadioButtonMenuItem("4X Size");
        menuGraphics.add(menuItemSize4X);
        menuItemSize4X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(4.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        JRadioButtonMenuItem menuItemSize5X = new JRadioButtonMenuItem("5X Size");
        menuGraphics.add(menuItemSize5X);
        menuItemSize5X.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setStretch(false);
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                displayWindow.setScale(5.0f);
                properties.setProperty("Scale", "" + displayWindow.getScale());
            }
        });
        
        final JRadioButtonMenuItem menuItemStretch = new JRadioButtonMenuItem("Stretch to Window");
        menuGraphics.add(menuItemStretch);
        menuItemStretch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Both keys are saved after the change, so the stored pair matches the display
                // after setStretch.
                displayWindow.setStretch(menuItemStretch.isSelected());
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
                properties.setProperty("IntegerScaling", "" + displayWindow.isIntegerScaling());
            }
        });
        
        // Built from the live display state, so displayWindow must already exist.
        final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always scale to integer multiples", displayWindow.isIntegerScaling());
        menuGraphics.add(menuItemIntegerScaling);
        menuItemIntegerScaling.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setIntegerScaling(menuItemIntegerScaling.isSelected());
                properties.setProperty("IntegerScaling", "" + displayWindow.isIntegerScaling());
                // Saves StretchToWindow too, mirroring the stretch handler, so both keys reflect
                // the display after the change.
                properties.setProperty("StretchToWindow", "" + displayWindow.isStretch());
            }
        });
        
        menuGraphics.addSeparator();
        final CheckBoxMenuItem menuItemHardwareAcceleration = new CheckBoxMenuItem("Force Hardware Acceleration", Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")));
        // Only listed when it is already forced on or the display is not hardware accelerated. The
        // listener and menuSelected still update it when it is not listed.
        if (menuItemHardwareAcceleration.isSelected() || !displayWindow.isHardwareAccelerated()) {
            menuGraphics.add(menuItemHardwareAcceleration);
        }
        menuItemHardwareAcceleration.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Turning it on without acceleration needs a restart. Cancel leaves the property
                // untouched and menuSelected resets the checkbox on the next open. No saves the
                // property so the setting takes effect on the next start. Turning it off stores
                // "false" rather than removing the key.
                if (menuItemHardwareAcceleration.isSelected() && !isHardwareAccelerated()) {
                    int reply = JOptionPane.showConfirmDialog(window, "Emulicious must be restarted to apply these changes.\nDo you want to restart it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    if (reply == JOptionPane.CANCEL_OPTION) {
                        return;
                    }
                    
                    properties.put("HardwareAcceleration", "" + menuItemHardwareAcceleration.isSelected());
                    
                    if (reply == JOptionPane.YES_OPTION) {
                        restart();
                    }
                } else {
                    properties.put("HardwareAcceleration", "" + menuItemHardwareAcceleration.isSelected());
                }
            }
            
        });

        final CheckBoxMenuItem menuItemScanlines = new CheckBoxMenuItem("Scanlines");
        menuGraphics.add(menuItemScanlines);
        menuItemScanlines.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Toggles the display's own state instead of reading the checkbox. menuSelected
                // syncs the checkbox with the display before any click, so the two stay in step.
                displayWindow.setScanlinesEnabled(!displayWindow.isScanlinesEnabled());
                if (displayWindow.isScanlinesEnabled()) {
                    properties.setProperty("Scanlines", "true");
                } else {
                    properties.remove("Scanlines");
                }
            }
        });

        final CheckBoxMenuItem menuItemFilter = new CheckBoxMenuItem("Bilinear filtering", displayWindow.isFilterEnabled());
        menuGraphics.add(menuItemFilter);
        menuItemFilter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Same toggle pattern as scanlines.
                displayWindow.setFilterEnabled(!displayWindow.isFilterEnabled());
                if (displayWindow.isFilterEnabled()) {
                    properties.setProperty("Filter", "true");
                } else {
                    properties.remove("Filter");
                }
            }
        });
        
        menuGraphics.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
                menuItemFullscreen.setSelected(Boolean.parseBoolean(properties.getProperty("Fullscreen")));
                menuItemAlwaysOnTop.setEnabled(Emulicious.window.isAlwaysOnTopSupported());
                menuItemAlwaysOnTop.setSelected(Emulicious.window.isAlwaysOnTop());
                // Scale limits 1 to 5 match the fixed size entries.
                menuItemIncreaseScale.setEnabled(Emulicious.displayWindow.getScale() < 5.0f);
                menuItemDecreaseScale.setEnabled(Emulicious.displayWindow.getScale() > 1.0f);
                // -1 selects none of the fixed sizes while stretching
                int scale = (displayWindow.isStretch() ? -1 : (int) (displayWindow.getScale() + 0.5f));
                menuItemOriginalSize.setSelected(scale == 1);
                menuItemSize2X.setSelected(scale == 2);
                menuItemSize3X.setSelected(scale == 3);
                menuItemSize4X.setSelected(scale == 4);
                menuItemSize5X.setSelected(scale == 5);
                menuItemStretch.setSelected(displayWindow.isStretch());
                menuItemIntegerScaling.setSelected(displayWindow.isIntegerScaling());
                menuItemScanlines.setSelected(displayWindow.isScanlinesEnabled());
                menuItemFilter.setEnabled(displayWindow.isHardwareAccelerated());
                // Filtering is shown as on only when the display is hardware accelerated, whatever
                // the stored state.
                menuItemFilter.setSelected(displayWindow.isHardwareAccelerated() && displayWindow.isFilterEnabled());
                if (!menuItemFilter.isEnabled()) {
                    menuItemFilter.setToolTipText("Disabled because there is no Hardware Acceleration.");
                } else {
                    menuItemFilter.setToolTipText(null);
                }
                menuItemHardwareAcceleration.setEnabled(supportsHardwareAcceleration());
                menuItemHardwareAcceleration.setSelected(Boolean.parseBoolean(properties.getProperty("HardwareAcceleration")));
            }
            @Override
            public void menuDeselected(MenuEvent me) {
                // Re-enabled on close so the +/- accelerators keep working. The 1 to 5 limits set
                // in menuSelected apply only while the menu is shown.
                menuItemIncreaseScale.setEnabled(true);
                menuItemDecreaseScale.setEnabled(true);
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });

        return menuGraphics;
    }
    /**
     * Frameskip changes act on the display only and are not written to properties.
     */
    private static JMenu makeMenuFrameskip() {
        JMenu menuFrameskip = new JMenu("Frameskip");
        menuFrameskip.setMnemonic('f');

        menuItemNoFrameskip = new MenuItem("No Frameskip", 'n');
        menuFrameskip.add(menuItemNoFrameskip);
        menuItemNoFrameskip.setAction(new AbstractAction(menuItemNoFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.setFrameskip(0);
            }
        });
        menuItemNoFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_DOWN_MASK));
        
        menuItemIncreaseFrameskip = new MenuItem("Increase Frameskip", 'i');
        menuFrameskip.add(menuItemIncreaseFrameskip);
        menuItemIncreaseFrameskip.setAction(new AbstractAction(menuItemIncreaseFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.increaseFrameskip();
            }
        });
        menuItemIncreaseFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK));

        menuItemDecreaseFrameskip = new MenuItem("Decrease Frameskip", 'd');
        menuFrameskip.add(menuItemDecreaseFrameskip);
        menuItemDecreaseFrameskip.setAction(new AbstractAction(menuItemDecreaseFrameskip.getText()) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayWindow.decreaseFrameskip();
            }
        });
        menuItemDecreaseFrameskip.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK));

        return menuFrameskip;
    }

    /**
     * Builds the Sound menu. Changes are saved to properties even when there is no sound output
     * yet (sound == null).
     */
    private static JMenu makeMenuSound() {
        JMenu menuSound = new JMenu("Sound");
        menuSound.setMnemonic('s');
        
        menuItemMute = new CheckBoxMenuItem("Mute Sound", soundMuted);
        menuSound.add(menuItemMute);
        
        menuSound.addSeparator();
        
        menuSound.add(makeMenuSoundSampleRate());
        
        menuSound.add(makeMenuSoundBufferSize());

        menuSound.addSeparator();
        
        menuItemMute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Toggles the flag rather than reading the checkbox. The checkbox starts from
                // soundMuted, so the two agree.
                soundMuted = !soundMuted;

                if (sound != null) {
                    sound.setSoundEnabled(!soundMuted);
                }

                if (soundMuted) {
                    properties.setProperty("SoundMuted", "true");
                } else {
                    properties.remove("SoundMuted");
                }
            }
        });
        // Alt+0 mutes; unmodified 0 selects original size.
        menuItemMute.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, KeyEvent.ALT_DOWN_MASK));
        
        menuItemIncreaseVolume = new MenuItem("Increase Volume", 'i');
        menuSound.add(menuItemIncreaseVolume);
        menuItemIncreaseVolume.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Raises the volume in steps of 10, capped at 100. Example: 95 becomes 100. A
                // volume of 100 is stored by removing the key.
                int volume = properties.getInt("Volume");
                if (volume < 100) {
                    volume = Math.min(100, volume + 10);
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    if (volume == 100) {
                        properties.remove("Volume");
                    } else {
                        properties.setProperty("Volume", Integer.toString(volume));
                    }
                }
            }
        });
        menuItemIncreaseVolume.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.ALT_DOWN_MASK));

        menuItemDecreaseVolume = new MenuItem("Decrease Volume", 'd');
        menuSound.add(menuItemDecreaseVolume);
        menuItemDecreaseVolume.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Lowers the volume in steps of 10, floored at 0. Example: 5 becomes 0. Unlike the
                // increase handler, every result is written, including 100.
                int volume = properties.getInt("Volume");
                if (volume > 0) {
                    volume = Math.max(0, volume - 10);
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    properties.setProperty("Volume", Integer.toString(volume));
                }
            }
        });
        menuItemDecreaseVolume.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK));

        menuSound.addSeparator();
        
        // Eleven entries from 100% down to 0%: index i stands for 100 - 10*i. A stored volume that
        // is not a multiple of 10 leaves all of them unselected.
        final JRadioButtonMenuItem[] volumes = new JRadioButtonMenuItem[11];
        for (int i = 0; i < volumes.length; i++) {
            // Copied into a final local so the anonymous listener can capture this iteration's
            // value.
            final int volume = 100 - i * 10;
            volumes[i] = new JRadioButtonMenuItem(volume + "% Volume", properties.getInt("Volume") == volume);
            volumes[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    if (sound != null) {
                        sound.setVolume(volume);
                    }
                    properties.setProperty("Volume", Integer.toString(volume));
                }
            });
            menuSound.add(volumes[i]);
        }

        menuSound.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
            // Resyncs the radio items on every open, because the +/- items change the volume
            // without touching them.
            for (int i = 0; i < volumes.length; i++) {
                volumes[i].setSelected(properties.getInt("Volume") == 100 - i * 10);
            }
            }
            @Override
            public void menuDeselected(MenuEvent me) {
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });
        
        return menuSound;
    }
    
    /**
     * Builds the sample rate submenu. A stored rate not in sampleRates leaves every entry
     * unselected.
     */
    private static JMenu makeMenuSoundSampleRate() {
        JMenu menuSampleRate = new JMenu("Sample Rate");
        
        final int[] sampleRates = new int[] { 96000, 48000, 44100, 22050, 8000 };
        final JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[sampleRates.length];
        
        for (int i = 0; i < menuItems.length; i++) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(sampleRates[i] + " Hz");
            menuItems[i] = menuItem;
            // The loop variable changes, so the listener captures a final copy of the index.
            final int j = i;
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // With no system loaded there is no prompt and NO_OPTION applies, so the rate
                    // is saved without a reload. Cancel leaves the property unchanged, and
                    // menuSelected restores the radio selection on the next open.
                    int desiredAction = JOptionPane.NO_OPTION;
                    if (system != null) {
                        desiredAction = JOptionPane.showConfirmDialog(window, "The ROM must be reloaded to apply these changes.\nDo you want to reload it now?", "Emulicious", JOptionPane.YES_NO_CANCEL_OPTION);
                    }
                    if (desiredAction != JOptionPane.CANCEL_OPTION) {
                        properties.setProperty("SoundSampleRate", Integer.toString(sampleRates[j]));

                        if (desiredAction == JOptionPane.YES_OPTION) {
                            reloadROM();
                        }
                    }
                }
            });
            menuSampleRate.add(menuItem);
        }
        menuSampleRate.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent me) {
                int sampleRate = properties.getInt("SoundSampleRate");
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].setSelected(sampleRate == sampleRates[i]);
                }
            }
            @Override
            public void menuDeselected(MenuEvent me) {
            }
            @Override
            public void menuCanceled(MenuEvent me) {
            }
        });
        
        return menuSampleRate;
    }
    

}
