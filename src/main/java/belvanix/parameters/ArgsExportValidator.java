package belvanix.parameters;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

/**
 * Specific method for validation of export
 * For now does nothing 
 *
 */
public class ArgsExportValidator implements IParameterValidator {
	/**
	 * Accepts every name and value; it never throws.
	 */
	public void validate(String name, String value) throws ParameterException {	
	}
}
