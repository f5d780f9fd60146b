package solvelor;

import java.util.HashMap;
import java.util.Map;

/**
 * Named binary data attached to an entity, typed by a uniform type identifier (UTI).
 */
public class Resource extends EntityBase {

	/**
	 * Keys are lower case and keep their dot; lookups lower-case the extension first, so ".CSV"
	 * matches.
	 */
	private static final Map<String, String> UTIS = new HashMap<String, String>();
	static {
		UTIS.put(".txt", "public.plain-text");
		UTIS.put(".csv", "public.comma-separated-values-text");
		UTIS.put(".xml", "public.xml");
		UTIS.put(".html", "public.html");
		UTIS.put(".htm", "public.html");
		UTIS.put(".pdf", "com.adobe.pdf");
		UTIS.put(".png", "public.png");
		UTIS.put(".jpg", "public.jpeg");
		UTIS.put(".jpeg", "public.jpeg");
		UTIS.put(".tif", "public.tiff");
		UTIS.put(".tiff", "public.tiff");
	}

	private String uti;
	private byte[] data;
	private String name;

	/**
	 * A resource inserted with no name is named by its UUID.
	 */
	Resource(EntityBase parent, User owner, String uti, byte[] data, String name) {
		super(parent, owner);
		this.uti = uti;
		this.data = data;
		// A name is needed at construction, so an unnamed resource takes its UUID here.
		this.name = name != null ? name : uuid();
	}

	/**
	 * ext keeps its dot, e.g. ".csv"; null when the type is not known.
	 */
	public static String UTIForExtension(String ext) {
		// ext must not be null.
		return UTIS.get(ext.toLowerCase());
	}

	static Resource insertResource(EntityBase parent, User owner, String uti, byte[] data, String name) {
		Resource r = new Resource(parent, owner, uti, data, name);
		// The name must be free among the parent's resources; a taken name fails with a
		// SolvelorException.
		parent.addResource(r);
		return r;
	}

	public String getName() {
		fetch();
		return name;
	}

	public String getUti() {
		fetch();
		return uti;
	}

	public byte[] getData() {
		fetch();
		return data;
	}
}
