package unnamed;

import java.io.IOException;

/**
 * Supplies the object for a tag read from a data file, in place of the tag's text.
 */
public interface ObjectReader {

	/**
	 * An IOException here ends the read of the data file.
	 */
	Object readObject() throws IOException;
}
