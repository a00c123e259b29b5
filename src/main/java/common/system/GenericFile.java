package common.system;

import belvanix.Main;

import common.utils.MyFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * "Virtual" file class that hides the difference between relative and absolute path, and
 * "embedded" file system.
 *
 */
public class GenericFile {

	/**
	 * Original path of the file.
	 */
	private String initialPath;

	/**
	 * Constructor
	 * 
	 * @param path
	 */
	public GenericFile(String path) {
		initialPath = path;
	}

	/**
	 * Is the path a path inside an archive ?
	 * 
	 * @param path
	 *            path to file
	 * @return true if the path points inside a jar or zip archive
	 */
	public static boolean isInsideArchive(String path) {
		// Only ".jar!" and ".zip!" count as archive separators; a "!" after any other extension
		// leaves the path treated as a plain file path.
		return (path.contains(".jar!") || (path.contains(".zip!")));
	}

	/**
	 * Obtain the normalised path (removing relative information).
	 * 
	 * @return <code>null</code> if an exception is catched, the normalised path otherwise
	 */
	public String getCanonicalPath() {
		// Archive paths are returned unchanged, because File would treat them as relative and
		// prefix the working directory.
		if (isInsideArchive(initialPath)) {
			return initialPath;
		}

		try {
			return (new File(initialPath)).getCanonicalPath();
		} catch (IOException ex) {
			Main.logger.error("", ex);
			return null;
		}
	}

	/**
	 * Check existence of the file referenced by this object.
	 * 
	 * @return <code>true</code> if the file exists, <code>false</code> otherwise
	 */
	public boolean exists() {
		if (isInsideArchive(initialPath)) {
			// The text after the first "!" is looked up as a resource of this class's class
			// loader, e.g. "jar:file:/app.jar!/conf/a.xml" looks up "/conf/a.xml", whichever
			// archive is named before the "!".
			if (this.getClass().getResource(initialPath.substring(initialPath.indexOf("!") + 1)) != null) {
				return true;
			}
			return false;
		}
		return (new File(initialPath)).exists();
	}

	/**
	 * Obtain the corresponding URL for path specified as parameter.
	 * 
	 * @param path
	 *            to the file
	 * @return path to the given file
	 */
	public URL getAsURL(String path) {
		if (isInsideArchive(path)) {
			// Same lookup rule as exists(); an unknown resource gives null.
			return this.getClass().getResource(path.substring(path.indexOf("!") + 1));
		}
		try {
			return new File(path).toURI().toURL();
		} catch (MalformedURLException ex) {
			Main.logger.error(GenericFile.class.getName() + ":getAsURL", ex);
			return null;
		}
	}

	/**
	 * Obtain the corresponding URL for the internal path.
	 * 
	 * @return path to the file, <code>null</code> if not possible
	 */
	public URL getAsURL() {
		return getAsURL(initialPath);
	}

	/**
	 * Obtain the file pointed by the internal path.
	 * 
	 * @return the file, or <code>null</code> if not possible
	 */
	public File getAsFile() {
		File result = null;

		if (initialPath != null) {
			File file = new File(initialPath);

			if (file.exists()) {
				if (file.isAbsolute()) {
					result = file;
				} else {
					result = file.getAbsoluteFile();
				}
			} else {
				// try with resource if it is an URL not a file
				URL xmlURL = getAsURL();
				if (xmlURL != null) {
					// For a URL this yields a File such as "jar:file:/app.jar!/a.xml", which is
					// normally absent on disk; getAsDocument relies on that to fall back to the
					// URL.
					result = new File(xmlURL.toExternalForm());
				}
			}
		}

		return result;
	}

	/**
	 * Parse the file referenced by the internal path into a Document object, if it is an XML file.
	 * 
	 * @return an XML file scraped as a Document object
	 * @throws JDOMException
	 *             if anything fails during parsing
	 * @throws IOException
	 *             if an IOException is caught
	 */
	public Document getAsDocument() throws JDOMException, IOException {
		Document document = null;

		SAXBuilder documentBuilder = new SAXBuilder();
		// Do not resolve external entities
		documentBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		File file = getAsFile();
		if (file.exists()) {
			document = documentBuilder.build(file);
		} else {
			// maybe it is inside an archive
			document = documentBuilder.build(getAsURL());
		}

		return document;
	}

	/**
	 * Get drive letter (window only).
	 * 
	 * @return the letter, or empty string if none/directory/applet
	 */
	public String getDriveLetter() {
		return MyFileUtils.getDriveLetter(getAsFile());
	}

	/**
	 * Is the internal path absolute ?
	 * 
	 * @return <code>true</code> if it is absolute, <code>false</code> otherwise
	 */
	public boolean isAbsolute() {
		// "jar:" URLs count as absolute even though File sees them as relative.
		return new File(initialPath).isAbsolute() || (initialPath != null && initialPath.startsWith("jar:"));
	}

	/**
	 * Compare (equal) two file paths.
	 * 
	 * @param file
	 * @return
	 */
	public boolean equals(GenericFile file) {
		// Compares raw path strings, so "a/../b" and "b" differ; a null argument throws
		// NullPointerException. This overloads equals(Object) rather than overriding it, so
		// collections still compare by identity.
		return file.initialPath.equals(initialPath);
	}

}
