/*
 * Runs one command-line job from parsed arguments. With the best-match option it renames files and
 * exits; with help, or when no data file is given, it prints usage and exits. Otherwise it starts
 * JavaFX, the operating-system and file-system singletons, loads a Model from the data file,
 * writes the exports that were asked for, and shuts the JavaFX platform down.
 */
package belvanix;

import belvanix.media.BestMatch;
import belvanix.model.Application;
import belvanix.model.FileSystem;
import belvanix.model.Model;
import belvanix.model.OperatingSystem;
import belvanix.parameters.Args;
import belvanix.script.Script;

import com.beust.jcommander.JCommander;

import common.system.GenericFile;
import common.system.jfx.JavaFxHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	public static final Logger logger = LoggerFactory.getLogger(Main.class);
	public static final String VERSION = "1.0@20170322 'MVP'";

	public static void main(String[] argv) throws Exception {
		Args args = new Args();
		JCommander jc = new JCommander(args);
	    jc.parse(argv);

	    // Best-match mode is checked before the data-file test, so it runs without a data file and
	    // ends the JVM straight after renaming.
	    if(args.bestmatch) {
	    		new BestMatch().bestmatchAndRenameAllFiles(args.bm_ref, args.bm_src, args.bm_tgt);
		    System.exit(0);
	    }
		
	    // Everything below needs dataFile, so when it is missing the usage text is printed and the
	    // process exits.
	    if(args.help || args.dataFile == null) {
	    		jc.usage();
	    		System.exit(0);
	    }

		//init. need to be initialize manually in a non JavaFX thread
		JavaFxHelper.forceInitialization();
		// The returned instance is discarded; the call only builds the singleton before the model
		// uses it.
		OperatingSystem.get(); //force initialization
		FileSystem.get().addProjectRoot(args.dataFile.getAbsolutePath());
		
	    Application.get().setMainClass(Main.class);
	    
		Model model = new Model().setModelFile(new GenericFile(args.dataFile.getPath()));
		// The model stays registered with Script while it is loaded and exported, and is removed
		// once the exports are written.
		Script.get().add(model);

		model.load();

		List<String> fields = null;
		// The value is split on commas, so "a,b" gives ["a","b"]; a missing or empty option gives
		// an empty list for both dumps.
		if(args.exportsFields!=null && !args.exportsFields.isEmpty()){
			fields = new ArrayList<>(Arrays.asList(args.exportsFields.split(",")));
		}
		else {
			fields = new ArrayList<>();
		}
		if(args.exportJsonFile!=null){
			model.dumpAsJson(args.exportJsonFile, fields);
		}
		if(args.exportJsFile!=null){
			model.dumpAsJs(args.exportJsFile, fields);
		}
		// Only the presence of exportTxtFile is tested; dumpAsTxt is given neither the path nor
		// the field list.
		if(args.exportTxtFile!=null){
			model.dumpAsTxt();
		}

		Script.get().remove(model);
		
		Platform.exit();
	} 
}
