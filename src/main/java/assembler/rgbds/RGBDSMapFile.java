/*
 * Parses a bank/section/symbol map text file into a tree of Bank, Section and Symbol objects, and
 * toString renders that tree back in a similar layout. The private constructor reads the file line
 * by line in one pass, remembering the current bank and section. Unindented lines open banks,
 * indented lines with 'S' at a fixed column become sections or slack values, and other indented
 * lines become symbols of the latest section. Lines that fail to parse are skipped without error,
 * and instances are created only through parse.
 */
package assembler.rgbds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RGBDSMapFile {

  public static class Symbol {
    private final String name;
    private final int offset;

    public Symbol(String name, int offset) {
      this.name = name;
      this.offset = offset;
    }

    public String getName() {
      return name;
    }

    public int getOffset() {
      return offset;
    }

    @Override
    public String toString() {
      // Renders the offset as four lowercase hex digits, so offset 0x150 with name "Main" gives "
      // $0150 = Main".
      return "           $"+String.format("%04x",offset)+" = "+name;
    }

  }

  public static class Section {
    private final String name;
    private final int org;
    private final int size;
    private final List<Symbol> symbols = new ArrayList<>();

    public Section(String name, int org, int size) {
      this.name = name;
      this.org = org;
      this.size = size;
    }

    public String getName() {
      return name;
    }

    public int getOrg() {
      return org;
    }

    public int getSize() {
      return size;
    }

    public List<Symbol> getSymbols() {
      // Callers get a read-only view, so symbols can only be added through the package-private
      // addSymbol the parser uses.
      return Collections.unmodifiableList(symbols);
    }

    void addSymbol(Symbol symbol) {
      symbols.add(symbol);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("  SECTION: $");
      sb.append(String.format("%04x",org));
      sb.append("-$");
      // The end address is inclusive: org 0x0150 with size 0x0010 prints $0150-$015f.
      sb.append(String.format("%04x",org+size-1));
      sb.append(" ($");
      sb.append(String.format("%04x",size));
      sb.append(" bytes) [\"");
      sb.append(name);
      sb.append("\"]\n");
      for (Symbol symbol : symbols) {
        sb.append(symbol).append('\n');
      }
      return sb.toString();
    }

  }

  public static class Bank {
    private final String type;
    private final int bankNumber;
    private final List<Section> sections = new ArrayList<>();
    /**
     * Stays 0 unless the bank has a slack line.
     */
    private int slack;

    public Bank(String type, int bankNumber) {
      this.type = type;
      this.bankNumber = bankNumber;
    }

    public String getType() {
      return type;
    }

    public int getBankNumber() {
      return bankNumber;
    }

    public List<Section> getSections() {
      return Collections.unmodifiableList(sections);
    }

    public void setSlack(int slack) {
      this.slack = slack;
    }

    public int getSlack() {
      return slack;
    }

    void addSection(Section section) {
      sections.add(section);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder().append(type).append(" bank #").append(bankNumber).append(":\n");
      for (Section section : sections) sb.append(section);
      sb.append("    SLACK: $").append(String.format("%04x",slack)).append(" bytes\n");
      return sb.toString();
    }
  }

  private final List<Bank> banks = new ArrayList<>();

  private RGBDSMapFile(BufferedReader reader) throws IOException {
    String line;
    // Both prefixes are twelve characters long, so the four hex digits of a section org or a slack
    // value start at index 12.
    int slackPrefixLength = "    SLACK: $".length();
    int sectionPrefixLength = "  SECTION: $".length();
    Bank currentBank = null;
    Section currentSection = null;
    for (line = reader.readLine(); line != null; line = reader.readLine()) {
      if (line.isEmpty()) continue;
      if (line.charAt(0) > ' ') {
        // Each unindented line clears the current bank first, so section and slack lines after a
        // malformed header attach to no bank.
        currentBank = null;
        String[] data = line.split(" ");
        if (data.length == 3) {
           try {
            // The third token loses its first and last character, so "ROM0 bank #0:" gives data[2]
            // "#0:" and bank number 0.
            currentBank = new Bank(data[0],Integer.parseInt(data[2].substring(1,data[2].length()-1)));
            banks.add(currentBank);
          } catch (NumberFormatException ignored) {
          }
        }
      } else if (currentBank != null && line.length() > sectionPrefixLength && line.charAt(2) == 'S') {
        // Cleared before parsing, so symbol lines after a malformed section line are dropped
        // instead of joining the previous section.
        currentSection = null;
        try {
          int start = line.indexOf("[\"")+2;
          if (start-2 < 0) continue;
          int end = line.indexOf("\"]",start+2);
          if (end < 0) continue;
          // The size is searched after the org field. For "  SECTION: $0150-$015f ($0010 bytes)
          // [\"Main\"]" this gives org 0x150, size 0x10 and name Main.
          int sizeStart = line.indexOf(" ($",sectionPrefixLength+4)+3;
          // These checks stop the substring calls below from running past the end of the line.
          if (sizeStart-3 < 0 || line.length() <= sizeStart+4) continue;
          int org = Integer.parseInt(line.substring(sectionPrefixLength, sectionPrefixLength+4),16);
          int size = Integer.parseInt(line.substring(sizeStart, sizeStart+4),16);
          currentSection = new Section(line.substring(start,end),org,size);
          currentBank.addSection(currentSection);
        } catch (NumberFormatException ignored) {
        }
      } else if (currentBank != null && line.length() > slackPrefixLength && line.charAt(4) == 'S') {
        try {
          // A slack line is recognised by 'S' at index 4, and its four hex digits follow the
          // twelve-character prefix.
          currentBank.setSlack(Integer.parseInt(line.substring(slackPrefixLength, slackPrefixLength+4), 16));
        } catch (NumberFormatException ignored) {
        }
      } else if (currentSection != null) {
        // Any other indented line is read as "<padding>$hhhh = name". In "           $0150 =
        // Main", data[0] from index 12 is "0150".
        String[] data = line.split(" = ");
        if (data.length == 2) {
          try {
            currentSection.addSymbol(new Symbol(data[1],Integer.parseInt(data[0].substring(sectionPrefixLength),16)));
          } catch (NumberFormatException ignored) {
          }
        }
      }
    }
    reader.close();
  }

  public static RGBDSMapFile parse(File file) throws IOException {
    // FileReader decodes the file with the platform default charset.
    return new RGBDSMapFile(new BufferedReader(new FileReader(file)));
  }

  public List<Bank> getBanks() {
    return Collections.unmodifiableList(banks);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Bank bank : banks) sb.append(bank).append('\n');
    return sb.toString();
  }

}
