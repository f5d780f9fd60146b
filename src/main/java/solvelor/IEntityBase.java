/*
 * Declares the contract for a stored entity extending IooObj: validation, read and write
 * permission checks, keyed properties, owned resources, an owner, identity by UUID and URI, and
 * deletion.
 */
package solvelor;

import com.objy.db.iapp.IooObj;

import java.net.URI;
import java.util.Map;

public interface IEntityBase extends IooObj {
    public ValidationResult validate();

    /* Access Control */
    public boolean canRead();

    public boolean canWrite();

    /**
     * Declared to throw UserAccessException, whereas canWrite answers the same question as a
     * boolean; checkRead below pairs with canRead the same way.
     */
    public void checkWrite() throws UserAccessException;

    public void checkRead() throws UserAccessException;

    /* Properties */
    public Map<String, Object[]> getProperties();

    public Map<String, Object> getMyProperties();

    public void addProperty(String key, Object value);

    public void addProperty(char key, Object value);

    public void removeProperty(String key);

    public User getOwner();

    public boolean isIncomplete();

    public void complete();

    public java.lang.String[] getResourceNames();

    public Resource getResource(java.lang.String name);

    public Iterable<Resource> getResourcesIterable();

    public java.lang.String getUuid();

    /**
     * Resources can be added from a path, with or without a uti, or from in-memory bytes; these
     * overloads return the new Resource, addResource(Resource) returns nothing.
     */
    public Resource addResource(java.lang.String uti, java.lang.String path);

    public Resource addResource(java.lang.String path);

    public Resource addResource(java.lang.String uti, java.lang.String name,
            byte[] data);

    public void addResource(Resource resource);

    public void removeResource(Resource resource);

    public String toString();

    public void help();

    public URI getURI();

    public String getURIString();

    public Object[] getProperty(String key);

    public Object getMyProperty(String key);

    public void delete();

    public Map<String, Object> getOwnerProperties();

    public Object getOwnerProperty(String key);

    public Resource addURLResource(String uti, String url);

    public Resource addURLResource(String uti, String name, String url);

}
