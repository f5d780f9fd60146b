package solvelor.database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import solvelor.DataStoreCoordinator;
import solvelor.Solvelor;
import solvelor.SolvelorException;

/**
 * Static class for managing access to the local Objectivity service.
 *
 */
public class DatabaseManager {
    private static DataStoreCoordinator existing = null;

    /**
     * Creates a local Solvelor database using the given database name at the
     * provided root location.
     *
     * This should only be performed by a database administrator on the server
     * or local workstation as appropriate.
     *
     * @param name      database name
     * @param directory directory location for database
     * @param lockserver fully qualified DNS name of the Objectivity lock server host
     */
    public static void createLocalDatabase(final String name, final String directory, final String lockserver) {
        final String connectionFile = getConnectionFile(name, directory);
        createLocalDatabase(connectionFile, lockserver);
    }

    /**
     * Get fully-qualified path to connection file given name of database and local directory
     */
    protected static String getConnectionFile(final String name, final String directory) {
        // For example, name "lab" in "/data" gives "/data/lab.connection". Any dot in the name,
        // such as "lab.conn", leaves it unchanged.
        String connectionFile = directory + File.separator + name;
        if (!name.contains(".")) {
            connectionFile = directory + File.separator + name + ".connection";
        }
        return connectionFile;
    }

    /**
     * Creates a new database on the local host.
     *
     * Uses 'oonewfd' to create a new database on the local Objectivity server
     * and 'ooschemaupgrade' to load the Solvelor schema into it.
     *
     * @param connectionFile - the connection file
     * @param lockserver - fully qualified DNS name of the Objectivity lock server host
     */
    public static void createLocalDatabase(final String connectionFile, final String lockserver) {
        // The parent directory and the .fdb path are both derived from this resolved path, so
        // relative input ends up at an absolute location.
        String connectionCanonicalPath = getCanonicalConnectionPath(connectionFile);
        // check if the directory exists
        File dir = new File(new File(connectionCanonicalPath).getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        PlatformDescription pd = new PlatformDescription();
        String objyDir = pd.getObjectivityDirectory();
        String solvelorDir = pd.getSolvelorDirectory();
        // strip only the file name's extension, not dots in parent directories
        String fdBasePath = connectionCanonicalPath;
        // For example, "/data/v1.0/lab.connection" becomes "/data/v1.0/lab", giving
        // "/data/v1.0/lab.fdb". If the file name has no dot, the last dot is absent or before the
        // last separator, so the path stays as it is.
        int extensionIndex = fdBasePath.lastIndexOf('.');
        if (extensionIndex > fdBasePath.lastIndexOf(File.separatorChar)) {
            fdBasePath = fdBasePath.substring(0, extensionIndex);
        }
        String oonewfd[] = {objyDir + File.separator + "bin" + File.separator + "oonewfd",
                "-fdfilepath", fdBasePath + ".fdb",
                "-lockserverhost", lockserver,
                "-licensefile", objyDir + File.separator + "oolicense.txt",
                connectionCanonicalPath};
        // The schema is loaded into the federation this command creates, so this command must run
        // first.
        runCommand(oonewfd);
        String ooschemaupgrade[] = {objyDir + File.separator + "bin" + File.separator + "ooschemaupgrade",
                "-infile", solvelorDir + File.separator + "solvelor.schema",
                connectionCanonicalPath};
        runCommand(ooschemaupgrade);
    }

    /**
     * Deletes a database using the given <tt>dbName</tt> and <tt>dbPath</tt>.
     *
     * @param dbName name of database
     * @param dbPath Fully qualified path from the '/' directory or root drive
     *               if on Windows systems.
     */
    public static void deleteLocalDatabase(final String dbName, final String dbPath) {
        // The same connection file that createLocalDatabase(name, directory, lockserver) makes.
        deleteLocalDatabase(getConnectionFile(dbName, dbPath));
    }

    /**
     * Deletes a local database using the given <tt>connectionFile</tt>
     *
     * @param connectionFile name of connection file
     */
    public static void deleteLocalDatabase(final String connectionFile) {
        PlatformDescription pd = new PlatformDescription();
        String objyDir = pd.getObjectivityDirectory();
        String oodeletefd[] = {objyDir + File.separator + "bin" + File.separator + "oodeletefd",
                "-force", connectionFile};
        runCommand(oodeletefd);
    }

    /**
     * The caller gets no failure signal: the exit code is not checked and IOException is only
     * printed.
     */
    protected static void runCommand(String cmd[]) {
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Standard output is dropped and standard error goes to the debug log. The error
            // stream is read to its end before waiting, so the tool never blocks on a full pipe.
            try (BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String line;
                while ((line = err.readLine()) != null) {
                    Solvelor.getLogger().debug(line);
                }
            }
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getCanonicalConnectionPath(final String path) {
        String connectionCanonicalPath = null;
        try {
            // A path containing "::" is passed through unchanged. Other paths are resolved to a
            // canonical absolute path, and any IOException is rethrown as SolvelorException.
            if (path.contains("::")) // don't canonical as we have a fully qualified path
            {
                connectionCanonicalPath = path;
            } else {
                connectionCanonicalPath = new File(path).getCanonicalPath();
            }
        } catch (IOException e) {
            throw new SolvelorException("Unable to find connection file.", e);
        }
        return connectionCanonicalPath;
    }
}
