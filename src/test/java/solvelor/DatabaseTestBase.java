/*
 * Each test that extends this class gets a coordinator, a context and two users from the @Before
 * step, plus a helper that makes resources owned by alice.
 */
package solvelor;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens a new database for each test, with two users and alice authenticated.
 */
public abstract class DatabaseTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected DataStoreCoordinator coordinator;
	protected DataContext ctx;
	protected User alice;
	protected User bob;

	@Before
	public void openDatabase() throws Exception {
		// A new empty file for each test gives each test its own connection path.
		File connection = folder.newFile("test.connection");
		coordinator = new DataStoreCoordinator(connection.getPath());
		ctx = coordinator.getContext();
		alice = ctx.addUser("alice");
		bob = ctx.addUser("bob");
		ctx.setAuthenticatedUser(alice);
	}

	protected Resource newEntity(String name) {
		return alice.addResource("public.plain-text", name, new byte[] {1, 2, 3});
	}
}
