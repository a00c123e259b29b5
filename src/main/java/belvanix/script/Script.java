package belvanix.script;

import belvanix.Main;
import belvanix.model.ItemSetItem;
import belvanix.model.ObjectWithMetadatas;

import common.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FilenameUtils;

public class Script {

    public static final String ERROR_ONAME = "error";

    private static Script script = null;

    ScriptEngineManager engineManager = new ScriptEngineManager();
    ScriptEngineContext engine = new ScriptEngineContext();

    ObjectBindingsContext bindings = new ObjectBindingsContext();

    private static final double DEFAULT_NUMBER = -1d;

    // Singleton, obtained through get()
    private Script() {
    }

    /**
     * Returns an instance to the Script object
     *
     * @return
     */
    public static Script get() {
        if (script == null) {
            script = new Script();
        }
        return script;
    }

    /**
     * Evaluates a language expression and returns the result.
     *
     * @param script
     * @param thisObj
     * @param scriptableObjects
     * @return
     */
    private String evaluate(String script, Object thisObj, Map<String, Object> scriptableObjects) {
        StringBuilder sb = new StringBuilder(100);
        if (bindings != null) {
            for (Map.Entry<String, Object> scriptableObject : bindings.entrySet()) {
                engine.put(scriptableObject.getKey(), scriptableObject.getValue());
            }
        }
        if (thisObj != null) {
            engine.put("vis", thisObj);
        }
        if (scriptableObjects != null) {
            for (Map.Entry<String, Object> scriptableObject : scriptableObjects.entrySet()) {
                engine.put(scriptableObject.getKey(), scriptableObject.getValue());
            }
        }
        sb.append("var RESULT = ").append(script);
        String result = "";

        try {
            engine.eval(sb.toString());
            result = String.valueOf(engine.get("RESULT"));
        } catch (NullPointerException ex) {
            Main.logger.error("Script:evaluate", ex);
        } catch (ScriptException ex) {
            result = script;
        }
        return result;
    }

    /**
     * Converts the string to lower case and returns it (implicitly called in
     * Javascript expressions).
     *
     * @param txt
     * @return
     */
    public static String lowerCase(String txt) {
        return txt != null ? txt.toLowerCase() : null;
    }

    /**
     * Converts the string to upper case and returns it (implicitly called in
     * Javascript expressions).
     *
     * @param txt
     * @return
     */
    public static String upperCase(String txt) {
        return txt != null ? txt.toUpperCase() : null;
    }

    /**
     * Cuts the string to a maximum number of characters and converts the
     * first maxuppercase characters to upper case.
     *
     * @param txt
     * @param maxlength
     * @param maxuppercase
     * @return
     */
    public static String upperCase(String txt, int maxlength, int maxuppercase) {
        if (txt != null && maxlength > 0) {
            maxlength = Math.min(maxlength, txt.length());
            txt = maxlength != 1 ? txt.substring(0, maxlength) : String.valueOf(txt.charAt(0));
            if (maxuppercase > 0) {
                maxuppercase = Math.min(maxuppercase, maxlength);
                if (maxlength == 1) {
                    txt = txt.toUpperCase();
                } else {
                    if (maxuppercase == 1) {
                        txt = String.valueOf(txt.charAt(0)).toUpperCase() + txt.substring(1);
                    } else {
                        txt = txt.substring(0, maxuppercase).toUpperCase() + txt.substring(maxuppercase);
                    }
                }
            }
        }
        return txt;
    }

    /**
     * Adds a prefix to a text
     *
     * @param prefix
     * @param txt
     * @return
     */
    public static String prefix(String prefix, String txt) {
        return (txt != null && !txt.isEmpty()) ? (prefix + txt) : txt;
    }

    public static String notzero(String txt) {
        return (txt != null && !txt.isEmpty() && !txt.equals("0")) ? txt : "";
    }

    /**
     * Adds a suffix to a text
     *
     * @param txt
     * @param suffix
     * @return
     */
    public static String suffix(String txt, String suffix) {
        return (txt != null && !txt.isEmpty()) ? (txt + suffix) : txt;
    }

    /**
     * Concatenates two text via a separator eliminating null values (it can
     * return either txt1 or txt2 without separator)
     *
     * @param txt1
     * @param separator
     * @param txt2
     * @return
     */
    public static String concat(String txt1, String separator, String txt2) {
        if (txt1 != null && !txt1.isEmpty() && txt2 != null && !txt2.isEmpty()) {
            return txt1 + separator + txt2;
        } else if (txt1 != null && !txt1.isEmpty()) {
            return txt1;
        } else if (txt2 != null && !txt2.isEmpty()) {
            return txt2;
        } else {
            return "";
        }
    }

    /**
     * Returns true if the file exists, or if no file name is given
     *
     * @param file
     * @return
     */
    public static boolean fileexists(String file) {
        if (file != null && !file.isEmpty()) {
            File f = new File(file);
            return f.exists();
        } else {
            return true;
        }
    }

    /**
     * Returns the file size in bytes
     *
     * @param file
     * @return
     */
    public static double size(String file) {
        return size(file, null);
    }

    /**
     * Returns the file size using the units specified in the second point (you
     * can use kb, mb, gb or tb)
     *
     * @param file
     * @param unit
     * @return
     */
    public static double size(String file, String unit) {
        if (file != null && !file.isEmpty()) {
            File f = new File(file);
            if (f.exists()) {
                double size = f.length();
                if (unit != null) {
                    if (unit.equalsIgnoreCase("kb")) {
                        size = size / 1024;
                    } else if (unit.equalsIgnoreCase("mb")) {
                        size = size / (Math.pow(1024, 2));
                    } else if (unit.equalsIgnoreCase("gb")) {
                        size = size / (Math.pow(1024, 3));
                    } else if (unit.equalsIgnoreCase("tb")) {
                        size = size / (Math.pow(1024, 4));
                    }
                }
                return size;
            }
        }
        return 0;
    }

    /**
     * Indicates if a property max value is the max of all items
     *
     * @param key
     * @param item
     * @param items
     * @return
     */
    public static boolean ismax(String key, ItemSetItem item, ExpressionObjectList<ItemSetItem> items) {
        double itemValue = item.get(key, DEFAULT_NUMBER);
        if (itemValue == DEFAULT_NUMBER) {
            return false;
        }
        double max = 0;
        for(ItemSetItem listItem : items) {
            double listItemValue = listItem.get(key, DEFAULT_NUMBER);
            if(listItemValue != DEFAULT_NUMBER) {
                if(listItemValue > max) {
                    max = listItemValue;
                }
            }
        }
        return (itemValue >= max);
    }

    /**
     * Indicates if a property min value is the min of all items
     *
     * @param key
     * @param item
     * @param items
     * @return
     */
    public static boolean ismin(String key, ItemSetItem item, ExpressionObjectList<ItemSetItem> items) {
        double itemValue = item.get(key, DEFAULT_NUMBER);
        if (itemValue == DEFAULT_NUMBER) {
            return false;
        }
        double min = Double.MAX_VALUE;
        for(ItemSetItem listItem : items) {
            double listItemValue = listItem.get(key, DEFAULT_NUMBER);
            if(listItemValue != DEFAULT_NUMBER) {
                if(listItemValue < min) {
                    min = listItemValue;
                }
            }
        }
        return (itemValue <= min);
    }

    /**
     * Indicates if an item is the first of a list of items
     *
     * @param item
     * @param items
     * @return
     */
    public static boolean isfirst(ItemSetItem item, ExpressionObjectList<ItemSetItem> items) {
        if (items != null && items.size() > 0) {
            ItemSetItem firstItem = items.get(0);
            return firstItem == item;
        }
        return false;
    }

    /**
     * Indicates if an item is the last of a list of items
     *
     * @param item
     * @param items
     * @return
     */
    public static boolean islast(ItemSetItem item, ExpressionObjectList<ItemSetItem> items) {
        if (items != null && items.size() > 0) {
            ItemSetItem lastItem = items.get(items.size() - 1);
            return lastItem == item;
        }
        return false;
    }

    /**
     * Obtain the index item inside a list of items
     *
     * @param item
     * @param items
     * @return
     */
    public static int index(ItemSetItem item, ExpressionObjectList<ItemSetItem> items) {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ItemSetItem listItem = items.get(i);
                if (listItem == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the name of the file without the extension
     *
     * @param txt
     * @return
     */
    public static String name(String txt) {
        return FilenameUtils.getBaseName(txt);
    }

    /**
     * Returns the full file name
     *
     * @param txt
     * @return
     */
    public static String fullname(String txt) {
        return FilenameUtils.getName(txt);
    }

    /**
     * Returns the directories in a full path without the final slash
     *
     * @param txt
     * @return
     */
    public static String directories(String txt) {
        return txt != null ? FilenameUtils.getFullPathNoEndSeparator(txt) : null;
    }

    /**
     * Alias function
     *
     * @param txt
     * @return
     */
    public static String dir(String txt) {
        return directories(txt);
    }

    /**
     * Alias function
     *
     * @param txt
     * @return
     */
    public static String dirname(String txt) {
        return directories(txt);
    }

    public static String lastname(String txt) {
        return txt != null ? new File(txt).getName() : null;
    }

    public static boolean hasfolder(String txt, String folder) {
        File allParents = new File(FilenameUtils.getFullPathNoEndSeparator(txt));
        while (allParents != null) {
            if (allParents.getName().equalsIgnoreCase(folder)) {
                return true;
            }
            allParents = allParents.getParentFile();
        }
        return false;
    }

    /**
     * Returns the parent folder of a full path
     *
     * @param txt
     * @return
     */
    public static String parent(String txt) {
        return new File(dir(txt)).getName();
    }

    /**
     * Returns the file extension
     *
     * @param txt
     * @return
     */
    public static String extension(String txt) {
        return FilenameUtils.getExtension(txt);
    }

    public static String ext(String txt) {
        return extension(txt);
    }

    /**
     * Obtains a flattened string replacing carriage returns and new line characters with spaces.
     * @param txt
     * @return 
     */
    public static String flat(String txt) {
        return txt.replaceAll("\\r|\\n", " ");
    }

    private static Locale enLocale = new Locale("en");

    /**
     * Obtains the number of days between a date in format dd MMM yyyy and today
     *
     * @param dateText
     * @return
     */
    public static long days(String dateText) {
        return duration(dateText, ChronoUnit.DAYS);
    }

    /**
     * Obtains the number of months between a date in format dd MMM yyyy and today
     *
     * @param dateText
     * @return
     */
    public static long months(String dateText) {
        return duration(dateText, ChronoUnit.MONTHS);
    }

    /**
     * Obtains the number of years between a date in format dd MMM yyyy and today
     *
     * @param dateText
     * @return
     */
    public static long years(String dateText) {
        return duration(dateText, ChronoUnit.YEARS);
    }

    /**
     * Obtains the time in the given unit between a date in format dd MMM yyyy
     * and today, or 0 if the date is empty or cannot be parsed
     *
     * @param dateText
     * @param unit
     * @return
     */
    public static long duration(String dateText, ChronoUnit unit) {
        if (!StringUtils.isEmpty(dateText)) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy", enLocale);
            try {
                LocalDate date = LocalDate.parse(dateText, formatter);
                return unit.between(date, LocalDate.now());
            } catch (DateTimeParseException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private static boolean isKnownObject(String object) {
        switch (object) {
            case "os":
            case "app":
            case "fs":
            case "data":
            case "itemsets":
            case "players":
            case "items":
            case "item":
            case "selecteditem":
            case "entry":
            case "selectedentry":
            case "folder":
            case "filter":
            case "groupfilter":
            case "filefilter":
            case "content":
            case "groupitems":
            case "media":
            case "properties":
            case "player":
            case "selectedplayer":
            case "progress":
            case ERROR_ONAME:
            case "property":
            case "attributes":
            case "person":
            case "otherperson":
            case "clipboard":
            case "itemforsuggestion":
                return true;
        }
        return false;
    }
    private static final Collection<String> dynamicObjects = new ArrayList<>();

    static {
        dynamicObjects.add("selecteditem");
        dynamicObjects.add("selectedentry");
        dynamicObjects.add("item");
        dynamicObjects.add("entry");
        dynamicObjects.add("folder");
        dynamicObjects.add("selectedplayer");
        dynamicObjects.add("player");
        dynamicObjects.add("progress");
        dynamicObjects.add("itemsets");
        dynamicObjects.add("players");
        dynamicObjects.add("items");
        dynamicObjects.add("filter");
        dynamicObjects.add("groupfilter");
        dynamicObjects.add("filefilter");
        dynamicObjects.add("content");
        dynamicObjects.add("groupitems");
        dynamicObjects.add("media");
        dynamicObjects.add("properties");
        dynamicObjects.add("property");
        dynamicObjects.add("attributes");
        dynamicObjects.add("person");
        dynamicObjects.add("otherperson");
        dynamicObjects.add("data");
        dynamicObjects.add("clipboard");
        dynamicObjects.add("itemforsuggestion");
        dynamicObjects.add(ERROR_ONAME);
    }

    public static Collection<String> getDynamicObjects() {
        return dynamicObjects;
    }
    
    public static boolean isDynamicObject(String id) {
        return dynamicObjects.contains(id);
    }

//    (?:    # Match the regular expression below
//      [^\\]  #   Match a single character other than “\”
//    |      #   Or
//      ^      #   Match the beginning of a line
//    )      #   End of group
//    \b
//    ([a-zA-Z]+) #   Match a single character present in the list “a-zA-Z”
//      \.           #     Match the character “.” literally
//    [a-zA-Z0-9_]+ #   Match a single character present in the list “a-zA-Z0-9_”
    private static final Pattern objectsPattern = Pattern.compile("(?:[^\\\\]|^)\\b([a-zA-Z]+)\\.[a-zA-Z0-9_]+");

    /**
     * Checks if the text has any object using the anotation objectId.property
     *
     * @param complexProperty
     * @return
     */
    public static boolean hasDynamicObject(String complexProperty) {
        if (complexProperty != null) {
            Matcher m = objectsPattern.matcher(complexProperty);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    String object = m.group(1);
                    if (isDynamicObject(object)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean hasBinding(String object) {
        return get().bindings.get().get(object) != null
                    || get().engineManager.getBindings().get(object) != null;                
    }
    
    /**
     * Checks if the text has any object using the anotation objectId.property and all the objects declared exist
     *
     * @param complexProperty
     * @param currentObject
     * @param scriptableObjects
     * @return
     */
    private static boolean areAllKnownObjectsDefined(String complexProperty, ObjectWithMetadatas currentObject, 
                                                Map<String, Object> scriptableObjects) {
        boolean result = false;
        if (complexProperty != null) {
            Matcher m = objectsPattern.matcher(complexProperty);
            while (m.find()) {
                result = true;
                if (m.groupCount() > 0) {
                    String object = m.group(1);
                    if (object.equals("vis")) {
                        if(currentObject == null) {
                            return false;
                        }
                    } else if (isKnownObject(object)) {
                        if(!get().hasBinding(object)) {
                            if (scriptableObjects == null || !scriptableObjects.containsKey(object)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks if the text has any object using the anotation objectId.property
     * for predefined objects
     *
     * @param complexProperty
     * @return
     */
    public static boolean hasKnownObject(String complexProperty) {
        if (complexProperty != null) {
            Matcher m = objectsPattern.matcher(complexProperty);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    String object = m.group(1);
                    if (object.equals("vis")) {
                        return true;
                    } else if (isKnownObject(object)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns all objects using the anotation objectId.property for predefined
     * objects
     *
     * @param complexProperty
     * @return
     */
    public static List<String> getKnownObjects(String complexProperty) {
        List<String> objects = new ArrayList<>();
        if (complexProperty != null) {
            Matcher m = objectsPattern.matcher(complexProperty);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    String object = m.group(1);
                    if (object.equals("vis") || isKnownObject(object)) {
                        objects.add(object);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Resolve a property text to a string without objects
     *
     * @param complexProperty
     * @return
     */
    public static String resolve(String complexProperty) {
        return resolve(complexProperty, null, null);
    }

    /**
     * Resolve a property text to a string without predefined objects
     *
     * @param complexProperty
     * @param obj
     * @param scriptableObjects
     * @return
     */
    public static String resolve(String complexProperty, ObjectWithMetadatas obj, Map<String, Object> scriptableObjects) {
        if (complexProperty != null && !complexProperty.isEmpty()) {
            if (hasKnownObject(complexProperty) && areAllKnownObjectsDefined(complexProperty, obj, scriptableObjects)) {
                String result = get().evaluate(complexProperty, obj, scriptableObjects);
                if (!result.equals(complexProperty)) {
                    return resolve(result, obj, scriptableObjects);
                } else {
                    return result;
                }
            } else {
                return complexProperty;
            }
        } else {
            return complexProperty;
        }
    }

    public void add(ExpressionObject obj) {
        if (obj != null) {
            Collection<ExpressionObject> objs = obj.getChildrenObjects();
            for (ExpressionObject subobj : objs) {
                for (String id : subobj.getObjectNames()) {
                    add(id, subobj);
                }
            }
            for (String id : obj.getObjectNames()) {
                add(id, obj);
            }
        }
    }

    public void add(String id, Object obj) {
        bindings.put(id, obj);        
    }

    public Object get(String id) {
        return bindings.get(id);
    }

    public void remove(ExpressionObject obj) {
        if (obj != null) {
            Collection<ExpressionObject> objs = obj.getChildrenObjects();
            for (ExpressionObject subobj : objs) {
                for (String id : subobj.getObjectNames()) {
                    remove(id);
                }
            }
            for (String id : obj.getObjectNames()) {
                remove(id);
            }
        }
    }

    public void remove(String id) {
        bindings.remove(id);
    }
}
