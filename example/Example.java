/*
 * Runs every job of DBAccess and EmailUtil as a caller does. It first does the part of the caller's
 * server: simple-jndi's in-memory context (src/test/resources/jndi.properties) with
 * java:comp/env/jdbc/sb and java:comp/env/jdbc/mysql_cwa bound to the MariaDB databases sb and cwa,
 * and GreenMail's SMTP server on 127.0.0.1:25 as the mail relay.
 * Arguments: the database name for getSvr10Connection (default cwa) and the TO list of the mails
 * (default to@example.org,5551234567@sms.example.org).
 */
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.mariadb.jdbc.MariaDbDataSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import common.util.DBAccess;
import common.util.EmailAttachmentView;
import common.util.EmailUtil;

public class Example {
	/**
	 * Every lookup and send below depends on the setup done first: the two JNDI bindings for
	 * DBAccess and a running SMTP server for EmailUtil. Each job's output is then printed so it
	 * can be checked by eye.
	 */
	public static void main(String[] pArgs) throws Exception {
		// With no arguments this falls back to the database cwa, which is the same database that
		// jdbc/mysql_cwa points at.
		String lDatabaseName = pArgs.length > 0 ? pArgs[0] : "cwa";
		// The whole comma-separated TO list goes unchanged into all four msgSend calls. The second
		// default address, with its all-digit local part, lets a run show how such an address is
		// treated next to an ordinary one.
		String lTo = pArgs.length > 1 ? pArgs[1] : "to@example.org,5551234567@sms.example.org";

		// Creating the java:comp/env subcontext first lets the short names jdbc/sb and
		// jdbc/mysql_cwa resolve under it.
		Context lEnvContext = new InitialContext().createSubcontext("java:comp/env");
		lEnvContext.bind("jdbc/sb", dataSource("sb"));
		lEnvContext.bind("jdbc/mysql_cwa", dataSource("cwa"));
		GreenMail lGreenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		lGreenMail.start();
		// The try/finally stops GreenMail even if a database or mail job throws, which frees the
		// port for the next run.
		try {
			// printDatabase closes each connection, so none of the three stays open.
			printDatabase("getConnection()", DBAccess.getConnection());
			printDatabase("getMySQLConnection_env()", DBAccess.getMySQLConnection_env());
			printDatabase("getSvr10Connection(" + lDatabaseName + ")", DBAccess.getSvr10Connection(lDatabaseName));

			// The file is written before it is attached and is deleted when the JVM exits.
			File lFile = File.createTempFile("report", ".csv");
			lFile.deleteOnExit();
			Files.write(lFile.toPath(), "a,b\n1,2\n".getBytes("US-ASCII"));
			EmailAttachmentView lFromBytes = new EmailAttachmentView();
			lFromBytes.setMimeType("text/plain");
			lFromBytes.setContent("Notes from bytes.".getBytes("US-ASCII"));
			lFromBytes.setFileName("notes.txt");
			EmailAttachmentView lFromFile = new EmailAttachmentView();
			lFromFile.setMimeType("text/csv");
			lFromFile.setFile(lFile);
			lFromFile.setFileName("report.csv");
			// The list holds one attachment built from bytes and one built from the file, so both
			// ways an attachment can get its content are sent.
			Vector<EmailAttachmentView> lAttachments = new Vector<EmailAttachmentView>(Arrays.asList(lFromBytes, lFromFile));

			EmailUtil lEmailUtil = new EmailUtil();
			// The plain form takes TO, from, subject, a flag and the text.
			lEmailUtil.msgSend(lTo, "from@example.org", "Plain", false, "Plain text.");
			// Same as above, plus an HTML alternative and the attachment list.
			lEmailUtil.msgSend(lTo, "from@example.org", "HTML and attachments", false, "Text.", "<p>HTML part.</p>", lAttachments);
			// Both address arrays are null here, so this mail goes to the TO list only. The two
			// HTML strings make up the body, and a null file means nothing is attached.
			lEmailUtil.msgSend(lTo, null, null, "from@example.org", "HTML body", "<p>HTML body.</p>", "<p>Second HTML.</p>", null);
			// The third argument is the CC list; the BCC list is left null.
			lEmailUtil.msgSend(lTo, null, new String[] {"copy@example.org"}, "from@example.org", "Plain body", false, "Plain body.");
			for (MimeMessage lMessage : lGreenMail.getReceivedMessages()) {
				// Splitting on ';' keeps only the bare MIME type. For example, "multipart/mixed;
				// boundary=…" prints as multipart/mixed.
				System.out.println("received: " + Arrays.toString(lMessage.getAllRecipients()) + " | " + lMessage.getSubject()
						+ " | " + lMessage.getContentType().split(";")[0]);
			}
		} finally {
			lGreenMail.stop();
		}
	}

	private static MariaDbDataSource dataSource(String pDatabase) throws Exception {
		MariaDbDataSource lDataSource = new MariaDbDataSource("jdbc:mariadb://localhost:3306/" + pDatabase);
		lDataSource.setUser("backend");
		lDataSource.setPassword("backend");
		return lDataSource;
	}

	private static void printDatabase(String pJob, Connection pConnection) throws Exception {
		Statement lStatement = pConnection.createStatement();
		// SELECT DATABASE() shows which schema the connection really reached. It always returns
		// exactly one row, so next() is not checked.
		ResultSet lResultSet = lStatement.executeQuery("SELECT DATABASE()");
		lResultSet.next();
		System.out.println(pJob + ": SELECT DATABASE() = " + lResultSet.getString(1));
		// The close order is result set, then statement, then connection, the reverse of how they
		// were opened.
		DBAccess.closeResultSet(lResultSet);
		DBAccess.closeStatement(lStatement);
		DBAccess.closeDBConnection(pConnection);
	}
}
