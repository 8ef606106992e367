/*
 * Reads exactly length bytes into buffer from offset; DataInputStream.readFully throws
 * EOFException if the stream ends first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StreamReader {

	public static void readFully(final DataInputStream input, final byte[] buffer, final int offset, final int length) throws IOException {
		input.readFully(buffer, offset, length);
	}

}
