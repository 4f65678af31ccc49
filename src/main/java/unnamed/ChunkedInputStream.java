/*
 * Decodes an HTTP chunked transfer-encoded body one byte at a time. It reads each hexadecimal size
 * line, passes that many data bytes through, and then skips the CRLF after them. A zero-size chunk
 * drains the source to its end and reports end of stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {

	private InputStream source;
	private int chunked = 0;
	private boolean inChunkHeader = false;
	private int chunkSize;
	private int chunkReadCount;

	public ChunkedInputStream(InputStream parent, int length) {
		source = parent;
		inChunkHeader = true;
		chunked = 1;
	}

	/**
	 * Fills the buffer through read(), so chunk boundaries are handled per byte; returns -1 only
	 * when len is positive and no byte was read.
	 */
	public final int read(byte[] buf, int off, int len) throws IOException {
		if (chunked != 1) return source.read(buf, off, len);
		int i = 0;
		while (i < len) {
			int b = read();
			if (b == -1) break;
			buf[off + i] = (byte) b;
			i++;
		}
		return i == 0 && len > 0 ? -1 : i;
	}

	public final int read() throws IOException {
		if (chunked != 1) return source.read();
		if (this.inChunkHeader) {
			String headerStr = "";
			char lastChar;
			do {
				int ch = source.read();
				if (ch == -1) return -1;
				lastChar = (char) ch;
				headerStr = headerStr + lastChar;
			} while (lastChar != '\n' || (headerStr = headerStr.trim()).length() == 0);

			if (headerStr.compareTo("0") == 0) {
				int b;
				do {
					b = source.read();
				} while (b != -1);
				return -1;
			}
			chunkSize = Integer.parseInt(headerStr, 16);
			chunkReadCount = 1;
			// A one-byte chunk ends with this byte, so the next read parses the following header.
			if (chunkSize != 1) {
				inChunkHeader = false;
			}
			return source.read();
		}
		int b = source.read();
		chunkReadCount++;
		if (chunkReadCount == chunkSize) {
			inChunkHeader = true;
			// Skip the CRLF that ends the chunk data.
			source.read();
			source.read();
		}
		return b;
	}
}
