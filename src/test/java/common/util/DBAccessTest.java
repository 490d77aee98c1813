/*
 * Checks DBAccess's three connection lookups and its close helpers against live MariaDB databases
 * reached through JNDI. The bindings are made once for the whole class in a shared in-memory
 * context. Any test that removes or replaces a binding puts the original back in a finally block,
 * because JUnit sets no test order and the other tests need the original bindings. databaseOf
 * confirms which database a returned connection reaches and then closes it.
 */
package common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Does the container's part, as the caller's server would: simple-jndi's in-memory context (see
 * jndi.properties) with jdbc/sb and jdbc/mysql_cwa bound under java:comp/env to the MariaDB
 * databases sb and cwa. getSvr10Connection runs through the SQL Server stand-in in stubs/.
 */
public class DBAccessTest {
	/**
	 * The context is kept as a field so tests can unbind and rebind names after setup.
	 */
	private static Context mEnvContext;

	/**
	 * Runs once, before any test in the class.
	 */
	@BeforeClass
	public static void bindDataSources() throws Exception {
		mEnvContext = new InitialContext().createSubcontext("java:comp/env");
		mEnvContext.bind("jdbc/sb", dataSource("sb", "backend"));
		mEnvContext.bind("jdbc/mysql_cwa", dataSource("cwa", "backend"));
	}

	/**
	 * The password parameter lets a test bind a source that resolves normally but then fails at
	 * login.
	 */
	private static DataSource dataSource(String pDatabase, String pPassword) throws SQLException {
		MariaDbDataSource lDataSource = new MariaDbDataSource("jdbc:mariadb://localhost:3306/" + pDatabase);
		lDataSource.setUser("backend");
		lDataSource.setPassword(pPassword);
		return lDataSource;
	}

	private static String databaseOf(Connection pConnection) throws SQLException {
		// The connection passed in is declared as a resource, so it is closed here too, after the
		// statement and the result set.
		try (Connection lConnection = pConnection;
				Statement lStatement = lConnection.createStatement();
				ResultSet lResultSet = lStatement.executeQuery("SELECT DATABASE()")) {
			lResultSet.next();
			return lResultSet.getString(1);
		}
	}

	@Test
	public void connectionFromContainerOrNullWhenNotBound() throws Exception {
		assertEquals("sb", databaseOf(DBAccess.getConnection()));
		// With the name unbound, the test expects getConnection to return null rather than throw.
		mEnvContext.unbind("jdbc/sb");
		try {
			assertNull(DBAccess.getConnection());
		} finally {
			// Rebinding restores jdbc/sb for the tests that use it later.
			mEnvContext.bind("jdbc/sb", dataSource("sb", "backend"));
		}
	}

	@Test
	public void mySQLConnectionFromContainerOrNullWhenThePoolFails() throws Exception {
		assertEquals("cwa", databaseOf(DBAccess.getMySQLConnection_env()));
		// The name still resolves, but this source's login fails, and the test expects null in
		// that case.
		mEnvContext.rebind("jdbc/mysql_cwa", dataSource("cwa", "wrong"));
		try {
			assertNull(DBAccess.getMySQLConnection_env());
		} finally {
			mEnvContext.rebind("jdbc/mysql_cwa", dataSource("cwa", "backend"));
		}
	}

	@Test
	public void sqlServerConnectionByNameOrBusinessException() throws Exception {
		assertEquals("cwa", databaseOf(DBAccess.getSvr10Connection("cwa")));
		// An unknown database name must reach the caller as a BusinessException, not as a raw
		// SQLException.
		assertThrows(BusinessException.class, () -> DBAccess.getSvr10Connection("no_such_database"));
	}

	@Test
	public void closeHelpersCloseResourcesAndAcceptNull() throws Exception {
		Connection lConnection = DBAccess.getConnection();
		Statement lStatement = lConnection.createStatement();
		ResultSet lResultSet = lStatement.executeQuery("SELECT 1");
		DBAccess.closeResultSet(lResultSet);
		assertTrue(lResultSet.isClosed());
		DBAccess.closeStatement(lStatement);
		assertTrue(lStatement.isClosed());
		DBAccess.closeDBConnection(lConnection);
		assertTrue(lConnection.isClosed());
		// Each close helper must accept null without throwing.
		DBAccess.closeResultSet(null);
		DBAccess.closeStatement(null);
		DBAccess.closeDBConnection(null);
	}
}
