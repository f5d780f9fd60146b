package solvelor;

import com.objy.db.app.Session;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooHashMap;
import com.objy.db.util.ooMap;

import java.util.Map;

/**
 * A user of a database. Users have no owner; each keeps its own property map for every entity it
 * has set properties on.
 */
public class User extends EntityBase {

	private String username;
	/**
	 * Keyed by entity. Each value holds only this user's properties on that entity.
	 */
	private ooHashMap<EntityBase, ooMap> propertiesAssociationMap;

	User(ooObj scope, Session s, String username) {
		super(scope, s);
		this.username = username;
		this.propertiesAssociationMap = new ooHashMap<EntityBase, ooMap>();
		// Clustered with the user so that the map is stored near it.
		cluster(propertiesAssociationMap);
	}

	public String getUsername() {
		fetch(false);
		return username;
	}

	public boolean isValid() {
		// An empty or null name is invalid. A resource owned by such a user fails validation under
		// "Owner".
		return getUsername() != null && !getUsername().isEmpty();
	}

	Map<EntityBase, ooMap> getPropertiesAssociationMap() {
		fetch();
		return propertiesAssociationMap;
	}
}
