/*
 * Reads a whole stream into one UTF-8 string and closes it.
 */
package li.rudin.jjst.core.utils;

import java.io.InputStream;
import java.util.Scanner;

public class StreamConverter {

	public static String toString( InputStream stream ) {
		try( Scanner scanner = new Scanner( stream, "UTF-8" ) ) {
			// \A matches only at the start of input, so next takes everything; empty input gives
			// "".
			return scanner.useDelimiter( "\\A" ).hasNext() ? scanner.next() : "";
		}
	}
}
