/*
 * Resolves path expressions to the existing files they match, returning the paths as strings; the
 * expressions can be relative, absolute, wildcard or archive paths. A single lazily built instance
 * is registered with the script environment on its first get(). It starts with the working
 * directory as its first search root, and later add calls append more roots in the order they are
 * called. findAll splits ';' lists and prefixes relative paths with each root. Plain absolute
 * paths are checked for existence. Wildcard ones are matched by walking the tree from their fixed
 * prefix, opening a zip file system for paths that contain '!'. The static path helpers fall back
 * to the project root and create missing directories or files.
 */
package belvanix.model;

import belvanix.Main;
import belvanix.script.ExpressionObject;
import belvanix.script.Script;

import common.system.ApplicationUtility;
import common.system.GenericFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileSystem implements ExpressionObject
{
    /**
     * Alias name in script environment
     */
    public static final String ONAME = "fs";
    /**
     * Names under which the script environment exposes this object; filled once by the static
     * block below and returned by getObjectNames.
     */
    public static final Collection<String> ONAMES = new HashSet<>();
    /**
     * Created lazily by get() with no synchronization; null until the first call.
     */
    private static FileSystem fs = null;

    public static final String KEYMAP = "frontend/controls/keymap.xml";
    public static final String PATH_METADATASET_FORMATS = "frontend/formats/*.xml";
    public static final String LAST_SELECTION_SAVE = "frontend/cache/lastselection.xml";
    public static final String PATH_DB = "frontend/cache/db";

    static
    {
       ONAMES.add(ONAME);
    }

    /**
     * Insertion order is search order, so find() prefers a match under an earlier root; adding the
     * same root string twice has no effect.
     */
    protected Set<String> roots = new LinkedHashSet<>();
    /**
     * Set only by addProjectRoot; the fallback paths in the static helpers below build on it, so
     * that call must come before them.
     */
    protected String projectRoot = null;

    private FileSystem()
    {
        addWorkdirRoot();
    }

    public static FileSystem get()
    {
        if (fs == null)
        {
            fs = new FileSystem();
            // Registration happens only when the instance is built, so the script environment
            // holds the same object that every later get() returns.
            Script.get().add(fs);
        }
        return fs;
    }

    public void addRoot(String root)
    {
        roots.add(root);
    }

    public final void addWorkdirRoot()
    {
        // Backslashes become forward slashes so that roots join consistently with '/' patterns on
        // Windows.
        addRoot(System.getProperty("user.dir").replace("\\", "/"));
    }

    public void addApplicationRoot(Class clazz)
    {
        addRoot(ApplicationUtility.getJarDir(clazz).toString().replace("\\", "/"));
    }

    public void addResourcesRoot(Class clazz)
    {   
        String jar = ApplicationUtility.getJar(clazz).toString().replace("\\", "/");
        // For a jar the '!' marks the archive boundary, e.g. "C:/app/x.jar" becomes
        // "C:/app/x.jar!/resources", which findAll later splits at '!' to open the archive; a
        // directory simply gets "/resources" appended.
        addRoot(jar + (jar.endsWith(".jar") ? "!" : "") + "/resources");
    }

    public void addProjectRoot(String absoluteProjectPath)
    {
        /* The project root is the parent directory of the given project path */
        projectRoot = new File(absoluteProjectPath).getParent().replace("\\", "/");
        // For example "/work/proj/game.xml" gives project root "/work/proj", which also becomes
        // the last search root added so far.
        addRoot(projectRoot);
    }

    public String getProjectRoot()
    {
        return projectRoot;
    }

    public Set<String> getRoots()
    {
        // Returns the live set, so a caller that changes it changes the search roots.
        return roots;
    }

    public static String getDatabasePath()
    {
        // Uses the first match under any root; only when none exists is the directory built under
        // the project root and created with all its parents.
        String dbpath = FileSystem.get().find(PATH_DB);
        if (dbpath != null)
        {
            return dbpath;
        }
        // fallback to project root
        dbpath = FileSystem.get().projectRoot + File.separator + PATH_DB;
        if (!new File(dbpath).exists())
            new File(dbpath).mkdirs();
        return dbpath;
    }

    public static String getLastSelectionSavePath()
    {
        // Same lookup as the database path, but the target is a file: missing parents and an empty
        // file are created, and null is returned, after logging, if the file cannot be created.
        String dbpath = FileSystem.get().find(LAST_SELECTION_SAVE);
        if (dbpath != null)
        {
            return dbpath;
        }
        // fallback to project root
        dbpath = FileSystem.get().projectRoot + File.separator + LAST_SELECTION_SAVE;
        if (!new File(dbpath).getParentFile().exists())
            new File(dbpath).getParentFile().mkdirs();
        if (!new File(dbpath).exists())
        {
            try
            {
                new File(dbpath).createNewFile();
            }
            catch (IOException ex)
            {
                Main.logger.warn("Unable to create 'Last Selection Save' file", ex);
                return null;
            }
        }
        return dbpath;
    }
    
    public static String getItemsetUsageFile(String id)
    {
        // No root search here; the path is always under the project root, e.g. id "abc" gives
        // "<projectRoot>/frontend/cache/properties/abc.usage.ini", and only the parent directory
        // is created, never the file.
        String path = FileSystem.get().getProjectRoot() + "/frontend/cache/properties/" + id + ".usage.ini";
        if (!new File(path).getParentFile().exists())
            new File(path).getParentFile().mkdirs();
        return path;
    }
    
    /**
     * @param source :  collection of files to merge into destination collection
     * @param destination : merged collection of files
     */
    private static void mergeCollectionsOnFilename(Collection<String> source, Collection<String> destination)
    {
        if (source == null || destination==null)
            return;
        // A source path is added only if no destination path has the same last segment, so the
        // earlier entry wins: "/a/x.xml" already present hides "/b/x.xml".
        for (String sourcefile : source)
        {
            String filename = FilenameUtils.getName(sourcefile);
            boolean found = false;
            for (String destinationfile : destination)
            {
                String destinationfilename = FilenameUtils.getName(destinationfile);
                if (filename.equals(destinationfilename))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                destination.add(sourcefile);
        }
    }
    
    public String find(String complexPath)
    {
        // The first element of the ordered result, i.e. the match from the earliest part or root,
        // or null when nothing matches.
        return findAll(complexPath).stream().findFirst().orElse(null);
    }

    public Set<String> findAll(String complexPath)
    {
        return findAll(complexPath, true);
    }
    
    public Set<String> findAll(String complexPath, boolean uniqueFilename)
    {
        // LinkedHashSet keeps results in discovery order, which find() depends on.
        Set<String> allfiles = new LinkedHashSet<>();
        if (StringUtils.isEmpty(complexPath))
            return allfiles;

        // Each ';'-separated part is resolved recursively; with uniqueFilename a file name found
        // by an earlier part hides same-named files from later parts.
        if (isMultiplePaths(complexPath))
        {
            for (String path : splitMultiplePaths(complexPath))
            {
                Set<String> paths = findAll(path, uniqueFilename);
                if (uniqueFilename)
                    mergeCollectionsOnFilename(paths, allfiles);
                else
                    allfiles.addAll(paths);
            }
        }
        else if (!new GenericFile(complexPath).isAbsolute())
        {
            for (String root : roots)
            {
                Set<String> paths = findAll(concatenateRootAndPath(root, complexPath), uniqueFilename);
                if (uniqueFilename)
                    mergeCollectionsOnFilename(paths, allfiles);
                else
                    allfiles.addAll(paths);
            }
        }
        else
        {
            String fs="";
            String walkRoot = "";
            String patternMatcher = "";

            // '|' separates a walk root from one or more patterns; each pattern after the first
            // part is joined to the walk root and matched in a separate walk of the same tree.
            if (hasRoot(complexPath))
            {
                String[] rootParts = splitRoot(complexPath);
                walkRoot = rootParts[0];
                if (containsFileSystem(walkRoot))
                {
                    String[] fsParts = splitFileSystem(walkRoot);
                    fs = fsParts[0];
                    // "x.jar!/dir" splits into the archive "x.jar" and the inner root "/dir";
                    // "x.jar!" alone walks from the archive root "/".
                    walkRoot = (fsParts.length > 1 ? fsParts[1] : "/");
                }
                
                for (int i = 1; i < rootParts.length; i++)
                {
                    patternMatcher = concatenateRootAndPath(walkRoot, rootParts[i]);
                    findAll(fs, walkRoot, patternMatcher, allfiles);
                }
            }
            else if (!hasGlob(complexPath))
            {
                // With no pattern characters, only the existence of the exact path is tested and
                // the path is added unchanged.
                if (fileExists(complexPath))
                    allfiles.add(complexPath);
            }
            else
            {
                String[] pathParts = splitGlob(complexPath);
                walkRoot = pathParts[0];
                if (containsFileSystem(walkRoot))
                {
                    String[] fsParts = splitFileSystem(walkRoot);
                    fs = fsParts[0];
                    walkRoot = (fsParts.length > 1 ? fsParts[1] : "/");
                }
                patternMatcher = pathParts[1] + concatenateRootAndPath(walkRoot, pathParts[2]);
                findAll(fs, walkRoot, patternMatcher, allfiles);
            }
        }
        
        return allfiles;
    }
    
    /**
     * Walks every entry below walkRoot, in the default file system or in the archive named by
     * fileSystemRoot when that is non-empty, and adds each accepted path to allfiles in walk
     * order.
     */
    private void findAll(String fileSystemRoot, String walkRoot, String patternMatcher, Set<String> allfiles)
    {
        java.nio.file.FileSystem fileSystem = FileSystems.getDefault();
        // A missing archive, like a missing walk root, simply yields no match
        if (!fileSystemRoot.isEmpty() && !new File(fileSystemRoot).isFile())
            return;
        if (!fileSystemRoot.isEmpty())
            fileSystem = getFileSystem(fileSystemRoot);
        // An archive that cannot be opened yields no match either
        if (fileSystem == null)
            return;
        // getPathMatcher requires a syntax prefix, so patterns without one are treated as glob.
        if (!startsWithGlobProtocol(patternMatcher))
            patternMatcher = "glob:" + patternMatcher;
        try (Stream<Path> walk = Files.walk(fileSystem.getPath(walkRoot)))
        {
            PathMatcher matcher = fileSystem.getPathMatcher(cleanSeparator(patternMatcher));
            for (Iterator<Path> it = walk.iterator(); it.hasNext();)
            {
                Path path = it.next();
                if (matcher.matches(path))
                {
                    allfiles.add(path.toString());
                }
            }
        } catch (NoSuchFileException x) {
            // A missing walk root simply yields no match
        } catch (IOException ex)
        {
            Main.logger.error("FileSystem:findAll: unable to walk files '" + walkRoot + "'", ex);
        }
    }
    
    /**
     * Path expression syntax used throughout: ';' separates alternatives, '|' separates a walk
     * root from patterns, and '!' separates an archive from its inner path.
     */
    private static boolean isMultiplePaths(String path)
    {
        return path.contains(";");
    }
    
    private static String[] splitMultiplePaths(String path)
    {
        return path.split(";");
    }
    
    private static boolean hasRoot(String path)
    {
        return path.contains("|");
    }
    
    private static String[] splitRoot(String path)
    {
        return path.split("\\|");
    }

    private static String replaceRoot(String path)
    {
        return path.replace("|", "/");
    }
    
    private static boolean startsWithGlobProtocol(String path)
    {
        return path.startsWith("glob:") || path.startsWith("regex:");        
    }
    
    /**
     * Any of these characters or syntax prefixes sends a path to the walking branch instead of a
     * plain existence check.
     */
    private static boolean hasGlob(String path)
    {
        return path.contains("glob:") ||
                path.contains("regex:") ||
                path.contains("*") ||
                path.contains("?") ||
                path.contains("[") ||
                path.contains("{");
    }
    
    private static String[] splitGlob(String path)
    {         
        String[] parts;
        String root,pattern;
               
        if (path.contains("glob:"))
        {
            // With an explicit syntax the text before the prefix is the walk root and the text
            // after it is the pattern.
            parts = path.split("glob:");
            return new String[]{parts[0], "glob:", parts[1]};
        }
        if (path.contains("regex:"))
        {
            parts = path.split("regex:");
            return new String[]{parts[0], "regex:", parts[1]};
        }
        if (path.contains("*") || path.contains("?") || path.contains("[") || path.contains("{"))
        {
            root = "";
            pattern = path;
        
            int minIndex=-1;
            int index=-1;
            index = path.indexOf("*");
            if (index>-1 && (minIndex==-1 || index<minIndex))
                minIndex = index;
            index = path.indexOf("?");
            if (index>-1 && (minIndex==-1 || index<minIndex))
                minIndex = index;
            index = path.indexOf("[");
            if (index>-1 && (minIndex==-1 || index<minIndex))
                minIndex = index;
            index = path.indexOf("{");
            if (index>-1 && (minIndex==-1 || index<minIndex))
                minIndex = index;

            /* Check if there is 'regular' path upper the wildcard */
            String parentpath = path.substring(0, minIndex);
            int sep1 = parentpath.lastIndexOf("/");
            int sep2 = parentpath.lastIndexOf("\\");
            int max = Math.max(sep1, sep2);
            // With no separator before the wildcard, the root stays empty and the whole path is
            // the pattern.
            if (max>-1)
            {
                root = parentpath.substring(0, max);
                pattern = path.substring(max+1, path.length());
            }
           
            return new String[]{root, "glob:", pattern};
        }
        // findAll calls this only after hasGlob holds, and hasGlob tests the same markers, so the
        // null return is not reached from there.
        return null;
    }
    
    private static boolean containsFileSystem(String path)
    {
        return GenericFile.isInsideArchive(path);
    }
    
    private static String[] splitFileSystem(String path)
    {
        return path.split("!");
    }
    
    private static java.nio.file.FileSystem getFileSystem(String fsPart)
    {
        // A bare archive path becomes a "jar:file:" URI so the zip file system provider handles
        // it. "create" is false so a missing archive is never created.
        if ((fsPart.endsWith("jar")||fsPart.endsWith("zip")) && !fsPart.startsWith("jar:"))
            fsPart = "jar:" + new File(fsPart).toURI();
        
        // "create" set to false makes the zip provider open an existing archive only.
        java.nio.file.FileSystem fileSystem;

        Map<String, String> jar_properties = new HashMap<>();
        jar_properties.put("create", "false");
        try
        {
            fileSystem = FileSystems.newFileSystem(URI.create(fsPart), jar_properties);
        } 
        catch (FileSystemAlreadyExistsException e)
        {
            // use previously created file system
            fileSystem = FileSystems.getFileSystem(URI.create(fsPart));
        } catch (IOException ex)
        {
            Main.logger.error("FileSystem:getFileSystem: unable to create filesystem", ex);
            return null;
        }
       return fileSystem;
    }
    
    /**
     * Inserts one separator only where neither side has one: "/app" plus "a.xml" and "/app/" plus
     * "a.xml" both give "/app/a.xml", while "lib/x.jar" plus "res" gives "lib/x.jar!/res", a path
     * inside the archive.
     */
    private static String concatenateRootAndPath(String root, String path)
    {
        String result = "";
        
        if (root.endsWith(".jar"))
        {
            result += root + "!";
            if (!path.startsWith("/") && !path.startsWith("\\"))
                result += "/" + path;
            else
                result += path;
        }
        else
        {
            if (!root.isEmpty() && !root.endsWith("/") && !root.endsWith("\\") &&
                    !path.isEmpty() && !path.startsWith("/") && !path.startsWith("\\"))
                result = root + "/" + path;
            else
                result = root + path;
        }
        return result;
    }
    
    /**
     * Correction for Windows used with regex (with glob, both separator are valid)
     */
    private static String cleanSeparator(String path)
    {
        // The replacement is a two-character backslash pair, which the regex engine reads as one
        // literal backslash.
        if (path.startsWith("regex:") && File.separator.equals("\\"))
            return path.replace("/", "\\\\");
        else
            return path;
    }
    
    /**
     * Uses the same archive handling as the walking findAll: "x.zip!/a.txt" opens x.zip and tests
     * "/a.txt" inside it, while an archive that is missing or cannot be opened returns false
     * instead of throwing.
     */
    public static boolean fileExists(String complexPath)
    {
        java.nio.file.FileSystem fileSystem = FileSystems.getDefault();
        if (containsFileSystem(complexPath))
        {
            String[] fsParts = splitFileSystem(complexPath);
            if (!fsParts[0].isEmpty() && !new File(fsParts[0]).isFile())
                return false;
            if (!fsParts[0].isEmpty())
                fileSystem = getFileSystem(fsParts[0]);
            if (fileSystem == null)
                return false;
            if (fsParts.length>1)
                complexPath = fsParts[1];
        }
        return Files.exists(fileSystem.getPath(complexPath));
    }
       
    @Override
    public Collection<String> getObjectNames()
    {
        return ONAMES;
    }
}
