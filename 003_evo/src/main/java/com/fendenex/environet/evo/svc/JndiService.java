package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.logging.EvoLogger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The locations on disk that the servlet container gives the web app as JNDI environment entries
 * (java:/comp/env/...), read once when this class loads. An entry the container does not give is
 * null.
 */
public class JndiService {
    private static final String CONTEXT_LOOKUP = "java:/comp/env";

    /** Root of the files the web app stores (images, archived reports, device templates, ...). */
    public static final String FILE_STORE_LOCATION = lookup("environet/fileStoreLocation");
    /** Directory of the backup files. */
    public static final String BACKUPS_LOCATION = lookup("environet/backupsLocation");
    /** Style sheet file handed to the chart export server. */
    public static final String CSS_LOCATION = lookup("environet/cssLocation");

    /**
     * Runs during class loading, so a missing entry is logged and gives null, and users of these
     * constants must handle null; an entry that is not a String fails the class load.
     */
    private static String lookup(String name) {
        try {
            Context webContext = (Context) new InitialContext().lookup(CONTEXT_LOOKUP);
            return (String) webContext.lookup(name);
        } catch (NamingException e) {
            EvoLogger.warning("JNDI entry " + CONTEXT_LOOKUP + "/" + name + " is not set.", e);
            return null;
        }
    }
}
