/*
 * Tests that DatabaseManager creates and deletes a local database, given either a name and folder
 * or a connection file path. Each case checks the files left on disk and that a
 * DataStoreCoordinator opened on the new connection can add a user. Other tests check that
 * runCommand finishes a process that writes heavily to both output streams, and how connection
 * paths are made canonical.
 */
package solvelor.database;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvelor.DataStoreCoordinator;

/**
 * Runs the admin tools that stubs/install.sh puts in place.
 */
public class DatabaseManagerTest {

	/**
	 * Each test gets a fresh root folder, removed afterwards, so databases never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void assertCreated(File connection, File fdb) throws Exception {
		assertTrue(connection.isFile());
		// A line naming solvelor.User shows the schema was loaded into the new federation.
		assertTrue(Files.readAllLines(fdb.toPath()).contains("solvelor.User"));
		assertNotNull(new DataStoreCoordinator(connection.getPath()).getContext().addUser("alice"));
	}

	@Test
	public void createAndDeleteByNameAndFolder() throws Exception {
		// Neither folder exists yet, so creation has to make them.
		String dir = folder.getRoot().getPath() + "/new/db";
		DatabaseManager.createLocalDatabase("lab", dir, "localhost");
		assertCreated(new File(dir, "lab.connection"), new File(dir, "lab.fdb"));
		DatabaseManager.deleteLocalDatabase("lab", dir);
		// Deletion must remove every file but keep the folder, which is why list() is not null.
		assertEquals(0, new File(dir).list().length);
		DatabaseManager.createLocalDatabase("lab.v2", dir, "localhost");
		// A dotted name is used whole for the connection file, while the .fdb takes the part
		// before the dot.
		assertCreated(new File(dir, "lab.v2"), new File(dir, "lab.fdb"));
		DatabaseManager.deleteLocalDatabase("lab.v2", dir);
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void createAndDeleteByConnectionFile() throws Exception {
		// The dot in the folder name must not be mistaken for the file's extension.
		File connection = new File(folder.getRoot(), "v1.0/lab.conn");
		DatabaseManager.createLocalDatabase(connection.getPath(), "localhost");
		assertCreated(connection, new File(folder.getRoot(), "v1.0/lab.fdb"));
		DatabaseManager.deleteLocalDatabase(connection.getPath());
		assertEquals(0, connection.getParentFile().list().length);
	}

	@Test(timeout = 20000)
	public void toolOutputLargerThanThePipeDoesNotHang() {
		File done = new File(folder.getRoot(), "done");
		// Each stream gets 200000 bytes, more than a pipe usually buffers, so touch runs only if
		// both streams are drained.
		DatabaseManager.runCommand(new String[] {"sh", "-c",
				"head -c 200000 /dev/zero; head -c 200000 /dev/zero >&2; touch " + done.getPath()});
		assertTrue(done.isFile());
	}

	@Test
	public void canonicalConnectionPath() {
		// "x/../lab.connection" resolves against user.dir and loses the "x/..".
		assertEquals(new File(System.getProperty("user.dir"), "lab.connection").getPath(),
				DatabaseManager.getCanonicalConnectionPath("x/../lab.connection"));
		// A path with a host prefix comes back unchanged.
		assertEquals("host::/data/lab.connection", DatabaseManager.getCanonicalConnectionPath("host::/data/lab.connection"));
	}
}
