/*
 * Supplies JDBC connections from two kinds of source and releases them again. getConnection and
 * getMySQLConnection_env look up a container-managed DataSource under java:comp/env and return
 * null after logging when the lookup or the connect fails. getSvr10Connection instead opens a SQL
 * Server connection through DriverManager from the config bundle and throws BusinessException on
 * failure. The close helpers accept null and do not pass SQLException back, so callers can invoke
 * them from finally blocks without further guarding.
 */
package common.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DBAccess {
	/**
	 * The logger is keyed on the package name, so its level is configured under common.util rather
	 * than under the class name.
	 */
	private static Logger mLogger = Logger.getLogger(DBAccess.class.getPackage().getName());

	/**
	 * Resolves the relative name jdbc/sb inside the component environment and borrows a connection
	 * from that DataSource. Callers must check for null, which is returned after logging on a
	 * naming or SQL failure, and must close what they get, for example with closeDBConnection.
	 */
	public static Connection getConnection() {
		String lDbLookupString = "jdbc/sb";
		try {
			// A fresh InitialContext is built on every call; nothing is cached between calls.
			Context lInitContext = new InitialContext();

			Context lContext = (Context) lInitContext.lookup("java:comp/env");
			DataSource lDataSource = (DataSource) lContext.lookup(lDbLookupString);
			return lDataSource.getConnection();
		} catch (NamingException e) {
			mLogger.error(" getConnection1 exception " + e.getMessage());
			new BusinessException( "NamingException while trying to getConnection in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}catch (SQLException e) {
			mLogger.error(" SQLException occured :  " + e.getMessage());
			new BusinessException( "SQLException while trying to getConnection in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}
		return null;
	}

	/**
	 * Null-safe close; a failure is written to standard output and not passed back, so the caller
	 * cannot tell whether the connection was released.
	 */
	public static void closeDBConnection(Connection pConnection) {
		try {
			if(pConnection != null) {
				pConnection.close();
				pConnection = null;
			}
		} catch (SQLException e) {
			System.out.println("CAN'T CLOSE DBCONNECTION WARNING WARNING DANGER: "+ e.getMessage());
			new BusinessException( "SQLException while trying to closeDBConnection in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * Null-safe; a close failure is neither logged nor passed back.
	 */
	public static void closeStatement(Statement pStatement) {
		try {
			if(pStatement != null) {
				pStatement.close();
				pStatement = null;
			}
		} catch (SQLException e) {
			new BusinessException( "SQLException while trying to closeStatement in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * Null-safe and fully silent: any SQLException from close is discarded.
	 */
	public static void closeResultSet(ResultSet pResultSet) {
		try {
			if(pResultSet != null) {
				pResultSet.close();
				pResultSet = null;
			}
		} catch (SQLException e) {}
	}

	/**
	 * Opens a direct SQL Server connection for the named database without going through a
	 * container DataSource. Unlike the JNDI methods, failures surface as BusinessException rather
	 * than null.
	 */
	public static Connection getSvr10Connection(String pDatabaseName) throws BusinessException {
		String dbURL="";
		String dbDriver;
		Connection lConnection;

		try {
	        // A missing config bundle or any of the three missing keys is logged and rethrown as
	        // BusinessException before any driver work. Example: database name Sales yields a URL
	        // ending in ;DatabaseName=Sales, with user and password carried in the URL itself.
	        ResourceBundle lResourceBundle = ResourceBundle.getBundle("config");
			dbURL = "jdbc:microsoft:sqlserver://" +
					lResourceBundle.getString("serveraddress") + ";" +
					"User=" + lResourceBundle.getString("sqlservername") + ";" +
					"Password=" + lResourceBundle.getString("sqlserverpassword") +
					";DatabaseName=" + pDatabaseName;

					dbDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			lConnection = null;
		} catch(Exception e) {
			mLogger.error(e.getMessage());
			throw new BusinessException(e.toString(), e.getStackTrace());
		}

		// The driver class is loaded by name on every call; a ClassNotFoundException here means it
		// is not on the classpath.
		try {
			// Load the driver
			Class.forName(dbDriver);
			// Create a connection to the database
			mLogger.info("Getting new SQL Server Connection with Login Timeout of: " +
					DriverManager.getLoginTimeout());
			lConnection = DriverManager.getConnection(dbURL);
		} catch(ClassNotFoundException e) {
			mLogger.error(e.getMessage());
			throw new BusinessException(e.toString(), e.getStackTrace());
		} catch(SQLException e) {
			mLogger.error(e.getMessage());
			throw new BusinessException(e.toString(), e.getStackTrace());
		} catch(Exception e) {
			mLogger.error(e.getMessage());
			throw new BusinessException(e.toString(), e.getStackTrace());
		}
		if(lConnection != null) {
			mLogger.info("Connection Successful!");
		}
		return lConnection;
	}


	 /**
     * This method will get the DataSource connection from the
     * server.xml
     * @return Connection
     */
	public static Connection getMySQLConnection_env() {
	    // Same lookup path and null-on-failure contract as getConnection, but for jdbc/mysql_cwa.
	    String lDbLookupString = "jdbc/mysql_cwa";
		try {
			 
			Context lInitContext = new InitialContext();

			Context lContext = (Context) lInitContext.lookup("java:comp/env");
			DataSource lDataSource = (DataSource) lContext.lookup(lDbLookupString);
			System.out.println("Mysql connection retrived from the server.xml.................");
			return lDataSource.getConnection();
		} catch (NamingException e) {
			mLogger.error(" getConnection1 exception " + e.getMessage());
			new BusinessException( "NamingException while trying to getConnection in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}catch (SQLException e) {
			mLogger.error(" SQLException occured :  " + e.getMessage());
			new BusinessException( "SQLException while trying to getConnection in DBAccess: " +
					e.getMessage(), e.getStackTrace());
		}
		return null;
	}



}
