/*
 * Records pages in the order they are added and lays them out back to back in one flat address
 * space. It then turns a page number plus a CPU address into an offset in that flat space.
 */
package assembler.sjasm;

import java.util.ArrayList;
import java.util.List;

public class SjasmPageMap {

  private final List<Integer> sizes = new ArrayList<>();
  private final List<Integer> orgs = new ArrayList<>();
  private final List<Integer> addresses = new ArrayList<>();

  private int address;
  private int org;
  private int size;

  public int getPageSize(int page) {
    return sizes.get(page);
  }

  public int resolveAddress(int page, int addr) {
    // Addresses below the page org pass through unchanged. For a page placed at 0x4000 with org
    // 0x8000, address 0x8010 maps to 0x4000+0x0010.
    if (addr >= orgs.get(page)) return addresses.get(page)+(addr&0x3fff);
    return addr;
  }

  public void addPage(int org, int size) {
    addresses.add(address);
    orgs.add(org);
    sizes.add(size);
    this.size = size;
    this.org = org;
    // The next page starts after this page's offset within its 16 KiB window plus its size, so org
    // 0x8000 with size 0x4000 advances 0x4000.
    address += (org&0x3fff)+size;
  }

  public void addPages(int pages, int org, int size) {
    // A negative org or size reuses the value from the last page added.
    if (org < 0) org = this.org;
    if (size < 0) size = this.size;
    for (int page = 0; page < pages; page++) {
      addPage(org,size);
    }
  }

}
