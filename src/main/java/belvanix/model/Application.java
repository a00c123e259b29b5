/*
 * Holds application-wide values in a single, lazily created instance registered with Script under
 * the name "app". The version is set at creation. Root, drive and jar are set later by
 * setMainClass, which also registers the application and resource roots with FileSystem.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.script.ExpressionObject;
import belvanix.script.Script;

import common.system.ApplicationUtility;
import common.utils.MyFileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

public class Application extends ObjectWithMetadatas implements ExpressionObject
{

    public static final String ONAME = "app";
    public static final Collection<String> ONAMES = new HashSet<>();

    private static Application app = null;

    private Application()
    {
	super();
	this.set("version", Main.VERSION);
    }

    /**
     * The first call creates the instance and adds it to Script; later calls return that same
     * object.
     */
    public static Application get()
    {
	if (app == null)
	{
	    app = new Application();
	    Script.get().add(app);
	}
	return app;
    }

    public Application setMainClass(final Class mainClass)
    {
	final File root = ApplicationUtility.getJarDir(mainClass);
	// Backslashes become forward slashes so scripts see one path style.
	this.set("root", root.toString().replace("\\", "/"));
	this.set("drive", MyFileUtils.getDriveLetter(root));
	FileSystem.get().addApplicationRoot(mainClass);

	final File jar = ApplicationUtility.getJar(mainClass);
	this.set("jar", jar.toString().replace("\\", "/"));
	FileSystem.get().addResourcesRoot(mainClass);

	return this;
    }

    static
    {
	ONAMES.add(ONAME);
    }

    @Override
    public Collection<String> getObjectNames()
    {
	return ONAMES;
    }
}
