/*
 * Pairs a path with a buffered stream that is opened in the constructor. A path starting with
 * "jar" reads the class-path resource named after its first "!". Any other path opens a file on
 * disk. The stream can be null, so callers must check getStream() and call close() when done.
 */
package common.utils;

import belvanix.Main;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File path with corresponding stream.
 * 
 */
public class PathAndStream {

	/**
	 * Path.
	 */
	private String path = null;

	/**
	 * Stream.
	 */
	private BufferedInputStream stream = null;

	/**
	 * Constructor.
	 * 
	 * @param path
	 */
	public PathAndStream(String path) {
		this.path = path;
		if (path.startsWith("jar")) {
			// For "jar:file:/a.jar!/x/y.xml" the split gives "/x/y.xml" at index 1, which is used
			// as the resource name.
			String[] splittedPath = path.split("!");

			// A "jar" path without "!", or naming no resource, leaves the stream null.
			if (splittedPath.length > 1) {
				InputStream pathStream = PathAndStream.this.getClass().getResourceAsStream(splittedPath[1]);
				stream = pathStream != null ? new BufferedInputStream(pathStream) : null;

			}
		} else {
			try {
				stream = new BufferedInputStream(new FileInputStream(path));
			} catch (FileNotFoundException ex) {
				// A missing file is only logged, so the stream stays null.
				Main.logger.warn("MetdatatSetFormat:getModifiersAsStream", ex);
			}
		}
	}

	/**
	 * Closing the stream.
	 */
	public void close() {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				Main.logger.warn("PathAndStream:close", ex);
			}
		}
	}

	public String getPath() {
		return path;
	}

	public BufferedInputStream getStream() {
		return stream;
	}
}
