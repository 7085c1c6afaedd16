/*
 * Stores and reads images in the shared IMAGECACHE artifact, split by size: small payloads are
 * written as byte arrays and large ones are streamed to the cache's huge-entry calls. The
 * CacheClient hooks save, return or remove a request's data by its cache key. cacheImage, hasCache
 * and readCache fill and read the same cache directly. Entries come back wrapped in
 * CachedInputStream, whose toBytes returns null for large payloads.
 */
package com.alibaba.wukong.im;

import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ImageCacheClient implements CacheClient{

	/**
	 * Each construction points the shared cache at the image directory before any read or write
	 * goes through this client.
	 */
	public ImageCacheClient() {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		cache.setCacheDir("image");
	}
	
	@Override
	public boolean onSaveData(Request request, InputStream inputStream, long length, byte[] extraBytes) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		// The comparison is strict, so a length of exactly 512000 still takes the buffered branch
		// below.
		if (length > 512000L) {
			String key = request.getCacheKey();
			if (inputStream != null) {
				return cache.appendHuge(key, inputStream, extraBytes);
			}
			return false;
		} else {
			String key = request.getCacheKey();
			if (inputStream != null) {
				byte[] bytes = new byte[(int)length];
				try {
					// readFully needs exactly length bytes; a stream that ends early throws
					// EOFException, which is caught here, so nothing is written and false is
					// returned.
					new DataInputStream(inputStream).readFully(bytes);
					return cache.write(key, bytes, extraBytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	@Override
	public Response onReadData(Request request) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		String key = request.getCacheKey();
		CacheEntity cacheData = cache.read(key);
		Response response = null;
		// A missing key leaves response null, which the caller sees as a miss.
		if (cacheData != null) {
			response = new CachedResponse(cacheData); 
		}
		return response;
	}

	@Override
	public boolean onRemoveData(Request request) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		String key = request.getCacheKey();
		return cache.remove(key);
	}
	
	/**
	 * Byte data wins over appFilePath when both are given. The array is returned only after a
	 * small write; huge writes, an empty key, a missing file or a read error give null. The
	 * boundary differs from onSaveData: 511999 bytes are written and returned, while 512000 go to
	 * wirteHuge and return null.
	 */
	public byte[] cacheImage(String appFilePath, byte[] data,String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		
		if (data != null) {
			if (data.length < 512000) {
				cache.write(key, data, null);
				return data;
			} else {
				cache.wirteHuge(key, new ByteArrayInputStream(data), null);
				return null;
			}
		} else if (!TextUtils.isEmpty(appFilePath)) {
			FileInputStream fileInputStream = openFile(appFilePath);
			if (fileInputStream != null) {
				FileChannel channel = null;
				try {
					channel = fileInputStream.getChannel();
					if (channel != null) {
						// The whole file is read into one buffer sized from the channel, then
						// stored and returned.
						if (channel.size() < 512000L) {
							ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
							channel.read(buffer);
							
							byte[] array = buffer.array();
							cache.write(key, array, null);
							return array;
						} else {
							// The stream is passed to the cache while still open; the finally
							// block closes it afterwards.
							cache.wirteHuge(key, fileInputStream, null);
							return null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit from the try, including both returns.
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the file does not exist, so callers check before reading.
	 */
	private FileInputStream openFile(String filePath) {
		FileInputStream inputStream = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				inputStream = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return inputStream;
	}
	
	public boolean hasCache(String key) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		return cache.has(key);
	}
	
	public RequestInputStream readCache(String key) {
		Cache cache = (Cache) Doraemon.getArtifact("IMAGECACHE");
		CacheEntity cacheEntity = cache.read(key);
		RequestInputStream inputStream = null;
		// Only complete entries are returned; a partial entry reads as a miss.
		if (cacheEntity != null && cacheEntity.isIntegrity()) {
			inputStream = new CachedInputStream(cacheEntity.getCacheData(), (int)cacheEntity.length());
		}
		return inputStream;
	}
	class CachedInputStream extends RequestInputStream {
		
		private InputStream mInputStream;
		private int mLength;
		
		public CachedInputStream(InputStream inputStream, int length) {
			mInputStream = inputStream;
			mLength = length;
		}
		
		@Override
		public byte[] toBytes() {
			// A length of 0 or less, or of 512000 or more, gives null, which ImageStream treats as
			// too large.
			if (mLength < 512000 && mLength > 0) {
				byte[] bytes = new byte[mLength];
				try {
					mInputStream.read(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bytes;
			}
			return null;
		}

		@Override
		public int length() {
			return mLength;
		}

		@Override
		public int available() throws IOException {
			return mInputStream.available();
		}

		@Override
		public void close() throws IOException {
			mInputStream.close();
		}

		@Override
		public void mark(int readlimit) {
			mInputStream.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return mInputStream.markSupported();
		}

		@Override
		public int read() throws IOException {
			return mInputStream.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return mInputStream.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			return mInputStream.read(buffer, byteOffset, byteCount);
		}

		@Override
		public synchronized void reset() throws IOException {
			mInputStream.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return mInputStream.skip(byteCount);
		}
	}
	
	class CachedResponse implements Response{

		private Map<String, String> headers;
		private long contentLength = -1l;
		private CacheEntity cacheEntity;
		private InputStream cacheStream;
		
		/**
		 * Headers come from the JSON stored as the entry's description. A stored content-length
		 * header wins; otherwise the entry length is used only for a complete entry, and -1 is
		 * left for a partial one.
		 */
		public CachedResponse(CacheEntity cache) {
			byte[] cacheDescription = cache.getCacheDescription();
			if (cacheDescription != null) {
				headers = CommonUtils.json2Map(new String(cacheDescription));
			} else {
				headers = new HashMap<String, String>();
			}
			cacheEntity = cache;
			cacheStream = cacheEntity.getCacheData();
			String contentLengthValue = headers.get("content-length");
			if (contentLengthValue != null) {
				contentLength = Long.parseLong(contentLengthValue);
			} else {
				if (cache.isIntegrity()) {
					contentLength = cache.length();
				}
			}
		}
		
		@Override
		public boolean isSuccess() {
			// A cache hit always reports success, status 200 and no error text.
			return true;
		}

		@Override
		public String getErrorDescription() {
			return null;
		}

		@Override
		public int getStatusCode() {
			return HttpURLConnection.HTTP_OK;
		}

		@Override
		public Map<String, String> getResponseHeaders() {
			return headers;
		}

		@Override
		public String getResponseHeader(String key) {
			return headers != null ? headers.get(key) : null;
		}

		@Override
		public RequestInputStream getResponseBody() {
			// Each call wraps the same underlying stream, so bodies fetched twice share one read
			// position.
			return new CachedInputStream(cacheStream, (int)cacheEntity.length());
		}

		@Override
		public long dataLength() {
			return contentLength;
		}
	}
}
