package solnotra.zpe.core;

/**
 * A constant known to the compiler: its literal text and the symbol code of that literal, put in
 * place of the constant's name wherever it is read.
 */
public class CompilerConstant {
	String value;
	byte type;

	public CompilerConstant(String value, byte type) {
		this.value = value;
		this.type = type;
	}
}
