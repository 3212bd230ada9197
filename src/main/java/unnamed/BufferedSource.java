/*
 * Serves bytes from a 2048-byte buffer that is refilled from the wrapped stream only once pos
 * reaches count, so single-byte and chunk reads share one position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input stream through a buffer (CLDC has no BufferedInputStream). A missing resource
 * (null stream) is an IOException.
 */
public final class BufferedSource extends InputStream {

	private final InputStream in;
	private final byte[] buffer = new byte[2048];
	private int pos;
	private int count;

	public BufferedSource(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("resource not found");
		}
		this.in = in;
	}

	private boolean fill() throws IOException {
		pos = 0;
		// At the end of the stream count becomes -1 or 0, so pos >= count holds and the next read
		// tries the stream again.
		count = in.read(buffer, 0, buffer.length);
		return count > 0;
	}

	public int read() throws IOException {
		if (pos >= count && !fill()) {
			return -1;
		}
		return buffer[pos++] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pos >= count && !fill()) {
			return -1;
		}
		// A chunk read returns only what is buffered, e.g. 300 bytes for a 500-byte request with
		// 300 left, without refilling.
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	public void close() throws IOException {
		in.close();
	}
}
