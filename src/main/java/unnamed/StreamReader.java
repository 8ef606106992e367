package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StreamReader {

	public static void readFully(final InputStream input, final byte[] buffer, int offset, int length) throws IOException {
		while (length > 0) {
			final int read = input.read(buffer, offset, length);
			if (read < 0) {
				throw new EOFException();
			}
			offset += read;
			length -= read;
		}
	}

}
