/**
 * A script variable, declared by a '7' line.
 */
public class Variable {
	public String name;
	public int value;
}
