/*
 * Indexes and reads a resource archive, /data.pak, laid out as a 12-byte header of three
 * big-endian ints (data size, name-table size, entry count), then a name table, then the entry
 * data back to back. The static load() builds only the index of the outer archive. A packed
 * instance finds its entry in that index, reads the nested archive stored there and keeps its data
 * in payload. getImage, getText and getBytes slice payload by entry offset and size, and getBytes
 * runs decompress on entries that start with headerPlain.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourcePak {

	/**
	 * Entry names as raw bytes, index-aligned with entryOffsets and entrySizes.
	 */
	private byte[][] entryNames;

	/**
	 * Each entry's start within payload, a running sum of the preceding sizes.
	 */
	public int[] entryOffsets;

	private short[] entrySizes;

	private byte[] payload;

	private int nameTableSize;

	private int entryCount;

	private int dataSize;

	/**
	 * Index built by load(); a packed constructor looks its name up here, so load() must run
	 * first.
	 */
	static ResourcePak instance = null;

	public static final byte[] headerPlain = { 10, 11, 12, 33 };
	public static final byte[] headerPacked = { 10, 11, 12, 46 };

	public static void load() {
		instance = new ResourcePak("/data.pak", false);
	}

	public ResourcePak(String name, boolean packed) {
		try {
			int offset = 0;

			if (packed) {
				// Skips the 12-byte outer header, the outer name table and the entry's data
				// offset, landing on the nested archive's own header.
				int entryToSkip = instance.findEntry(name);

				offset = 12 + instance.nameTableSize
						+ instance.entryOffsets[entryToSkip];
			}
			// The file opened is always /data.pak; name only selects the nested entry when packed.
			DataInputStream in = new DataInputStream("o".getClass().getResourceAsStream("/data.pak"));

			in.skipBytes(offset);
			byte[] temp = new byte[4];

			in.readFully(temp);
			this.dataSize = readInt(temp);
			in.readFully(temp);
			this.nameTableSize = readInt(temp);
			in.readFully(temp);
			this.entryCount = readInt(temp);

			byte[] nameTable = new byte[this.nameTableSize];
			in.readFully(nameTable);
			this.entryNames = new byte[this.entryCount][];
			this.entryOffsets = new int[this.entryCount];
			this.entrySizes = new short[this.entryCount];

			String s = new String(nameTable);
			int num = 0;

			int currentSize = 0;
			int totalLength = 0;

			// Each record is a 4-byte size followed by name bytes, ended by byte 13 or by the last
			// byte of the table; at least one name byte is required.
			for (int i = 0; i < nameTable.length; i++) {
				if (((nameTable[i] == 13) || (i == s.length() - 1))
						&& (i - totalLength - 4 > 0)) {
					// Only the last two size bytes survive the short cast; for example 00 00 01 2C
					// gives 300.
					this.entrySizes[num] = (short) (nameTable[totalLength] << 24
							| nameTable[(totalLength + 1)] << 16
							| nameTable[(totalLength + 2)] << 8 | nameTable[(totalLength + 3)] & 0xFF);

					this.entryOffsets[num] = currentSize;
					currentSize += this.entrySizes[num];
					// The name leaves out the size bytes and the terminator; at the table's end
					// there is no terminator, so one more byte is kept.
					byte[] data = new byte[i - totalLength - 4 + (nameTable[i] == 13 ? 0 : 1)];

					for (int c = 0; c < data.length; c++) {
						data[c] = nameTable[(totalLength + 4 + c)];
					}

					this.entryNames[num] = data;
					// The next record begins just past the terminator.
					totalLength = i + 1;
					num++;
				}
			}

			if (packed) {
				// Only a packed instance loads data; dataSize covers the nested archive's 12-byte
				// header and name table, which are subtracted.
				this.payload = new byte[this.dataSize - this.nameTableSize - 12];

				in.readFully(this.payload);
			}

			in.close();

			System.gc();
		} catch (IOException ex) {
		}
	}

	private int readInt(byte[] arr) {
		// Big-endian; for example 00 00 01 00 gives 256.
		return arr[0] << 24 | (arr[1] & 0xFF) << 16 | (arr[2] & 0xFF) << 8 | arr[3] & 0xFF;
	}

	public Image getImage(String fileName) {
		Image bufferedImage = null;

		int entry = findEntry(fileName);

		if (entry == -1)
			return null;
		try {
			// Decodes straight from payload at the entry's offset; an unknown name or any decoding
			// exception gives null.
			bufferedImage = Image.createImage(this.payload,
					this.entryOffsets[entry], this.entrySizes[entry]);

		} catch (Exception e) {
		}

		return bufferedImage;
	}

	public String getText(String fileName) {
		int entry = findEntry(fileName);

		int offset = this.entryOffsets[entry];
		short length = this.entrySizes[entry];

		char[] textBytes = new char[length * 2];

		int i = 0;
		int textBytesPtr = 0;

		for (; i < length;) {
			char c;

			// A lead byte with the high bit set starts a multibyte sequence: with bit 0x20 also
			// set it is a three-byte form (4 + 6 + 6 bits), otherwise a two-byte form (5 + 6
			// bits); for example C3 A9 gives (3 << 6) + 41 = 233.
			if ((this.payload[(i + offset)] & 0xFFFFFF80) != 0) {
				if ((this.payload[(i + offset)] & 0x20) != 0) {
					c = (char) (((this.payload[(i + offset)] & 0xF) << 12) + ((this.payload[(i + 1 + offset)] & 0x3F) << 6) + (this.payload[(i + 2 + offset)] & 0x3F));

					i += 3;
				} else {
					c = (char) (((this.payload[(i + offset)] & 0x1F) << 6) + (this.payload[(i + 1 + offset)] & 0x3F));
					i += 2;
				}
			} else {
				c = (char) this.payload[(i + offset)];

				i += 1;
			}
			textBytes[(textBytesPtr++)] = c;
		}

		// The first decoded character is dropped.
		return new String(textBytes, 1, textBytesPtr - 1);
	}

	public byte[] getBytes(String fileName) {
		int entry = findEntry(fileName);

		if (entry == -1)
			return null;

		byte[] ff = new byte[this.entrySizes[entry]];

		System.arraycopy(this.payload, this.entryOffsets[entry], ff, 0,
				ff.length);

		// behavior: 0 when the header equals headerPlain, 2 for headerPacked, 1 for anything else;
		// only 0 triggers decompression.
		int behavior = 0;

		ByteArrayInputStream bufIn = new ByteArrayInputStream(ff);
		ByteArrayOutputStream outbuf = new ByteArrayOutputStream();
		try {
			byte[] header = new byte[4];

			bufIn.read(header);
			// Any mismatch in the first three bytes gives 1; the fourth byte then decides between
			// 0 and 2.
			for (int i = 2; i >= 0; i--) {
				if (header[i] != headerPlain[i]) {
					behavior = 1;
				}
			}

			if ((behavior == 0) && (header[3] != headerPlain[3])) {
				if (header[3] == headerPacked[3]) {
					behavior = 2;
				} else {
					behavior = 1;
				}
			}

			if (behavior == 0) {
				// Decompresses everything after the 4-byte header; other entries are returned raw,
				// header included.
				decompress(bufIn, outbuf, 0, 1);

				ff = outbuf.toByteArray();
			}
		} catch (Exception ex) {
		}
		return ff;
	}

	public int findEntry(String fileName) {
		if (fileName == null) {
			return -1;
		}

		byte[] matchData = fileName.getBytes();

		for (int i = 0; i < this.entryOffsets.length; i++) {
			if (matches(i, matchData)) {
				return i;
			}
		}
		System.out.println(fileName + " not found");
		return -1;
	}

	private boolean matches(int dataIndex, byte[] matchData) {
		// The first byte of fileName is ignored, so "/a.png" matches a stored name "a.png".
		if (this.entryNames[dataIndex].length != matchData.length - 1) {
			return false;
		}
		for (int i = 1; i < matchData.length; i++) {
			if (this.entryNames[dataIndex][(i - 1)] != matchData[i]) {
				return false;
			}
		}
		return true;
	}

	// LZSS-style decoder with a 4096-byte sliding window
	public final int decompress(ByteArrayInputStream inStream,
			ByteArrayOutputStream outStream, int outputLen, int textMode) {
		int winSize = 4096;
		int MAX_COPY_LEN = 18;
		int BREAK_EVEN = 2;

		int status = 0;
		int flags = 0;

		int winPtr = 0;
		int matchPtr = 0;
		int copyPtr = 0;

		int matchLen = 0;

		byte[] window = new byte[winSize + MAX_COPY_LEN - 1];

		int bytesRead = 0;
		if (status == 0) {
			// Writing starts at 4096 - 18 = 4078 in a zero-filled window, and reference offsets
			// address this window.
			winPtr = winSize - MAX_COPY_LEN;
			flags = 0;
		}

		while (true) {
			// Copies one byte per pass from the window, wrapping at 4096, and appends it to the
			// window too, so overlapping references repeat recent output; since copyPtr runs up to
			// matchLen inclusive, a length nibble of 0 copies 3 bytes.
			if ((status == 2) && (copyPtr <= matchLen)) {
				byte c = window[(matchPtr + copyPtr & winSize - 1)];
				window[(winPtr++)] = c;
				outStream.write(c);
				outputLen++;
				winPtr &= winSize - 1;
				copyPtr++;
				bytesRead++;
			} else {
				// After the shift, bit 8 shows whether flag bits remain; OR-ing 65280 into a new
				// flag byte yields eight shifts before the next flag byte is read.
				if (((flags >>>= 1) & 0x100) == 0) {
					int nextChar;
					if ((nextChar = inStream.read()) == -1) {
						break;
					}
					flags = nextChar | 65280;
				}

				// A flag bit of 1 means a literal byte; 0 means a two-byte reference.
				if ((flags & 0x1) == 1) {
					int nextChar;
					if ((nextChar = inStream.read()) == -1)
						break;
					window[(winPtr++)] = (byte) nextChar;
					winPtr &= winSize - 1;
					outStream.write((byte) nextChar);

					outputLen++;
					bytesRead++;
					status = 1;
				} else {
					int nextChar1;
					int nextChar2;
					if (((nextChar1 = inStream.read()) == -1)
							|| ((nextChar2 = inStream.read()) == -1)) {
						break;
					}
					// The offset is 12 bits, from the first byte and the high nibble of the
					// second, and the length comes from the low nibble plus 2; for example 0x34,
					// 0x51 give offset 1332 and matchLen 3.
					matchPtr = nextChar1 | (nextChar2 & 0xF0) << 4;
					matchLen = (nextChar2 & 0xF) + BREAK_EVEN;
					copyPtr = 0;
					status = 2;
				}
			}
		}

		// Returns the number of bytes written, or -1 when there are none.
		return bytesRead == 0 ? -1 : bytesRead;
	}
}
