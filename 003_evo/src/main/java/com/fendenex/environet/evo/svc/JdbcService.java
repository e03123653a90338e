/*
 * Looks up the pooled JDBC data source through JNDI and derives the database name from its URL. A
 * NamingException during the lookup is rethrown as a RuntimeException.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.logging.EvoLogger;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JdbcService {
    private static final String CONTEXT_LOOKUP = "java:/comp/env";
    private static final String JDBC_LOOKUP = "jdbc/EnvironetDatabase";
    private static final String JDBC_DB_NAME = "environet";

    public static ComboPooledDataSource getDbContext() {
        try {
            Context initContext = new InitialContext();
            Context webContext = (Context) initContext.lookup(CONTEXT_LOOKUP);

            return (ComboPooledDataSource) webContext.lookup(JDBC_LOOKUP);
        } catch (NamingException e) {
            throw new RuntimeException("Error getting database context.", e);
        }
    }

    public static String getDatabaseName() {

        ComboPooledDataSource dbContext = getDbContext();
        String databaseName = JDBC_DB_NAME;
        String jdbcUrl = dbContext.getJdbcUrl();
        if (jdbcUrl.startsWith("jdbc:")) {
            URI uri = URI.create(jdbcUrl.substring("jdbc:".length()));
            Pattern pattern = Pattern.compile("(?<=/).*"); // lookbehind for forward slash, and then matches all after forward slash
            Matcher matcher = pattern.matcher(uri.getPath());
            try {
                if (matcher.find()) {
                    databaseName = matcher.group();
                }
            } catch (IndexOutOfBoundsException e) {
                EvoLogger.warning("Could not parse jdbc url to get database name.", e);
            }
        }
        return databaseName;
    }
}
