/*
 * Holds an ordered list of Command objects and runs them one after another on a JavaFX Service
 * background thread. The list is loaded from child elements of an XML element or added by code.
 * Callbacks given to run(callback, callbackInCaseOfSuccess) fire when the run finishes.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.Xml;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.jdom2.Element;

public class Commands extends ObjectWithMetadatas implements Runnable
{

    protected List<Command> commands = new ArrayList<Command>();
    protected Runnable callback = null;
    protected Runnable callbackInCaseOfSuccess = null;

    public boolean load(final Element element)
    {
	Xml.loadAttributes(element, this);
	final List<Element> commandElements = Xml.getChildren(element, Command.XTtag);
	for (final Element commandElement : commandElements)
	{
	    final Command command = new Command();
	    command.load(commandElement);
	    this.commands.add(command);
	}
	return true;
    }

    public void addCommand(final Command command)
    {
	this.addCommand(command, -1);
    }

    /**
     * A negative index appends, and an index from 0 to size-1 inserts there. A larger index drops
     * the command, so index 2 on a two-item list adds nothing.
     */
    public void addCommand(final Command command, final int index)
    {
	if (index < 0)
	{
	    this.commands.add(command);
	}
	else if (index < this.commands.size())
	{
	    this.commands.add(index, command);
	}
    }

    /**
     * run() copies both callbacks into locals before the service starts, so clearing the fields
     * right after does not affect the pending handlers.
     */
    public void run(final Runnable callback, final Runnable callbackInCaseOfSuccess)
    {
	this.callback = callback;
	this.callbackInCaseOfSuccess = callbackInCaseOfSuccess;
	this.run();
	this.callback = null;
	this.callbackInCaseOfSuccess = null;
    }

    @Override
    public void run()
    {
	final Runnable callbackForService = this.callback;
	final Runnable callbackInCaseOfSuccessForService = this.callbackInCaseOfSuccess;

	final Service<Void> service = new Service<Void>()
	{
	    @Override
	    protected Task<Void> createTask()
	    {
		return new Task<Void>()
		{
		    @Override
		    protected Void call() throws Exception
		    {
			// Commands run in list order. An exception from any one of them stops the rest and
			// triggers the failure handler.
			for (final Command command : Commands.this.commands)
			{
			    command.run();
			}
			return null;
		    }
		};
	    }
	};

	// The success callback runs before the general one. On failure, only the general callback
	// runs, and then the error is logged.
	service.setOnSucceeded(event ->
	{
	    if (callbackInCaseOfSuccessForService != null)
	    {
		callbackInCaseOfSuccessForService.run();
	    }
	    if (callbackForService != null)
	    {
		callbackForService.run();
	    }
	});
	service.setOnFailed(event ->
	{
	    if (callbackForService != null)
	    {
		callbackForService.run();
	    }
	    Main.logger.error(service.getException().getMessage(), service.getException());
	});
	service.start();
    }

    public List<Command> getCommands()
    {
	return this.commands;
    }
}
