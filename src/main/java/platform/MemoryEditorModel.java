/*
 * Declares what a memory viewer or editor needs from an emulated machine. It covers whole ROM,
 * RAM, VRAM and SRAM arrays, byte reads and writes over one address range sized by
 * getMemoryLength, and palette bytes and register values. It also answers per-address questions:
 * which region an address falls in, what kind of data it holds, which labels apply, what
 * background colour and popup menu to use, and whether it is initialized. Extra memory regions are
 * reached through getAdditionalMemoryModels, each a MemoryModel.
 */
package platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;

public interface MemoryEditorModel
{
  public int[] getROM();
  
  public int[] getRAM();
  
  public int[] getVRAM();
  
  /**
   * SRAM is optional, so this flag is kept apart from getSRAM for callers to check before using
   * that array.
   */
  public boolean hasSRAM();
  
  public int[] getSRAM();
  
  public int getMemoryLength();
  
  public int getByte(int address);
  
  public void setByte(int address, int value);
  
  public int getNumberOfPaletteBytes();
  
  public int getPaletteByte(int index);
  
  public void setPaletteByte(int index, int value);
  
  public String getPaletteName(int index);
  
  public String[] getRegisterNames();
  
  public int getRegisterValue(int index);
  
  public int getVRAMaddress();
  
  public boolean isROMaddress(int address);
  
  public boolean isRAMaddress(int address);
  
  public boolean isVRAMaddress(int address);
  
  public boolean isSRAMaddress(int address);
  
  public int mapAddress(int address);
  
  /**
   * This overload takes an explicit bank; the one-argument form above leaves the bank choice to
   * the implementation.
   */
  public int mapAddress(int address, int bank);
  
  public boolean canFollowRegister(int register);
  
  public boolean isCode(int address);
  
  public boolean hasLabel(int address);
  
  public List<String> getLabels(int address);
  
  public boolean hasRAMlabel(int address);
  
  public List<String> getRAMlabels(int	address);
  
  public boolean isRAMcode(int address);
  
  public boolean hasSRAMlabel(int address);
  
  public List<String> getSRAMlabels(int	address);
  
  public Color getBackgroundROM(int address);
  
  public Color getBackgroundRAM(int address);
  
  public Color getBackgroundVRAM(int address);
  
  public Color getBackgroundSRAM(int address);
  
  /**
   * Additional regions are chosen by a name string here and in showPopupMenuAdditionalMemoryModel,
   * not by index into getAdditionalMemoryModels.
   */
  public Color getBackgroundAdditionalMemoryModel(String name, int address);
  
  /**
   * The type, invoker component and point are passed through unchanged, so each region's menu can
   * be positioned and chosen by the caller's context.
   */
  public void showPopupMenuROM(int address, int type, Component invoker, Point pos);
  
  public void showPopupMenuRAM(int address, int type, Component invoker, Point pos); 
  
  public void showPopupMenuVRAM(int address, int type, Component invoker, Point pos);
  
  public void showPopupMenuSRAM(int address, int type, Component invoker, Point pos);
  
  public void showPopupMenuAdditionalMemoryModel(String name, int address, int type, Component invoker, Point pos);
  
  public boolean isTileData(int address);
  
  public boolean isPaletteData(int address);
  
  public boolean isTilemapData(int address);
  
  public boolean isSpriteData(int address);
  
  public boolean isSoundData(int address);
  
  public boolean isTileDataInRAM(int address);
  
  public boolean isPaletteDataInRAM(int address);
  
  public boolean isTilemapDataInRAM(int address);
  
  public boolean isSpriteDataInRAM(int address);
  
  public boolean isSoundDataInRAM(int address);
  
  public boolean isTileDataInSRAM(int address);
  
  public boolean isPaletteDataInSRAM(int address);
  
  public boolean isTilemapDataInSRAM(int address);
  
  public boolean isSpriteDataInSRAM(int address);
  
  public boolean isSoundDataInSRAM(int address);
  
  public String traceToString(long trace);
  
  public String sourceToString(long source);
  
  /**
   * RAM, SRAM and VRAM sources, and colour sources, come back as long values of the same type that
   * sourceToString accepts.
   */
  public long getRAMsource(int address);
  
  public long getSRAMsource(int address);
  
  public long getVRAMsource(int address);
  
  public long getColorSource(int	color); 
  
  public MemoryModel[] getAdditionalMemoryModels();
  
  public String romAddressToString(int address);
  
  public String ramAddressToString(int address);
  
  public String vramAddressToString(int address);
  
  public String sramAddressToString(int address);
  
  public String cpuAddressToString(int address);
  
  public String palAddressToString(int address);
  
  /**
   * Initialization can be queried separately for RAM, VRAM, SRAM, CPU memory and palette
   * addresses.
   */
  public boolean isRamInitialized(int address);
  
  public boolean isVramInitialized(int address);
  
  public boolean isSramInitialized(int address);
  
  public boolean isCpuMemoryInitialized(int address);
  
  public boolean isPaletteInitialized(int address);
  
  
  
  /**
   * Each additional region also takes on everything LabelProvider and SourceProvider declare. Its
   * length, readByte and writeByte mirror getMemoryLength, getByte and setByte, but for that one
   * region only.
   */
  public interface MemoryModel extends LabelProvider, SourceProvider
  {
    public String getName();
    
    public int length();

    public int readByte(int address);
    
    public void writeByte(int address, int val);
    
    public boolean isInitialized(int address);
    
    public String addressToString(int address);
    
  }
}
