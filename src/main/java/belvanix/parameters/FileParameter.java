/*
 * Serves JCommander both as a converter from an option string to a File and as a validator that
 * rejects values not naming an existing regular file.
 */
package belvanix.parameters;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

import java.io.File;

public class  FileParameter implements IStringConverter<File>, IParameterValidator {

	@Override
	public File convert(String value) {
		return new File(value);
	}

	@Override
	public void validate(String name, String value) throws ParameterException {
		File file = convert(value);
		// isFile is false for directories and missing paths alike, so both are rejected.
		if (!file.isFile()) {
			throw new ParameterException("Parameter " + name + " should be existing file (found " + value +")");
		}

	}

}
