package solvelor;

import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.Date;

/**
 * Persistent holder of one property value, kept in a property ooMap.
 */
class MapValueBase extends ooObj {

	private Object value;

	private MapValueBase(Object value) {
		this.value = value;
	}

	/**
	 * Returns a holder clustered near the map, or null when the value is of a type that a persistent
	 * field cannot hold.
	 */
	static MapValueBase mapValueForValue(Object value, ooMap near) {
		if(value instanceof Date) {
			// The Date is copied, so a later change to the caller's Date leaves the stored value
			// alone.
			value = new Date(((Date)value).getTime());
		} else if(!(value instanceof String || value instanceof Boolean || value instanceof Character
				|| value instanceof Byte || value instanceof Short || value instanceof Integer
				|| value instanceof Long || value instanceof Float || value instanceof Double)) {
			return null;
		}
		MapValueBase v = new MapValueBase(value);
		// Clustered with the map so that the value is stored near it.
		near.cluster(v);
		return v;
	}

	Object getObjectValue() {
		// The persistent field must be fetched before it is read.
		fetch();
		return value;
	}
}
