/*
 * Emulates an 8-bit console built around a Z80. The class serves as both the CPU's memory map and
 * its port map. Memory reads and writes are routed to the cartridge, BIOS, card and 8 KB RAM
 * according to the enable bits last written to the memory control port. Port accesses go to the
 * VDP, PSG, optional FM chip and the two controller ports. `execute` runs the CPU in slices
 * bounded by the VDP timer and advances every chip and input device by the cycles actually run.
 * Listeners wired in `init` turn chip output events into display, sound-buffer and debugger
 * callbacks. The rest implements the debugger interface and snapshots the machine into `State`
 * objects, which `StateClone` deep-copies.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import components.cpu.MemoryMap;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.AbstractSMSInputDevice;
import components.input.InputDevice;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.sound.SMSAudioMixer;
import components.sound.SMSJapaneseAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

public class MasterSystem implements DebuggableSystem, PortMap
{
  /**
   * CPU clock rates in cycles per second; the chosen one sizes the PSG and FM timing and the probe
   * slices in predetectMapper.
   */
  public static final int CYCLES_PER_SECOND_NTSC = 3579545;
  public static final int CYCLES_PER_SECOND_PAL = 3546895;
  
  /**
   * Codes passed to errorOccurred; readByte additionally reports code -1 for a read of RAM not yet
   * marked initialized, which is not in ERROR_CODES.
   */
  public static final int ERROR_INVALID_VDP_ACCESS = 0;
  public static final int ERROR_ACCESS_MIRROR = 1;
  public static final int ERROR_ILLEGAL_MEMORY_SETUP = 2;
  
  private static final int[] ERROR_CODES = {
    ERROR_INVALID_VDP_ACCESS,
    ERROR_ACCESS_MIRROR,
    ERROR_ILLEGAL_MEMORY_SETUP,
  };
  
  /**
   * Labels returned by getAdditionalMemoryLocationName, looked up by index with no bounds check
   * beyond the array's own.
   */
  private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = {
    "VDP",
    "PSG",
    "FM",
  };
  
  /**
   * Names for debugger register indices 4 and up (index i maps to entry i - 4); the order must
   * match the switch cases in getAdditionalRegisterValue, getAdditionalRegisterSize and
   * setAdditionalRegValue.
   */
  private static final String[] ADDITIONAL_REGISTER_NAMES = {
    "R",
    "I",
    "VA",
    "Line",
    "ROMB0",
    "ROMB1",
    "ROMB2",
    "SRAMB",
  };
  
  /**
   * Lazily created by createEmuliciousBIOS and compared by identity in isEmuliciousBIOS; static,
   * so every instance of this class shares it.
   */
  private static SMSCartridge emuliciousBIOSsms;
  
  
  
  /**
   * Fixed in the constructor by the PAL flag: 50 or 60 frames, and the matching clock rate;
   * CYCLES_PER_FRAME comes from the VDP.
   */
  private final int FRAMES_PER_SECOND;
  private final int CYCLES_PER_SECOND;
  private final int CYCLES_PER_FRAME;
  private final SMSDisplayWindow window;
  /**
   * Work RAM; every address from 0xC000 to 0xFFFF is folded with & 0x1fff, so 0xE000-0xFFFF
   * reaches the same bytes as 0xC000-0xDFFF.
   */
  private final int[] ram = new int[0x2000];
  /**
   * The CPU uses this object as both memory and port map; setDebugger may later swap in another
   * memory map.
   */
  private final Z80 cpu = new Z80(this, this);
  private SMSCartridge cartridge;
  protected SMSCartridge bios;
  private SMSCartridge card;
  protected SMS2VDP vdp;
  protected SN76489 psg;
  protected YM2413 fm;
  protected SMSAudioMixer audioMixer;
  protected SMSButtons buttons;
  /**
   * Ports 0 and 1 start with NULL_DEVICE so reads, pin updates and frame callbacks never need a
   * null check.
   */
  private final SMSInputDevice[] inputDevices = {SMSInputDevice.NULL_DEVICE, SMSInputDevice.NULL_DEVICE};
  /**
   * Memory enables set on reset and by writes to an even port in 0x00-0x3F; readByte and writeByte
   * consult them on every access.
   */
  protected boolean cartridgeEnabled;
  protected boolean cardEnabled;
  protected boolean biosEnabled;
  /**
   * Last value returned by readByte, also returned for port group 0 and for controller ports while
   * I/O is disabled.
   */
  private int valueMemoryBus;
  /**
   * Holds the last byte written to any address with (address & 0x7ffc) == 0x7ff8, i.e.
   * 0x7FF8-0x7FFB and 0xFFF8-0xFFFB.
   */
  private int reg3Dglasses;
  
  // TR pins: direction masks and output levels
  private int notTRio0 = 0xff;
  /**
   * A mask is all ones while its pin is an input, so the device's line passes through; when the
   * pin is an output, that pin's bit is cleared and the matching out field supplies the level
   * instead.
   */
  private int notTRio1 = 0xff;
  /**
   * Output levels sit at the same bit as the pin in the controller-port value: TR of port A at
   * 0x20, TR of port B at 0x08; the TH fields below use 0x40 and 0x80.
   */
  private int trOut0;
  private int trOut1;
  
  // TH pins: direction masks and output levels
  private int notTHio0 = 0xff;
  private int notTHio1 = 0xff;
  private int thOut0;
  private int thOut1;
  
  /**
   * RAM and controller-port enables from the memory control value; when RAM is off, reads of
   * 0xC000 and above return 0xff and writes there are dropped.
   */
  private boolean ramEnabled;
  private boolean ioEnabled;
  /**
   * One flag per RAM byte; set by writes made while the cartridge is enabled, cleared by reset
   * except index 0, and checked by readByte and isRamInitialized.
   */
  private final boolean[] ramInitialized = new boolean[ram.length];
  /**
   * Listener lists are copied into arrays after each change, and the fire methods loop over the
   * arrays, so adding or removing during a fire only affects later fires.
   */
  private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<>();
  private SystemEventListener[] systemEventListeners = new SystemEventListener[0];
  private final LinkedList<OutputListener> portListenerList = new LinkedList<>();
  private OutputListener[] portListeners = new OutputListener[0];
  
  /**
   * Extra device fed only TH pin changes from writePort; its handleRisingEdgeTH override passes
   * the counter to the VDP. readData throws, so it is never placed in inputDevices.
   */
  private final AbstractSMSInputDevice VDP_INPUT_DEVICE = new AbstractSMSInputDevice() {
    @Override
    public int readData (int cycle)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    protected void handleRisingEdgeTH (int hCounter)
    {
      vdp.updateHcounter(hCounter);
    }
  };
  
  
  
  /**
   * Convenience constructor for subclasses: NTSC timing, PSG option 0 and no FM chip.
   */
  protected MasterSystem (SMSDisplayWindow window, SMSSoundOutput soundOutput, boolean vdpFlag)
  {
    this(false, window, soundOutput, 0, vdpFlag, false);
  }
  
  public MasterSystem (
    boolean pal,
    SMSDisplayWindow window,
    SMSSoundOutput soundOutput,
    int psgOption,
    boolean vdpFlag,
    boolean fmEnabled
  )
  {
    this.window = window;
    
    if (pal) {
      FRAMES_PER_SECOND = 50;
      CYCLES_PER_SECOND = CYCLES_PER_SECOND_PAL;
      
      // Scanline count passed to the VDP: 313 for PAL, 262 for NTSC; getScanlines later drives the
      // end-of-frame test.
      vdp = new SMS2VDP(313, vdpFlag);
    } else {
      FRAMES_PER_SECOND = 60;
      CYCLES_PER_SECOND = CYCLES_PER_SECOND_NTSC;
      
      vdp = new SMS2VDP(262, vdpFlag);
    }
    // Must follow VDP creation, since the frame length is derived from the VDP's line count.
    CYCLES_PER_FRAME = vdp.getCyclesPerFrame();
    
    // init needs vdp already built because it hands it to the window and registers a listener on
    // it.
    init(window, soundOutput, psgOption, fmEnabled);
  }
  
  /**
   * Builds the PSG and, if requested, the FM chip, then a mixer over both (fm may be null), and
   * registers one listener per chip that forwards events to the window, sound output and debugger
   * fire methods.
   */
  protected void init (SMSDisplayWindow window, SMSSoundOutput soundOutput, int psgOption, boolean fmEnabled)
  {
    psg = new SN76489(CYCLES_PER_SECOND, FRAMES_PER_SECOND, psgOption);
    
    if (fmEnabled) {
      fm = new YM2413(CYCLES_PER_SECOND, FRAMES_PER_SECOND);
    }
    
    audioMixer = new SMSJapaneseAudioMixer(psg, fm);
    window.setVDP(vdp);
    soundOutput.setAudioMixer(audioMixer);
    
    // Local copy captured by the anonymous listener below.
    final Z80 cpu = this.cpu;
    vdp.addOutputListener(new OutputListener() {
      // Queried only when a register-write event arrives, to pass the register's value from the
      // VDP state along with the event.
      private final TMS9918A.State state = vdp.getState();
      
      @Override
      public void outputAvailable (int event, int data, int extra)
      {
        switch (event) {
          case TMS9918A.RENDER_LINE: // scanline
            // end of frame: notify the input devices and poll the pause button
            if (data == vdp.getScanlines() - 2) {
              inputDevices[0].frameFinished();
              inputDevices[1].frameFinished();
              cpu.setInterruptLine(2, isPauseButtonPressed());
            }
            window.renderLine();
            break;
          case TMS9918A.SET_MODE: // mode
            window.setMode(data);
            break;
          case TMS9918A.CRAM_WRITE: // CRAM write
            // data carries the palette index in its low 6 bits and a second value from bit 8 up;
            // the byte is read back through getPaletteByte.
            fireCRAMwrite(data & 63, getPaletteByte(data & 63), data >> 8);
            break;
          case TMS9918A.CRAM_WRITTEN: // color update
            window.updateColor(data & 31, extra, (data & 32) != 0);
            break;
          case TMS9918A.VRAM_WRITE: // VRAM write
            // Bit 14 flags a write that touches pattern data; the 14-bit address divided by four
            // is passed to the window, and bits 16-23 of data go out as the offset.
            if ((data & 0x4000) != 0) {
              window.makePatternDirty((data & 0x3fff) >> 2);
            }
            fireVRAMwrite(data & 0x3fff, vdp.getVRAM()[data & 0x3fff], (data & 0xff8000) >> 16);
            break;
          case TMS9918A.VRAM_READ: // VRAM read
            fireVRAMread(data & 0x3fff, vdp.getVRAM()[data & 0x3fff]);
            break;
          case TMS9918A.ADDRESS_WRITE: // VRAM address written
            fireVRAMaddressWritten();
            break;
          case TMS9918A.ADDRESS_WRITE_CANCELLED: // VRAM address write cancelled
            fireVRAMaddressWriteCancelled();
            break;
          case TMS9918A.REGISTER_WRITE: // register write
            // Low 4 bits give the register index; the bits above are forwarded as the other value.
            fireVdpRegisterWrite(data & 0xf, state.getReg(data & 0xf), data >> 4);
            break;
          case TMS9918A.INTERRUPT: // interrupt line
            cpu.setInterruptLine(1, data > 0);
            break;
          case TMS9918A.PREPARE_SPRITES: // sprites
            window.prepareSprites();
            break;
          case TMS9918A.INVALID_VDP_ACCESS: // error
            fireErrorOccurred(ERROR_INVALID_VDP_ACCESS, data);
            break;
          default:
            // Ignore event/data
        }
      }
    });
    
    // Translates PSG events: samples go to the sound output, and register writes become debugger
    // events with a flat register index.
    psg.addOutputListener(new OutputListener() {
      private final SN76489.State state = psg.getState();
      
      /**
       * Gets the old value of the register with the given index from the PSG state.
       */
      private int getOldValue (int index)
      {
        // Flat indices come in threes per channel: 3*channel + 0 is the tone low byte, +1 the tone
        // shifted right 8, and +2 the volume. Channel 3 uses +0 for noise and anything else for
        // volume. Example: index 4 gives channel 1, tone >> 8.
        int reg = index / 3;
        if (reg == 3) {
          if (index % 3 == 0) {
            return state.getRegNoise();
          } else {
            return state.getRegVolume(reg);
          }
        } else {
          if (index % 3 == 2) {
            return state.getRegVolume(reg);
          } else {
            return state.getRegTone(reg) >> (8 * (index % 3));
          }
        }
      }
      
      @Override
      public void outputAvailable (int event, int data, int extra)
      {
        switch (event) {
          case 0x22007F: // sample
            // A negative sample closes the audio frame; the FM listener drops negatives, so only
            // the PSG ends frames.
            if (data < 0) {
              soundOutput.finishFrame();
            } else {
              soundOutput.updateBuffer(data);
            }
            break;
          case 0x220000: // register write
            // Bits 1-6 of the low byte give the channel, bit 0 selects volume, and bit 7 picks
            // tone low byte (set) or high part (clear). Example: 0x82 gives channel 1, register 3;
            // 0x02 gives register 4; 0x03 gives register 5.
            int group = ((data & 0x7f) >> 1);
            int register = (group == 3 && (data & 1) != 0)? (3 * group + 1): (3 * group + ((data & 1) != 0? 2: ((data & 0x80) >> 7) ^ 1));
            firePsgRegisterWrite(register, getOldValue(register), data >> 8);
            break;
          default:
            // Ignore event / data
        }
      }
    });
    
    if (fm != null) {
      // Only registered when the FM chip exists; register index in the low 6 bits, the other value
      // from bit 6 up.
      fm.addOutputListener(new OutputListener() {
        private final YM2413.State state = fm.getState();
        
        @Override
        public void outputAvailable (int event, int data, int extra)
        {
          switch (event) {
            case 0x330000: // register write
              fireFmRegisterWrite(data & 0x3f, state.getReg(data & 0x3f), data >> 6);
              break;
            case 0x33007F: // sample
              if (data >= 0) {
                // FM samples feed the same buffer as PSG samples.
                soundOutput.updateBuffer(data);
              }
              break;
            default:
              // Ignore event / data
          }
        }
      });
    }
  }
  
  protected int getReg3Dglasses ()
  {
    return reg3Dglasses;
  }
  
  /**
   * Called once per frame from the VDP listener; it reads the object given to setButtons.
   */
  protected boolean isPauseButtonPressed ()
  {
    return buttons.isPauseButtonPressed();
  }
  
  /**
   * Resolves the value first, then reports it to port listeners, so listeners see exactly what the
   * CPU gets.
   */
  @Override
  public int readPort (int port, int cycle)
  {
    int data = doReadPort(port, cycle);
    firePortRead(port, data, cycle);
    return data;
  }
  
  private int doReadPort (int port, int cycle)
  {
    // port >> 6 splits ports into four groups of 64, e.g. 0xDC >> 6 = 3; anything outside groups
    // 1-3 falls into group 0 and returns the bus value.
    switch (port >> 6) {
      default:
      case 0:
        return valueMemoryBus;
        
      case 1:
        // The low port bit selects which VDP counter is read; likewise for readByte in group 2.
        return vdp.readCounter(port & 1, cycle);
        
      case 2:
        return vdp.readByte(port & 1, cycle);
        
      case 3:
        // Starts as 0xff so missing sources read as all ones; with FM present, port 0xF2 ANDs in
        // the mixer's value.
        int data = 0xff;
        if (port == 0xf2 && fm != null) {
          // YM2413
          data &= audioMixer.readPort(port);
        }
        if (ioEnabled) {
          switch (port & 1) {
            case 0:
              // bits 0-5: port A, bits 6-7: port B up/down
              int padData = (inputDevices[1].readData(cycle) & 3) << 6;
              padData |= inputDevices[0].readData(cycle) & 0x3f;
              // Precedence makes this (padData & notTRio0) | trOut0, so with TR driven high as
              // output, bit 5 reads 1 whatever the device reports.
              return data & (padData & notTRio0 | trOut0);
            case 1:
              // bits 0-3: port B, bit 4: reset button, bit 6: port A TH, bit 7: port B TH
              int device0Data = inputDevices[0].readData(cycle);
              int device1Data = inputDevices[1].readData(cycle);
              // Port B's bit 6 moves to bit 7 and its bits 2-5 move to bits 0-3; bit 5 is always
              // 1. TH and TR outputs replace the masked device bits, and the reset button state is
              // ORed in.
              return (device1Data << 1) & 0x80 & notTHio1
                | device0Data & 0x40 & notTHio0
                | thOut0 | thOut1
                | 0x20
                | buttons.getResetButtonState()
                | device1Data >> 2 & 0xf & notTRio1
                | trOut1;
          }
        } else if (port != 0xf2 || fm == null) {
          // With I/O disabled, every port in this group reads the bus value except 0xF2 when FM
          // exists, which still returns the mixer value.
          return valueMemoryBus;
        }
        return data;
    }
  }
  
  @Override
  public void writePort (int port, int value, int cycle)
  {
    // Listeners are notified before the write is applied, so they still see the chips' old state.
    firePortWritten(port, value, cycle);
    
    switch (port >> 6) {
      case 0: // control
        // Even port (e.g. 0x3E): each bit is active low: bit 6 cartridge, bit 5 card, bit 3 BIOS,
        // bit 4 RAM, bit 2 I/O; card and BIOS also need the device to be present. Example: 0xA8
        // enables cartridge, RAM and I/O only.
        if ((port & 1) == 0) {
          cartridgeEnabled = (value & 0x40) == 0;
          cardEnabled = (value & 0x20) == 0 && card != null;
          biosEnabled = bios != null && (value & 8) == 0;
          ramEnabled = (value & 0x10) == 0;
          ioEnabled = (value & 0x04) == 0;
          
          // If exactly one system requests the bus, we are certain to read
          // from this system. If no system requests the bus or more than one
          // system requests the bus, we invoke emulator error behavior.
          int count = 0;
          if (cardEnabled) count++;
          if (cartridgeEnabled) count++;
          if (biosEnabled) count++;
          // The new setting is kept even when the error fires; readByte then ANDs all enabled
          // sources or returns 0xff when none are.
          if (count != 1) {
            fireErrorOccurred(ERROR_ILLEGAL_MEMORY_SETUP, value);
          }
        } else if (ioEnabled) {
          // Odd port (e.g. 0x3F), only while I/O is enabled. Bits 0-3 set direction (1 = input)
          // and bits 4-7 set output levels. Example: 0xFD makes port A's TH an output whose level
          // comes from bit 5, so thOut0 = 0x40. The formulas match setPort3F.
          notTRio0 = ~((((value & 1) ^ 1) << 5));
          notTRio1 = ~((((value & 4) ^ 4) << 1));
          trOut0 = (value << 1) & ~notTRio0;
          trOut1 = (value >> 3) & ~notTRio1;
          notTHio0 = ~((((value & 2) ^ 2) << 5));
          notTHio1 = ~((((value & 8) ^ 8) << 4));
          thOut0 = (value << 1) & ~notTHio0;
          thOut1 = value & ~notTHio1;
          
          // Each term is nonzero when its pin is an input or driven high, so the VDP's TH line
          // goes low only when both TH pins are outputs driven low.
          VDP_INPUT_DEVICE.setPins(true, (thOut0 | (~notTHio0 ^ 0x40) | (thOut1 | (~notTHio1 ^ 0x80))) != 0, cycle);
          // Each port gets TR and TH as high unless the pin is an output driven low, using the
          // same rule as above.
          inputDevices[0].setPins((trOut0 | (~notTRio0 ^ 0x20)) != 0, (thOut0 | (~notTHio0 ^ 0x40)) != 0, cycle);
          inputDevices[1].setPins((trOut1 | (~notTRio1 ^ 8)) != 0, (thOut1 | (~notTHio1 ^ 0x80)) != 0, cycle);
        }
        break;
        
      case 1: // sound
        // The full port number goes to the PSG; only the VDP and FM receive just the low bit.
        psg.processInput(port, value, cycle);
        break;
        
      case 2: // VDP
        vdp.processInput(port & 1, value, cycle);
        break;
        
      case 3: // peripherals
        // Without FM, writes to this group are ignored; 0xF2 goes to the mixer and 0xF0/0xF1 to
        // the FM chip.
        if (fm != null) {
          if (port == 0xf2) {
            audioMixer.writePort(port, value);
          } else if ((port & 0xfe) == 0xf0) {
            fm.processInput(port & 1, value, cycle);
          }
        }
        break;
        
      default:
        break;
    }
  }
  
  /**
   * Returns a small built-in BIOS replacement that sets up the VDP registers,
   * switches the memory control to the cartridge and jumps to 0x0000.
   * The instance is created once and shared.
   */
  public static SMSCartridge createEmuliciousBIOS ()
  {
    if (emuliciousBIOSsms != null) {
      return emuliciousBIOSsms;
    }
    // Sized so the 22-byte register table at 0x480 ends exactly at 0x496.
    int[] rom = new int[0x496];
    System.arraycopy(new int[] {
      0xF3, 0xED, 0x56, 0x31, 0xF0, 0xDF, 0x21, 0x80, 0x04, 0x01, 0xBF,
      0x16, 0xED, 0xB3, 0x21, 0x89, 0x02, 0x11, 0x0A, 0xC7, 0x01, 0x0A,
      0x00, 0xED, 0xB0, 0xC3, 0x0A, 0xC7
    }, 0, rom, 0x0000, 28);
    // code copied to RAM at 0xC70A
    System.arraycopy(new int[] {
      0x3E, 0xAB, 0x32, 0x00, 0xC0, 0xD3, 0x3E, 0xC3, 0x00, 0x00
    }, 0, rom, 0x0289, 10);
    // VDP register values
    System.arraycopy(new int[] {
      0x36, 0x80, 0xA0, 0x81, 0xFF, 0x82, 0xFF, 0x83, 0xFF, 0x84,
      0xFF, 0x85, 0xFB, 0x86, 0x00, 0x88, 0x00, 0x89, 0xFF, 0x8A, 0x00, 0x87
    }, 0, rom, 0x0480, 22);
    return emuliciousBIOSsms = new SMSCartridge(rom) {
      @Override
      public int readByte (int address, int cycle)
      {
        // Addresses past the ROM image read as 0xff.
        if (address < getRom().length) {
          return super.readByte(address, cycle);
        }
        return 0xff;
      }
      
      @Override
      public void processWrite (int address, int value, int cycle)
      {
        // Prevent global ROM from being changed
      }
    };
  }
  
  /**
   * Takes effect at the next reset or insertCartridge; reset enables the BIOS whenever one is set.
   */
  public void setBIOS (SMSCartridge bios)
  {
    this.bios = bios;
  }
  
  /**
   * Decodes a port 0x3F value into masks and levels the same way writePort does, but only stores
   * them; device pin lines are pushed by writePort and plugInInputDevice.
   */
  private void setPort3F (int value)
  {
    notTRio0 = ~((((value & 1) ^ 1) << 5));
    notTRio1 = ~((((value & 4) ^ 4) << 1));
    trOut0 = (value << 1) & ~notTRio0;
    trOut1 = (value >> 3) & ~notTRio1;
    notTHio0 = ~((((value & 2) ^ 2) << 5));
    notTHio1 = ~((((value & 8) ^ 8) << 4));
    thOut0 = (value << 1) & ~notTHio0;
    thOut1 = value & ~notTHio1;
  }
  
  private int makePort3FforState ()
  {
    // Rebuilds the port value from masks and levels. The level bit of an input pin comes back as
    // 1, so all inputs yield 0xFF whatever levels were written.
    return (~notTRio0 >> 5) ^ 1
      | (~notTRio1 >> 1) ^ 4
      | (trOut0 | (notTRio0 & 0x20)) >> 1
      | (trOut1 | (notTRio1 & 8)) << 3
      | (~notTHio0 >> 5) ^ 2
      | (~notTHio1 >> 4) ^ 8
      | (thOut0 | (notTHio0 & 0x40)) >> 1
      | (thOut1 | (notTHio1 & 0x80));
  }
  
  @Override
  public int getMemoryLength ()
  {
    return 0x10000;
  }
  
  /**
   * Below 0xC000 every enabled source is ANDed, starting from 0xff, so conflicting sources combine
   * bitwise and none gives 0xff. Above, RAM is read (with error events for uninitialized or mirror
   * bytes) or 0xff when RAM is off. The result becomes the bus value.
   */
  @Override
  public int readByte (int address, int cycle)
  {
    int result = 0xff;
    
    if (address < 0xc000) {
      if (cartridgeEnabled) result &= cartridge.readByte(address, cycle);
      if (biosEnabled) result &= bios.readByte(address, cycle);
      if (cardEnabled) result &= card.readByte(address, cycle);
    } else if (ramEnabled) {
      if (!ramInitialized[address & 0x1fff]) {
        fireErrorOccurred(-1, address);
      }
      // The mirror warning covers 0xE000-0xFFF7 only; 0xFFF8 and above are not reported.
      if (address >= 0xE000 && address < 0xFFF8) {
        fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
      }
      result = ram[address & 0x1fff];
    }
    
    return valueMemoryBus = result;
  }
  
  @Override
  public void writeByte (int address, int value, int cycle)
  {
    // Checked before any routing, so these writes still reach RAM or the cartridge as usual.
    if ((address & 0x7ffc) == 0x7ff8) {
      reg3Dglasses = value;
    }
    
    if (address >= 0xC000) {
      // 0xFFF8-0xFFFF writes go to every enabled mapper and also into RAM, e.g. a write to 0xFFFF
      // also lands in ram[0x1FFF].
      if (address >= 0xFFF8) {
        if (biosEnabled) bios.processWrite(address, value, cycle);
        if (cartridgeEnabled) cartridge.processWrite(address, value, cycle);
        if (cardEnabled) card.processWrite(address, value, cycle);
      }
      
      if (ramEnabled) {
        if (address >= 0xE000 && address < 0xFFF8) {
          fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
        }
        int index = address & 0x1fff;
        // Only writes made while the cartridge is enabled mark RAM as initialized; writes during
        // the BIOS phase leave flags unset.
        if (cartridgeEnabled) ramInitialized[index] = true;
        ram[index] = value;
      }
    } else {
      // The BIOS gets no writes below 0xC000; only cartridge and card do.
      if (cartridgeEnabled) cartridge.processWrite(address, value, cycle);
      if (cardEnabled) card.processWrite(address, value, cycle);
    }
  }
  
  @Override
  public void plugInInputDevice (int index, InputDevice device)
  {
    // Null also fails instanceof and is rejected here.
    if (!(device instanceof SMSInputDevice)) {
      throw new IllegalArgumentException(device + " is not compatible with " + getClass().getSimpleName());
    }
    // index & 1 maps any index to port 0 or 1; the current pin levels are pushed at cycle 0 so the
    // new device starts in step with port 0x3F.
    inputDevices[index & 1] = (SMSInputDevice)device;
    if ((index & 1) == 0) {
      inputDevices[0].setPins((trOut0 | (~notTRio0 ^ 0x20)) != 0, (thOut0 | (~notTHio0 ^ 0x40)) != 0, 0);
    } else {
      inputDevices[1].setPins((trOut1 | (~notTRio1 ^ 8)) != 0, (thOut1 | (~notTHio1 ^ 0x80)) != 0, 0);
    }
    window.setInputDevice(index, device);
  }
  
  public void setButtons (SMSButtons buttons)
  {
    this.buttons = buttons;
  }
  
  @Override
  public void insertCartridge (Cartridge cartridge)
  {
    // The cast throws for cartridges that are not SMSCartridge; reset runs after the optional
    // mapper probe, so the machine restarts with the new cartridge.
    this.cartridge = (SMSCartridge)cartridge;
    // detect the mapper when a BIOS other than the built-in one is used
    if (bios != null && !isEmuliciousBIOS()) {
      predetectMapper();
    }
    reset();
  }
  
  @Override
  public void ejectCartridge ()
  {
    if (cartridge != null) cartridge.eject();
    cartridge = null;
  }
  
  @Override
  public void shutdown ()
  {
    ejectCartridge();
    ejectCard();
  }
  
  /**
   * No reset here; the card becomes visible only once a memory control write enables it, since
   * cardEnabled needs card to be non-null at that moment.
   */
  public void insertCard (SMSCartridge card)
  {
    this.card = card;
  }
  
  public void ejectCard ()
  {
    if (card != null) card.eject();
    card = null;
  }
  
  /**
   * Returns whether the built-in BIOS replacement is the inserted BIOS.
   */
  protected boolean isEmuliciousBIOS ()
  {
    // Identity comparison; if no BIOS is set and the shared instance was never created, both are
    // null and this returns true.
    if (bios == emuliciousBIOSsms) return true;
    return false;
  }
  
  /**
   * Runs the cartridge on a separate CPU with its own RAM for up to ten
   * slices of a tenth of a second until the cartridge reports a mapper,
   * then resets the cartridge.
   */
  private void predetectMapper ()
  {
    // A non-zero mapper means it is already known, so no probe is needed.
    if (cartridge.getMapper() != 0) {
      return;
    }
    // Private RAM and a separate CPU keep the probe from touching the real machine's RAM and CPU.
    final int[] ram = new int[0x2000];
    Z80 z80 = new Z80(new MemoryMap() {
      @Override
      public void writeByte (int address, int value, int cycle)
      {
        // Mirrors the real write routing: 0xFFF8 and above reaches the mapper and RAM, and lower
        // addresses reach the mapper.
        if (address >= 0xC000) {
          if (address >= 0xFFF8) {
            cartridge.processWrite(address, value, cycle);
          }
          ram[address & 0x1fff] = value;
        } else {
          cartridge.processWrite(address, value, cycle);
        }
      }
      
      @Override
      public int readByte (int address, int cycle)
      {
        if (address < 0xC000) {
          return cartridge.readByte(address, cycle);
        }
        return ram[address & 0x1fff];
      }
      
      @Override
      public int getMemoryLength ()
      {
        return 0x10000;
      }
    }, new PortMap() {
      // Port writes are discarded and reads return 0 during the probe.
      @Override
      public void writePort (int port, int value, int cycle)
      {
      }
      
      @Override
      public int readPort (int port, int cycle)
      {
        return 0;
      }
    });
    try {
      // With NTSC timing, 3579545 / 10 gives 357954 cycles per slice, so at most about one second
      // of CPU time runs.
      int cyclesPerTick = CYCLES_PER_SECOND / 10;
      z80.setInterruptLine(1, true);
      for (int tick = 0; tick < 10 && cartridge.getMapper() == 0; tick++) {
        z80.execute(cyclesPerTick);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  
    cartridge.reset();
  }
  
  @Override
  public boolean isCartridgeEnabled ()
  {
    return cartridgeEnabled;
  }
  
  @Override
  public boolean isBiosEnabled ()
  {
    return biosEnabled;
  }
  
  public boolean isDBmapper ()
  {
    return cartridge.isDBMapper();
  }
  
  public int getDBshift ()
  {
    return cartridge.getDBbankShift();
  }
  
  @Override
  public void reset ()
  {
    // Boots with RAM and I/O on; the BIOS is enabled if one is set, otherwise the cartridge; the
    // card always starts off. Port 0x3F starts as 0xff, all pins input.
    ramEnabled = true;
    ioEnabled = true;
    // boot from the BIOS if one is present, otherwise from the cartridge
    biosEnabled = bios != null;
    cartridgeEnabled = !biosEnabled;
    cardEnabled = false;
    setPort3F(0xff);
    
    
    // Every component is reset after the memory configuration; RAM contents are kept, only their
    // initialized flags are cleared.
    cpu.reset();
    vdp.reset();
    psg.reset();
    if (fm != null) {
      fm.reset();
    }
    audioMixer.reset();
    if (cartridge != null) cartridge.reset();
    if (card != null) card.reset();
    Arrays.fill(ramInitialized, false);
    // Index 0 (0xC000 and its mirror 0xE000) is always treated as initialized.
    ramInitialized[0] = true;
  }
  
  @Override
  public int execute (int cycles)
  {
    do {
      // Each slice is capped by the VDP timer so VDP events fire at the right cycle, then every
      // chip and input device advances by the cycles actually run.
      int executed = cpu.execute(Math.min(cycles, vdp.getTimer()));
      cycles -= executed;
      
      vdp.update(executed);
      psg.update(executed);
      if (fm != null) {
        fm.update(executed);
      }
      inputDevices[0].update(executed);
      inputDevices[1].update(executed);
    } while (cycles > 0);
    // Always zero or negative: the count of cycles run past the request, e.g. a request for 100
    // that ran 104 returns -4.
    return cycles;
  }
  
  @Override
  public int getCyclesPerSecond ()
  {
    return CYCLES_PER_SECOND;
  }
  
  @Override
  public int getCyclesPerFrame ()
  {
    return CYCLES_PER_FRAME;
  }
  
  @Override
  public void uninitializeMemory (int value)
  {
    // Any value outside 0-255 (e.g. -1) fills RAM with random bytes; initialized flags are not
    // changed.
    if (value < 0 || value >= 0x100) {
      Random random = new Random();
      for (int index = 0; index < ram.length; index++) {
        ram[index] = random.nextInt(0x100);
      }
    } else {
      Arrays.fill(ram, value);
    }
  }
  
  @Override
  public int[] getRAM ()
  {
    return ram;
  }
  
  @Override
  public int[] getSRAM ()
  {
    return cartridge != null? cartridge.getSRAM(): new int[0];
  }
  
  @Override
  public int[] getVRAM ()
  {
    return vdp.getVRAM();
  }
  
  private int calcNumberOfBytesPerPaletteEntry ()
  {
    // Entries take two bytes once the color space reaches 256 colors, e.g. max intensity 3 gives
    // 4^3 = 64 colors and 1 byte, max 15 gives 4096 colors and 2 bytes.
    int entries = vdp.getColorMaxIntensity() + 1;
    int colors = entries * entries * entries;
    int bytesPerEntry = colors >= 0x100? 2: 1;
    return bytesPerEntry;
  }
  
  @Override
  public int getNumberOfPaletteBytes ()
  {
    return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
  }
  
  @Override
  public int getNumberOfPaletteEntries ()
  {
    return vdp.getCRAM().length;
  }
  
  @Override
  public int getPaletteByte (int index)
  {
    int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
    
    // With 2 bytes per entry, byte index 5 is entry 2 shifted right 8, its high byte.
    return vdp.getCRAM()[index / bytesPerEntry] >> ((index % bytesPerEntry) * 8) & 0xff;
  }
  
  @Override
  public void setPaletteByte (int index, int value)
  {
    int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
    
    // Read-modify-write of one byte within a CRAM entry, leaving the other byte untouched.
    int mask = 0xff;
    mask <<= ((index % bytesPerEntry) * 8);
    vdp.getCRAM()[index / bytesPerEntry] = ((vdp.getCRAM()[index / bytesPerEntry] & ~mask)
      | value << ((index % bytesPerEntry) * 8));
  }
  
  @Override
  public String getPaletteName (int index)
  {
    return null;
  }
  
  @Override
  public void setAddress (int address, int slot)
  {
    // Places address in a CPU slot and sets register 7 to its CPU-side address. Example: slot 2
    // with 0x1A345 selects bank 6 and sets 0xA345. Slot 3 sets the register directly.
    if (slot == 3) {
      setRegValue(7, address);
    } else if (slot == 2) {
      cartridge.setBank2(address / 0x4000);
      setRegValue(7, 0x8000 | address & 0x3fff);
    } else if (slot == 1) {
      cartridge.setBank1(address / 0x4000);
      setRegValue(7, 0x4000 | address & 0x3fff);
    } else if (slot == 0) {
      // with the SEGA mapper the first 1 KB stays in place
      if (!cartridge.isSEGAmapper() || address >= 1024) {
        cartridge.setBank0(address / 0x4000);
      }
      setRegValue(7, address & 0x3fff);
    }
  }
  
  @Override
  public int getPrevPC ()
  {
    return cpu.getPrevPC();
  }
  
  @Override
  public int getPC ()
  {
    return cpu.getPC();
  }
  
  @Override
  public int getSP ()
  {
    return cpu.getSP();
  }
  
  @Override
  public int getReturnAddress ()
  {
    // The idea is to locate a return address from CPU stack.
    // However, since the call depth is unknown, return address
    // must be guessed from the data on CPU stack. We search for
    // the first pair of stacked data that points to a mapped
    // address preceded by a CALL or RST instruction.
    for (int address = getSP() & 0x1fff; address + 1 < ram.length; address++) {
      if ((address & 0x1fff) >= (getSP() & 0x1fff)
        && (address - (getSP() & 0x1fff)) < 16) { // search at most 16 bytes
        int returnAddr = (ram[address + 1] << 8) | ram[address];
        if (returnAddr < 0xC000) {
          int mapAddress = cartridge.mapAddress(returnAddr);
          if (mapAddress >= 0x0001
            && mapAddress < cartridge.getRom().length
            && ((cartridge.readByte(returnAddr - 1, 0)) & 0xC7) == 0xC7
            && cartridge.readByte(returnAddr - 1, 0) != 0xff) {
            return mapAddress;
          }
          if (mapAddress >= 0x0003
            && mapAddress < cartridge.getRom().length
            && (cartridge.readByte(returnAddr - 3, 0) == 0xCD
            || (cartridge.readByte(returnAddr - 3, 0) & 0xC7) == 0xC4)) {
            return mapAddress;
          }
        }
      }
    }
    return -1;
  }
  
  @Override
  public int getROMsize ()
  {
    return cartridge.getRom().length;
  }
  
  @Override
  public int getByte (int address)
  {
    // Debugger read without side effects: no bus update, no error events, cycle 0.
    int value = 0xff;
    if (address < 0xc000) {
      if (cartridgeEnabled) value &= cartridge.readByte(address, 0);
      if (biosEnabled) value &= bios.readByte(address, 0);
      if (cardEnabled) value &= card.readByte(address, 0);
    } else if (ramEnabled) {
      value = ram[address & 0x1fff];
    }
    return value;
  }
  
  @Override
  public void setByte (int address, int value)
  {
    // Goes through writeByte, so mapper registers, initialized flags and error events all apply.
    writeByte(address, value, 0);
  }
  
  @Override
  public String getMemoryName (int address)
  {
    // Labels only 16-byte aligned addresses, choosing the region from the top two address bits.
    if ((address & 0xf) == 0) {
      switch (address >> 14) {
        case 0:
          return "ROM Slot 0";
        case 1:
          return "ROM Slot 1";
        case 2:
          return "ROM Slot 2";
        case 3:
          return "RAM";
      }
    }
    return null;
  }
  
  @Override
  public void setMemoryAt (int address, int[] values)
  {
    // Address is folded into RAM and the copy stops at RAM's end, e.g. 0xDFFE with four values
    // copies two.
    System.arraycopy(values, 0, ram, address & (ram.length - 1), Math.min(ram.length - (address & (ram.length - 1)), values.length));
  }
  
  @Override
  public String[] getRegisterNames ()
  {
    return cpu.getRegisterNames();
  }
  
  @Override
  public int indexOfPC ()
  {
    return cpu.indexOfPC();
  }
  
  @Override
  public int getRegisterValue (int reg)
  {
    return cpu.getRegisterValue(reg);
  }
  
  @Override
  public int getVRAMaddress ()
  {
    return vdp.getAddress();
  }
  
  @Override
  public boolean isAdditionalRegister (int index)
  {
    return cpu.isAdditionalRegister(index);
  }
  
  @Override
  public String getAdditionalRegisterName (int index)
  {
    // Indices 0-3 reuse CPU register names starting at 8; from 4 on the table applies, e.g. index
    // 5 gives "I".
    if (index < 4) {
      return cpu.getRegisterNames()[8 + index];
    }
    index -= 4;
    return index < ADDITIONAL_REGISTER_NAMES.length? ADDITIONAL_REGISTER_NAMES[index]: null;
  }
  
  @Override
  public int getAdditionalRegisterValue (int index)
  {
    if (index < 4) {
      return cpu.getRegisterValue(8 + index);
    }
    index -= 4;
    // After subtracting 4: 0-1 read CPU registers 12 and 13, 2 the VDP address, 3 the scanline,
    // 4-7 the cartridge banks and SRAM bank; anything else reads 0.
    switch (index) {
      case 0:
        return cpu.getRegisterValue(12);
      case 1:
        return cpu.getRegisterValue(13);
      case 2:
        return getVRAMaddress();
      case 3:
        return vdp.getLine();
      case 4:
        return cartridge.getBank0();
      case 5:
        return cartridge.getBank1();
      case 6:
        return cartridge.getBank2();
      case 7:
        return cartridge.getSRAMbank();
      default:
        return 0;
    }
  }
  
  @Override
  public int getAdditionalRegisterSize (int index)
  {
    if (index < 4) {
      return 2;
    }
    index -= 4;
    switch (index) {
      case 0:
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        // The scanline entry reports size 0 and unknown indices report -1.
        return 0;
      case 4:
      case 5:
      case 6:
      case 7:
        return 1;
      default:
        return -1;
    }
  }
  
  @Override
  public boolean hasSRAM ()
  {
    if (cartridge != null && cartridge.hasSRAM()) return true;
    return false;
  }
  
  @Override
  public boolean isROMaddress (int address)
  {
    if (cartridgeEnabled && cartridge.isROMaddress(address)) return true;
    return false;
  }
  
  @Override
  public boolean isRAMaddress (int address)
  {
    if (address >= 0xc000 && address < 0x10000) return true;
    return false;
  }
  
  @Override
  public boolean isSRAMaddress (int address)
  {
    if (cartridgeEnabled && cartridge.isSRAMaddress(address)) return true;
    return false;
  }
  
  @Override
  public boolean isVRAMaddress (int address)
  {
    return false;
  }
  
  @Override
  public int mapAddress (int address)
  {
    // RAM addresses become RAM offsets, e.g. 0xE123 gives 0x0123; all others go to the cartridge,
    // even while BIOS or card is enabled.
    if (isRAMaddress(address)) {
      return address & (ram.length - 1);
    }
    return cartridge.mapAddress(address);
  }
  
  @Override
  public int mapAddress (int address, int extra)
  {
    if (isRAMaddress(address)) {
      return address & (ram.length - 1);
    }
    return cartridge.mapAddress(address, extra);
  }
  
  @Override
  public void setRegValue (int reg, int value)
  {
    cpu.setRegValue(reg, value);
  }
  
  @Override
  public void setAdditionalRegValue (int index, int value)
  {
    if (index < 4) {
      cpu.setRegValue(8 + index, value);
    } else {
      index -= 4;
      // Indices 6 and 7 (VA and Line) and anything past 11 are ignored.
      switch (index) {
        case 0:
          cpu.setRegValue(12, value);
          break;
        case 1:
          cpu.setRegValue(13, value);
          break;
        // 2 = VADR not implemented; 3 = Line not implemented
        case 4:
          cartridge.setBank0(value);
          break;
        case 5:
          cartridge.setBank1(value);
          break;
        case 6:
          cartridge.setBank2(value);
          break;
        case 7:
          cartridge.setSRAMbank(value);
          break;
      }
    }
  }
  
  @Override
  public String getAdditionalRegisterDescription (int index)
  {
    return null;
  }
  
  @Override
  public String[] getFlagNames ()
  {
    return cpu.getFlagNames();
  }
  
  @Override
  public boolean isFlagSet (int flag)
  {
    return cpu.isFlagSet(flag);
  }
  
  @Override
  public void setFlagSet (int flag, boolean set)
  {
    // Register 3 holds the flags; bit position equals the flag number, e.g. setting flag 6 ORs in
    // 0x40.
    int registerValue = cpu.getRegisterValue(3);
    registerValue = !set? registerValue & ~(1 << flag): registerValue | 1 << flag;
    cpu.setRegValue(3, registerValue);
  }
  
  @Override
  public int getNumberOfPorts ()
  {
    return 256;
  }
  
  @Override
  public int getPortExtension ()
  {
    return 0;
  }
  
  @Override
  public int getRAMlength ()
  {
    return ram.length;
  }
  
  @Override
  public int getStackStart ()
  {
    return 0xc000;
  }
  
  @Override
  public int getStackLength ()
  {
    return getRAMlength();
  }
  
  @Override
  public int getRAMvalue (int address)
  {
    return ram[address & (ram.length - 1)];
  }
  
  @Override
  public int getBank0 ()
  {
    return cartridge.getBank0();
  }
  
  @Override
  public int getBank1 ()
  {
    return cartridge.getBank1();
  }
  
  @Override
  public int getBank2 ()
  {
    return cartridge.getBank2();
  }
  
  @Override
  public boolean isSRAMenabled ()
  {
    return cartridge.isSRAMenabled();
  }
  
  @Override
  public int getSRAMbank ()
  {
    return cartridge.getSRAMbank();
  }
  
  @Override
  public int getScanline ()
  {
    return vdp.getLine();
  }
  
  @Override
  public boolean isHalted ()
  {
    return cpu.isHalted();
  }
  
  @Override
  public boolean isVBlank ()
  {
    if (vdp.getLine() >= vdp.getScreenHeight()) return true;
    return false;
  }
  
  @Override
  public boolean isInterruptsEnabled ()
  {
    return cpu.isInterruptsEnabled();
  }
  
  @Override
  public boolean isInterruptAddress (int address)
  {
    if (address == 0x0038 || address == 0x0066) return true;
    return false;
  }
  
  @Override
  public boolean isConditionMet (int condition)
  {
    // Tests flag bits of register 3 (Z 0x40, C 0x01, PV 0x04, S 0x80); undefined conditions return
    // false.
    int registerValue = cpu.getRegisterValue(3);
    switch (condition) {
      case 0:
        if ((registerValue & 0x40) == 0) return true;
        break; // nz: Z=0
      case 1:
        if ((registerValue & 0x40) != 0) return true;
        break; // z: Z=1
      case 2:
        if ((registerValue & 0x01) == 0) return true;
        break; // nc: C=0
      case 3:
        if ((registerValue & 0x01) != 0) return true;
        break; // c: C=1
      case 4:
        if ((registerValue & 0x04) == 0) return true;
        break; // po: PV=0
      case 5:
        if ((registerValue & 0x04) != 0) return true;
        break; // pe: PV=1
      case 6:
        if ((registerValue & 0x80) == 0) return true;
        break; // p: S=0
      case 7:
        if ((registerValue & 0x80) != 0) return true;
        break; // m: S=1
      case 8:
        if (cpu.getRegisterValue(0) >> 8 > 1) return true;
        break; // if register B greater one after decrementing in DJNZ
    }
    return false;
  }
  
  @Override
  public boolean canStepOver ()
  {
    // Step-over is refused for instructions that never fall through to the next one; ED followed
    // by a byte with & 0xC7 == 0x45 covers the RETN/RETI group.
    int opcode = getByte(getPC());
    //noinspection SimplifiableIfStatement
    if (opcode == 0x18 // jr
      || opcode == 0xc3 // jp
      || opcode == 0xc9 // ret
      || opcode == 0xe9 // jp (hl)
      || ((opcode == 0xed && (getByte(getPC() + 1) & 0xc7) == 0x45))) {
      return false;
    }
    return true;
  }
  
  @Override
  public RamRomMap getRamRomMap ()
  {
    return null;
  }
  
  @Override
  public int[] getErrorCodes ()
  {
    return ERROR_CODES;
  }
  
  @Override
  public int getNumberOfAdditionalMemoryLocations ()
  {
    return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
  }
  
  @Override
  public String getAdditionalMemoryLocationName (int index)
  {
    return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
  }
  
  @Override
  public String cpuAddressToString (int address)
  {
    // Bank-qualified labels, e.g. 0x4123 with bank 1 set to 5 gives "ROM05:4123"; slot 2 shows
    // SRAM when the cartridge maps it there, and RAM above 0xE000 is labeled ECHO.
    switch (address >> 14) {
      case 0:
        return String.format("ROM%02X:%04X", getBank0(), address);
      case 1:
        return String.format("ROM%02X:%04X", getBank1(), address);
      case 2:
        if (cartridge.isSRAMaddress(address)) {
          return String.format("SRAM%X:%04X", cartridge.getSRAMbank(), address);
        }
        return String.format("ROM%02X:%04X", getBank2(), address);
      case 3:
        return String.format(address < 0xe000? "  RAM:%04X": " ECHO:%04X", address);
    }
    return null; // address outside the 16-bit range
  }
  
  @Override
  public String romAddressToString (int address)
  {
    // ROM offsets shown as bank:address, e.g. 0x5123 gives "01:5123"; offsets from 0xC000 up are
    // shown as seen through slot 2, e.g. 0x1A345 gives "06:A345".
    if (address < 0xC000) {
      return String.format("%02X:%04X", address / 0x4000, address);
    } else {
      return String.format("%02X:%04X", address / 0x4000, 0x8000 | (address & 0x3fff));
    }
  }
  
  @Override
  public String ramAddressToString (int address)
  {
    return String.format("%04X", 0xC000 | address);
  }
  
  @Override
  public String vramAddressToString (int address)
  {
    return String.format("%04X", address);
  }
  
  @Override
  public String sramAddressToString (int address)
  {
    // SRAM larger than 16 KB is shown as bank:offset, e.g. 0x4010 gives "1:0010".
    if (getSRAM().length <= 0x4000) {
      return String.format("%04X", address);
    } else {
      return String.format("%X:%04X", address / 0x4000, address & 0x3fff);
    }
  }
  
  @Override
  public String palAddressToString (int address)
  {
    // Sixteen entries per row, e.g. index 0x13 gives "PAL1:3".
    return String.format("PAL%X:%X", address / 16, address & 0x0f);
  }
  
  @Override
  public boolean isRamInitialized (int address)
  {
    // Expects a RAM offset 0-0x1FFF, not a CPU address.
    return ramInitialized[address];
  }
  
  @Override
  public boolean isVramInitialized (int address)
  {
    return true;
  }
  
  @Override
  public boolean isSramInitialized (int address)
  {
    return true;
  }
  
  @Override
  public boolean isCpuMemoryInitialized (int address)
  {
    // Only RAM is tracked; CPU addresses are first mapped to RAM offsets, and every other kind of
    // memory counts as initialized.
    if (isRAMaddress(address)) {
      return isRamInitialized(mapAddress(address));
    }
    if (isVRAMaddress(address)) {
      return isVramInitialized(mapAddress(address));
    }
    if (isSRAMaddress(address)) {
      return isSramInitialized(mapAddress(address));
    }
    return true;
  }
  
  @Override
  public boolean isPaletteInitialized (int address)
  {
    return true;
  }
  
  /**
   * Sets the memory map used by the CPU; null selects this system.
   */
  @Override
  public void setDebugger (DebuggableSystem memoryMap)
  {
    if (memoryMap == null) {
      memoryMap = this;
    }
    cpu.setMemoryMap(memoryMap);
  }
  
  public void setVdpReg (int reg, int value)
  {
    vdp.setReg(reg, value);
  }
  
  public void setPsgReg (int reg, int value)
  {
    psg.setReg(reg, value);
  }
  
  public void setFmReg (int reg, int value)
  {
    // Needs the FM chip; check hasFM first.
    fm.writeReg(reg, value);
  }
  
  public boolean hasFM ()
  {
    if (fm != null) return true;
    return false;
  }
  
  private void fireErrorOccurred (int code, int value)
  {
    // Fire methods iterate the array copy kept by the add/remove methods.
    for (SystemEventListener listener : systemEventListeners) {
      listener.errorOccurred(code, value);
    }
  }
  
  private void fireVRAMread (int address, int value)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.vramRead(address, value);
    }
  }
  
  private void fireVRAMwrite (int address, int value, int offset)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.vramWrite(address, value, offset);
    }
  }
  
  private void fireCRAMwrite (int address, int value, int offset)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.memoryLocationWrite("palettes", address, value, offset);
    }
  }
  
  private void fireVRAMaddressWritten ()
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.vramAddressWritten();
    }
  }
  
  private void fireVRAMaddressWriteCancelled ()
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.vramAddressWriteCancelled();
    }
  }
  
  private void fireVdpRegisterWrite (int register, int value, int oldValue)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.memoryLocationWrite("vdp", register, value, oldValue);
    }
  }
  
  private void firePsgRegisterWrite (int register, int value, int oldValue)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.memoryLocationWrite("psg", register, value, oldValue);
    }
  }
  
  private void fireFmRegisterWrite (int register, int value, int oldValue)
  {
    for (SystemEventListener listener : systemEventListeners) {
      listener.memoryLocationWrite("fm", register, value, oldValue);
    }
  }
  
  @Override
  public void addSystemEventListener (SystemEventListener listener)
  {
    // Duplicates are ignored and the newest listener is called first; the array is rebuilt after
    // each change.
    if (!systemEventListenerList.contains(listener)) {
      systemEventListenerList.addFirst(listener);
      systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
    }
  }
  
  @Override
  public void removeSystemEventListener (SystemEventListener listener)
  {
    if (systemEventListenerList.remove(listener)) {
      systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
    }
  }
  
  /**
   * Fire the port written event to the listener.
   *
   * @param port  the port for the event
   * @param value the new value for the port
   * @param cycle the cycle count
   */
  protected void firePortWritten (int port, int value, int cycle)
  {
    for (OutputListener listener : portListeners) {
      listener.outputAvailable(port, value, cycle);
    }
  }
  
  /**
   * Fire the port read event to the listener.
   *
   * @param port  the port for the event
   * @param value the value read from the port
   * @param cycle the cycle count
   */
  protected void firePortRead (int port, int value, int cycle)
  {
    for (OutputListener listener : portListeners) {
      // Bit 31 marks a read, so one listener can tell reads from writes, e.g. value 0x5A arrives
      // as 0x8000005A.
      listener.outputAvailable(port, value | 0x80000000, cycle);
    }
  }

  @Override
  public void addPortListener (OutputListener listener)
  {
    if (!portListenerList.contains(listener)) {
      portListenerList.addFirst(listener);
      portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
    }
  }

  @Override
  public void removePortListener (OutputListener listener)
  {
    if (portListenerList.remove(listener)) {
      portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
    }
  }  
  
  public void addOutputListener (OutputListener listener)
  {
    // Registers directly on the chips, so the listener receives raw chip events without the
    // translation done in init.
    vdp.addOutputListener(listener);
    psg.addOutputListener(listener);
    if (fm != null) {
      fm.addOutputListener(listener);
    }
  }
  
  public void removeOutputListener (OutputListener listener)
  {
    vdp.removeOutputListener(listener);
    psg.removeOutputListener(listener);
    if (fm != null) {
      fm.removeOutputListener(listener);
    }
  }
  
  @Override
  public State getState ()
  {
    final Z80.State cpuState = cpu.getState();
    final TMS9918A.State vdpState = vdp.getState();
    // Component states are what each getState returns now; without a cartridge the cartridge state
    // is null.
    final SMSCartridge.State cartridgeState = cartridge != null? cartridge.getState(): null;
    final SN76489.State psgState = psg.getState();

    // Without FM, a fresh chip's state stands in so getFMstate never returns null.
    final YM2413.State fmState = fm != null? fm.getState()
      : new YM2413(CYCLES_PER_SECOND, FRAMES_PER_SECOND).getState();
    
    final int[] ram = this.ram;
    // Enable flags, 3D register and port value are read from live fields whenever queried, and
    // getRam returns the live RAM array; clone detaches a fixed copy through StateClone.
    return new State() {
      @Override
      public State clone ()
      {
        return new StateClone(this);
      }
      
      @Override
      public boolean isCartridgeEnabled ()
      {
        return cartridgeEnabled;
      }
      
      @Override
      public boolean isCardEnabled ()
      {
        return cardEnabled;
      }
      
      @Override
      public boolean isBiosEnabled ()
      {
        return biosEnabled;
      }
      
      @Override
      public boolean isRamEnabled ()
      {
        return ramEnabled;
      }
      
      @Override
      public boolean isIoEnabled ()
      {
        return ioEnabled;
      }
      
      @Override
      public boolean isPsgEnabled ()
      {
        return audioMixer.isPsgEnabled();
      }
      
      @Override
      public boolean isFmEnabled ()
      {
        return audioMixer.isFmEnabled();
      }
      
      @Override
      public int[] getRam ()
      {
        return ram;
      }
      
      @Override
      public int getReg3Dglasses ()
      {
        return MasterSystem.this.reg3Dglasses;
      }
      
      @Override
      public int getPort3F ()
      {
        return MasterSystem.this.makePort3FforState();
      }
      
      @Override
      public SMSCartridge.State getCartridgeState ()
      {
        return cartridgeState;
      }
      
      @Override
      public Z80.State getCPUstate ()
      {
        return cpuState;
      }
      
      @Override
      public TMS9918A.State getVDPstate ()
      {
        return vdpState;
      }
      
      @Override
      public SN76489.State getPSGstate ()
      {
        return psgState;
      }
      
      @Override
      public YM2413.State getFMstate ()
      {
        return fmState;
      }
    };
  }
  
  @Override
  public void setState (EmulatableSystem.State state, boolean keepSRAM)
  {
    // Other state types are ignored; the mapper probe runs first, then memory configuration,
    // mixer, RAM (up to the shorter length), port 0x3F, cartridge, CPU and the chips are restored
    // in order.
    if (state instanceof MasterSystem.State) {
      predetectMapper();
      MasterSystem.State masterSystemState = (MasterSystem.State)state;
      cartridgeEnabled = masterSystemState.isCartridgeEnabled();
      cardEnabled = masterSystemState.isCardEnabled();
      biosEnabled = masterSystemState.isBiosEnabled();
      ramEnabled = masterSystemState.isRamEnabled();
      ioEnabled = masterSystemState.isIoEnabled();
      audioMixer.setState(masterSystemState.isPsgEnabled(), masterSystemState.isFmEnabled());
      // RAM initialized flags and input device pin lines are left as they were.
      System.arraycopy(masterSystemState.getRam(), 0, ram, 0, Math.min(ram.length, masterSystemState.getRam().length));
      setPort3F(masterSystemState.getPort3F());
      reg3Dglasses = masterSystemState.getReg3Dglasses();
      cartridge.setState(masterSystemState.getCartridgeState(), keepSRAM);
      cpu.setState(masterSystemState.getCPUstate());
      vdp.setState(masterSystemState.getVDPstate());
      psg.setState(masterSystemState.getPSGstate());
      if (fm != null) {
        // FM state is applied only when this machine has the FM chip.
        fm.setState(masterSystemState.getFMstate());
      }
    }
  }
  
  
  
  /**
   * Snapshot contract used by getState, setState and StateClone.
   */
  public interface State extends EmulatableSystem.State
  {
    boolean isCartridgeEnabled ();
    
    boolean isCardEnabled ();
    
    boolean isBiosEnabled ();
    
    boolean isRamEnabled ();
    
    boolean isIoEnabled ();
    
    boolean isPsgEnabled ();
    
    boolean isFmEnabled ();
    
    int[] getRam ();
    
    int getReg3Dglasses ();
    
    int getPort3F ();
    
    SMSCartridge.State getCartridgeState ();
    
    Z80.State getCPUstate ();
    
    TMS9918A.State getVDPstate ();
    
    SN76489.State getPSGstate ();
    
    YM2413.State getFMstate ();
  }
  
  /**
   * Detached copy: RAM is copied into a new array and every component state is cloned, so later
   * emulation does not change it.
   */
  private static class StateClone implements State
  {
    private final boolean cartridgeEnabled;
    private final boolean cardEnabled;
    private final boolean biosEnabled;
    private final boolean ramEnabled;
    private final boolean ioEnabled;
    private final boolean psgEnabled;
    private final boolean fmEnabled;
    private final int[] ram;
    private final int port3F;
    private final int reg3Dglasses;
    private final SMSCartridge.State cartridge;
    private final Z80.State cpu;
    private final TMS9918A.State vdp;
    private final SN76489.State psg;
    private final YM2413.State fm;
    
    public StateClone (MasterSystem.State original)
    {
      cartridgeEnabled = original.isCartridgeEnabled();
      cardEnabled = original.isCardEnabled();
      biosEnabled = original.isBiosEnabled();
      ramEnabled = original.isRamEnabled();
      ioEnabled = original.isIoEnabled();
      psgEnabled = original.isPsgEnabled();
      fmEnabled = original.isFmEnabled();
      ram = new int[original.getRam().length];
      System.arraycopy(original.getRam(), 0, ram, 0, Math.min(ram.length, original.getRam().length));
      port3F = original.getPort3F();
      reg3Dglasses = original.getReg3Dglasses();
      // Calls clone on each component state, so the original must provide non-null cartridge, CPU,
      // VDP, PSG and FM states.
      cartridge = original.getCartridgeState().clone();
      cpu = original.getCPUstate().clone();
      vdp = original.getVDPstate().clone();
      psg = original.getPSGstate().clone();
      fm = original.getFMstate().clone();
    }
    
    @Override
    public State clone ()
    {
      return new StateClone(this);
    }
    
    @Override
    public boolean isCartridgeEnabled ()
    {
      return cartridgeEnabled;
    }
    
    @Override
    public boolean isCardEnabled ()
    {
      return cardEnabled;
    }
    
    @Override
    public boolean isBiosEnabled ()
    {
      return biosEnabled;
    }
    
    @Override
    public boolean isRamEnabled ()
    {
      return ramEnabled;
    }
    
    @Override
    public boolean isIoEnabled ()
    {
      return ioEnabled;
    }
    
    @Override
    public boolean isPsgEnabled ()
    {
      return psgEnabled;
    }
    
    @Override
    public boolean isFmEnabled ()
    {
      return fmEnabled;
    }
    
    @Override
    public int[] getRam ()
    {
      return ram;
    }
    
    @Override
    public int getReg3Dglasses ()
    {
      return reg3Dglasses;
    }
    
    @Override
    public int getPort3F ()
    {
      return port3F;
    }
    
    @Override
    public SMSCartridge.State getCartridgeState ()
    {
      return cartridge;
    }
    
    @Override
    public Z80.State getCPUstate ()
    {
      return cpu;
    }
    
    @Override
    public TMS9918A.State getVDPstate ()
    {
      return vdp;
    }
    
    @Override
    public SN76489.State getPSGstate ()
    {
      return psg;
    }
    
    @Override
    public YM2413.State getFMstate ()
    {
      return fm;
    }
  }
}
