/*
 * Tests the HDF5 form of an entity, the visitor that receives an entity's persistent parts, and
 * relationship iteration, in which a producer running in its own context hands objects to the
 * consumer in order and passes its failure on.
 */
package solvelor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.common.base.Function;
import com.objy.db.app.ooObj;

public class SerializationAndIterationTest extends DatabaseTestBase {

	@Test
	public void tohdf5CarriesTheEntitysNameDatasetAndProperties() {
		Resource r = newEntity("r");
		r.addProperty("k", "a");
		// A top-level entity goes under "/" as a group named by its class and UUID; the URI and
		// UUID go into the dataset and the merged properties into an attribute.
		SerializedObject s = r.tohdf5();
		assertEquals("/", s.getLocation());
		assertEquals("Resource_" + r.getUuid(), s.getName());
		assertEquals("group", s.getType());
		assertEquals(r.getURIString(), s.getObjectDataset().get("uri"));
		assertEquals(r.getUuid(), s.getObjectDataset().get("uuid"));
		Map<String, Object[]> properties = (Map<String, Object[]>)s.getAttributes().get("properties");
		assertArrayEquals(new Object[] {"a"}, properties.get("k"));
	}

	@Test
	public void aVisitorReceivesEveryUsersPropertyMapAndTheResources() throws Exception {
		Resource r = newEntity("r");
		Resource child1 = r.addResource("public.data", "c1", new byte[0]);
		Resource child2 = r.addResource("public.data", "c2", new byte[0]);
		r.addProperty("k", "a");
		ctx.setAuthenticatedUser(bob);
		r.addProperty("k", "b");
		final List<ooObj> pushed = new ArrayList<ooObj>();
		r.accept(new SolvelorVisitor() {
			@Override
			public void push(ooObj o) {
				pushed.add(o);
			}
		});
		// The visitor receives alice's and bob's property maps for r and the two child resources:
		// four objects, each exactly once.
		assertEquals(new HashSet<ooObj>(Arrays.asList(alice.getPropertiesAssociationMap().get(r),
				bob.getPropertiesAssociationMap().get(r), child1, child2)), new HashSet<ooObj>(pushed));
		assertEquals(4, pushed.size());
	}

	/**
	 * Runs the relationship query with a function that records the context it was called with and
	 * then returns every user, or throws when fail is set.
	 */
	private Iterable<User> usersThroughProducer(final DataContext[] producer, final boolean fail) {
		return alice.getRelationshipIterable(alice.getURI(),
				new Function<EntityBase.RelationshipIterableContext, Iterable<Object>>() {
			@Override
			public Iterable<Object> apply(EntityBase.RelationshipIterableContext c) {
				producer[0] = c.getContext();
				if(fail) {
					throw new IllegalStateException("no relationship");
				}
				List<Object> result = new ArrayList<Object>();
				Iterator<User> users = c.getContext().getUsersIterator();
				while(users.hasNext()) {
					result.add(users.next());
				}
				return result;
			}
		});
	}

	@Test
	public void relationshipObjectsPassFromAProducerContextInOrder() {
		// The 1100 added users plus alice and bob make 1102 results, with alice first and u1099
		// last.
		for(int i = 0; i < 1100; i++) {
			ctx.addUser("u" + i);
		}
		DataContext[] producer = new DataContext[1];
		List<User> users = new ArrayList<User>();
		for(User u : usersThroughProducer(producer, false)) {
			users.add(u);
		}
		assertEquals(1102, users.size());
		assertSame(alice, users.get(0));
		assertSame(ctx.getUser("u1099"), users.get(1101));
		// The producer ran in a different context, authenticated as alice, and that context was
		// offline by the time iteration ended.
		assertNotSame(ctx, producer[0]);
		assertSame(alice, producer[0].currentAuthenticatedUser());
		assertFalse(producer[0].isOnline());
	}

	@Test
	public void aProducerFailureReachesTheConsumer() {
		try {
			// The producer's exception surfaces on the consumer's first hasNext as a
			// SolvelorException, with the original exception two causes down.
			usersThroughProducer(new DataContext[1], true).iterator().hasNext();
			fail();
		} catch(SolvelorException e) {
			assertEquals("no relationship", e.getCause().getCause().getMessage());
		}
	}
}
