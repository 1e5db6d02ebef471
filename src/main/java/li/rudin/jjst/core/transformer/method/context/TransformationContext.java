/*
 * Receives one method's instructions from ASM and turns each one into a ByteCodeEntry for a fresh
 * OpcodeTransformer, which writes into the shared FunctionWriter. Owner and type names get dots
 * instead of slashes first. If a transformer reports false, the whole translation stops with
 * UnsupportedOperationException, naming the method and the opcode. visitEnd adds the finished
 * function text to the joiner it was given.
 */
package li.rudin.jjst.core.transformer.method.context;

import java.util.StringJoiner;
import java.util.stream.IntStream;

import li.rudin.jjst.core.converter.data.ByteCodeEntry;
import li.rudin.jjst.core.scriptwriter.base.FunctionWriter;
import li.rudin.jjst.core.transformer.Transformer;
import li.rudin.jjst.core.transformer.opcode.base.OpcodeTransformer;

import org.objectweb.asm.*;

/**
 * Hands each instruction of a method to a fresh transformer, then the function to target.
 */
public class TransformationContext extends MethodVisitor {
	private final Transformer transformer;
	private final String method;
	private final FunctionWriter writer;
	private final StringJoiner target;
	/**
	 * Number of labels numbered so far in this method.
	 */
	private int labels;

	public TransformationContext( Transformer transformer, String method, FunctionWriter writer, StringJoiner target ) {
		super( Opcodes.ASM9 );
		this.transformer = transformer;
		this.method = method;
		this.writer = writer;
		this.target = target;
	}

	public FunctionWriter getWriter() {
		return writer;
	}

	/**
	 * Numbers labels from 1 in first-seen order and stores the number in ASM's Label.info, so a
	 * forward jump and the label itself get the same case; 0 stays the function's entry case.
	 */
	public int getLabel( Label label ) {
		if( label.info == null )
			label.info = ++labels;
		return (Integer) label.info;
	}

	/**
	 * Lets opcode transformers queue the classes they reference and get their script names.
	 */
	public String reach( Class<?> type, String name ) {
		return transformer.reach( type, name );
	}

	private void run( int opcode, Object operand ) {
		run( opcode, null, null, null, null, operand );
	}

	private void run( int opcode, String owner, String type, String name, String desc, Object operand ) {
		// A new transformer for each instruction, so state passes between instructions only
		// through the writer and the label numbers.
		OpcodeTransformer opcodeTransformer = new OpcodeTransformer();
		opcodeTransformer.prepare( this, new ByteCodeEntry( opcode, owner == null ? null : owner.replace( '/', '.' ),
			type, name, desc, operand ) );
		// For example, NEW of a JDK class in a constructor gives "a.B.<init>()V: opcode 187 is not
		// supported".
		if( !opcodeTransformer.transform() )
			throw new UnsupportedOperationException( method + ": opcode " + opcode + " is not supported" );
	}

	@Override
	public void visitInsn( int opcode ) {
		run( opcode, null );
	}

	@Override
	public void visitIntInsn( int opcode, int operand ) {
		run( opcode, operand );
	}

	@Override
	public void visitVarInsn( int opcode, int var ) {
		run( opcode, var );
	}

	@Override
	public void visitIincInsn( int var, int increment ) {
		// The operand is {slot, increment}.
		run( Opcodes.IINC, new int[] { var, increment } );
	}

	@Override
	public void visitLdcInsn( Object value ) {
		run( Opcodes.LDC, value );
	}

	@Override
	public void visitTypeInsn( int opcode, String type ) {
		// Type names also get dots here; the owner stays null.
		run( opcode, null, type.replace( '/', '.' ), null, null, null );
	}

	@Override
	public void visitMultiANewArrayInsn( String desc, int dimensions ) {
		// Only the opcode is passed on; the opcode transformer has no branch for it, so it ends as
		// unsupported.
		run( Opcodes.MULTIANEWARRAY, null );
	}

	@Override
	public void visitFieldInsn( int opcode, String owner, String name, String desc ) {
		run( opcode, owner, null, name, desc, null );
	}

	@Override
	public void visitMethodInsn( int opcode, String owner, String name, String desc, boolean isInterface ) {
		run( opcode, owner, null, name, desc, null );
	}

	@Override
	public void visitInvokeDynamicInsn( String name, String desc, Handle bootstrap, Object... arguments ) {
		// The bootstrap method's owner is passed as owner and its arguments as operand; this is
		// how string concatenation recipes reach member.
		run( Opcodes.INVOKEDYNAMIC, bootstrap.getOwner(), null, name, desc, arguments );
	}

	@Override
	public void visitJumpInsn( int opcode, Label label ) {
		run( opcode, label );
	}

	@Override
	public void visitLabel( Label label ) {
		// Labels are passed as opcode -1 and become case lines.
		run( -1, label );
	}

	@Override
	public void visitTableSwitchInsn( int min, int max, Label dflt, Label... labels ) {
		// For example, min 2 and max 4 give keys 2, 3, 4, paired with the labels in order.
		visitLookupSwitchInsn( dflt, IntStream.rangeClosed( min, max ).toArray(), labels );
	}

	@Override
	public void visitLookupSwitchInsn( Label dflt, int[] keys, Label[] labels ) {
		// The operand is {default, keys, labels}.
		run( Opcodes.LOOKUPSWITCH, new Object[] { dflt, keys, labels } );
	}

	@Override
	public void visitEnd() {
		// The function is complete only now; Transformer reads one class at a time, so target is
		// still the current class's joiner.
		target.add( writer.toString() );
	}
}
