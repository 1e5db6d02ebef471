package li.rudin.jjst.core.baselib;

import li.rudin.jjst.core.utils.StreamConverter;

/**
 * jjst.js, which puts jjst on the wrapper's context.
 */
public class BaseLibraryScript {

	@Override
	public String toString() {
		// Read anew on every call, relative to this class's package.
		return StreamConverter.toString( BaseLibraryScript.class.getResourceAsStream( "jjst.js" ) );
	}
}
