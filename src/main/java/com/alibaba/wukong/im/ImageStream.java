/*
 * Presents either a request body stream or an in-memory byte array as a single ImageInputStream.
 * Each constructor fills one source; the stream methods forward to the request stream when it is
 * set, and otherwise to the byte array stream.
 */
package com.alibaba.wukong.im;

import com.alibaba.doraemon.image.ImageInputStream;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageStream extends ImageInputStream{

	private RequestInputStream inputStream;
	private ByteArrayInputStream byteStream;
	private byte[] datas;
	
	public ImageStream(RequestInputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public ImageStream(byte[] datas) {
		this.datas = datas;
		byteStream = new ByteArrayInputStream(datas);
	}

	/**
	 * True only in the stream form when toBytes yields null, for example a CachedInputStream of
	 * 512000 bytes or more; toBytes reads from the wrapped stream, so this check advances it.
	 */
	@Override
	public boolean isTooLarge2Bytes() {
		return this.inputStream != null && this.inputStream.toBytes() == null;
	}

	@Override
	public byte[] read2Bytes() {
		// The array form returns the array it was given.
		if (this.datas != null) {
			return this.datas;
		} 
		
		// In the stream form, null from toBytes means the data is too large or the source is
		// empty.
		if (this.inputStream != null) {
			byte[] bytes = this.inputStream.toBytes();
			if (bytes != null) {
				return bytes;
			}
		}
		
		return null;
	}

	@Override
	public int available() throws IOException {
		if (this.inputStream != null) {
			return this.inputStream.available();
		}
		
		if (this.byteStream != null) {
			return this.byteStream.available();
		}
		
		// When neither source is set, as when the stream constructor got null, this reports
		// nothing available.
		return 0;
	}

	@Override
	public void close() throws IOException {
		if (this.inputStream != null) {
			this.inputStream.close();
		}
		
		// The constructors set at most one source, so only that one is closed.
		if (this.byteStream != null) {
			this.byteStream.close();
		}
	}

	@Override
	public void mark(int readlimit) {
		if (this.inputStream != null) {
			this.inputStream.mark(readlimit);
		}
		
		if (this.byteStream != null) {
			this.byteStream.mark(readlimit);
		}
	}

	@Override
	public boolean markSupported() {
		if (this.inputStream != null) {
			return this.inputStream.markSupported();
		}
		
		if (this.byteStream != null) {
			return this.byteStream.markSupported();
		}
		
		return false;
	}

	@Override
	public int read() throws IOException {
		if (this.inputStream != null) {
			return this.inputStream.read();
		}
		
		if (this.byteStream != null) {
			return this.byteStream.read();
		}
		
		return 0;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (this.inputStream != null) {
			return this.inputStream.read(buffer);
		}
		
		if (this.byteStream != null) {
			return this.byteStream.read(buffer);
		}
		
		return 0;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		if (this.inputStream != null) {
			return this.inputStream.read(buffer, byteOffset, byteCount);
		}
		
		if (this.byteStream != null) {
			return this.byteStream.read(buffer, byteOffset, byteCount);
		}
		
		return 0;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (this.inputStream != null) {
			this.inputStream.reset();
		}
		
		if (this.byteStream != null) {
			this.byteStream.reset();
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (this.inputStream != null) {
			return this.inputStream.skip(byteCount);
		}
		
		if (this.byteStream != null) {
			return this.byteStream.skip(byteCount);
		}
		
		return 0;
	}
}
