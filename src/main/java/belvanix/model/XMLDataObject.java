/*
 * Contract for objects read from XML: tag name and best identifier.
 */
package belvanix.model;

public interface XMLDataObject {

	public String getTagName();

	public String getBestId();
}
