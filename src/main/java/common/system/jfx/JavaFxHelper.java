package common.system.jfx;

import com.sun.javafx.runtime.VersionInfo;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

/**
 * The class is used to access to features related to the availability of javafx (JFXPanel), to know its version.
 * 
 */
public class JavaFxHelper {

	/**
	 * Is javafx available given the current classpath ?
	 */
	private static boolean mIsJavaFxAvailable = false;

	/**
	 * Is the availability already computed ? Avoids checking again on repeated calls to
	 * {@link #isJavaFxAvailable()}.
	 */
	private static boolean mIsJavaFxAvailableAlreadyComputed = false;

	/**
	 * Check whether javafx is available into the classpath.
	 * 
	 * @return
	 */
	public static boolean isJavaFxAvailable() {
		// The result is cached after the first call, so later classpath changes are not seen.
		if (mIsJavaFxAvailableAlreadyComputed) {
			return mIsJavaFxAvailable;
		}

		boolean isJavaFxAvailable;

		try {
			// Loading by name lets absence show up as a caught exception or error instead of
			// failing this class.
			JavaFxHelper.class.getClassLoader().loadClass("javafx.embed.swing.JFXPanel");
			isJavaFxAvailable = true;
		} catch (ClassNotFoundException e) {
			isJavaFxAvailable = false;
		} catch (NoClassDefFoundError e) {
			isJavaFxAvailable = false;
		} catch (Exception e) {
			isJavaFxAvailable = false;
		}

		mIsJavaFxAvailable = isJavaFxAvailable;

		// Remember the result so the check is done only once
		mIsJavaFxAvailableAlreadyComputed = true;
		return mIsJavaFxAvailable;
	}

	/**
	 * Get the version of the javafx runtime.
	 * 
	 * @return version
	 */
	public static String getJavaFxVersion() {
		return VersionInfo.getRuntimeVersion();
	}

	/**
	 * Force the initialisation of the javafx environement.
	 */
	public static void forceInitialization() {
		if (isJavaFxAvailable()) {
			CountDownLatch latch = new CountDownLatch(1);
			// Must not be called on the Swing event thread: it would wait on a task queued behind
			// itself.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// This is necessary to prevent the program to end once the first stage is closed
						Platform.setImplicitExit(false);

						new JFXPanel(); // initializes JavaFX environment
					} catch (Exception e1) {
						return;
					} finally {
						// Counting down in finally releases the waiting caller even when creating
						// the panel fails.
						latch.countDown();
					}
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
