/*
 * Wraps another Reader and adds to the public charsRead counter the number of characters each read
 * or skip returns. The read calls, skip, ready and close go straight to the wrapped source.
 * End-of-stream results (-1) add nothing to the count. Mark and reset are reported as unsupported.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * A Reader wrapper that keeps a count of the characters read from it.
 *
 */
public final class CountingReader extends Reader {

	private Reader source;
	/**
	 * Holds the total of characters read plus characters skipped. It is public and not final, so
	 * callers can read it or set it directly.
	 */
	public long charsRead;

	public CountingReader(Reader in) {
		if (in == null)
			throw new IllegalArgumentException("CounterProxyReader(null)");

		this.source = in;
		this.charsRead = 0L;
	}

	public final void close() throws IOException {
		source.close();
	}

	/* Mark and reset are not supported */
	public final boolean markSupported() {
		return false;
	}

	public final int read() throws IOException {
		int result = source.read();

		// A -1 from the source means end of stream, so repeated reads at the end leave the count
		// unchanged.
		if (result != -1) charsRead++;

		return result;
	}

	public final int read(char[] cbuf) throws IOException {
		int charsReadThisTime = 0;

		charsReadThisTime = source.read(cbuf);

		// Reading 10 characters into a buffer adds 10. The -1 end marker is never added.
		if (charsReadThisTime != -1)
			this.charsRead += charsReadThisTime;

		return charsReadThisTime;
	}

	public final int read(char[] cbuf, int off, int len) throws IOException {
		int charsReadThisTime = 0;

		charsReadThisTime = source.read(cbuf, off, len);

		if (charsReadThisTime != -1)
			this.charsRead += charsReadThisTime;

		return charsReadThisTime;
	}

	public final boolean ready() throws IOException {
		return source.ready();
	}

	public final long skip(long amount) throws IOException {
		long charsSkippedThisTime = 0;

		charsSkippedThisTime = source.skip(amount);
		// Skipped characters count as consumed, so charsRead follows the position in the source
		// rather than only the characters delivered.
		this.charsRead += charsSkippedThisTime;

		return charsSkippedThisTime;
	}

}
