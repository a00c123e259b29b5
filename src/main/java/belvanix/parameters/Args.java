/*
 * Holds command-line options as public fields that JCommander fills while parsing arguments. The
 * data file is both converted and validated through FileParameter, so it must name an existing
 * file. The export targets are only converted, so they may name files that do not exist yet.
 */
package belvanix.parameters;

import com.beust.jcommander.Parameter;

import java.io.File;

public class Args {

	@Parameter(names = "-data", description = "data file path", converter = FileParameter.class, validateWith = FileParameter.class)
	public File dataFile;

	/**
	 * help = true tells JCommander not to enforce required parameters when -help is given.
	 */
	@Parameter(names = "-help", description = "Display this help", help = true)
	public boolean help;

	@Parameter(names = "-export-json", description = "Dump project as json database", converter = FileParameter.class)
	public File exportJsonFile;

	@Parameter(names = "-export-js", description = "Dump project as js database", converter = FileParameter.class)
	public File exportJsFile;

	@Parameter(names = "-export-txt", description = "Dump project as txt database", converter = FileParameter.class)
	public File exportTxtFile;

	@Parameter(names = "-export-fields", description = "export fields")
	public String exportsFields;
	
	/**
	 * These four options use double-dash names, unlike the others; ref, src and tgt stay null when
	 * absent.
	 */
	@Parameter(names = "--bestmatch", description= "Bestmatch reference and source")
	public boolean bestmatch = false;
	@Parameter(names = "--ref", description= "Bestmatch reference")
	public String bm_ref;
	@Parameter(names = "--src", description= "Bestmatch source")
	public String bm_src;
	@Parameter(names = "--tgt", description= "Bestmatch target")
	public String bm_tgt;

}
