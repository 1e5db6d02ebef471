/*
 * Translates one JVM instruction into JavaScript lines on the method's FunctionWriter, with array
 * s as the operand stack and array l as the locals. A long or double takes two stack words, its
 * value with a 0 pushed on top, so stack positions and local slots match the JVM's. Labels become
 * switch cases, and a jump sets p and continues the dispatch loop. Field and method instructions
 * go to member, and transform returns false for anything it cannot write, which its context turns
 * into an exception.
 */
package li.rudin.jjst.core.transformer.opcode.base;

import static li.rudin.jjst.core.scriptwriter.base.FunctionWriter.pop;
import static org.objectweb.asm.Opcodes.*;

import li.rudin.jjst.api.Native;
import li.rudin.jjst.core.scriptwriter.base.FunctionWriter;

import org.objectweb.asm.*;

/**
 * Translates an instruction. Types count in the order I J F D A B C S; long and double take two
 * words.
 */
public class OpcodeTransformer extends BasicOpcodeTransformer {
	/**
	 * Indexes 0 to 5 follow the arithmetic groups add, sub, mul, div, rem, neg; 6 to 11 are the
	 * shift and bitwise pairs; 12 to 17 are the if conditions eq, ne, lt, ge, gt, le.
	 */
	private static final String[] OPERATORS = "+ - * / % - << >> >>> & | ^ == != < >= > <=".split( " " );

	/**
	 * Only J and D, indexes 1 and 3, take two words.
	 */
	private static int size( int type ) {
		return type == 1 || type == 3 ? 2 : 1;
	}

	/**
	 * Sets the case number and restarts the dispatch switch at that label.
	 */
	private String jump( Object label ) {
		return "{p=" + context.getLabel( (Label) label ) + ";continue}";
	}

	/**
	 * The right operand is on top, so it is popped first into b, then the left into a unless left
	 * is 0; ISUB on [7,2] gives b=2, a=7 and pushes a-b|0.
	 */
	private void operate( int right, int left, String expression, int size ) {
		writer.write( "b=" + pop( right ) + ";" + ( left > 0 ? "a=" + pop( left ) + ";" : "" ) );
		writer.push( expression, size );
	}

	@Override
	public boolean transform() {
		int op = opcode;
		Object operand = code.getOperand();
		// reach runs for every instruction, so a type instruction also queues its class or records
		// its library; null means no script class.
		String type = context.reach( typeClass, code.getType() );
		// Constants index a table by op-1; for example ICONST_M1 (2) yields -1, and LCONST and
		// DCONST push two words. Stores pop a wide value as (s.pop(),s.pop()), whose result is the
		// second pop, below the 0.
		if( op >= GETSTATIC && op <= INVOKEDYNAMIC )
			return member();
		else if( op < 0 )
			writer.write( "case " + context.getLabel( (Label) operand ) + ":" );
		else if( op > NOP && op <= DCONST_1 )
			writer.push( "null,-1,0,1,2,3,4,5,0,1,0,1,2,0,1".split( "," )[op - 1], op == LCONST_0 || op == LCONST_1
				|| op >= DCONST_0 ? 2 : 1 );
		else if( op == BIPUSH || op == SIPUSH || op == LDC && operand instanceof Number )
			writer.push( "" + operand, operand instanceof Long || operand instanceof Double ? 2 : 1 );
		else if( op == LDC && operand instanceof String )
			writer.push( FunctionWriter.quote( (String) operand ), 1 );
		else if( op >= ILOAD && op <= ALOAD )
			writer.push( "l[" + operand + "]", size( op - ILOAD ) );
		else if( op >= ISTORE && op <= ASTORE )
			writer.write( "l[" + operand + "]=" + pop( size( op - ISTORE ) ) + ";" );
		else if( op >= IALOAD && op <= SALOAD )
			operate( 1, 1, "a[b]", size( op - IALOAD ) );
		else if( op >= IASTORE && op <= SASTORE )
			writer.write( "c=" + pop( size( op - IASTORE ) ) + ";b=s.pop();s.pop()[b]=c;" );
		else if( op == POP || op == POP2 )
			writer.write( "s.length-=" + ( op - POP + 1 ) + ";" );
		else if( op >= DUP && op <= DUP2_X2 ) {
			// DUP, DUP_X1 and DUP_X2 copy one word; the DUP2 forms copy two.
			int words = op < DUP2 ? 1 : 2;
			// The copy is inserted (op-DUP)%3 words deeper: DUP_X1 on [x,y] inserts y at -2,
			// giving [y,x,y]; DUP2_X2 inserts two words at -4.
			writer.write( "s.splice.apply(s,[-" + ( words + ( op - DUP ) % 3 ) + ",0].concat(s.slice(-" + words
				+ ")));" );
		} else if( op >= IADD && op <= LXOR ) {
			// Below ISHL, each operation has four opcodes in I J F D order, so LMUL (105) gives
			// index 1 and operator 2; from ISHL on, pairs run I J, so LUSHR (125) gives index 1
			// and operator 8.
			int index = op < ISHL ? ( op - IADD ) % 4 : ( op - ISHL ) % 2;
			int operator = op < ISHL ? ( op - IADD ) / 4 : ( op - ISHL ) / 2 + 6;
			// Negation has no left operand and is written as -0-b.
			String expression = ( operator == 5 ? "-0" : "a" ) + OPERATORS[operator] + "b";
			// Ints are truncated with |0, so IDIV 7/2 gives 3, and int multiply goes to jjst.m.
			// Long division truncates through jjst.t, long shifts use powers of two with the count
			// masked to 63, and long and, or, xor go to jjst.L with 0, 1, 2.
			if( index == 0 )
				expression = operator == 2 ? "jjst.m(a,b)" : expression + "|0";
			else if( index == 1 && operator == 3 )
				expression = "jjst.t(a/b)";
			else if( index == 1 && operator > 5 )
				expression = operator == 6 ? "a*Math.pow(2,b&63)" : operator < 9 ? "Math.floor(a/Math.pow(2,b&63))"
					: "jjst.L(a,b," + ( operator - 9 ) + ")";
			// A shift count is always one int word, and negation pops only b.
			operate( operator > 5 && operator < 9 ? 1 : size( index ), operator == 5 ? 0 : size( index ), expression,
				size( index ) );
		} else if( op == IINC ) {
			int[] increment = (int[]) operand;
			// The sum is truncated to 32 bits, so 2147483647+1 gives -2147483648.
			writer.write( "l[" + increment[0] + "]=l[" + increment[0] + "]+" + increment[1] + "|0;" );
		} else if( op >= I2L && op <= I2S ) {
			// From I2L to D2F, opcodes come in threes per source type I J F D, each listing the
			// other three types in order, so to is raised by one when it is not below from.
			int from = op < I2B ? ( op - I2L ) / 3 : 0, to = op < I2B ? ( op - I2L ) % 3 : 0;
			// For example, L2F (137) gives from 1, to 1, target F, one word; I2B turns 200 into
			// -56 through b<<24>>24.
			operate( size( from ), 0, "b,b,b,b|0,b,b,b|0,jjst.t(b),b,b|0,jjst.t(b),b,b<<24>>24,b&65535,b<<16>>16"
				.split( "," )[op - I2L], size( to + ( to >= from && op < I2B ? 1 : 0 ) ) );
		} else if( op >= LCMP && op <= DCMPG ) {
			// Only FCMPL and FCMPG compare one-word operands.
			int size = op == FCMPL || op == FCMPG ? 1 : 2;
			// If no comparison holds, an operand is NaN: the odd L forms give -1 and the even G
			// forms give 1.
			operate( size, size, "a>b?1:a<b?-1:a==b?0:" + ( op % 2 == 0 ? 1 : -1 ), 1 );
		} else if( op >= IFEQ && op <= GOTO || op >= IFNULL ) {
			// IFEQ to IFLE and IF_ICMPEQ to IF_ICMPLE give 0 to 5; IF_ACMPEQ and IF_ACMPNE wrap to
			// 0 and 1 through %6; IFNULL and IFNONNULL give 0 and 1.
			int index = op >= IFNULL ? op - IFNULL : op < IF_ICMPEQ ? op - IFEQ : ( op - IF_ICMPEQ ) % 6;
			String right = op >= IFNULL ? "null" : op < IF_ICMPEQ ? "0" : "s.pop()";
			// IF_ICMPLT to label 3 writes b=s.pop();if(s.pop()<b){p=3;continue}, while GOTO writes
			// only the jump.
			writer.write( ( op == GOTO ? "" : "b=" + right + ";if(s.pop()" + OPERATORS[12 + index] + "b)" ) + jump(
				operand ) );
		} else if( op == LOOKUPSWITCH ) {
			Object[] cases = (Object[]) operand;
			int[] keys = (int[]) cases[1];
			String lookup = "switch(s.pop()){";
			// Each key jumps to the label at the same index; any other value takes the default
			// jump.
			for( int i = 0; i < keys.length; i++ )
				lookup += "case " + keys[i] + ":" + jump( ( (Label[]) cases[2] )[i] );
			writer.write( lookup + "default:" + jump( cases[0] ) + "}" );
		} else if( op >= IRETURN && op <= RETURN )
			writer.write( "return " + ( op == RETURN ? "" : pop( size( op - IRETURN ) ) ) + ";" );
		else if( op == NEW && type != null )
			writer.push( typeClass.isAnnotationPresent( Native.class ) ? "0" : "new (" + type + ")()", 1 );
		else if( op == NEWARRAY || op == ANEWARRAY )
			operate( 1, 0, "jjst.a(b," + ( op == NEWARRAY ? 0 : null ) + ")", 1 );
		else if( op == ARRAYLENGTH )
			operate( 1, 0, "b.length", 1 );
		else if( op == INSTANCEOF && type != null )
			operate( 1, 0, "jjst.i(b," + type + ")", 1 );
		else
			return op == NOP || op == CHECKCAST;
		// Returns pop a sized value, and NEW pushes 0 for a native class, which its <init> call
		// overwrites. Array creation fills through jjst.a with 0 or null, and NOP and CHECKCAST
		// write nothing. Other opcodes, among them ATHROW and NEW of a JDK class, return false.
		return true;
	}

	/**
	 * Fields and calls. A call takes its receiver, as a, and arguments off the stack into c, and
	 * passes translated methods these words, natives the values.
	 */
	private boolean member() {
		// call starts as the literal "" so that concatenation builds a string even when the first
		// piece is a number.
		String name = code.getName(), desc = code.getDesc(), owner = context.reach( ownerClass, code.getOwner() ),
			call = "\"\"";
		boolean isNative = owner != null && ownerClass.isAnnotationPresent( Native.class );
		if( opcode <= PUTFIELD ) {
			int size = Type.getType( desc ).getSize();
			// PUTFIELD's object lies below the value, so the value is popped into a before the
			// object is popped.
			String field = ( opcode < GETFIELD ? owner : "s.pop()" ) + "['" + name + "']";
			if( opcode == GETSTATIC || opcode == GETFIELD )
				writer.push( field, size );
			else
				writer.write( "a=" + pop( size ) + ";" + field + "=a;" );
			// A JDK owner resolves to null, so its fields count as unsupported.
			return owner != null;
		}
		Type[] types = Type.getArgumentTypes( desc );
		String[] values = new String[types.length];
		// For instance calls the receiver is word 0; static and dynamic calls have no receiver.
		int words = opcode == INVOKESTATIC || opcode == INVOKEDYNAMIC ? 0 : 1;
		// For an instance (JI)V call, values become c[1] and c[3], four words in all.
		for( int i = 0; i < types.length; i++ ) {
			values[i] = "c[" + words + "]";
			words += types[i].getSize();
		}
		// Removes the receiver and arguments together, keeping the word layout, so a translated
		// callee's l lines up with the JVM slots. For Object's constructor this splice is the
		// whole translation.
		writer.write( "c=s.splice(-" + words + "," + words + ");a=c[0];" );
		// Natives get the values only, without the pad words; translated methods are applied with
		// a as this.
		String arguments = isNative ? "(" + String.join( ",", values ) + ")" : ".apply(a,c)";
		// INVOKESPECIAL goes through owner.prototype, which binds constructor and super calls to
		// the named class; virtual calls look up on the receiver a.
		String member = ( isNative ? "." + name : "['" + name + desc + "']" ) + arguments;
		if( unmodifiedOwner.equals( "java.lang.invoke.StringConcatFactory" ) ) {
			// \1 stands for an argument, \2 for a constant
			Object[] constants = (Object[]) code.getOperand();
			// constant starts at 1 because constants[0] is the recipe itself.
			int argument = 0, constant = 1;
			for( char c: ( (String) constants[0] ).toCharArray() ) {
				// Chars and booleans are numbers on this stack, so a recipe "\1a\1" with (int,
				// boolean) gives ""+c[0]+"a"+(c[1]?'true':'false').
				int sort = c == 1 ? types[argument].getSort() : 0;
				String value = c == 1 ? values[argument++] : FunctionWriter.quote( "" + ( c == 2 ? constants[constant++]
					: c ) );
				call += "+" + ( sort == Type.CHAR ? "String.fromCharCode(" + value + ")" : sort == Type.BOOLEAN ? "("
					+ value + "?'true':'false')" : value );
			}
		} else if( ( unmodifiedOwner + name ).equals( "java.lang.Object<init>" ) )
			return true;
		else if( owner == null )
			return false;
		else if( isNative && name.equals( "<init>" ) )
			// replaces new's stand-in
			call = "s[s.length-1]=new " + owner + arguments;
		else
			call = ( opcode == INVOKESTATIC ? owner : opcode == INVOKESPECIAL ? owner + ".prototype" : "a" ) + member;
		// A void call has size 0 and becomes a statement, such as the native <init> assignment;
		// wide results get their pad word.
		int size = Type.getReturnType( desc ).getSize();
		if( size > 0 )
			writer.push( call, size );
		else
			writer.write( call + ";" );
		return true;
	}
}
