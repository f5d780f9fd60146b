/*
 * Tests how resources are created and found: file resources typed by their extension or by a given
 * UTI, named child resources with sorted names, rejection of a duplicate name, removal and
 * reattachment, URL resources named by their URL, and unnamed binary resources that need an open
 * session.
 */
package solvelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourceTest extends DatabaseTestBase {

	/**
	 * Writes the bytes into a new file in the test's temporary folder and returns that file.
	 */
	private File file(String name, byte[] data) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void aFileResourceTakesItsTypeFromTheExtension() throws Exception {
		byte[] data = "t,v\n0,1\n".getBytes("UTF-8");
		// ".CSV" is lowercased before the lookup in the UTI table, so it maps to the CSV type,
		// while the resource keeps the file name exactly as given.
		Resource r = alice.addResource(file("trace.CSV", data).getPath());
		assertEquals("public.comma-separated-values-text", r.getUti());
		assertEquals("trace.CSV", r.getName());
		assertArrayEquals(data, r.getData());
		assertSame(r, alice.getResource("trace.CSV"));
		// An extension missing from the table, or no extension at all, fails with a message that
		// points to the form taking an explicit UTI.
		for(String name : new String[] {"data.qqq", "README"}) {
			try {
				alice.addResource(file(name, data).getPath());
				fail(name);
			} catch(SolvelorException e) {
				assertTrue(e.getMessage().contains("addResource(uti,path)"));
			}
		}
	}

	@Test
	public void aFileResourceOfAGivenType() throws Exception {
		byte[] data = {0, -1, 42};
		// Given an explicit UTI, the unknown extension is not looked up.
		Resource r = alice.addResource("public.data", file("blob.qqq", data).getPath());
		assertEquals("public.data", r.getUti());
		assertArrayEquals(data, r.getData());
	}

	@Test
	public void namedResourcesOfAResource() {
		Resource parent = newEntity("parent");
		Resource b = parent.addResource("public.plain-text", "b", new byte[] {2});
		parent.addResource("public.plain-text", "B", new byte[] {1});
		parent.addResource("public.plain-text", "a", new byte[] {3});
		try {
			parent.addResource("public.plain-text", "b", new byte[0]);
			fail();
		} catch(SolvelorException e) {
			assertEquals("Resource with the specified name already exists!", e.getMessage());
		}
		// Names come back in String order, where uppercase sorts before lowercase: B, a, b.
		assertArrayEquals(new String[] {"B", "a", "b"}, parent.getResourceNames());
		assertSame(b, parent.getResource("b"));
		assertNull(parent.getResource("none"));
		List<String> names = new ArrayList<String>();
		// The iterable's order is not asserted, only the set of names.
		for(Resource r : parent.getResourcesIterable()) {
			names.add(r.getName());
		}
		assertEquals(3, names.size());
		assertTrue(names.containsAll(Arrays.asList("B", "a", "b")));

		parent.removeResource(b);
		// Removing null is accepted without error and changes nothing.
		parent.removeResource(null);
		assertArrayEquals(new String[] {"B", "a"}, parent.getResourceNames());
		assertEquals(2, parent.getResources().length);
		Resource other = newEntity("other");
		// A removed resource can be attached to another parent and is found there under its name.
		other.addResource(b);
		assertSame(b, other.getResource("b"));
	}

	@Test
	public void urlResourcesAreNamedByTheirURLUnlessNamed() {
		Resource parent = newEntity("parent");
		URLResource unnamed = (URLResource)parent.addURLResource("public.html", "http://localhost/a.html");
		URLResource named = (URLResource)parent.addURLResource("public.html", "page", "http://localhost/b.html");
		assertEquals("http://localhost/a.html", unnamed.getURL());
		assertEquals("http://localhost/b.html", named.getURL());
		assertEquals("public.html", named.getUti());
		// After the resources map is reset, both names are still found: the unnamed resource under
		// its URL and the named one under "page".
		parent.resetResourcesooMap();
		assertArrayEquals(new String[] {"http://localhost/a.html", "page"}, parent.getResourceNames());
		assertSame(unnamed, parent.getResource("http://localhost/a.html"));
	}

	@Test
	public void unnamedBinaryResourcesOnlyWhileOnline() {
		Resource parent = newEntity("parent");
		Resource r = parent.addResource("public.data", new byte[] {5});
		// With no name given, the resource is named by its UUID and is found under it.
		assertEquals(r.getUuid(), r.getName());
		assertSame(r, parent.getResource(r.getUuid()));
		// Once the context is closed, inserting another unnamed binary resource raises
		// OfflineInsertException.
		ctx.close();
		try {
			parent.addResource("public.data", new byte[] {6});
			fail();
		} catch(OfflineInsertException expected) {
		}
	}
}
