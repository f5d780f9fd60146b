package example;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import solvelor.DataContext;
import solvelor.DataStoreCoordinator;
import solvelor.Resource;
import solvelor.SolvelorException;
import solvelor.User;
import solvelor.database.DatabaseManager;

/**
 * Creates the database "example" in a folder unless it is there, opens it, adds and authenticates a
 * user, and stores each file named as one of the user's resources with a property.
 *
 * Usage: Example FOLDER USER FILE...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// FOLDER and USER are required; with no FILE the user is still added and authenticated,
		// but nothing is stored.
		if(args.length < 2) {
			System.err.println("usage: Example FOLDER USER FILE...");
			System.exit(2);
		}
		File connection = new File(args[0], "example.connection");
		// An existing connection file means the database is reused as it is.
		if(!connection.exists()) {
			DatabaseManager.createLocalDatabase("example", args[0], "localhost");
		}
		DataContext ctx = new DataStoreCoordinator(connection.getPath()).getContext();
		User user = ctx.getUser(args[1]);
		if(user == null) {
			user = ctx.addUser(args[1]);
		}
		ctx.setAuthenticatedUser(user);
		for(String path : Arrays.asList(args).subList(2, args.length)) {
			// A file that fails is reported, and the loop goes on with the next one.
			try {
				Resource r = user.addResource(path);
				r.addProperty("path", path);
				System.out.println(r.getName() + "  " + r.getUti() + "  " + r.getURIString());
				for(Map.Entry<String, Object[]> p : r.getProperties().entrySet()) {
					System.out.println("    " + p.getKey() + " = " + Arrays.toString(p.getValue()));
				}
			} catch(SolvelorException e) {
				System.out.println(path + ": " + e.getMessage());
			}
		}
		ctx.close();
	}
}
