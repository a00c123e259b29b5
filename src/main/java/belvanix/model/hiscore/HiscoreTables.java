/*
 * Builds a list of hiscore tables from an XML string, and stays empty when the string is null or
 * empty. Each table element takes its headers from its col children and its rows from its row
 * children, and each row's cell texts become one entry in document order.
 */
package belvanix.model.hiscore;

import belvanix.Xml;

import common.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class HiscoreTables extends ArrayList<HiscoreTable>{

	public HiscoreTables() {
		super();
	}
	public HiscoreTables(String xml) {
		super();
		if (!StringUtils.isEmpty(xml)) {
			Document doc = XMLUtils.getDocumentFromString(xml);
			List<Element> tables = Xml.getChildren(doc.getRootElement(), "table");
			for(Element tableElt : tables) {
				// Tables are made without a size limit, so truncation drops no parsed row.
				HiscoreTable hiTable = new HiscoreTable();
				List<Element> cells = Xml.getChildren(tableElt, "col");
				for(Element cell : cells) {
					hiTable.addHeader(cell.getText());
				}
				List<Element> rows = Xml.getChildren(tableElt, "row");
				for(Element row : rows) {
					HiscoreEntry hiEntry = new HiscoreEntry();
					cells = Xml.getChildren(row, "cell");
					for(Element cell : cells) {
						hiEntry.add(cell.getText());
					}
					hiTable.add(hiEntry);
				}
				this.add(hiTable);
			}
		}
	}
	
	
}
