/*
 * Defines the base persistent entity of an object database. Each instance gets a random UUID, a
 * to-one owner link to a User, a to-many set of Resources, a name-keyed ooMap index of those
 * resources, and per-user property maps kept in each User's properties association map. Most
 * accessors run their work through transactionWrapped or writeTransactionWrapped. These begin a
 * transaction on the session's DataContext, commit on success, and abort on failure. Access checks
 * flow through markModified, which requires the current user to be the owner, and fetch, which
 * requires some authenticated user. getRelationshipIterable streams related object ids from a task
 * on the context's executor into a bounded queue read by a QueryIterator.
 */
package solvelor;

import com.google.common.base.Function;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.iapp.IooObj;
import com.objy.db.util.ooMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;

class EntityBase extends ooObj implements IEntityBase {

	/**
	 * Name under which the helper map container is registered inside this object's container.
	 * getMapContainer() looks it up, or creates and names it on first use.
	 */
	private static final String MAP_CONTAINER_NAME = "SolvelorEntityBaseMapContainer";

	static private final transient boolean precompile = false;
	private transient String javadocPath;

	/**
	 * Capacity of the per-iterator queue in getRelationshipIterable. The producer blocks on put
	 * once this many ids are waiting unread.
	 */
	private static final int RELATIONSHIP_ITERATOR_QUEUE_SIZE = 1000;
  
	/**
	 * Persistent relationship fields, described by the matching *_Relationship static methods
	 * below. They are always read through getters that call fetch() first.
	 */
	private ToOneRelationship owner;
	private ToManyRelationship writeGroups;
	private ToManyRelationship resources;
	private ToOneRelationship properties;

	/**
	 * Set once in every constructor from UUID.randomUUID(). getUuid reads it without the
	 * read-permission check.
	 */
	private String uuid;
	private ToOneRelationship resourcesMap;
	/**
	 * Starts false. setIncomplete changes it, and complete() clears it only when validate()
	 * passes.
	 */
	private boolean incomplete;

	protected EntityBase() {
		// Calls the superclass directly, bypassing this class's override. The override runs
		// checkWrite, which would fail here because no owner has been formed yet.
		super.markModified();
		this.uuid = UUID.randomUUID().toString();
	}

	protected EntityBase(Session s) {
		super.markModified();
		this.uuid = UUID.randomUUID().toString();
	}

	protected EntityBase(User owner) {
		this();
		// The owner is formed after this() has assigned the UUID. This link is what later lets
		// userCanWrite grant write access.
		this.getOwnerRelationship().form(owner);
	}

	protected EntityBase(ooObj scope,User owner) {
		this();
		// Clusters the new object with scope before the owner link is formed on it.
		scope.cluster(this);
		this.getOwnerRelationship().form(owner);
	}

  /**
   * Leaves the owner unformed, so userCanWrite denies every user for this object while it stays
   * that way.
   */
  protected EntityBase(ooObj scope,Session s) {
    super.markModified();
    this.uuid = UUID.randomUUID().toString();
    scope.cluster(this);
  }

  protected String uuid() {
    return this.uuid;
  }

	@Override
	public void markModified() {
		markModified(true);
	}

	/**
	 * The write check comes first, so a denied caller upgrades and marks nothing. The checked
	 * UserAccessException is wrapped in RuntimeException because markModified() declares no
	 * checked exception. After the check, the context is made read-write, the superclass marks the
	 * object, and markDirty records it with the thread's current context.
	 */
	protected void markModified(boolean doCheckWrite) {

		if(doCheckWrite) {
			try {
				checkWrite();
			} catch (UserAccessException e) {
				throw new RuntimeException(e);
			}
		}
		getContext().upgradeToReadWrite();
		super.markModified();
		markDirty();
	}

	@Override
	public void fetch() throws RuntimeException {
		fetch(true);
	}

	/**
	 * canRead only asks for some authenticated user. Every relationship getter calls fetch(), so
	 * each relationship access carries this check, while getUuid passes false to skip it.
	 */
	protected void fetch(boolean doCheckRead) throws RuntimeException {
		if(doCheckRead && !this.canRead()) {
			throw new RuntimeException("User doesn't have read permissions for object "+this.getUuid());
		} else {
			super.fetch();
		}
	}

	@Override
	public ValidationResult validate() {
		// Collects problems keyed by field name. "Owner" is recorded with a null value when no
		// owner is linked, or with the owner when that owner is not valid. "Uuid" is recorded when
		// the UUID is null or empty. Example: an object built with the (scope, Session)
		// constructor yields one entry, Owner -> null.
		return transactionWrapped(new Callable<ValidationResult>() {
			@Override
			public ValidationResult call() throws Exception {
				ValidationResult m = new ValidationResult(EntityBase.this);
				if(getOwnerRelationship().exists()) {
					if(!getOwner().isValid()) {
						m.put("Owner", getOwner());
					}
				} else {
					m.put("Owner", null);
				}
				if(getUuid() == null || getUuid().isEmpty()) {
					m.put("Uuid",getUuid());
				}
				return m;
			}
		});
	}

	protected <T> T transactionWrapped(Callable<T> block) {
		return transactionWrappedReturn(getSession(), block, false);
	}

	protected <T> T writeTransactionWrapped(Callable<T> block) {
		return transactionWrappedReturn(getSession(), block, true);
	}

	/**
	 * Runs block inside its own begin/commit on the session's context. On any exception the
	 * transaction is aborted. EntityValidationException is rethrown as is, and everything else,
	 * checked or unchecked, is wrapped in SolvelorException. With update true the context is
	 * upgraded to read-write before the block runs.
	 */
	static <T> T transactionWrappedReturn(Session s, Callable<T> block, boolean update) {
		DataContext ctx = DataContext.getContextForSession(s);
		ctx.beginTransaction();
		if(update) {
			ctx.upgradeToReadWrite();
		}
		try {
			T result = block.call();
			ctx.commitTransaction();
			return result;
		} catch(EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed. " + e.getMessage(), e);
		}
	}

  /**
   * The Runnable selects the Runnable overload of writeTransactionWrapped. An ObjyRuntimeException
   * from add is only logged at debug level, and the transaction still commits.
   */
  void addObjectToMap(final ooMap m,final String key,final EntityBase obj) {
    writeTransactionWrapped(new Runnable() {
      @Override
      public void run() {
        try {
	        m.add(obj, key);
        } catch(ObjyRuntimeException e) {
        	/*
        	 * Another thread may be adding the same key->obj mapping at the same time;
        	 * the failure is only logged and the insertion is not retried.
        	 */
          Solvelor.getLogger().debug("Adding object to map: " + e.getMessage());
        }
      }
    });
  }

  /**
   * The map's integrity flag is switched off before the add and is not switched back on, so it
   * stays off for every later add on that map.
   */
  void addObjectToMapWithoutIntegrity(final ooMap m,final String key,final EntityBase obj) {
    writeTransactionWrapped(new Runnable() {
      @Override
      public void run() {
        if(m.isIntegrityMaintained()) {
          m.setIntegrityMaintained(false);
        }
        m.add(obj, key);
      }
    });
  }

	/**
	 * Static form for callers that hold only a Session. It follows the same abort and wrap rules,
	 * but never upgrades to read-write.
	 */
	static void transactionWrapped(Session s, Runnable block) {
		DataContext ctx = DataContext.getContextForSession(s);
		ctx.beginTransaction();
		try {
			block.run();
			ctx.commitTransaction();
		} catch(EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed. " + e.getMessage(), e);
		}
	}

	protected void transactionWrapped(Runnable block) {
		transactionWrapped(block, false);
	}

	protected void writeTransactionWrapped(Runnable block) {
		transactionWrapped(block, true);
	}

	/**
	 * Instance form using this object's session. writeTransactionWrapped passes true, so the
	 * context is made read-write before the block runs.
	 */
	protected void transactionWrapped(Runnable block, boolean update) {
		DataContext ctx = DataContext.getContextForSession(getSession());
		ctx.beginTransaction();
		if(update) {
			ctx.upgradeToReadWrite();
		}
		try {
			block.run();
			ctx.commitTransaction();
		} catch(EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the relationship into a HashSet and returns an unmodifiable view of it. The result is
	 * a snapshot, so later changes to the relationship do not show in it. Members that are equal
	 * by equals/hashCode collapse to one.
	 */
	protected Set<? extends IEntityBase> setFromToManyRelationship(ToManyRelationship toMany) {
		Iterator<EntityBase> itr = toMany.iterator();
		HashSet<EntityBase> result = new HashSet<EntityBase>();
		while(itr.hasNext()) {
			result.add(itr.next());
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Same as above, but only members matching the predicate string pql, through the
	 * relationship's scan.
	 */
	protected Set<? extends EntityBase> setFromToManyRelationship(ToManyRelationship toMany, String pql) {
		Iterator<EntityBase> itr = toMany.scan(pql);
		HashSet<EntityBase> result = new HashSet<EntityBase>();
		while(itr.hasNext()) {
			result.add(itr.next());
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * isInstance keeps instances of subclasses of filterByClass as well as the class itself.
	 */
	protected Set<? extends EntityBase> setFromToManyRelationship(ToManyRelationship toMany, Class filterByClass) {
		Iterator<EntityBase> itr = toMany.iterator();
		HashSet<EntityBase> result = new HashSet<EntityBase>();
		while(itr.hasNext()) {
			EntityBase next = itr.next();
			if(filterByClass.isInstance(next)) {
				result.add(next);
			}
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * A TreeSet keeps one element for each group the comparator ranks as equal. Example: with a
	 * comparator on name, two resources both named "a" leave a single entry.
	 */
	protected <T extends EntityBase> SortedSet<T> sortedSetFromToManyRelationship(ToManyRelationship toMany, Comparator<? super T> comparator) {
		Iterator<T> itr = toMany.iterator();
		TreeSet<T> result = new TreeSet<T>(comparator);
		while(itr.hasNext()) {
			result.add(itr.next());
		}
		return Collections.unmodifiableSortedSet(result);
	}

	protected <T extends EntityBase> SortedSet<T> sortedSetFromToManyRelationship(ToManyRelationship toMany, Comparator<? super T> comparator, String pql) {
		Iterator<T> itr = toMany.scan(pql);
		TreeSet<T> result = new TreeSet<T>(comparator);
		while(itr.hasNext()) {
			result.add(itr.next());
		}
		return Collections.unmodifiableSortedSet(result);
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#canRead()
	 */
	@Override
	public boolean canRead() {
		// True whenever any user is authenticated on this context. Neither the owner nor the
		// writeGroups relationship is consulted.
		return this.transactionWrapped(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (getContext().currentAuthenticatedUser() != null);
			}
		});
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#canWrite()
	 */
	@Override
	public boolean canWrite() {
		return userCanWrite(this.getContext().currentAuthenticatedUser(), this);
	}

	/**
	 * Only the owner may write: the result is true only when u has the same UUID as o's owner, and
	 * a null u, or an o without an owner, is always denied.
	 */
	protected static boolean userCanWrite(User u, IEntityBase o) {
		if(u == null) {
			return false;
		}
		User owner = o.getOwner();
		// Users are compared by UUID, not by identity, so a different User instance for the same
		// account still passes.
		return owner != null && u.getUuid().equals(owner.getUuid());
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#checkWrite()
	 */
	@Override
	public void checkWrite() throws UserAccessException {
		// Throws the checked UserAccessException. markModified wraps it in RuntimeException.
		if(!canWrite()) {
			throw new UserAccessException();
		}
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#checkRead()
	 */
	@Override
	public void checkRead() throws UserAccessException {
		if(!canRead()) {
			throw new UserAccessException();
		}
	}

	@Override
  public Map<String,Object[]> getProperties() {
    // Turns each merged value set into an array whose order follows HashSet iteration and is
    // therefore unspecified. Example: if two users set "color" to "red" and "blue", the result
    // maps "color" to a two-element array. If both set "red", the array has one element.
    Map<String, Set<Object>> props = getPropertiesMap();
    Map<String,Object[]> result = new HashMap<String,Object[]>(props.size());
    for(Map.Entry<String, Set<Object>> e : props.entrySet()) {
      result.put(e.getKey(), e.getValue().toArray(new Object[e.getValue().size()]));
    }
    return result;
  }

  /**
   * Walks every User of the context. Each user's association map links an entity to that user's
   * ooMap of properties for it. Values for the same key from different users are merged into one
   * set per key.
   */
  Map<String, Set<Object>> getPropertiesMap() {
    return transactionWrapped(new Callable<Map<String, Set<Object>>>() {
      @Override
      public Map<String, Set<Object>> call() throws Exception {
        Map<String, Set<Object>> result = new HashMap<String, Set<Object>>();
        Iterator<User> userIterator = getContext().getUsersIterator();
        while(userIterator.hasNext()) {
          Map<EntityBase, ooMap> propsMap = userIterator.next().getPropertiesAssociationMap();
          if(propsMap.containsKey(EntityBase.this)) {
            Map<String, Object> cProps = mapFromooMap(propsMap.get(EntityBase.this));
            for(Map.Entry<String, Object> e : cProps.entrySet()) {
              if(!result.containsKey(e.getKey())) {
                result.put(e.getKey(), new HashSet<Object>());
              }
              result.get(e.getKey()).add(e.getValue());
            }
          }
        }
        return Collections.unmodifiableMap(result);
      }
    });
  }

  /**
   * Resolves the User from the given string through the context, then delegates to the User
   * overload.
   */
  protected Map<String, Object> getUserProperties(String user) {
    User u = getContext().getUser(user);
    return getUserProperties(u);
  }

  /**
   * Returns a new empty modifiable HashMap when the user holds no map for this entity, and
   * otherwise an unmodifiable copy built by mapFromooMap.
   */
  protected Map<String, Object> getUserProperties(final User user) {
    return transactionWrapped(new Callable<Map<String, Object>>() {
      @Override
      public Map<String, Object> call() throws Exception {
        Map<EntityBase, ooMap> propsMap = user.getPropertiesAssociationMap();
        if(propsMap.containsKey(EntityBase.this)) {
          return mapFromooMap(propsMap.get(EntityBase.this));
        } else {
          return new HashMap<String, Object>();
        }
      }
    });
  }

  @Override
  public Map<String, Object> getOwnerProperties() {
    return getUserProperties(getOwner());
  }

  /**
   * Each call to getOwnerProperties opens its own transaction and rebuilds the map, so one lookup
   * here can rebuild it up to three times.
   */
  @Override
  public Object getOwnerProperty(String key) {
    if(getOwnerProperties() == null)
      return null;
    else if(getOwnerProperties().containsKey(key)) {
      return getOwnerProperties().get(key);
    } else {
      return null;
    }
  }

  @Override
  public Map<String, Object> getMyProperties() {
    return getUserProperties(getContext().currentAuthenticatedUser());
  }

  /**
   * Keys are cast to String and values to MapValueBase, then unwrapped by getObjectValue. Any
   * other stored type raises ClassCastException. Hashtable rejects null values, so a wrapper whose
   * object value is null makes put throw NullPointerException.
   */
  protected Map<String, Object> mapFromooMap(ooMap map) {
    Map<String, Object> result = new Hashtable<String, Object>();
    Iterator mapItr = map.keys();
    while(mapItr.hasNext()) {
      String key = (String)mapItr.next();
      MapValueBase v = (MapValueBase)map.lookup(key);
      result.put(key, v.getObjectValue());
    }
    return Collections.unmodifiableMap(result);
  }

  @Override
  public void addProperty(final String key,final Object value) {
    this.writeTransactionWrapped(new Runnable() {
      @Override
      public void run() {
        writeProperty(key, value, getContext().currentAuthenticatedUser().getPropertiesAssociationMap());
      }
    });
  }

  @Override
  public void addProperty(char key, Object value) {
    this.addProperty(String.valueOf(key), value);
  }

	@Override
	public void removeProperty(final String key) {
    this.writeTransactionWrapped(new Runnable() {
      @Override
      public void run() {
        removePropertyFromDistributedPropertiesMap(key, getContext().currentAuthenticatedUser().getPropertiesAssociationMap());
      }
    });
	}

  /**
   * An entity with no map in this user's association map is left untouched.
   */
  protected void removePropertyFromDistributedPropertiesMap(String key, Map<EntityBase, ooMap> propertiesMap) {
    ooMap props;
    getContext().upgradeToReadWrite();
    if(propertiesMap.containsKey(this)) {
      props = propertiesMap.get(this);
      props.remove(key);
    }
  }

  /**
   * The per-entity ooMap is created on first write and clustered with the association map object,
   * which must therefore be persistent for the IooObj cast to hold. A null from mapValueForValue
   * means the value type cannot be stored. isMember chooses add for a new key and replace for an
   * existing one. Example: addProperty("size", 3) adds, and a later addProperty("size", 4)
   * replaces.
   */
  protected void writeProperty(String key, Object value, Map<EntityBase, ooMap> propertiesMap) {
    ooMap props;
    if(!propertiesMap.containsKey(this)) {
      props = new ooMap();
      ((IooObj)propertiesMap).cluster(props);
      propertiesMap.put(this, props);
    }
    props = propertiesMap.get(this);
    MapValueBase v = MapValueBase.mapValueForValue(value, props);
    if(v==null) throw new PropertyConversionException();
    if(!props.isMember(key))
      props.add(v, key);
    else
      props.replace(v, key);
  }

  /**
   * Same add-or-replace rule, but the ooMap sits behind a to-one relationship. It is created on
   * demand in the named map container, and the context is upgraded first because forming and
   * adding are writes.
   */
  protected void writeProperty(String key,Object value, ToOneRelationship map) {

    getContext().upgradeToReadWrite();

    ooMap props;
    if(!(map.exists())) {
      props = new ooMap();
      this.getMapContainer().cluster(props);
      map.form(props);
    } else {
      props = (ooMap)map.get();
    }

    MapValueBase v = MapValueBase.mapValueForValue(value, props);

    if(v==null) throw new PropertyConversionException();

    if(!props.isMember(key)) {
      props.add(v, key);
    }
    else {
      props.replace(v, key);
    }
  }

  /**
   * Writes all entries into one relationship-held map. The first value that cannot be converted
   * throws, after the keys handled earlier in the loop have already been written.
   */
  protected void writeProperties(Map<String, Object> properties, ToOneRelationship map) {

    getContext().upgradeToReadWrite();

    ooMap props;
    if(!(map.exists())) {
      props = new ooMap();
      this.getMapContainer().cluster(props);
      map.form(props);
    } else {
      props = (ooMap)map.get();
    }

    for(String key : properties.keySet()) {

      MapValueBase v = MapValueBase.mapValueForValue(properties.get(key), props);

      if(v==null) throw new PropertyConversionException();

      if(!props.isMember(key)) {
        props.add(v, key);
      }
      else {
        props.replace(v, key);
      }
    }
  }

  protected ooContObj getMapContainer() {
    return getMapContainer(MAP_CONTAINER_NAME);
  }

  /**
   * A failing lookup is taken to mean the container is missing. The catch then creates it,
   * clusters it into this object's container and names it, so the next lookup by the same name
   * finds it.
   */
  protected ooContObj getMapContainer(String name) {
    ooContObj c = getContainer();
    ooContObj mapContainer = null;
    try {
      mapContainer = (ooContObj)c.lookupObj(name);
    }
    catch(ObjyRuntimeException e) {
      getContext().upgradeToReadWrite();
      mapContainer = new ooContObj();
      c.cluster(mapContainer);
      c.nameObj(mapContainer, name);
    }
    return mapContainer;
  }

  protected void removePropertyFromMapRelationship(String key, ToOneRelationship map) {
    getContext().upgradeToReadWrite();
    if(map.exists()) {
      ((ooMap)(map.get())).remove(key);
    }
  }

  @Override
  public User getOwner() {
    // Returns null when no owner is linked. getOwnerRelationship runs fetch(), so without an
    // authenticated user the read check throws and the wrapper reports it as SolvelorException.
    return transactionWrapped(new Callable<User>() {
      @Override
      public User call() throws Exception {
        if(!getOwnerRelationship().exists())
          return null;
        else
          return (User)getOwnerRelationship().get();
      }
    });
  }

  /**
   * Describes the owner field as a one-to-one link to solvelor.User. The first string names the
   * field it describes.
   */
  private static OneToOne owner_Relationship()
  {
  	return new OneToOne("owner","solvelor.User",null,(byte)3,(byte)3,false, false,(byte)0);
	}

  private static OneToMany writeGroups_Relationship()
  {
  	// Describes writeGroups as a one-to-many link to solvelor.Group.
  	return new OneToMany("writeGroups","solvelor.Group",null,(byte)3,(byte)2,false, false,(byte)0);
	}

  private static OneToMany resources_Relationship()
  {
  	// Describes resources as a one-to-many link to solvelor.Resource.
  	return new OneToMany("resources","solvelor.Resource",null,(byte)3,(byte)2,false, false,(byte)0);
	}

  private static OneToOne properties_Relationship()
  {
  	// Describes properties as a one-to-one link to an ooMap.
  	return new OneToOne("properties","com.objy.db.util.ooMap",null,(byte)3,(byte)3,false, false,(byte)0);
	}

  private static OneToOne resourcesMap_Relationship()
  {
  	// Describes resourcesMap as a one-to-one link to an ooMap. It differs from
  	// properties_Relationship in one boolean argument.
  	return new OneToOne("resourcesMap","com.objy.db.util.ooMap",null,(byte)3,(byte)3,true, false,(byte)0);
	}

 /**
  * Each getter calls fetch() before returning the field, so persistent state is loaded and the
  * read check applied on every use.
  */
 private ToOneRelationship getOwnerRelationship() {
	 fetch();
	 return this.owner;
 }

 private ToManyRelationship getWriteGroups() {
	 fetch();
	 return this.writeGroups;
 }

 protected ToManyRelationship getResourcesRelationship() {
	 fetch();
	 return this.resources;
 }

 private ToOneRelationship getPropertiesRelationship() {
	 fetch();
	 return this.properties;
 }

 private ToOneRelationship getResourceMapRelationship() {
	 fetch();
	 return this.resourcesMap;
 }

 /**
  * Builds the name index lazily. If no map is linked yet, a new ooMap is created in the
  * "resourcesMap" container, each current resource is added under its name, and the link is
  * formed. The write wrapper is needed because this path can create and form objects.
  */
 ooMap getResourcesooMap() {
   return writeTransactionWrapped(new Callable<ooMap>() {
     @Override
     public ooMap call() throws Exception {
       if(!(getResourceMapRelationship().exists())) {
         ooMap m = new ooMap();
         getMapContainer("resourcesMap").cluster(m);
         for(Resource obj : getResourcesSet()) {
           m.add(obj, obj.getName());
         }
         getResourceMapRelationship().form(m);
         return m;
       } else {
         return(ooMap)(getResourceMapRelationship().get());
       }
     }
   });

 }

 /**
  * Keys are first copied into a set, so removing them does not disturb the iteration over the
  * map's own keys. The map is then refilled from the relationship. Nothing happens when no map
  * exists, since the next getResourcesooMap call builds it fresh.
  */
 protected void resetResourcesooMap() {
   writeTransactionWrapped(new Runnable() {
     @Override
     public void run() {
       if(getResourceMapRelationship().exists()) {
         ooMap m = getResourcesooMap();
         Iterator<String> i = m.keys();
         HashSet<String> keys = new HashSet<String>();
         while(i.hasNext()) {
           keys.add(i.next());
         }
         for(String key : keys) {
           m.remove(key);
         }
         for(Resource obj : getResourcesSet()) {
           m.add(obj, obj.getName());
         }
       }
     }
   });
 }

  /**
   * Returns null when no properties map is linked, and never creates one.
   */
  ooMap getPropertiesooMap()
  {
      return transactionWrapped(new Callable<ooMap>() {
        @Override
        public ooMap call() throws Exception {
          if(!getPropertiesRelationship().exists())
            return null;
          else
            return (ooMap)(getPropertiesRelationship().get());
        }
      });
  }

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#isIncomplete()
   */
  @Override
  public boolean isIncomplete() {
    // fetch() inside the transaction loads the persistent field before it is read, and applies the
    // read check.
    return transactionWrapped(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        fetch();
        return incomplete;
      }
    });
  }

  /**
   * markModified runs the owner write check, so only the owner can change the flag; anyone else
   * gets an SolvelorException.
   */
  void setIncomplete(final boolean v) {
    transactionWrapped(new Runnable() {
      @Override
      public void run() {
        markModified();
        incomplete = v;
      }
    });
  }

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#complete()
   */
  @Override
  public void complete() {
    // An object that fails validation stays incomplete, and no error is raised.
    transactionWrapped(new Runnable() {
      @Override
      public void run() {
        if(validate().isValid())
          setIncomplete(false);
      }
    });
  }

  String getKeyForMapName(ooObj object, String mapName) {
    throw new SolvelorException("Method not implemented for object '"+object.getClass()+"'");
  }

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#getResourceNames()
   */
  @Override
  public String[] getResourceNames() {
    // Sorts by natural String order. Example: names {"b.png", "a.txt"} come back as ["a.txt",
    // "b.png"].
    List<String> names = new ArrayList<String>(this.getResourceNamesSet());
    Collections.sort(names);
    return names.toArray(new String[0]);
  }

  Set<String> getResourceNamesSet()
  {
    // Names come from the ooMap index, not the relationship. The first call on an entity may
    // therefore create the index through the write-wrapped getResourcesooMap.
    return transactionWrapped(new Callable<Set<String>>() {
      @Override
      public Set<String> call() throws Exception {
        Set<String> names = new HashSet<String>();
        ooMap m = getResourcesooMap();
        Iterator mapItr = m.keys();
        while(mapItr.hasNext()) {
          String key = (String)mapItr.next();
          names.add(key);
        }
        return names;
      }
    });
  }

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#getResource(java.lang.String)
   */
  @Override
  public Resource getResource(final String name) {
    // Any exception from the lookup is swallowed, so a missing name and a failing lookup both
    // yield null. The addResource duplicate checks rely on that null.
    return transactionWrapped(new Callable<Resource>() {
      @Override
      public Resource call() throws Exception {
        ooMap m = getResourcesooMap();
        Resource r = null;
        try { r = (Resource)m.lookup(name); } catch(Exception e) {}
        return r;
      }
    });
  }

	/**
	 * Built from the relationship, not from the name index.
	 */
	Resource[] getResources() {
		return this.getResourcesSet().toArray(new Resource[0]);
	}

  protected Set<Resource> getResourcesSet()
  {
		return transactionWrapped(new Callable<Set<Resource>>() {
			@Override
			public Set<Resource> call() throws Exception {
				return (Set<Resource>)setFromToManyRelationship(getResourcesRelationship());
			}
		});
  }

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#getResourcesIterable()
	 */
	@Override
	public Iterable<Resource> getResourcesIterable() {
		// The name set is taken once when this method is called. During iteration each resource is
		// fetched by name through getResource, in its own transaction.
		return getResourcesIterable(getResourceNamesSet());
	}

	protected Iterable<Resource> getResourcesIterable(final Set<String> names) {
		return new Iterable<Resource>() {
			@Override
			public Iterator<Resource> iterator() {
				return new NamedAssociationIterator<Resource>(names.iterator(),
						new NamedAssociationGetter<Resource>() {
					@Override
					public Resource get(String name) {
						return getResource(name);
					}
				});
			}
		};
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#getUuid()
	 */
	@Override
	public String getUuid() {
		// fetch(false) skips the read check, so the UUID can be read without an authenticated
		// user.
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				fetch(false);
				return uuid;
			}
		});
	}

	private void setUuid(String value) {
		markModified(false);
		this.uuid = value;
	}

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#addResource(java.lang.String, java.lang.String)
   */
  @Override
  public Resource addResource(String uti,String path){
    return addResource(uti,new File(path));
  }

  @Override
  public Resource addResource(String path) {
    // The extension is taken from the last '.' with the dot included. Example: "report.pdf" passes
    // ".pdf" to Resource.UTIForExtension. A path with no dot, or an extension with no known UTI,
    // throws.
    String uti = null;
    int extIndex = path.lastIndexOf('.');
    if(extIndex != -1)
      uti = Resource.UTIForExtension(path.substring(extIndex));
    if(uti == null)
      throw new SolvelorException("File at "+path+" is not of a known UTI type. Please use addResource(uti,path).");
    return addResource(uti,new File(path));
  }

  private Resource addResource(String uti,File file) {
    // try-with-resources closes the stream on every path. The size limit exists because the byte
    // array length and numBytes are ints.
    try (InputStream inStream = new BufferedInputStream(new FileInputStream(file))) {
      if(file.length()>Integer.MAX_VALUE)
        throw new SolvelorException("Unable to store file resources larger than "+Integer.MAX_VALUE+" bytes.");
      return addResource(uti,inStream,(int)file.length(),file.getName());
    } catch (IOException e) {
      throw new SolvelorException("Unable to read resource at "+file.getAbsolutePath(),e);
    }
  }

  protected Resource addResource(String uti,InputStream inStream,int numBytes,String name)
  {
    try {
      // A single read must return exactly numBytes. A short read, or -1 from an empty stream when
      // numBytes is positive, throws. With numBytes 0, read returns 0 and the check passes.
      byte[] bytes = new byte[numBytes];
      int nBytes = inStream.read(bytes);
      if(nBytes != numBytes)
        throw new SolvelorException("Unable to read resource data");
      return addResource(uti, name, bytes);
    } catch (IOException e) {
      throw new SolvelorException("Unable to read resource data",e);
    }
  }

	Resource addResource(final String uti, final byte[] data) {
		// An offline context refuses the insert with OfflineInsertException. The name is passed as
		// null.
		if(!getContext().isOnline()) {
			throw new OfflineInsertException();
		} else {
			return writeTransactionWrapped(new Callable<Resource>() {
				@Override
				public Resource call() throws Exception {
					return Resource.insertResource(EntityBase.this,
						getContext().currentAuthenticatedUser(),
						uti, data, null);
				}
			});
		}
	}

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#addResource(java.lang.String, java.lang.String, byte[])
   */
  @Override
  public Resource addResource(final String uti,final String name, final byte[] data) {
    // The duplicate check runs in its own read transaction before the write transaction for the
    // insert begins.
    if(getResource(name) != null)
      throw new SolvelorException("Resource with the specified name already exists!");
    return writeTransactionWrapped(new Callable<Resource>() {
      @Override
      public Resource call() throws Exception {
        return Resource.insertResource(EntityBase.this,
                getContext().currentAuthenticatedUser(),
                uti, data, name);
      }
    });
  }

  /* (non-Javadoc)
   * @see solvelor.IEntityBase#addURLResource(java.lang.String, java.lang.String)
   */
  @Override
  public Resource addURLResource(final String uti, final String url) {
  	return addURLResource(uti, null, url);
  }

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#addURLResource(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Resource addURLResource(final String uti, final String name, final String url) {
		// A null name skips the duplicate check.
		if(name != null && getResource(name) != null)
      throw new SolvelorException("Resource with the specified name already exists!");
		return writeTransactionWrapped(new Callable<Resource>() {
			@Override
			public Resource call() throws Exception {
				return URLResource.insertURLResource(EntityBase.this,
						getContext().currentAuthenticatedUser(), uti, url, name);
			}
		});
	}

  @Override
  public void addResource(final Resource r) {
    // includes() keeps the relationship from gaining the same resource twice.
    transactionWrapped(new Runnable() {
      @Override
      public void run() {
        //we only want one Resource per name(Key)
        //so we check if we already have this object
        //then do nothing
        if(getResourcesRelationship().includes(r)) {
          return;
        }
        getResourcesRelationship().add(r);
      }
    });
    // getResourcesooMap is evaluated after the block above. If the index did not exist yet, it is
    // built from a relationship that already contains r, so this add may hit an existing key, and
    // addObjectToMap only logs that failure.
    addObjectToMap(getResourcesooMap(),r.getName(),r);
  }

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#removeResource(solvelor.Resource)
	 */
	@Override
	public void removeResource(final Resource r) {
		writeTransactionWrapped(new Runnable() {
			@Override
			public void run() {
				// A null resource is ignored. Otherwise it is removed from both the relationship
				// and the name index.
				if(r != null) {
					getResourcesRelationship().remove(r);
					ooMap m = getResourcesooMap();
					m.remove(r.getName());
				}
			}
		});
	}

	@Override
	public String toString() {
		// Calls getOwner, so it opens a transaction and needs an authenticated user.
		return "Owner: "+this.getOwner()+"\n";
	}

	@Override
	public void help() {
		ApiHelpLoader.BrowseClassJavaDoc(this.getClass());
	}

	/**
	 * Uses the thread's current context rather than the context of this object's session.
	 */
	void markDirty() {
		DataContext.currentContextForThread().markDirty(this);
	}

	@Override
	public URI getURI() {
		return transactionWrapped(new Callable<URI>() {
			@Override
			public URI call() throws Exception {
				try {
					return new URI("solvelor:///"+EntityBase.this.getUuid()+"/"+EntityBase.this.getOid().getStoreString());
				} catch (URISyntaxException e) {
					throw new SolvelorException("Unable to generate URI for instance.",e);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see solvelor.IEntityBase#getURIString()
	 */
	@Override
	public String getURIString() {
		return getURI().toString();
	}

	@Override
	public Object[] getProperty(String key) {
		return getPropertySet(key).toArray();
	}

	Set<Object> getPropertySet(String key) {
		if(getPropertiesMap().get(key) == null) {
			return new HashSet<Object>();
		} else {
			return getPropertiesMap().get(key);
		}
	}

	@Override
	public Object getMyProperty(String key) {
		if(getMyProperties() == null)
			return null;
		else if(getMyProperties().containsKey(key)) {
			return getMyProperties().get(key);
		} else {
			return null;
		}
	}

	@Override
	public void delete() {
		// Public deletion always throws. Subclasses remove objects through deleteObject.
		throw new UnsupportedOperationException("Deletion has been disallowed for this object");
	}

	protected void deleteObject() {
		deleteObject(true);
	}

	/**
	 * Only a writer (the owner) proceeds. Each user is authenticated in turn so that user's
	 * property map for this entity can be unlinked and deleted. A user who cannot be authenticated
	 * is logged and skipped, and that user's map stays. The original user is then restored; if
	 * that fails, the transaction aborts. Only after that is the object itself deleted. With
	 * throwException false, a denied caller returns silently.
	 */
	protected void deleteObject(boolean throwException) {
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				if(EntityBase.this.canWrite()) {

					User current = getContext().currentAuthenticatedUser();

					Iterator<User> userItr = getContext().getUsersIterator();

					while(userItr.hasNext())
					{
						User tmpUser = userItr.next();
						try {
							getContext().setAuthenticatedUser(tmpUser);
						} catch (UserAuthenticationException e) {
							Solvelor.getLogger().error("Cannot connect to user database for User '"+tmpUser.getUsername()+"'");
							continue;
						}
						Map<EntityBase, ooMap> propertiesMap = getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
						if(propertiesMap.containsKey(EntityBase.this)) {
							ooMap m = propertiesMap.get(EntityBase.this);
							propertiesMap.remove(EntityBase.this);
							m.delete();
						}
					}
					try {
						getContext().setAuthenticatedUser(current);
					} catch (UserAuthenticationException e) {
						throw new SolvelorException("Cannot restore User '"+current.getUsername()+"'", e);
					}

					EntityBase.super.delete();
				} else {
					if(throwException) {
						throw new SolvelorException("Write permission was not granted. By default, only the owner of an object can delete it");
					}
				}
			}
		});
	}

  protected DataContext getContext() {
    return DataContext.getContextForSession(getSession());
  }

  /**
   * Begins and commits its own transaction, and commits even on an exception, returning whatever
   * maps were collected before the failure.
   */
  protected Set<ooMap> getDistributedPropertiesMaps() {
    Set<ooMap> result = new HashSet<ooMap>();
      getContext().beginTransaction();
      try {
        Iterator<User> userIterator = getContext().getUsersIterator();
        while(userIterator.hasNext()) {
          Map<EntityBase, ooMap> propsMap = userIterator.next().getPropertiesAssociationMap();
          if(propsMap.containsKey(this)) {
            result.add(propsMap.get(this));
          }
        }
        getContext().commitTransaction();
      } catch(Exception e) {
        getContext().commitTransaction();
      }
    return result;
  }

	/**
	 * Hands the visitor every user's property map for this entity and every resource in the
	 * relationship.
	 */
	protected void accept(SolvelorVisitor v,boolean followAllLinks)
	{
		for(ooMap m : getDistributedPropertiesMaps()) {
			v.push(m);
		}
		for(Resource r : getResources()) {
			v.push(r);
		}
	}

  /**
   * Fixed values here: root location "/" and serialized type "group".
   */
  public String getSerializedLocation() {
    return "/";
  }

  protected String getSerializedType() {
    return "group";
  }

  /**
   * The dataset holds the URI and the UUID. The merged per-user property arrays go into an
   * attribute named "properties".
   */
  public SerializedObject tohdf5() {
    SerializedObject s = new SerializedObject(this);

    Map<String,Object> data = new HashMap<String,Object>();

    data.put("uri", this.getURIString());
		data.put("uuid",this.getUuid());

    s.addToObjectDataset(data);

    s.addAttribute(getProperties(), "properties");

    return s;
  }

  public String getSerializedName() {
    // Drops the "class solvelor." prefix, so an instance of solvelor.Foo with UUID u is named
    // "Foo_u".
    return this.getClass().toString().substring("class solvelor.".length())+"_"+this.getUuid();
  }

	void accept(SolvelorVisitor v)
	{
		accept(v,false);
	}

	void debug(String s) {
		Solvelor.getLogger().debug(s);
	}

	/**
	 * Carries the producer's own DataContext and the source URI into the function f, so f resolves
	 * the source in the worker thread's context.
	 */
	public class RelationshipIterableContext {
		private DataContext context;
		private URI uri;
		public DataContext getContext() {
			return context;
		}
		public URI getURI() {
			return uri;
		}
		public RelationshipIterableContext(DataContext context,URI uri) {
			this.context = context;
			this.uri = uri;
		}
	}

	<T extends EntityBase> Iterable<T> getRelationshipIterable(final URI srcURI,
		final Function<RelationshipIterableContext,
		Iterable<Object>
		> f) {
		// The coordinator is captured when the iterable is created. Each iterator() call opens a
		// fresh DataContext from it on the worker thread.
		final IAuthenticatedDataStoreCoordinator dsc = getContext().getAuthenticatedDataStoreCoordinator();

		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				// A new queue for each iterator. put blocks when the queue is full, which slows
				// the producer down to the consumer's pace.
				final BlockingQueue<ooId>  queue = new LinkedBlockingDeque<ooId>(RELATIONSHIP_ITERATOR_QUEUE_SIZE);

				// Producer task
				Runnable r = new Runnable() {

					@Override
					public void run() {
						DataContext ctx = dsc.getContext();
						try {
							ctx.beginTransaction();
							try {
								for(Object o:f.apply(new RelationshipIterableContext(ctx, srcURI))){
									// A close request on the producer's context stops production
									// early.
									if(ctx.getCloseRequested()) break;
									// Only the object's ooId goes on the queue, so the consumer
									// receives ids, not objects of the producer's context.
									ooId oid = ((IooObj)o).getOid();
									queue.put(oid);
									// Wake any consumers waiting on the queue
									synchronized(queue) {
										queue.notifyAll();
									}
								}
								// Wake waiting consumers once more at the end of iteration so they can finish
								synchronized(queue) {
									queue.notifyAll();
								}
							} catch(ObjyRuntimeException e) {
								// The ObjyRuntimeException is handed to
								// DataContext.convertExceptionVector.
								DataContext.convertExceptionVector(e);
							} catch (InterruptedException e) {
								// Interrupted while waiting for room in the queue; stop producing
							} catch(Exception e) {
								throw new SolvelorException("Error iterating relationship",e);
							} finally {
								// Commits on every path. The outer finally then closes the
								// worker's context even if the commit throws.
								ctx.commitTransaction();
							}
						} finally {
							ctx.close();
						}
					}
				};
				// The producer task is submitted to the executor, and its Future goes to
				// QueryIterator together with the queue and this object's context.
				return new QueryIterator<T>(EntityBase.this.getContext(), queue, getExecutorService().submit(r));
			}
		};
	}

	/**
	 * The executor comes from this object's context, so producers of all iterators on that context
	 * share it.
	 */
	ExecutorService getExecutorService() {
		return getContext().getExecutorService();
	}
}
