package li.rudin.jjst.core.scriptwriter.base;

/**
 * A function: locals l by JVM slot, taken from its arguments, stack s, and a case of p per label.
 */
public class FunctionWriter {
	private final StringBuilder body = new StringBuilder();
	private final String header;

	public FunctionWriter( String header ) {
		this.header = header;
	}

	public void write( String code ) {
		body.append( code ).append( '\n' );
	}

	public void push( String value, int size ) {
		// A long or double gets a filler 0 above it, so stack depth counts JVM words.
		write( "s.push(" + value + ( size > 1 ? ",0);" : ");" ) );
	}

	public static String pop( int size ) {
		// The comma yields the second pop: the filler is dropped and the value beneath returned.
		return size > 1 ? "(s.pop(),s.pop())" : "s.pop()";
	}

	public static String quote( String text ) {
		StringBuilder quoted = new StringBuilder( "\"" );
		// Control, non-ASCII, quote and backslash characters become four-digit unicode escapes.
		for( char c: text.toCharArray() )
			quoted.append( c < ' ' || c > '~' || c == '"' || c == '\\' ? String.format( "\\u%04x", (int) c ) : c );
		return quoted.append( '"' ).toString();
	}

	@Override
	public String toString() {
		// A jump sets p and continues the loop, re-entering the switch at that case.
		return header + "function(){var s=[],p=0,a,b,c,l=[].slice.call(arguments);\nfor(;;)switch(p){case 0:\n" + body
			+ "}}";
	}
}
