/*
 * Tests user handling on a context: adding, finding, listing and authenticating users, refusing a
 * taken name and a user of another database, and sharing users between contexts opened on one
 * connection file.
 */
package solvelor;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

public class DataContextTest extends DatabaseTestBase {

	@Test
	public void resourceOfAnAuthenticatedUserKeepsItsProperty() {
		Resource r = alice.addResource("public.plain-text", "notes", new byte[] {7});
		r.addProperty("color", "red");
		assertArrayEquals(new Object[] {"red"}, r.getProperties().get("color"));
		assertEquals("red", r.getMyProperty("color"));
	}

	@Test
	public void usersAreAddedFoundAndAuthenticated() throws Exception {
		assertSame(bob, ctx.getUser("bob"));
		assertNull(ctx.getUser("carol"));
		Iterator<User> users = ctx.getUsersIterator();
		// Expects alice before bob, the order in which the setup added them.
		assertSame(alice, users.next());
		assertSame(bob, users.next());
		assertFalse(users.hasNext());
		ctx.setAuthenticatedUser(bob);
		assertSame(bob, ctx.currentAuthenticatedUser());
	}

	@Test
	public void addingATakenUserNameFails() {
		try {
			ctx.addUser("alice");
			fail();
		} catch(SolvelorException e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
	}

	@Test(expected = SolvelorException.class)
	public void aMissingConnectionFileFails() {
		new DataStoreCoordinator(folder.getRoot().getPath() + "/missing.connection");
	}

	@Test(expected = UserAuthenticationException.class)
	public void aUserOfAnotherDatabaseIsRefused() throws Exception {
		// A second database in its own new file; its alice is a different object, so the identity
		// check in setAuthenticatedUser refuses the first database's alice.
		DataContext other = new DataStoreCoordinator(folder.newFile("other.connection").getPath()).getContext();
		other.addUser("alice");
		other.setAuthenticatedUser(alice);
	}

	@Test
	public void aContextOnTheSameFileSharesItsUsers() {
		// A new context opens a new session on the same connection, yet the lookup returns the
		// very same User object.
		assertSame(alice, coordinator.getContext().getUser("alice"));
	}
}
