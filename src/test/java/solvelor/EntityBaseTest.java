/*
 * Exercises entity behaviour through Resource objects: identity and URI form, the rule that only
 * the owner writes and any authenticated user reads, per-user property maps and their merged
 * views, validation and completion, and who may delete. Each test runs on the base class's
 * database with alice authenticated.
 */
package solvelor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class EntityBaseTest extends DatabaseTestBase {

	@Test
	public void identity() {
		Resource r = newEntity("r");
		// 36 is the length of a hyphenated UUID string; the URI joins the UUID with the object
		// id's store string.
		assertEquals(36, r.getUuid().length());
		assertEquals("solvelor:///" + r.getUuid() + "/" + r.getOid().getStoreString(), r.getURIString());
		assertEquals(r.getURIString(), r.getURI().toString());
		assertSame(alice, r.getOwner());
		assertEquals("Owner: " + alice + "\n", r.toString());
	}

	@Test
	public void onlyTheOwnerWritesAndAnyAuthenticatedUserReads() throws Exception {
		Resource r = newEntity("r");
		assertTrue(r.canRead());
		assertTrue(r.canWrite());
		r.checkWrite();
		// As bob, read access remains but write access is gone, since only the owner writes.
		ctx.setAuthenticatedUser(bob);
		assertTrue(r.canRead());
		r.checkRead();
		assertFalse(r.canWrite());
		try {
			r.checkWrite();
			fail();
		} catch(UserAccessException expected) {
		}
	}

	@Test
	public void nobodyAuthenticatedNeitherReadsNorWrites() {
		Resource r = newEntity("r");
		// A second context with no authenticated user, whose transaction is opened so that the
		// checks below run under it.
		DataContext anonymous = coordinator.getContext();
		anonymous.beginTransaction();
		try {
			assertFalse(r.canRead());
			assertFalse(r.canWrite());
			try {
				// With nobody authenticated, getOwner also fails, but with a SolvelorException
				// rather than a UserAccessException.
				r.getOwner();
				fail();
			} catch(SolvelorException expected) {
			}
			r.checkRead();
			fail();
		} catch(UserAccessException expected) {
		} finally {
			anonymous.commitTransaction();
		}
	}

	@Test
	public void propertiesAreKeptPerUserAndMerged() throws Exception {
		Resource r = newEntity("r");
		// alice sets k and c; bob then sets k and own, twice for own, so the later 3.5 replaces
		// 2.5.
		r.addProperty("k", "a");
		r.addProperty('c', 1);
		ctx.setAuthenticatedUser(bob);
		r.addProperty("k", "b");
		r.addProperty("own", 2.5);
		r.addProperty("own", 3.5);

		Map<String, Object[]> all = r.getProperties();
		// The merged view has keys k, c and own, so its size is 3; k holds both users' values in
		// no fixed order, hence the comparison as sets.
		assertEquals(3, all.size());
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), new HashSet<Object>(Arrays.asList(all.get("k"))));
		assertArrayEquals(new Object[] {1}, r.getProperty("c"));
		assertEquals(0, r.getProperty("none").length);
		// bob's own map holds k and own; the owner's map (alice's) holds k and c, so each has 2.
		assertEquals(2, r.getMyProperties().size());
		assertEquals(3.5, r.getMyProperty("own"));
		assertNull(r.getMyProperty("c"));
		assertEquals(2, r.getOwnerProperties().size());
		assertEquals(1, r.getOwnerProperty("c"));

		// Removing k as bob drops only bob's value, and alice's "a" remains.
		r.removeProperty("k");
		assertArrayEquals(new Object[] {"a"}, r.getProperty("k"));
		assertEquals("a", r.getOwnerProperty("k"));
	}

	@Test
	public void anUnconvertibleValueFailsAndLeavesTheOthers() {
		Resource r = newEntity("r");
		r.addProperty("k", "a");
		try {
			// A plain Object is not a storable property type, so the failure wraps
			// PropertyConversionException; afterwards the map still holds only k, and k can still
			// be replaced.
			r.addProperty("x", new Object());
			fail();
		} catch(SolvelorException e) {
			assertTrue(e.getCause() instanceof PropertyConversionException);
		}
		assertEquals(1, r.getMyProperties().size());
		r.addProperty("k", "b");
		assertEquals("b", r.getMyProperty("k"));
	}

	@Test
	public void completeClearsTheFlagOnlyWhenValid() throws Exception {
		Resource r = newEntity("r");
		assertTrue(r.validate().isValid());
		r.setIncomplete(true);
		assertTrue(r.isIncomplete());
		r.complete();
		assertFalse(r.isIncomplete());

		// An empty user name makes the owner invalid, so validation reports it under "Owner" and
		// complete leaves the incomplete flag set.
		User nameless = ctx.addUser("");
		ctx.setAuthenticatedUser(nameless);
		Resource invalid = nameless.addResource("public.plain-text", "r", new byte[0]);
		ValidationResult result = invalid.validate();
		assertFalse(result.isValid());
		assertSame(nameless, result.get("Owner"));
		invalid.setIncomplete(true);
		invalid.complete();
		assertTrue(invalid.isIncomplete());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void publicDeleteIsRefused() {
		// The inherited delete is refused; deletion goes through deleteObject.
		newEntity("r").delete();
	}

	@Test
	public void theOwnerDeletesWithEveryUsersProperties() throws Exception {
		Resource r = newEntity("r");
		r.addProperty("k", "a");
		ctx.setAuthenticatedUser(bob);
		r.addProperty("k", "b");
		ctx.setAuthenticatedUser(alice);
		// The owner's delete removes every user's property map for r, leaves alice authenticated,
		// and makes later reads of r fail.
		r.deleteObject();
		assertSame(alice, ctx.currentAuthenticatedUser());
		assertFalse(alice.getPropertiesAssociationMap().containsKey(r));
		assertFalse(bob.getPropertiesAssociationMap().containsKey(r));
		try {
			r.getUuid();
			fail();
		} catch(SolvelorException expected) {
		}
	}

	@Test
	public void othersCannotDelete() throws Exception {
		Resource r = newEntity("r");
		ctx.setAuthenticatedUser(bob);
		// deleteObject(false) by a non-owner raises nothing, while the no-argument form fails with
		// a write-permission message; either way r stays readable.
		r.deleteObject(false);
		try {
			r.deleteObject();
			fail();
		} catch(SolvelorException e) {
			assertTrue(e.getMessage().contains("Write permission was not granted"));
		}
		assertEquals(36, r.getUuid().length());
	}
}
