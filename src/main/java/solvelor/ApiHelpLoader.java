package solvelor;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens pages of the API documentation that `mvn javadoc:javadoc` writes to target/site/apidocs,
 * or under the folder that the system property solvelor.javadoc names.
 */
class ApiHelpLoader {

	static void BrowseClassJavaDoc(Class c) {
		String docs = System.getProperty("solvelor.javadoc", "target/site/apidocs");
		// A class a.b.C maps to a/b/C.html under the docs folder. A relative folder resolves
		// against the working directory.
		File page = new File(docs, c.getName().replace('.', File.separatorChar) + ".html");
		try {
			Desktop.getDesktop().browse(page.getAbsoluteFile().toURI());
		} catch (IOException e) {
			throw new SolvelorException("Unable to open API documentation at " + page, e);
		}
	}
}
