/*
 * Copies, for each file found under a reference folder, the source file whose name best matches it
 * into a target folder, named after the reference. bestmatchAndRenameAllFiles walks the references
 * and calls bestmatchAndRename, which picks a source with bestmatch and copies it with rename. The
 * shared found and notfound lists collect one report line per reference, and these are printed at
 * the end with totals.
 */
package belvanix.media;

import belvanix.model.FileSystem;

import common.utils.MyFileUtils;
import common.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class BestMatch
{

    /**
     * Makes four passes over the same source set, each looser than the last, and returns the first
     * hit in the set's iteration order; it returns null when nothing matches. The passes are:
     * equal basenames ignoring case, then equal simplified basenames, then the simplified
     * reference starting with the simplified source, then the simplified reference merely
     * containing it. For example, reference "Song (Live)" and source "song.mp3" fail the first
     * pass but match in the second, since both simplify to "song".
     */
    private String bestmatch(final String reference, final String sourceRepository)
    {
	final String referenceBasename = MyFileUtils.getBasename(new File(reference).getName());

	final Set<String> sources = FileSystem.get().findAll(sourceRepository);
	for (final String source : sources)
	{
	    final String sourceBasename = MyFileUtils.getBasename(new File(source).getName());
	    if (referenceBasename.toLowerCase().equals(sourceBasename.toLowerCase()))
	    {
		return source;
	    }
	}

	final String simplestReferenceBasename = toSimplestBasename(referenceBasename);
	
	for (final String source : sources)
	{
	    final String simplestSourceBasename = toSimplestBasename(MyFileUtils.getBasename(new File(source).getName()));
	    if (simplestReferenceBasename.toLowerCase().equals(simplestSourceBasename.toLowerCase()))
	    {
		return source;
	    }
	}
	
	for (final String source : sources)
	{
	    final String simplestSourceBasename = toSimplestBasename(MyFileUtils.getBasename(new File(source).getName()));
	    // A source whose simplified name is empty matches any reference here and in the last pass.
	    if (simplestReferenceBasename.toLowerCase().startsWith(simplestSourceBasename.toLowerCase()))
	    {
		return source;
	    }
	}
	
	for (final String source : sources)
	{
	    final String simplestSourceBasename = toSimplestBasename(MyFileUtils.getBasename(new File(source).getName()));
	    if (simplestReferenceBasename.toLowerCase().contains(simplestSourceBasename.toLowerCase()))
	    {
		return source;
	    }
	}

	return null;
    }

    /**
     * The greedy pattern removes everything from the first "(" to the last ")", and then
     * whitespace, hyphens and "!" are dropped; e.g. "Hi-Fi (Live) (2)!" becomes "HiFi".
     */
    private String toSimplestBasename(String basename)
    {
	return basename.replaceAll("\\(.+\\)", "").replaceAll("\\s", "").replace("-", "").replace("!", "").trim();
    }
    
    /**
     * Copies rather than moves, so the source stays in place. The target name is the reference's
     * basename plus whatever MyFileUtils.getExtension returns for the source.
     */
    private String rename(final String reference, final String source, final String targetRepository) throws IOException
    {
	final String newName = targetRepository+File.separator+MyFileUtils.getBasename(new File(reference).getName())+MyFileUtils.getExtension(source);
	FileUtils.copyFile(new File(source), new File(newName));
	return newName;
    }
    
    /**
     * Report lines live as long as the instance, and nothing here clears them.
     */
    List<String> found = new ArrayList<>();
    List<String> notfound = new ArrayList<>();
    private boolean bestmatchAndRename(String reference, String sourceRepository, String targetRepository) throws IOException
    {
	final String source = bestmatch(reference, sourceRepository);
	if (!StringUtils.isEmpty(source))
	{
	    // The found line is added only after the copy returns, so a reference whose copy throws
	    // lands in neither list.
	    rename(reference, source, targetRepository);
	    found.add("...found '"+source+"' for '"+reference+"'");
	    return true;
	}
	else
	{
	    notfound.add("...nothing found for '"+reference+"'");
	    return false;
	}
    }

    /**
     * Returns true when at least one reference was matched and copied. An IOException for one
     * reference is printed, and the loop goes on to the next.
     */
    public boolean bestmatchAndRenameAllFiles(String referenceRepository, String sourceRepository, String targetRepository)
    {
	boolean result = false;
	final Set<String> references = FileSystem.get().findAll(referenceRepository);
	for (final String reference : references)
	{
	    try
	    {
		if(bestmatchAndRename(reference, sourceRepository, targetRepository))
		{
		    result = true;
		}
	    }
	    catch (IOException ex)
	    {
		System.err.println(ex.getMessage());
		ex.printStackTrace();
	    }
	}
	
	for (final String f : found)
	{
	    System.out.println(f);
	}
	for (final String f : notfound)
	{
	    System.out.println(f);
	}
	
	System.out.println("Found: "+found.size()+"/"+references.size()+", Missing: "+notfound.size()+"/"+references.size());
	
	return result;
    }

}
