/*
 * Runs after an external process finishes and turns its output into stored hiscore data on a
 * directory item. runAfter ignores processes that are still running or that failed. It keeps the
 * raw output as XML unless it is ERROR: or TRACE: output, renders that XML as right-aligned text
 * tables, and asks the shared HiscoreEventManager for a message describing the change since the
 * previously stored XML. Message, text and XML are then written under their own keys and saved,
 * and the old XML is read before it is overwritten so the comparison still sees it.
 */
package belvanix.model.hiscore;

import belvanix.Xml;
import belvanix.model.Command;
import belvanix.model.Person;
import belvanix.model.directory.DirectoryItem;
import belvanix.script.ScriptContext;

import common.system.GobbledProcess;
import common.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class Hiscore extends Command implements ScriptContext
{
    /**
     * Keys under which the item stores the text rendering, the raw XML and the latest change
     * message; the XML value also serves as the baseline for the next run's comparison.
     */
    public static final String TXT_KEY = "hiscore";
    public static final String XML_KEY = "hiscorexml";
    public static final String MSG_KEY = "hiscoremessage";

    /**
     * One manager shared by every instance; its events keep the persons of their last match in
     * fields, so that state is shared by all hiscore commands.
     */
    public static final HiscoreEventManager eventManager = new HiscoreEventManager();

    @Override
    public void load(Element element) {
        Xml.loadAttributes(element, this);
    }

    @Override
    public void runAfter(GobbledProcess process, DirectoryItem ditem) {
        // exitValue() throws while the process is still alive, so isAlive() is checked first; a
        // running or failed process leaves the item untouched.
        if(process.getProcess().isAlive() ||
           process.getProcess().exitValue() != 0) {
            return;
        }

        String newOutputXML = formatOutputAsXML(process.getOutputBuffer());
        String newOutputTXT = formatOutputAsTXT(newOutputXML);

        if(ditem!=null) {
            // Read before the new XML is stored below, because it is the baseline the comparison
            // needs.
            String currentOutputXML = ditem.get(XML_KEY);

            // Without a previous XML or a usable new XML there is nothing to compare, so any
            // earlier message is cleared.
            if (StringUtils.isEmpty(currentOutputXML) || StringUtils.isEmpty(newOutputXML)) {
                ditem.set(MSG_KEY, "");
                ditem.getItem().save(MSG_KEY);
            }
            else {
                String outputMessage = compare(currentOutputXML, newOutputXML);
                // When no event matches, the previous message is kept rather than cleared.
                if(!StringUtils.isEmpty(outputMessage)) {
                    ditem.set(MSG_KEY, outputMessage);
                    ditem.getItem().save(MSG_KEY);
                }
            }

            ditem.set(TXT_KEY, newOutputTXT);
            ditem.getItem().save(TXT_KEY);

            ditem.set(XML_KEY, newOutputXML);
            ditem.getItem().save(XML_KEY);
        }
    }

    /**
     * Returns a random message of the first matching event, or an empty string when no event
     * matches.
     */
    private String compare(String oldHiscore, String newHiscore) {
        HiscoreEvent event = eventManager.compareXMLs(oldHiscore, newHiscore);
        return (event != null) ? event.getRandom() : "";
    }

    public void addPeople(List<Person> people) {
    }

    /**
     * Output longer than ten characters that starts with ERROR: or TRACE: becomes an empty string,
     * which clears the message and stores empty text and XML; anything else is returned unchanged.
     */
    private String formatOutputAsXML(String output) {
        if(!StringUtils.isEmpty(output)) {
            if(output.length() > 10) {
                if(output.startsWith("ERROR: ") || output.startsWith("TRACE: ")) {
                    return "";
                }
            }
        }
        return output;
    }

    /**
     * A first pass sets each column's width to the longest text at that position among the table's
     * col elements and every row's cell elements; a second pass left-pads each value to its width
     * and joins values with single spaces. Example: header Name with rows Bob and Alice gives
     * width 5, so the lines are ' Name', '  Bob' and 'Alice'.
     */
    private String formatOutputAsTXT(String output) {
        String formattedOutput = "";

        if(!StringUtils.isEmpty(output)) {
            if(output.length() > 10) {
                if(output.startsWith("ERROR: ") || output.startsWith("TRACE: ")) {
                    return "";
                }

                Document doc = XMLUtils.getDocumentFromString(output);

                List<Element> tables = Xml.getChildren(doc.getRootElement(), "table");
                int tableIndex = 0;
                for(Element table : tables) {
                    List<Integer> columnSizes = new ArrayList<>();

                    List<Element> cells = Xml.getChildren(table, "col");
                    int cellIndex = 0;
                    for(Element cell : cells) {
                        String value = cell.getText();

                        if(columnSizes.size() > cellIndex) {
                            if(columnSizes.get(cellIndex) < value.length()) {
                                columnSizes.set(cellIndex, value.length());
                            }
                        }
                        else {
                            columnSizes.add(value.length());
                        }

                        cellIndex++;
                    }

                    List<Element> rows = Xml.getChildren(table, "row");
                    for(Element row : rows) {
                        cells = Xml.getChildren(row, "cell");
                        cellIndex = 0;
                        for(Element cell : cells) {
                            String value = cell.getText();

                            if(columnSizes.size() > cellIndex) {
                                if(columnSizes.get(cellIndex) < value.length()) {
                                    columnSizes.set(cellIndex, value.length());
                                }
                            }
                            else {
                                columnSizes.add(value.length());
                            }

                            cellIndex++;
                        }
                    }

                    cells = Xml.getChildren(table, "col");
                    cellIndex = 0;
                    for(Element cell : cells) {
                        String value = cell.getText();
                        int targetSize = columnSizes.get(cellIndex);

                        value = StringUtils.leftPad(value, targetSize);

                        if(cellIndex>0) {
                            formattedOutput += " ";
                        }
                        formattedOutput += value;

                        cellIndex++;
                    }

                    // The header line always ends with a break; rows get a break between them but
                    // none after the last, and one more break separates consecutive tables.
                    formattedOutput += "\n";

                    rows = Xml.getChildren(table, "row");
                    int rowIndex = 0;
                    for(Element row : rows) {
                        cells = Xml.getChildren(row, "cell");
                        cellIndex = 0;
                        for(Element cell : cells) {
                            String value = cell.getText();
                            int targetSize = columnSizes.get(cellIndex);

                            value = StringUtils.leftPad(value, targetSize);

                            if(cellIndex>0) {
                                formattedOutput += " ";
                            }
                            formattedOutput += value;

                            cellIndex++;
                        }

                        if(rowIndex < rows.size()-1) {
                            formattedOutput += "\n";
                        }

                        rowIndex++;
                    }

                    if(tableIndex < tables.size()-1) {
                        formattedOutput += "\n";
                    }

                    tableIndex++;
                }
            }
        }
        return formattedOutput;
    }
}
