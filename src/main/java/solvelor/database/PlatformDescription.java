package solvelor.database;

/**
 * Determines the platform properties
 *
 *
 */
class PlatformDescription {

    String solvelorDir;
    String objyDir;

    /**
     * Determine platform and directory locations
     *
     */
    public PlatformDescription() {
        // The name is lowercased so matching ignores case. Any system that is neither Windows nor
        // Mac gets the Linux locations. The paths are fixed and cannot be configured.
        String uname = System.getProperty("os.name").toLowerCase();
        if (uname.contains("windows")) {
            objyDir = "C:\\Program Files\\physion\\ovation\\objectivity";
            solvelorDir = "C:\\Program Files\\physion\\ovation";
        } else if (uname.contains("mac")) {
            objyDir = "/opt/object/mac86_64";
            solvelorDir = "/opt/solvelor";
        } else {
            objyDir = "/usr/object/linux86_64";
            solvelorDir = "/usr/solvelor";
        }
    }

    /**
     * Get Solvelor installation path
     *
     * @return path to Solvelor install directory
     */
    public String getSolvelorDirectory() {
        return solvelorDir;
    }

    /**
     * Get Objectivity installation path
     *
     * @return path to Objectivity install directory
     */
    public String getObjectivityDirectory() {
        return objyDir;
    }

}
