package solvelor;

/**
 * A resource that refers to data at a URL. One inserted with no name is named by its URL.
 */
public class URLResource extends Resource {

	private String url;

	URLResource(EntityBase parent, User owner, String uti, String url, String name) {
		// The name is settled before super, so Resource does not fall back to a UUID. Data stays
		// null.
		super(parent, owner, uti, null, name != null ? name : url);
		this.url = url;
	}

	static URLResource insertURLResource(EntityBase parent, User owner, String uti, String url, String name) {
		URLResource r = new URLResource(parent, owner, uti, url, name);
		parent.addResource(r);
		return r;
	}

	public String getURL() {
		fetch();
		return url;
	}
}
