/*
 * Holds one instruction as plain data for an opcode transformer: the opcode, owner and type names,
 * member name, descriptor and operand; a label comes as opcode -1 with its Label as operand.
 */
package li.rudin.jjst.core.converter.data;

/**
 * An instruction, or a label with opcode -1.
 */
public class ByteCodeEntry {
	private Integer opcode;
	private String owner, type, name, desc;
	/**
	 * Operand is whatever the visit method passed, such as an int, an int pair, a constant, a
	 * Label, or an Object array for switches and bootstrap arguments.
	 */
	private Object operand;

	public ByteCodeEntry( Integer opcode, String owner, String type, String name, String desc, Object operand ) {
		this.opcode = opcode;
		this.owner = owner;
		this.type = type;
		this.name = name;
		this.desc = desc;
		this.operand = operand;
	}

	public Integer getOpcode() {
		return opcode;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner( String owner ) {
		this.owner = owner;
	}

	public String getType() {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public Object getOperand() {
		return operand;
	}
}
