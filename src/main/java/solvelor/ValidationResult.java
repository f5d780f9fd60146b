package solvelor;

import java.util.HashMap;

/**
 * The failing fields of an entity, each under its name with the offending value.
 */
public class ValidationResult extends HashMap<String, Object> {

	/**
	 * Transient, so it is left out when the map is serialized.
	 */
	private final transient EntityBase entity;

	ValidationResult(EntityBase entity) {
		this.entity = entity;
	}

	public boolean isValid() {
		// Valid exactly when no field failed.
		return isEmpty();
	}
}
