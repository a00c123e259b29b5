/*
 * Lazily creates one shared object that publishes machine facts as metadata under the expression
 * name "os" and registers it with Script on first access.
 */
package belvanix.model;

import belvanix.script.ExpressionObject;
import belvanix.script.Script;

import java.util.Collection;
import java.util.HashSet;

public class OperatingSystem extends ObjectWithMetadatas implements ExpressionObject
{
	public static final String ONAME = "os";
	public static final Collection<String> ONAMES;
	
	static
	{
		ONAMES = new HashSet<>();
		ONAMES.add(ONAME);
	}
	
	private static OperatingSystem os = null; 
	/**
	 * The object is created and registered with Script only on the first call; later calls return
	 * the same instance.
	 */
	public static OperatingSystem get()
	{
		if (os == null)
		{
			os = new OperatingSystem();
			Script.get().add(os);
		}
		return os;
	}
	
	/**
	 * Flag properties hold their value when true and the empty string when false: on a 64-bit
	 * system bits is "64", bits64 "64" and bits32 "". With 8 processors, processors is "8" and
	 * multiprocessors "yes"; it is "no" only for 1 or fewer.
	 */
	private OperatingSystem()
	{
		super();
		
		// TODO: déterminer l'OS a l'aide de la classe System
		
		set("bits", "" + getBits());
		set("bits64", getBits() == 64 ? "64" : "");
		set("bits32", getBits() == 32 ? "32" : "");
		
		set("processors", "" + getProcessors());
		set("multiprocessors", getProcessors() <= 1 ? "no" : "yes");
	}
	
	// Detects a 64-bit Windows, also when the process runs under WOW64
	private static int getBits()
	{
		final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		final String archwow64 = System.getenv("PROCESSOR_ARCHITEW6432");
		final String progwow64 = System.getenv("ProgramW6432");

		// Any one of the three checks is enough for 64; if none of the variables qualifies, 32 is
		// reported.
		return (arch != null && arch.endsWith("64") || archwow64 != null && archwow64.endsWith("64") || progwow64 != null) ? 64 : 32;
	}
	
	private static int getProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public Collection<String> getObjectNames()
	{
		return ONAMES;
	}
}
