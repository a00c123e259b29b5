/*
 * Runs one external program described by attributes. "cmd" is split into arguments, "if" gates the
 * run, and "workdir", "stdout", "wait" and "sleep" shape how it runs. run resolves the working
 * directory, optionally sends output to a file and starts a GobbledProcess. When waiting, it
 * checks the exit code before calling runAfter. runBefore and runAfter are empty hooks here; they
 * receive the script context's "selectedentry" item.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.Xml;
import belvanix.model.directory.DirectoryItem;
import belvanix.script.ExpressionObject;
import belvanix.script.ScriptContext;

import common.system.Commandline;
import common.system.GobbledProcess;
import common.utils.BooleanUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom2.Element;

public class Command extends ObjectWithMetadatas implements ExpressionObject, ScriptContext
{

    public static final String XTtag = "command";
    public static final Collection<String> ONAMES = new HashSet<>();

    static
    {
	ONAMES.add("command");
    }

    public void load(final Element element)
    {
	Xml.loadAttributes(element, this);
    }

    public void runBefore(final GobbledProcess process, final DirectoryItem item)
    {
    }

    public void runAfter(final GobbledProcess process, final DirectoryItem item)
    {
    }

    /**
     * Returns null when cmd is missing or empty or the if attribute is false; otherwise it returns
     * the started process.
     */
    public GobbledProcess run() throws IOException, InterruptedException
    {
	final ArrayList<String> command = this.getSplittedCmd();
	GobbledProcess process = null;
	if (command != null && command.size() > 0 && this.isConditionTrue())
	{
	    DirectoryItem ditem = null;
	    final Object ditemObj = this.sctx().get("selectedentry");
	    if (ditemObj != null)
	    {
		ditem = (DirectoryItem) ditemObj;
	    }
	    // This is called before the process exists, so the hook receives a null process here.
	    this.runBefore(process, ditem);
	    final File lWorkingDirectory = this.getWorkdir(command);
	    Main.logger.trace("Working directory... {}", lWorkingDirectory);
	    Main.logger.trace("Launching command... {}", getCommandAsString(command));
	    process = new GobbledProcess(command);
	    process.enableOutputBuffer(true);
	    process.setWorkingDirectory(lWorkingDirectory);

	    final String output = this.get("stdout");
	    // A missing output file is created first. A FileNotFoundException is logged and the
	    // command still runs, while other IOExceptions from creating the file propagate out of
	    // run.
	    if(!output.isEmpty()) {


		try {

		    final File outputFile = new File(output);
		    if(!outputFile.exists()) {
			outputFile.createNewFile();
		    }
		    process.setOutputStream(new FileOutputStream(output));
		} catch (FileNotFoundException e) {
		    Main.logger.error("stdout exception: {}", e.getMessage());
		}
	    }

	    // Waiting also waits for the output to be fully read, so runAfter sees all of it.
	    process.start(this.getWait());

	    final Process proc = process.getProcess();
	    // Without wait, neither the exit code check nor runAfter happens.
	    if (proc != null && this.getWait())
	    {
		proc.waitFor();

		// A non-zero exit code is only logged, together with the buffered output; runAfter runs
		// only on exit code 0.
		if (proc.exitValue() != 0)
		{
		    Main.logger.error("Unable to launch a command: return code = {}\n{}\nRecommandation: try first to launch the command without the front-end to validate your installation", process.getProcess().exitValue(), process.getOutputBuffer());
		}
		else
		{
		    this.runAfter(process, ditem);
		}
	    }
	    // The pause in milliseconds applies whether or not the command was waited for; zero or
	    // negative values skip it.
	    final int lSleep = this.getSleep();
	    if (lSleep > 0)
	    {
		Thread.sleep(lSleep);
	    }
	}
	return process;
    }

    /**
     * Parses "sleep" as milliseconds. A missing, empty or non-numeric value gives 0, so "250"
     * gives 250 and "abc" gives 0.
     */
    private int getSleep()
    {
	final String lValue = this.get("sleep");
	int lSleep = 0;
	if (lValue != null && !lValue.isEmpty())
	{
	    try
	    {
		lSleep = Integer.valueOf(lValue);
	    }
	    catch (final NumberFormatException nfe)
	    {
		lSleep = 0;
	    }
	}
	return lSleep;
    }

    /**
     * true is passed to BooleanUtils as the fallback value, as for the if attribute.
     */
    protected boolean getWait()
    {
	return BooleanUtils.booleanValue(this.get("wait"), true);
    }

    private File getWorkdir(final ArrayList<String> splittedCommand)
    {
	return getRealWorkdir(splittedCommand, this.get("workdir"));
    }

    private boolean isConditionTrue()
    {
	return BooleanUtils.booleanValue(this.get("if"), true);
    }
    
    /**
     * Re-quotes tokens after splitting. An empty token becomes "". A token holding a double quote,
     * but not starting with a quote, is wrapped in single quotes. Otherwise a token holding a
     * single quote is wrapped in double quotes. For example, a"b becomes 'a"b' and it's becomes
     * "it's". Returns null when cmd is missing or empty.
     */
    private ArrayList<String> getSplittedCmd()
    {

	ArrayList<String> splittedCommand = null;

	final String cmd = this.get("cmd");

	if (cmd != null && !cmd.isEmpty())
	{
	    splittedCommand = Commandline.translateCommandline(cmd);
	    for (int i = 0; i < splittedCommand.size(); i++)
	    {
		String cmdPart = splittedCommand.get(i);
		if (cmdPart == null || cmdPart.isEmpty())
		{
		    cmdPart = "\"\"";
		    splittedCommand.set(i, cmdPart);
		}
		else if (!cmdPart.isEmpty() && cmdPart.contains("\"") && cmdPart.charAt(0) != '\"' && cmdPart.charAt(0) != '\'')
		{
		    splittedCommand.set(i, "'" + cmdPart + "'");
		}
		else if (!cmdPart.isEmpty() && cmdPart.contains("\'") && cmdPart.charAt(0) != '\"' && cmdPart.charAt(0) != '\'')
		{
		    splittedCommand.set(i, "\"" + cmdPart + "\"");
		}
	    }
	}
	return splittedCommand;
    }

    /**
     * Uses workdir if it names an existing directory. Otherwise it uses the parent of the first
     * argument's absolute path, if that is a directory, and otherwise null. For cmd "tools/run.sh"
     * with no workdir, this is the absolute tools folder when it exists.
     */
    private static File getRealWorkdir(final ArrayList<String> splittedCommand, final String workdir)
    {
	if (workdir != null)
	{
	    final File workingDirectoryFile = new File(workdir);
	    if (workingDirectoryFile.isDirectory())
	    {
		return workingDirectoryFile;
	    }
	}
	if (splittedCommand.isEmpty() == false)
	{
	    File commandPartOne = new File(splittedCommand.get(0));
	    commandPartOne = commandPartOne.getAbsoluteFile();
	    commandPartOne = commandPartOne.getParentFile();
	    if (commandPartOne.isDirectory())
	    {
		return commandPartOne;
	    }
	}

	// By default no working directory
	return null;
    }

    /**
     * Joins the parts with spaces for the trace log, leaving a trailing space.
     */
    private static String getCommandAsString(final ArrayList<String> splittedCommand)
    {
	final StringBuilder commandAsString = new StringBuilder(128);
	for (final Iterator<String> it = splittedCommand.iterator(); it.hasNext();)
	{
	    String commandPart = it.next();
	    if (commandPart == null || commandPart.isEmpty())
	    {
		commandPart = "\"\"";
	    }
	    commandAsString.append(commandPart);
	    commandAsString.append(" ");
	}
	return commandAsString.toString();
    }

    @Override
    public Collection<String> getObjectNames()
    {
	return ONAMES;
    }
}
