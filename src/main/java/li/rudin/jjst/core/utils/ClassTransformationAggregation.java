/*
 * Builds one JavaScript string from the configured main class. aggregate runs a Transformer over
 * that class and, when the library is included, first emits the transformer's library resources at
 * top level. It then wraps the base library, the transformed code and one jjst.expose call per
 * exposure entry in a function that receives the global object. Last, it can compress the result
 * with YUI Compressor. getJavacript returns null until aggregate has run.
 */
package li.rudin.jjst.core.utils;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import li.rudin.jjst.core.baselib.BaseLibraryScript;
import li.rudin.jjst.core.transformer.Transformer;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassTransformationAggregation {
	private static final Logger logger = LoggerFactory.getLogger( ClassTransformationAggregation.class );

	private final AggregationConfig config;
	private String aggregatedScripts;

	public ClassTransformationAggregation(AggregationConfig config) {
		this.config = config;
	}

	public void aggregate() throws Exception {
		ByteArrayOutputStream javascriptOutput = new ByteArrayOutputStream( 1024 );
		PrintStream printStream = new PrintStream( javascriptOutput );

		Transformer transformer = new Transformer( config.getMainClass() );
		transformer.setEnableComments( config.isEnableComments() );
		transformer.transform();
		if( config.isIncludeLibrary() ) {
			// Each URL is read as a classpath resource relative to this class and appended before
			// the wrapper opens, so it runs outside the wrapper function.
			for( String url: transformer.getLibraryUrls() )
				printStream.append(StreamConverter.toString(ClassTransformationAggregation.class.getResourceAsStream( url )));
		}

		printStream.println( "(function(global){" );
		// With autonomous set, context names a fresh empty object instead of the global one.
		if( config.isAutonomous() )
			printStream.println( "\tvar context = {};" );
		else
			printStream.println( "\tvar context = global;" );
		
		// include base library
		if( config.isIncludeLibrary() ) {
			BaseLibraryScript libraryScript = new BaseLibraryScript();
			printStream.write( libraryScript.toString()
				.getBytes() );
		}

		printStream.write( transformer.toString()
			.getBytes() );
		
		// An entry with key "App" and value class com.example.Main emits
		// jjst.expose('com.example.Main', 'App');.
		for(Map.Entry<String, Class<?>> entry: config.getExposureMap().entrySet())
			printStream.println( "jjst.expose('"+entry.getValue().getName()+"', '"+entry.getKey()+"');");
		
		// Passing the top-level this supplies the global parameter of the wrapper.
		printStream.println( "})(this);" );

		// Closing flushes the PrintStream, so the byte buffer holds the whole script before it is
		// read into a string.
		printStream.close();

		aggregatedScripts = javascriptOutput.toString();
		int currentSize = aggregatedScripts.length();
		logger.debug( "uncompressed js-size: {}", currentSize );
		if( config.isCompress() ) {
			JavaScriptCompressor compressor = new JavaScriptCompressor(
				new StringReader( aggregatedScripts ), new JSErrorReporter() );
			StringWriter compressedWriter = new StringWriter( aggregatedScripts.length() );
			// Arguments: break lines after column 120, munge local names, no verbose output, don't
			// preserve all semicolons, keep optimizations on.
			compressor.compress( compressedWriter, 120, true, false, false, false );

			aggregatedScripts = compressedWriter.toString();

			int sizeAfterCompression = aggregatedScripts.length();
			logger.debug( "compressed js-size: {}", sizeAfterCompression );
			// A script of 10000 characters compressed to 4000 gives a ratio of 2.5.
			double ratio = (double) currentSize / sizeAfterCompression;
			logger.debug( "js-ompression ratio: {}", ratio );
		}

	}

	public String getJavacript() {
		return aggregatedScripts;
	}

	/**
	 * Sends compressor warnings and errors to the log.
	 */
	public static class JSErrorReporter implements ErrorReporter {
		private static final Logger logger = LoggerFactory.getLogger( JSErrorReporter.class );

		@Override
		public void warning( String message, String sourceName, int line, String lineSource,
			int lineOffset ) {
			logger.warn( message );
		}

		@Override
		public void error( String message, String sourceName, int line, String lineSource, int lineOffset ) {
			logger.error( message );
		}

		@Override
		public EvaluatorException runtimeError( String message, String sourceName, int line,
			String lineSource, int lineOffset ) {
			return null;
		}
	}

}
