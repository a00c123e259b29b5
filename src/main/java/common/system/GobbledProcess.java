package common.system;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Toolbox to execute an external system process like an external program.
 * 
 */
public class GobbledProcess {

	/**
	 * Synchronization flag.
	 */
	public static final boolean SYNCHRONIZED = true;

	/**
	 * Synchronization flag.
	 */
	public static final boolean NOT_SYNCHRONIZED = false;

	/**
	 * Created process.
	 */
	protected Process mProcess = null;

	/**
	 * Command to execute as a process.
	 */
	protected List<String> mCommand = null;

	/**
	 * Working directory when the process is started.
	 */
	protected File mWorkingDirectory = null;

	/**
	 * Store the output of the process.
	 */
	protected StringBuilder mOutputBuffer = null;

	/**
	 * Option to enable the output to a buffer.
	 */
	protected boolean enableOutputBuffer = false;

	/**
	 * Output stream on which the stamdard output of the process is written.
	 */
	protected OutputStream mOutputStream = null;

	/**
	 * Enable the usage of a buffer for the output of the process
	 * 
	 * @param enable
	 */
	public void enableOutputBuffer(boolean enable) {
		enableOutputBuffer = enable;
		// The buffer is created once and kept when disabled, so re-enabling appends to the earlier
		// content.
		if (enableOutputBuffer && mOutputBuffer == null) {
			mOutputBuffer = new StringBuilder();
		}
	}

	/**
	 * Set the output stream for the messages of the process.
	 * 
	 * @param stream
	 */
	public void setOutputStream(OutputStream stream) {
		mOutputStream = stream;
	}

	/**
	 * Set the output stream for the messages of the process.
	 * 
	 * @param stream
	 */
	public void setOutputStream(TextArea stream) {
		setOutputStream(textArea2OutputStream(stream));
	}

	/**
	 * Set the output stream for the messages of the process.
	 * 
	 * @param stream
	 */
	public void setOutputStream(JTextArea stream) {
		setOutputStream(textArea2OutputStream(stream));
	}

	/**
	 * Create a GobbledProcess
	 * 
	 * @param pCommand
	 *            command to execute
	 */
	public GobbledProcess(List<String> pCommand) {
		mCommand = pCommand;
	}

	/**
	 * Set the working directory of the process.
	 * 
	 * @param pWorkingDirectory
	 */
	public void setWorkingDirectory(File pWorkingDirectory) {
		mWorkingDirectory = pWorkingDirectory;
	}

	/**
	 * Force the termination of the process.
	 */
	public void stop() {
		if (mProcess != null) {
			mProcess.destroy();
		}
	}

	/**
	 * Start and wait for the end of the process execution
	 * 
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int start() throws IOException, InterruptedException {
		// Defaults to waiting for the process and for its output to be fully read.
		return start(SYNCHRONIZED);
	}

	/**
	 * Start the process, and wait for the end of its execution if synchronized
	 * 
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int start(boolean pIsSynchronized) throws IOException, InterruptedException {
		int lProcessExitValue = 1;
		boolean lUseWaitFor = false;

		ProcessBuilder pb = new ProcessBuilder(mCommand);

		// Adapt the working directory if necessary
		if (mWorkingDirectory != null) {
			pb.directory(mWorkingDirectory);
		}

		// Merging stderr into stdout lets the single reader thread drain both; an undrained pipe
		// can block the child once it fills.
		pb.redirectErrorStream(true);
		mProcess = pb.start();
		final InputStream lIS = mProcess.getInputStream();

		if (mProcess != null) {
			// Reads until the process closes its output; it runs for unsynchronized starts too,
			// after start() has returned.
			Thread lT_Input = new Thread() {
				@Override
				public void run() {
					try {
						PrintStream lTargetOutputStream = null;
						if (mOutputStream != null) {
							// Closing this PrintStream at the end also closes the caller's
							// mOutputStream.
							lTargetOutputStream = new PrintStream(mOutputStream);
						}

						InputStreamReader isr = new InputStreamReader(lIS);
						BufferedReader br = new BufferedReader(isr);
						String line = null;
						while ((line = br.readLine()) != null) {
							if (enableOutputBuffer && mOutputBuffer != null) {
								// Merge all output, ignoring error/warning/...
								// level
								mOutputBuffer.append(line).append(System.getProperty("line.separator"));
							}
							// Merge all output, ignoring error/warning/...
							// level
							if (lTargetOutputStream != null) {
								lTargetOutputStream.append(line + System.getProperty("line.separator"));
								lTargetOutputStream.flush();
							}
						}
						br.close();
						if (lTargetOutputStream != null) {
							lTargetOutputStream.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			};

			lT_Input.setName("GlobbledProcess");
			lT_Input.start();

			// If it is a synchronized execution, wait
			if (pIsSynchronized) {
				// for the return
				if (mProcess != null) {
					// Joining the reader after waitFor ensures getOutputBuffer holds the complete
					// output when start returns.
					lProcessExitValue = mProcess.waitFor();
					lUseWaitFor = true;
				}
				// for the thread to terminate
				lT_Input.join();
			}
		}

		// An unsynchronized start always returns 0 whatever the process does; the real exit code
		// is available through getProcess().
		if (lUseWaitFor == false) {
			lProcessExitValue = 0;
		}

		if (lProcessExitValue != 0) {
			System.out.println("DEBUG: GobbledProcess: for command " + mCommand + " lProcessExitValue = " + lProcessExitValue);
		}

		return lProcessExitValue;
	}

	/**
	 * Get an output buffer containing the output of a process.
	 * 
	 * @return buffer containing the output of a process
	 */
	public String getOutputBuffer() {
		// Throws NullPointerException if enableOutputBuffer(true) was never called.
		return mOutputBuffer.toString();
	}

	/**
	 * Get an output stream towards a text field.
	 * 
	 * @param t
	 *            text field associated to this stream
	 * @return output stream (NB: this is not a terminal)
	 */
	public OutputStream textArea2OutputStream(final TextArea t) {
		OutputStream out = new OutputStream() {

			TextArea ta = t;

			@Override
			public void write(int b) {
				// Each byte is decoded on its own with the platform charset before being appended.
				byte[] bs = new byte[1];
				bs[0] = (byte) b;
				ta.append(new String(bs));
			}
		};

		return out;
	}

	/**
	 * Get an output stream towards a text field.
	 * 
	 * @param t
	 *            text field associated to this stream
	 * @return output stream (NB: this is not a terminal)
	 */
	public OutputStream textArea2OutputStream(final JTextArea t) {
		OutputStream out = new OutputStream() {

			JTextArea ta = t;

			@Override
			public void write(int b) {
				// Same per-byte decoding as the TextArea variant.
				byte[] bs = new byte[1];
				bs[0] = (byte) b;
				ta.append(new String(bs));
			}
		};

		return out;
	}

	/**
	 * Get the process associated to the command.
	 * 
	 * @return the process
	 */
	public Process getProcess() {
		return mProcess;
	}

}
