/*
 * Runs the whole pipeline on small sample classes: it translates Sample with its interface, its
 * subclass and a native library class, runs the output in Rhino, checks the failure on an
 * unsupported instruction, and deploys a page.
 */
package li.rudin.jjst.core.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import li.rudin.jjst.api.*;

import org.junit.Test;
import org.mozilla.javascript.Context;

public class AggregationTest {
	/**
	 * From Sample.main: base 10 sums to 55, areas 9 and 45 give 109, and 109%4 is 1, so total is
	 * -109. Then -109/3 is -36, followed by a, true, c, 3000000000*-109 = -327000000000, and the
	 * result of add.
	 */
	static final String RESULT = "-36atruec-327000000000-104";

	/**
	 * Out is never translated; the test expects the script from its library to come before the
	 * class registrations.
	 */
	@Native( "out" )
	@Library( "/lib.js" )
	public static class Out {
		public Out( int n ) {
		}

		public static native void print( String text );

		public native int add( int value );
	}

	interface Shape {
		int area();
	}

	public static class Sample implements Shape {
		static int base = 2 * 5;

		int area( int side ) {
			return side * side;
		}

		public int area() {
			return area( 3 );
		}

		public static void main( String[] args ) {
			int total = 0;
			Shape[] shapes = { new Sample(), new Big() };
			for( int i = 1; i <= base; i++ )
				total += i;
			for( Shape shape: shapes )
				total += shape.area();
			if( total % 4 == 1 )
				total = -total;
			Out.print( total / 3 + "a" + ( shapes[1] instanceof Shape ) + 'c' + 3000000000L * total + new Out( 5 ).add(
				total ) );
		}
	}

	static class Big extends Sample {
		public int area() {
			return 45;
		}
	}

	/**
	 * The two builds differ only in the compress and autonomous flags, and main is exposed under
	 * both A and B.
	 */
	static String aggregate( Class<?> main, boolean compress ) throws Exception {
		AggregationConfig config = new AggregationConfig();
		config.setMainClass( main );
		config.setCompress( compress );
		config.setAutonomous( compress );
		config.expose( main, "A" );
		config.expose( main, "B" );
		ClassTransformationAggregation aggregation = new ClassTransformationAggregation( config );
		aggregation.aggregate();
		return aggregation.getJavacript();
	}

	/**
	 * Rhino needs enter and exit around the evaluation; the value returned is log.join() after the
	 * call.
	 */
	static String run( String script, String call ) {
		try {
			Context context = Context.enter();
			return Context.toString( context.evaluateString( context.initStandardObjects(), script + "\n;" + call
				+ ";log.join()", "script", 1, null ) );
		} finally {
			Context.exit();
		}
	}

	@Test
	public void aggregatesScript() throws Exception {
		String plain = aggregate( Sample.class, false ), compressed = aggregate( Sample.class, true );
		assertTrue( plain.indexOf( "function out" ) < plain.indexOf( "jjst.d(" ) );
		assertTrue( compressed.length() < plain.length() );
		// Both exposed names run main, so RESULT is logged twice.
		assertEquals( RESULT + "," + RESULT, run( plain, "A.main([]);B.main([])" ) );
		// In the autonomous build, jjst is expected not to be a global.
		assertEquals( RESULT + ",undefined", run( compressed, "A.main([]);log.push(typeof jjst)" ) );
	}

	@Test
	public void failsOnUnsupportedInstruction() throws Exception {
		try {
			aggregate( StaticDeploy.class, false );
			fail();
		} catch( UnsupportedOperationException e ) {
			// 187 is NEW; the message has the form TransformationContext builds.
			assertTrue( e.getMessage().matches( ".*StaticDeploy.<init>.*opcode 187.*" ) );
		}
	}

	@Test
	public void deploysPage() throws Exception {
		// The target directory does not exist yet.
		File dir = new File( Files.createTempDirectory( "jjst" ).toFile(), "new" );
		StaticDeploy deploy = new StaticDeploy();
		deploy.setMainClass( Sample.class, "Main" );
		deploy.addScript( "added.js" );
		deploy.deployTo( dir.getPath() );
		// The added script comes before classes.js, and the page calls main under the name Main.
		assertTrue( new String( Files.readAllBytes( new File( dir, "index.html" ).toPath() ) ).matches(
			"(?s).*added.js.*classes.js.*Main.main\\(\\[\\]\\);.*" ) && new File( dir, "classes.js" ).length() > 0 );
	}
}
