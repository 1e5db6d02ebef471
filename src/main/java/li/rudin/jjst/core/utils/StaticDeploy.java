/*
 * Writes a static page bundle into a directory. deployTo aggregates the main class, with the base
 * library included, into classes.js, then writes index.html that loads each added script URL in
 * order, then classes.js, then calls main([]) under the exposed name. setMainClass must come
 * first, since its name is both the exposure key and the identifier the inline script calls.
 * Compression is on and comments off by default, and both are read when deployTo runs.
 */
package li.rudin.jjst.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Vector;

public class StaticDeploy {

	private static final String CLASSES_SCRIPT_FILE = "classes.js";

	private String mainName;
	private Class<?> mainClass;

	public void setMainClass( Class<?> cl, String name ) {
		mainClass = cl;
		mainName = name;
	}

	/**
	 * Insertion order here is the order of the script tags in the page.
	 */
	private Vector<String> scripts = new Vector<String>();

	public void addScript( String url ) {
		scripts.add( url );
	}

	public void deployTo( String dir ) throws Exception {
		StringBuilder htmlFile = new StringBuilder();
		htmlFile.append( "<!DOCTYPE HTML PUBLIC>\n" )
			.append( "<html>\n" )
			.append( "<head>\n" )
			.append( "	<meta charset='UTF-8'/>\n" )
			.append( "	<title>jjst deploy @ " + new Date() + "</title>\n" )
			.append( "</head>\n" )
			.append( "<body>\n" );

		for( String script: scripts ) {
			htmlFile.append( "	<script type='text/javascript' src='" + script + "'></script>\n" );
		}

		htmlFile.append( "	<script type='text/javascript' src='" + CLASSES_SCRIPT_FILE + "'></script>\n" )
			.append( "	<script type='text/javascript'>\n" );
		
		// autonomous is left false, so the generated wrapper uses the global object as its
		// context.
		AggregationConfig config = new AggregationConfig();
		config.setIncludeLibrary( true );
		config.setEnableComments( enableComments );
		config.setCompress( enableCompression );
		config.setMainClass( mainClass );
		config.expose(mainClass, mainName);
		
		ClassTransformationAggregation aggregation = new ClassTransformationAggregation( config );
		aggregation.aggregate();

		// mkdirs creates missing parents, and its result is ignored, so a directory that cannot be
		// made surfaces as FileNotFoundException from the PrintStream below.
		new File(dir).mkdirs();
		PrintStream fileScriptOutput = new PrintStream( dir + "/" + CLASSES_SCRIPT_FILE );
		BufferedReader bufferedReader = new BufferedReader( new StringReader( aggregation.getJavacript() ) );
		String line;
		// Copying line by line with println writes every line ending as the platform line
		// separator.
		while( ( line = bufferedReader.readLine() ) != null )
			fileScriptOutput.println( line );
		fileScriptOutput.close();
		
		// With mainName "App" this emits App.main([]); after classes.js has loaded.
		htmlFile.append( "		"+mainName+".main([]);\n" )
			.append( "	</script>\n" )
			.append( "</body>\n" )
			.append( "</html>\n" );
		
		FileOutputStream outputStream = new FileOutputStream(dir+"/index.html");
		outputStream.write(htmlFile.toString().getBytes());
		outputStream.close();
	}

	private boolean enableCompression = true;

	/**
	 * see {@link AggregationConfig#isEnableComments()}
	 */
	public boolean isEnableComments() {
		return enableComments;
	}

	/**
	 * see {@link AggregationConfig#setEnableComments(boolean)}
	 */
	public void setEnableComments( boolean enableComments ) {
		this.enableComments = enableComments;
	}

	public boolean isEnableCompression() {
		return enableCompression;
	}

	public void setEnableCompression( boolean enableCompression ) {
		this.enableCompression = enableCompression;
	}

	private boolean enableComments = false;

}
