/*
 * One file or directory in an image; readByte, writeByte and mapAddress take addresses relative to
 * the file's own start.
 */
package filesystem;

import java.io.IOException;

public interface File {

	String getName();

	int getSize() throws IOException;

	int readByte(int address) throws IOException;

	void writeByte(int address, int value) throws IOException;

	int mapAddress(int address) throws IOException;

	boolean isDirectory();

	Time getLastModificationTime();

	File[] listFiles() throws IOException;

	File getParent();

}
