/*
 * Base class for per-opcode transformers: prepare stores the bytecode entry, its opcode, the
 * context and the context's writer, then resolves the entry's owner and type names to loaded
 * classes before a subclass's transform runs. When a resolved class carries a Native annotation
 * with a non-empty value, that value replaces the name in the entry, while the unmodified name is
 * kept here.
 */
package li.rudin.jjst.core.transformer.opcode.base;

import java.lang.reflect.Method;

import li.rudin.jjst.api.Native;
import li.rudin.jjst.core.converter.data.ByteCodeEntry;
import li.rudin.jjst.core.scriptwriter.base.FunctionWriter;
import li.rudin.jjst.core.transformer.method.context.TransformationContext;

import org.objectweb.asm.Type;

public abstract class BasicOpcodeTransformer {
	protected String unmodifiedOwner;
	protected String unmodifiedType;

	protected FunctionWriter writer;
	protected TransformationContext context;
	protected Class<?> ownerClass, typeClass;
	protected Method targetMethod;

	protected ByteCodeEntry code;

	protected Integer opcode;

	public abstract boolean transform() throws Exception;

	public void prepare( TransformationContext context, ByteCodeEntry code ) {
		this.code = code;
		opcode = code.getOpcode();
		this.context = context;
		writer = context.getWriter();
		try {
			unmodifiedOwner = code.getOwner();
			if( unmodifiedOwner != null ) {
				// A name Class.forName cannot load throws ClassNotFoundException, which the empty
				// catch swallows, so the Native rename and method lookup are skipped and
				// ownerClass is not assigned.
				ownerClass = Class.forName( unmodifiedOwner );
				Native nativeAnnotation = ownerClass.getAnnotation( Native.class );
				if( nativeAnnotation != null && !nativeAnnotation.value()
					.equals( "" ) )
					code.setOwner( nativeAnnotation.value()
					);

				if( code.getName() != null ) {
					// getMethods covers public methods, including inherited ones, and the first
					// whose name and descriptor both match wins; for void m(int) the descriptor is
					// "(I)V".
					for( Method method: ownerClass.getMethods() ) {
						String methodDescriptor = Type.getMethodDescriptor( method );
						if( method.getName().equals( code.getName() ) && methodDescriptor.equals( code.getDesc() ) ) {
							targetMethod = method;
							break;
						}
					}
				}
			}
		} catch( ClassNotFoundException e ) {
		}

		// A separate try keeps a failed owner lookup from skipping the type lookup, and the
		// reverse.
		try {
			unmodifiedType = code.getType();
			if( unmodifiedType != null ) {
				typeClass = Class.forName( unmodifiedType );
				Native nativeAnnotation = typeClass.getAnnotation( Native.class );
				if( nativeAnnotation != null && !nativeAnnotation.value()
					.equals( "" ) )
					code.setType( nativeAnnotation.value()
					);
			}
		} catch( ClassNotFoundException e ) {
		}
	}

}
