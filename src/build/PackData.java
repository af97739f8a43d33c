import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds /data.pak from src/main/data: each folder there (ma.pak, oe.pak, ...) becomes an archive
 * of its files, and the archives are packed the same way into data.pak, in the layout ResourcePak
 * reads. Run at build time: java src/build/PackData.java DATA_DIR OUT_FILE
 */
public class PackData {
	public static void main(String[] args) throws IOException {
		File out = new File(args[1]);
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			stream.write(archive(new File(args[0])));
		}
	}

	/**
	 * Three big-endian ints (whole size, name table size, entry count), the name table (per entry
	 * its size, its name and byte 13), then the entries' bytes in that order.
	 */
	static byte[] archive(File folder) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream table = new DataOutputStream(names);
		for (File file : files) {
			byte[] entry = file.isDirectory() ? archive(file) : Files.readAllBytes(file.toPath());
			// ResourcePak keeps entry sizes as short.
			if (entry.length >= 32768) {
				throw new IOException(file + " is over 32767 bytes");
			}
			table.writeInt(entry.length);
			table.write(file.getName().getBytes("US-ASCII"));
			table.write(13);
			data.write(entry);
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(whole);
		header.writeInt(12 + names.size() + data.size());
		header.writeInt(names.size());
		header.writeInt(files.length);
		names.writeTo(whole);
		data.writeTo(whole);
		return whole.toByteArray();
	}
}
