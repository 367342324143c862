/*
 * Adapts the memory editor's model to the running emulator. Apart from getAdditionalMemoryModels,
 * each method is a short forward to static services: the current system and cartridge, the Z80
 * disassembler, the debugger's label providers, colours and popup menus, and MemoryTracer for
 * data-kind and source lookups. getAdditionalMemoryModels checks the concrete system type and
 * builds anonymous register views: video, PSG and FM chips, or Game Boy I/O, HRAM and OAM. Each
 * view reads and writes the captured system, or one of its chip states, by a model-local address
 * starting at zero. The outer class keeps no fields, so each forwarded call sees whatever the
 * static sources hold at that moment.
 */
package platform;

import disassembler.Z80Disassembler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.List;

import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import platform.debugger.Debugger;

import system.EmulatableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/**
 * The outer class has no fields; every answer except the built register views is fetched from
 * static state at call time, so a newly loaded system or cartridge is seen without rebuilding this
 * object.
 */
class EmuliciousClosure extends AbstractMemoryEditorModel
{
  @Override
  public EmulatableSystem getSystem()
  {
    // getAdditionalMemoryModels tests this value with instanceof to decide which register views to
    // build.
    return Emulicious.getEmulatedSystem();
  }

  @Override
  public int[] getROM()
  {
    // The ROM is fetched through getRom on each call rather than cached here, so a cartridge swap
    // is reflected immediately.
    return Emulicious.cartridge.getRom();
  }

  @Override
  public boolean canFollowRegister(int register)
  {
    // The result is the negation of isAdditionalRegister, so any register the system does not flag
    // as additional can be followed.
    return !Emulicious.system.isAdditionalRegister(register);
  }

  @Override
  public boolean isCode(int addrROM)
  {
    // Code detection for ROM addresses is answered by the disassembler's static isCode, not by
    // MemoryTracer, unlike the data-kind queries further down.
    return Z80Disassembler.isCode(addrROM);
  }

  @Override
  public boolean hasLabel(int addrROM)
  {
    // ROM labels come from the debugger's main label provider; RAM and SRAM use their own
    // providers below, so the same number can carry different labels in each space.
    return Debugger.getLabelProvider().hasLabel(addrROM);
  }

  @Override
  public List<String> getLabels(int addrROM)
  {
    return Debugger.getLabelProvider().getLabels(addrROM);
  }

  @Override
  public boolean hasRAMlabel(int addrRAM)
  {
    return Debugger.getLabelProviderRAM().hasLabel(addrRAM);
  }

  @Override
  public List<String> getRAMlabels(int addrRAM)
  {
    // Lists come straight from the RAM label provider without copying or filtering here.
    return Debugger.getLabelProviderRAM().getLabels(addrRAM);
  }

  @Override
  public boolean hasSRAMlabel(int addrSRAM)
  {
    return Debugger.getLabelProviderSRAM().hasLabel(addrSRAM);
  }

  @Override
  public List<String> getSRAMlabels(int addrSRAM)
  {
    return Debugger.getLabelProviderSRAM().getLabels(addrSRAM);
  }

  @Override
  public Color getBackgroundROM(int addrROM)
  {
    // Background colours for every memory space are chosen by the Debugger; this class only routes
    // each request by space.
    return Debugger.getBackgroundROM(addrROM);
  }

  @Override
  public Color getBackgroundRAM(int addrRAM)
  {
    return Debugger.getBackgroundRAM(addrRAM);
  }

  @Override
  public Color getBackgroundVRAM(int addrVRAM)
  {
    return Debugger.getBackgroundVRAM(addrVRAM);
  }

  @Override
  public Color getBackgroundSRAM(int addrSRAM)
  {
    return Debugger.getBackgroundSRAM(addrSRAM);
  }

  @Override
  public Color getBackgroundAdditionalMemoryModel(String modelName, int addrModel)
  {
    // Extra models are identified only by name, with the address being the model-local index used
    // by the views built in getAdditionalMemoryModels.
    return Debugger.getBackgroundAdditionalMemoryModel(modelName, addrModel);
  }

  @Override
  public void showPopupMenuROM(int addrROM, int cursorIndex, Component panel, Point p)
  {
    // Popup menus get the cursor index, panel and point unchanged, so placement is decided
    // entirely by the Debugger.
    Debugger.showPopupMenuROM(addrROM, cursorIndex, panel, p);
  }

  @Override
  public void showPopupMenuRAM(int addrRAM, int cursorIndex, Component panel, Point p)
  {
    Debugger.showPopupMenuRAM(addrRAM, cursorIndex, panel, p);
  }

  @Override
  public void showPopupMenuVRAM(int addrVRAM, int cursorIndex, Component panel, Point p)
  {
    Debugger.showPopupMenuVRAM(addrVRAM, cursorIndex, panel, p);
  }

  @Override
  public void showPopupMenuSRAM(int addrSRAM, int cursorIndex, Component panel, Point p)
  {
    Debugger.showPopupMenuSRAM(addrSRAM, cursorIndex, panel, p);
  }

  @Override
  public void showPopupMenuAdditionalMemoryModel(String modelName, int addrModel, int cursorIndex,
      Component panel, Point p)
  {
    // Additional models route to a differently named Debugger method, showPopupMenuMemoryLocation,
    // with the model's name passed through.
    Debugger.showPopupMenuMemoryLocation(modelName, addrModel, cursorIndex, panel, p);
  }

  /*
   * Machine-specific methods
   */

  @Override
  public boolean isRAMcode(int addrRAM)
  {
    // A negative result means the RAM address has no code mapping, so any non-negative result,
    // zero included, counts as RAM code.
    if (Z80Disassembler.getRAMcodeAddress(addrRAM) >= 0)
      return true;
    return false;
  }

  @Override
  public boolean isTileData(int addrROM)
  {
    // Each data-kind query goes unchanged to MemoryTracer; ROM, RAM and SRAM use separate tracer
    // methods, so within this class a RAM address is only checked against RAM traces.
    return MemoryTracer.isTileData(addrROM);
  }

  @Override
  public boolean isPaletteData(int addrROM)
  {
    return MemoryTracer.isPaletteData(addrROM);
  }

  @Override
  public boolean isTilemapData(int addrROM)
  {
    return MemoryTracer.isTilemapData(addrROM);
  }

  @Override
  public boolean isSpriteData(int addrROM)
  {
    return MemoryTracer.isSpriteData(addrROM);
  }

  @Override
  public boolean isSoundData(int addrROM)
  {
    return MemoryTracer.isSoundData(addrROM);
  }

  @Override
  public boolean isTileDataInRAM(int addrRAM)
  {
    return MemoryTracer.isTileDataInRAM(addrRAM);
  }

  @Override
  public boolean isPaletteDataInRAM(int addrRAM)
  {
    return MemoryTracer.isPaletteDataInRAM(addrRAM);
  }

  @Override
  public boolean isTilemapDataInRAM(int addrRAM)
  {
    return MemoryTracer.isTilemapDataInRAM(addrRAM);
  }

  @Override
  public boolean isSpriteDataInRAM(int addrRAM)
  {
    return MemoryTracer.isSpriteDataInRAM(addrRAM);
  }

  @Override
  public boolean isSoundDataInRAM(int addrRAM)
  {
    return MemoryTracer.isSoundDataInRAM(addrRAM);
  }

  @Override
  public boolean isTileDataInSRAM(int addrSRAM)
  {
    // SRAM queries mirror the RAM ones above, each sent to its own SRAM-specific tracer method.
    return MemoryTracer.isTileDataInSRAM(addrSRAM);
  }

  @Override
  public boolean isPaletteDataInSRAM(int addrSRAM)
  {
    return MemoryTracer.isPaletteDataInSRAM(addrSRAM);
  }

  @Override
  public boolean isTilemapDataInSRAM(int addrSRAM)
  {
    return MemoryTracer.isTilemapDataInSRAM(addrSRAM);
  }

  @Override
  public boolean isSpriteDataInSRAM(int addrSRAM)
  {
    return MemoryTracer.isSpriteDataInSRAM(addrSRAM);
  }

  @Override
  public boolean isSoundDataInSRAM(int addrSRAM)
  {
    return MemoryTracer.isSoundDataInSRAM(addrSRAM);
  }

  @Override
  public String traceToString(long trace)
  {
    // Turns a packed long trace into text; the VDP, PSG, FM and OAM views built below format their
    // sources through this.
    return MemoryTracer.traceToString(trace);
  }

  @Override
  public String sourceToString(long source)
  {
    // The second formatter for packed values; among the views built here only HRAM uses it.
    return MemoryTracer.sourceToString(source);
  }

  @Override
  public long getRAMsource(int addrRAM)
  {
    // Sources are returned raw as longs; text comes from traceToString or sourceToString.
    return MemoryTracer.getRAMsource(addrRAM);
  }

  @Override
  public long getSRAMsource(int addrSRAM)
  {
    return MemoryTracer.getSRAMsource(addrSRAM);
  }

  @Override
  public long getVRAMsource(int addrVRAM)
  {
    return MemoryTracer.getVRAMsource(addrVRAM);
  }

  @Override
  public long getColorSource(int hexIndex)
  {
    // Colour sources are looked up by hexIndex rather than by a memory address.
    return MemoryTracer.getColorSource(hexIndex);
  }

  @Override
  public MemoryEditorModel.MemoryModel[] getAdditionalMemoryModels()
  {
    // The system is read once; every view built below keeps a reference to it or to a state object
    // taken from it, and keeps pointing there until this method is called again.
    EmulatableSystem system = getSystem();
    MemoryEditorModel.MemoryModel models[];
    // MSX gets VDP, PSG and FM views; Master System gets VDP and PSG, plus FM when present; Game
    // Boy gets I/O, HRAM and OAM; any other system gets none.
    if (system instanceof MSX)
    {
      final MSX msx = (MSX) system;
      models = new MemoryEditorModel.MemoryModel[]
      {
        new MemoryEditorModel.MemoryModel()
        {
          // Reads come from this VDP State object, fetched when the view is built, while writes go
          // through setVdpReg on the machine; both take the register number as addrModel.
          private final TMS9918A.State state = msx.getState().getVDPstate();
          // One name per VDP register, indexed directly by addrModel, so its size has to match
          // length().
          private final String[] LABELS = new String[]
          {
              "Mode Control No. 1",
              "Mode Control No. 2",
              "Name Table Base Address",
              "Color Table Base Address",
              "Pattern Generator Table Base Address",
              "Sprite Attribute Table Base Address",
              "Sprite Pattern Generator Table Base Address",
              "Overscan/Backdrop Color",
          };

          @Override
          public String getName()
          {
            return "VDP";
          }

          @Override
          public int length()
          {
            // Registers 0 to 7; getLabels indexes LABELS with addrModel unchecked, so this bound
            // also guards that array.
            return 8;
          }

          @Override
          public int readByte(int addrModel)
          {
            return state.getReg(addrModel);
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            msx.setVdpReg(addrModel, value);
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            // Every register in range has a name, so no address is unlabelled.
            return true;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            String label = LABELS[addrModel];
            return Arrays.asList(label);
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            // Sources for these registers come from the MSX tracer and are formatted through the
            // outer traceToString.
            return traceToString(MSXMemoryTracer.getVDPsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            // A single hex digit covers registers 0 to 7.
            return String.format("%X", addrModel);
          }
        },
        new MemoryEditorModel.MemoryModel()
        {
          // The MSX reads its SN76489 through getPSGSNstate; writes go to setPsgSnReg.
          private final SN76489.State state = msx.getState().getPSGSNstate();

          @Override
          public String getName()
          {
            return "PSG";
          }

          @Override
          public int length()
          {
            // Three slots per tone channel at 0 to 8 (low 4 bits of tone, rest of tone, volume),
            // then noise control at 9 and noise volume at 10.
            return 11;
          }

          @Override
          public int readByte(int addrModel)
          {
            // ch is the channel and addrModel % 3 the slot within it; for example addrModel 7
            // gives ch 2, slot 1, which returns the tone shifted right by 4.
            int ch = addrModel / 3;
            // Channel 3 has only two slots: 9 returns the noise register and 10 falls through to
            // the volume of channel 3.
            if (ch == 3)
            {
              // noise channel
              if (addrModel % 3 == 0)
                return state.getRegNoise();
              return state.getRegVolume(ch);
            }

            // Tone is split across two slots, so a tone value of 0x1A5 reads as 0x5 at slot 0 and
            // 0x1A at slot 1.
            if (addrModel % 3 == 2)
              // volume registers
              return state.getRegVolume(ch);
            // tone registers
            if (addrModel % 3 == 1)
              return state.getRegTone(ch) >> 4;
            else
              return state.getRegTone(ch) & 0xF;
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            // The register index sent to the chip is ch*2 for tone or noise and ch*2+1 for volume:
            // 9 goes to 6, 10 to 7, and volume slots 2, 5 and 8 to 1, 3 and 5.
            int ch = addrModel / 3;
            if (ch == 3)
            {
              // noise channel
              msx.setPsgSnReg((ch << 1) | addrModel % 3, value);
            }
            else if (addrModel % 3 == 2)
            {
              // volume registers
              msx.setPsgSnReg((ch << 1) | 1, value);
            }
            // tone registers
            else
            {
              // A tone write replaces only one half, so the other half is read back first; 1 ^
              // slot pairs slot 0 with 1. Example: ch 1, writing 0x7 at addrModel 3 reads
              // addrModel 4 (say 0x1A) and sends 0x1A7 to register 2.
              int otherRegisterValue = readByte((ch * 3) + (1 ^ (addrModel % 3)));
              // Slot 0 keeps only the low 4 bits of value; slot 1 shifts value up by 4 and keeps
              // the stored low 4 bits.
              if (addrModel % 3 == 0)
                msx.setPsgSnReg(ch << 1, (otherRegisterValue << 4) | (value & 0xF));
              else
                msx.setPsgSnReg(ch << 1, (value << 4) | (otherRegisterValue & 0xF));
            }
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            // Labels sit on slots 0 and 2 of each channel and on 9 and 10; the upper tone slots 1,
            // 4 and 7 have none, and 10 needs its own test because 10 % 3 is 1.
            if (addrModel == 10 || (addrModel % 3 == 0) || (addrModel % 3 == 2))
              return true;
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            // Unlabelled slots give null rather than an empty list.
            if (!hasLabel(addrModel))
              return null;
            int ch = addrModel / 3;
            // The parity test works because 9 and 10 are the only addresses with ch 3: odd 9 is
            // named Noise Channel and even 10 Noise Channel Volume.
            if (ch == 3)
              return Arrays.asList((addrModel & 1) != 0 ? "Noise Channel" : "Noise Channel Volume");
            // Channels print one-based: addrModel 5 gives ch 1 and the label Square Wave Channel 2
            // Volume, while slot 0 is named Frequency.
            return Arrays.asList("Square Wave Channel " + (ch + 1) + (addrModel % 3 == 2 ? " Volume" : " Frequency"));
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            return traceToString(MSXMemoryTracer.getPSGsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            return String.format("%X", addrModel);
          }
        },
        new MemoryEditorModel.MemoryModel()
        {
          // FM registers are read from the YM2413 State taken when the view is built; writes go
          // through setFmReg.
          private final YM2413.State state = msx.getState().getFMstate();

          @Override
          public String getName()
          {
            return "FM";
          }

          @Override
          public int length()
          {
            // Registers 0 to 0x3F; none carries a label, so only the hex address identifies each.
            return 0x40;
          }

          @Override
          public int readByte(int addrModel)
          {
            return state.getReg(addrModel);
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            msx.setFmReg(addrModel, value);
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            return null;
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            return traceToString(MSXMemoryTracer.getFMsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            // Two zero-padded hex digits, since addresses reach 0x3F.
            return String.format("%02X", addrModel);
          }
        }
      };
    }
    else if (system instanceof MasterSystem)
    {
      // Built like the MSX branch, but the PSG is written through setPsgReg and every source comes
      // from SMSMemoryTracer.
      final MasterSystem masterSystem = (MasterSystem) system;
      models = new MemoryEditorModel.MemoryModel[]
      {
        new MemoryEditorModel.MemoryModel()
        {
          private final TMS9918A.State state = masterSystem.getState().getVDPstate();
          // The eight names shared with the MSX view plus three more for registers 8 to 10.
          private final String[] LABELS = new String[]
          {
              "Mode Control No. 1",
              "Mode Control No. 2",
              "Name Table Base Address",
              "Color Table Base Address",
              "Pattern Generator Table Base Address",
              "Sprite Attribute Table Base Address",
              "Sprite Pattern Generator Table Base Address",
              "Overscan/Backdrop Color",
              "Background X Scroll",
              "Background Y Scroll",
              "Line counter"
          };

          @Override
          public String getName()
          {
            return "VDP";
          }

          @Override
          public int length()
          {
            // Has to equal LABELS.length, as getLabels indexes it directly.
            return 11;
          }

          @Override
          public int readByte(int addrModel)
          {
            return state.getReg(addrModel);
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            masterSystem.setVdpReg(addrModel, value);
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            return true;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            // Registers 0 and 1 get a bit-by-bit breakdown appended after a line break, built from
            // the live value; the others return just the name.
            String label = LABELS[addrModel];
            switch (addrModel)
            {
              case 0:
              {
                // Each line shows the bit number, its current 0 or 1 and its meaning, from bit 7
                // down; for example value 0x36 shows bits 5, 4, 2 and 1 as 1 and the rest as 0.
                int value = readByte(addrModel);
                label += '\n'
                    + new StringBuilder().append("7 (").append((value & 0x80) >> 7).append(") - Vertical scroll lock\n")
                .append("6 (").append((value & 0x40) >> 6).append(") - Horizontal scroll lock\n")
                .append("5 (").append((value & 0x20) >> 5).append(") - Hide leftmost 8 pixels\n")
                .append("4 (").append((value & 0x10) >> 4).append(") - Enable line interrupts\n")
                .append("3 (").append((value & 0x08) >> 3).append(") - Shift sprites left 8 pixels\n")
                .append("2 (").append((value & 0x04) >> 2).append(") - Mode 4 enable\n")
                .append("1 (").append((value & 0x02) >> 1).append(") - Extra height enable/TMS9918 mode select\n")
                .append("0 (").append((value & 0x01) >> 0).append(") - Sync enable").toString();
                break;
              }
              case 1:
              {
                // Same layout for register 1, read again on each call so the breakdown follows the
                // latest write.
                int value = readByte(addrModel);
                label += '\n'
                    + new StringBuilder().append("7 (").append((value & 0x80) >> 7).append(") - Unused\n")
                .append("6 (").append((value & 0x40) >> 6).append(") - Enable display\n")
                .append("5 (").append((value & 0x20) >> 5).append(") - Enable frame interrupts\n")
                .append("4 (").append((value & 0x10) >> 4).append(") - 224-line mode/TMS9918 mode select\n")
                .append("3 (").append((value & 0x08) >> 3).append(") - 240-line mode/TMS9918 mode select\n")
                .append("2 (").append((value & 0x04) >> 2).append(") - Unused\n")
                .append("1 (").append((value & 0x02) >> 1).append(") - Large (tiled) sprites\n")
                .append("0 (").append((value & 0x01) >> 0).append(") - Doubled (stretched) sprites").toString();
                break;
              }
            }
            // A single string, holding embedded newlines when a breakdown was added.
            return Arrays.asList(label);
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            return traceToString(SMSMemoryTracer.getVDPsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            return String.format("%X", addrModel);
          }
        },
        new MemoryEditorModel.MemoryModel()
        {
          // Master System PSG state comes from getPSGstate; the layout of the 11 slots matches the
          // MSX PSG view.
          private final SN76489.State state = masterSystem.getState().getPSGstate();

          @Override
          public String getName()
          {
            return "PSG";
          }

          @Override
          public int length()
          {
            return 11;
          }

          @Override
          public int readByte(int addrModel)
          {
            // Same slot decoding as the MSX view: ch is addrModel / 3 and the remainder selects
            // low tone, upper tone or volume.
            int ch = addrModel / 3;
            if (ch == 3)
            {
              if (addrModel % 3 == 0)
                return state.getRegNoise();
              return state.getRegVolume(ch);
            }

            if (addrModel % 3 == 2)
              return state.getRegVolume(ch);
            if (addrModel % 3 == 1)
              return state.getRegTone(ch) >> 4;
            else
              return state.getRegTone(ch) & 0xF;
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            int ch = addrModel / 3;
            if (ch == 3)
            {
              // Noise addresses 9 and 10 map to registers 6 and 7.
              masterSystem.setPsgReg((ch << 1) | addrModel % 3, value);
            }
            else if (addrModel % 3 == 2)
            {
              masterSystem.setPsgReg((ch << 1) | 1, value);
            }
            else
            {
              // Read-modify-write of the tone register: the untouched half is read back through
              // readByte so an edit to one slot keeps the other.
              int otherRegisterValue = readByte((ch * 3) + (1 ^ (addrModel % 3)));
              if (addrModel % 3 == 0)
                masterSystem.setPsgReg(ch << 1, (otherRegisterValue << 4) | (value & 0xF));
              else
                masterSystem.setPsgReg(ch << 1, (value << 4) | (otherRegisterValue & 0xF));
            }
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            if (addrModel == 10 || (addrModel % 3 == 0) || (addrModel % 3 == 2))
              return true;
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            if (!hasLabel(addrModel))
              return null;
            int ch = addrModel / 3;
            if (ch == 3)
              return Arrays.asList((addrModel & 1) != 0 ? "Noise Channel" : "Noise Channel Volume");
            return Arrays.asList("Square Wave Channel " + (ch + 1) + (addrModel % 3 == 2 ? " Volume" : " Frequency"));
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            return traceToString(SMSMemoryTracer.getPSGsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            return String.format("%X", addrModel);
          }
        }
      };
      // The FM view is appended only when the machine reports an FM unit, so the array holds two
      // or three views with FM, if present, last.
      if (masterSystem.hasFM())
      {
        // add FM unit
        models = Arrays.copyOf(models, models.length + 1);
        // copyOf grew the array by one, leaving a null last slot that this fills.
        models[models.length - 1] = new MemoryEditorModel.MemoryModel()
        {
          private final YM2413.State state = masterSystem.getState().getFMstate();

          @Override
          public String getName()
          {
            return "FM";
          }

          @Override
          public int length()
          {
            return 0x40;
          }

          @Override
          public int readByte(int addrModel)
          {
            return state.getReg(addrModel);
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            masterSystem.setFmReg(addrModel, value);
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            return null;
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            // Master System FM sources come from SMSMemoryTracer.
            return traceToString(SMSMemoryTracer.getFMsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            return String.format("%02X", addrModel);
          }
        };
      }
    }
    else if (system instanceof GameBoy)
    {
      // Game Boy views cover the I/O page, HRAM and OAM instead of separate sound and video chip
      // states.
      final GameBoy boy = (GameBoy) system;
      models = new MemoryEditorModel.MemoryModel[]
      {
        new MemoryEditorModel.MemoryModel()
        {
          @Override
          public String getName()
          {
            return "I/O";
          }

          @Override
          public int length()
          {
            // Local 0 to 0x7F maps onto bus addresses 0xFF00 to 0xFF7F by ORing in 0xFF00.
            return 0x80;
          }

          @Override
          public int readByte(int addrModel)
            {
            // Reads and writes go through the machine's getByte and setByte with the full bus
            // address, not through a raw array as HRAM and OAM do.
            return boy.getByte(0xFF00 | addrModel);
            }

          @Override
          public void writeByte(int addrModel, int value)
          {
            boy.setByte(0xFF00 | addrModel, value);
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            // An address is labelled exactly when getMemoryName returns a name for it; getLabels
            // uses the same lookup.
            if (boy.getMemoryName(0xFF00 | addrModel) != null)
              return true;
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            String name = boy.getMemoryName(0xFF00 | addrModel);
            return name != null ? Arrays.asList(name) : null;
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            // This view has no source tracking, so it gives null.
            return null;
          }

          @Override
          public String addressToString(int addrModel)
          {
            // Shows the full bus address, for example local 0x44 as FF44.
            return String.format("FF%02X", addrModel);
          }
        },
        new MemoryEditorModel.MemoryModel()
        {
          // HRAM bytes live in the array from getMemory at index 0x80 plus the local address;
          // writes store straight into it.
          private final int[] memory = boy.getMemory();

          @Override
          public String getName()
          {
            return "HRAM";
          }

          @Override
          public int length()
          {
            // Local 0 to 0x7E, shown as FF80 to FFFE; within this range 0x80 | addrModel equals
            // 0x80 + addrModel.
            return 127;
          }

          @Override
          public int readByte(int addrModel)
          {
            return memory[0x80 | addrModel];
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            memory[0x80 | addrModel] = value;
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            return null;
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            // Only HRAM reports per-byte initialization, via isHramInitialized; every other view
            // here answers true.
            return boy.isHramInitialized(addrModel);
          }

          @Override
          public String getSource(int addrModel)
          {
            // HRAM sources are formatted with sourceToString, unlike the other views, which use
            // traceToString.
            return sourceToString(GBMemoryTracer.getHRAMsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            // Every value is four hex digits, so no padding is needed; it is uppercased to match
            // the other views.
            return Integer.toHexString(0xFF80 | addrModel).toUpperCase();
          }
        },
        new MemoryEditorModel.MemoryModel()
        {
          // OAM is the array from getOAM; its length sets this view's size, and writes go directly
          // into it.
          private final int[] oam = boy.getOAM();

          @Override
          public String getName()
          {
            return "OAM";
          }

          @Override
          public int length()
          {
            return oam.length;
          }

          @Override
          public int readByte(int addrModel)
          {
            return oam[addrModel];
          }

          @Override
          public void writeByte(int addrModel, int value)
          {
            oam[addrModel] = value;
          }

          @Override
          public boolean hasLabel(int addrModel)
          {
            // Each sprite takes 4 bytes, so only the first byte of each entry is labelled.
            if ((addrModel % 4) == 0)
              return true;
            return false;
          }

          @Override
          public List<String> getLabels(int addrModel)
          {
            if (!hasLabel(addrModel))
              return null;
            // For example addrModel 8 is Sprite 2, displayed at FE08.
            int spriteNumber = addrModel / 4;
            return Arrays.asList("Sprite " + spriteNumber);
          }

          @Override
          public boolean isInitialized(int addrModel)
          {
            return true;
          }

          @Override
          public String getSource(int addrModel)
          {
            return traceToString(GBMemoryTracer.getOAMsource(addrModel));
          }

          @Override
          public String addressToString(int addrModel)
          {
            return String.format("FE%02X", addrModel);
          }
        }
      };
    }
    else
    {
      // Other systems get an empty array, never null.
      models = new MemoryEditorModel.MemoryModel[0];
    }
    return models;
  }
}
