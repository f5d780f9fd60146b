package solvelor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity as an HDF5 writer takes it: where and under which name and type it goes, its dataset
 * and its attributes.
 */
public class SerializedObject {

	private final String location;
	private final String name;
	private final String type;
	/**
	 * A LinkedHashMap keeps dataset entries in insertion order. Attributes have no order.
	 */
	private final Map<String, Object> objectDataset = new LinkedHashMap<String, Object>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	SerializedObject(EntityBase entity) {
		this.location = entity.getSerializedLocation();
		this.name = entity.getSerializedName();
		this.type = entity.getSerializedType();
	}

	public void addToObjectDataset(Map<String, Object> data) {
		// A key that is already present takes the new value.
		objectDataset.putAll(data);
	}

	/**
	 * The value comes first and the name second. A name used again replaces the earlier value.
	 */
	public void addAttribute(Object value, String name) {
		attributes.put(name, value);
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * The live map is returned, so later changes show in it.
	 */
	public Map<String, Object> getObjectDataset() {
		return objectDataset;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
