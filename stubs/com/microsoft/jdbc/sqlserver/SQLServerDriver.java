/*
 * Stand-in for the 2000-era SQL Server JDBC driver, which no registry serves and whose server can't
 * run here. Like the real one, it registers itself with DriverManager when the class is loaded and
 * accepts jdbc:microsoft:sqlserver://host:port;User=..;Password=..;DatabaseName=.. URLs; it hands each
 * connection on to MariaDB Connector/J at that host and port, with that database, user and password.
 * A test source: it is not in the library jar.
 */
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {
	private static final String URL_PREFIX = "jdbc:microsoft:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String pUrl) {
		return pUrl != null && pUrl.startsWith(URL_PREFIX);
	}

	public Connection connect(String pUrl, Properties pInfo) throws SQLException {
		if (!acceptsURL(pUrl)) {
			return null;
		}
		String[] lParts = pUrl.substring(URL_PREFIX.length()).split(";");
		Properties lInfo = new Properties();
		String lDatabase = "";
		for (int i = 1; i < lParts.length; i++) {
			String[] lPair = lParts[i].split("=", 2);
			String lKey = lPair[0].trim().toLowerCase();
			String lValue = lPair.length > 1 ? lPair[1] : "";
			if (lKey.equals("user") || lKey.equals("password")) {
				lInfo.setProperty(lKey, lValue);
			} else if (lKey.equals("databasename")) {
				lDatabase = lValue;
			}
		}
		return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + lParts[0] + "/" + lDatabase, lInfo);
	}

	public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
