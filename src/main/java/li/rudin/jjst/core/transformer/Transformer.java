/*
 * Walks the classes reachable from a main class and writes one jjst.d registration per class into
 * a single script that ends with jjst.r(). reach drops JDK and array types, records @Library
 * script paths and queues the rest, and transform drains that queue. For each class, translate
 * registers its supertypes first and then runs ASM's ClassReader with this visitor. Fields become
 * default entries, and each concrete method becomes a function through a TransformationContext.
 * The className, statics and members fields belong to the class being read, and they are reset
 * only after its supertypes are finished.
 */
package li.rudin.jjst.core.transformer;

import java.util.*;
import java.util.stream.Collectors;

import li.rudin.jjst.api.*;
import li.rudin.jjst.core.scriptwriter.base.FunctionWriter;
import li.rudin.jjst.core.transformer.method.context.TransformationContext;

import org.objectweb.asm.*;

/**
 * Translates the main class and the classes it reaches, but @Native and JDK ones, into jjst.d calls.
 */
public class Transformer extends ClassVisitor {
	private final Class<?> mainClass;
	private boolean enableComments;
	/**
	 * Classes waiting to be translated; the same class may be queued more than once, and translate
	 * skips repeats through translated.
	 */
	private final List<Class<?>> pending = new ArrayList<Class<?>>();
	private final Set<Class<?>> translated = new HashSet<Class<?>>();
	/**
	 * Insertion-ordered and deduplicated, so library scripts keep the order in which classes first
	 * name them.
	 */
	private final Set<String> libraryUrls = new LinkedHashSet<String>();
	private final StringBuilder script = new StringBuilder();
	private String className;
	/**
	 * Object literals for the current class's statics and instance members, filled by visitField
	 * and by each method's context.
	 */
	private StringJoiner statics, members;

	public Transformer( Class<?> mainClass ) {
		super( Opcodes.ASM9 );
		this.mainClass = mainClass;
	}

	public void setEnableComments( boolean enableComments ) {
		this.enableComments = enableComments;
	}

	public Set<String> getLibraryUrls() {
		return libraryUrls;
	}

	/**
	 * Translation calls reach for every class it meets, so pending can grow while the loop runs;
	 * the loop stops only when nothing is left.
	 */
	public void transform() throws Exception {
		reach( mainClass, null );
		while( !pending.isEmpty() )
			translate( pending.remove( 0 ) );
		script.append( "jjst.r();\n" );
	}

	/**
	 * @return the class in the script, or null for JDK classes
	 */
	public String reach( Class<?> type, String name ) {
		// Any name starting with java, such as java.util or javax, counts as JDK; null arrives as
		// the superclass of an interface or of Object.
		if( type == null || type.isArray() || type.getName().startsWith( "java" ) )
			return null;
		Library library = type.getAnnotation( Library.class );
		// Libraries are collected even for @Native classes, which are never queued.
		if( library != null )
			libraryUrls.addAll( Arrays.asList( library.value() ) );
		// A native class is referred to by the name the caller supplies.
		if( type.isAnnotationPresent( Native.class ) )
			return name;
		// For example, class a.B gives jjst.c('a.B').
		pending.add( type );
		return "jjst.c('" + type.getName() + "')";
	}

	private String comment( String text ) {
		return enableComments ? "\n/* " + text + " */\n" : "";
	}

	private void translate( Class<?> type ) throws Exception {
		// Each class is written once, which also ends the recursion when a supertype is already
		// done.
		if( !translated.add( type ) )
			return;
		StringJoiner supers = new StringJoiner( ",", "[", "]" );
		List<Class<?>> superTypes = new ArrayList<Class<?>>( Arrays.asList( type.getInterfaces() ) );
		// The superclass goes first, so supers lists it before the interfaces.
		superTypes.add( 0, type.getSuperclass() );
		for( Class<?> superType: superTypes )
			if( reach( superType, null ) != null ) {
				// Recursing here appends the supertype's jjst.d before this class's, before
				// className and the joiners below are replaced.
				translate( superType );
				supers.add( "'" + superType.getName() + "'" );
			}
		className = type.getName();
		statics = new StringJoiner( ",", "{", "}" );
		members = new StringJoiner( ",", "{", "}" );
		// Loads the class bytes by name; SKIP_DEBUG and SKIP_FRAMES keep line numbers, local names
		// and frames out of the visit calls.
		new ClassReader( className ).accept( this, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES );
		script.append( comment( "class " + className ) + "jjst.d('" + className + "'," + supers + "," + statics + ","
			+ members + ");\n" );
	}

	/**
	 * A one-character descriptor is a primitive, so an int or long field gets 'base':0 and a
	 * String field gets 'name':null.
	 */
	@Override
	public FieldVisitor visitField( int access, String name, String desc, String signature, Object value ) {
		( ( access & Opcodes.ACC_STATIC ) != 0 ? statics : members ).add( "'" + name + "':" + ( desc.length() == 1 ? 0
			: null ) );
		// Null tells ASM to skip the field's annotations and attributes.
		return null;
	}

	@Override
	public MethodVisitor visitMethod( int access, String name, String desc, String signature, String[] exceptions ) {
		// Abstract and native methods have no code, so they get no entry.
		if( ( access & ( Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE ) ) != 0 )
			return null;
		boolean isStatic = ( access & Opcodes.ACC_STATIC ) != 0;
		// The key is name plus descriptor, for example 'area(I)I':, which keeps overloads apart;
		// with comments enabled, a readable signature such as int area(int) comes first.
		String header = comment( Type.getReturnType( desc ).getClassName() + " " + name + "(" + Arrays.stream( Type
			.getArgumentTypes( desc ) ).map( Type::getClassName ).collect( Collectors.joining( ", " ) ) + ")" ) + "'"
			+ name + desc + "':";
		// The context adds the finished function to statics or members at visitEnd, which happens
		// before translate joins them.
		return new TransformationContext( this, className + "." + name + desc, new FunctionWriter( header ),
			isStatic ? statics : members );
	}

	@Override
	public String toString() {
		return script.toString();
	}
}
