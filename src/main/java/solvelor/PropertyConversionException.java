package solvelor;

/**
 * A property value is of a type that no persistent field can hold.
 */
public class PropertyConversionException extends RuntimeException {

	/**
	 * Reaches callers of addProperty as the cause of a SolvelorException.
	 */
	public PropertyConversionException() {
		super("Property value cannot be stored");
	}
}
