package common.system;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the application's code lies.
 * 
 */
public class ApplicationUtility {

	/**
	 * The jar file or classes folder the class was loaded from.
	 */
	public static File getJar(Class clazz) {
		try {
			return new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The folder that holds the jar file or classes folder.
	 */
	public static File getJarDir(Class clazz) {
		return getJar(clazz).getParentFile();
	}
}
