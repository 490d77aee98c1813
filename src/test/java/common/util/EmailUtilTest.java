/*
 * Tests each msgSend overload end to end. A test sends through EmailUtil to a local SMTP server
 * and then inspects the MIME structure that every recipient's inbox received. received returns the
 * stored messages for one address, or an empty array when the server has no user for it, which
 * means nothing was delivered there. The expected layout of a full mail is a multipart/mixed
 * message whose first part is a multipart/alternative body, followed by one part per attachment.
 */
package common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends through EmailUtil to GreenMail's SMTP server on 127.0.0.1:25, where EmailUtil's transport
 * connects, and reads back what each recipient's inbox received.
 */
public class EmailUtilTest {
	/**
	 * The rule starts a fresh server before each test and stops it afterwards, so every test
	 * begins with empty inboxes.
	 */
	@Rule
	public final GreenMailRule mGreenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));
	/**
	 * Files created in this folder are deleted after each test.
	 */
	@Rule
	public final TemporaryFolder mFolder = new TemporaryFolder();

	private MimeMessage[] received(String pAddress) throws Exception {
		GreenMailUser lUser = mGreenMail.getUserManager().getUserByEmail(pAddress);
		if (lUser == null) {
			return new MimeMessage[0];
		}
		return mGreenMail.getManagers().getImapHostManager().getInbox(lUser).getMessages().stream()
				.map(StoredMessage::getMimeMessage).toArray(MimeMessage[]::new);
	}

	/**
	 * getInputStream gives the decoded part content, so its bytes match what was attached.
	 */
	private static String read(Part pPart) throws Exception {
		return new String(pPart.getInputStream().readAllBytes(), "US-ASCII");
	}

	@Test
	public void plainMailReachesToCcAndBccAndBadFromFails() throws Exception {
		EmailUtil lEmailUtil = new EmailUtil();
		lEmailUtil.msgSend("to@example.org", "from@example.org", "Plain", false, "plain text");
		MimeMessage[] lMessages = received("to@example.org");
		assertEquals(1, lMessages.length);
		assertEquals("Plain", lMessages[0].getSubject());
		// The path is top multipart, then its first part, then the nested alternative, whose first
		// part is the plain text.
		MimeMultipart lAlternative = (MimeMultipart) ((MimeMultipart) lMessages[0].getContent()).getBodyPart(0).getContent();
		assertEquals("plain text", lAlternative.getBodyPart(0).getContent());

		// The argument order is TO, BCC array, CC array, from, subject, flag, text, HTML and
		// attachments. This call checks that each of the three address kinds gets one copy.
		lEmailUtil.msgSend("all@example.org", new String[] {"blind@example.org"}, new String[] {"copy@example.org"},
				"from@example.org", "All", false, "to all", null, null);
		for (String lAddress : new String[] {"all@example.org", "copy@example.org", "blind@example.org"}) {
			assertEquals(lAddress, 1, received(lAddress).length);
		}

		// A malformed from address must reach the caller as a BusinessException.
		assertThrows(BusinessException.class,
				() -> lEmailUtil.msgSend("to@example.org", "not@@valid", "Bad", false, "text"));
	}

	@Test
	public void htmlAndAttachmentsArriveAndAFailingAttachmentIsSkipped() throws Exception {
		File lFile = mFolder.newFile("report.csv");
		Files.write(lFile.toPath(), "a,b".getBytes("US-ASCII"));
		EmailAttachmentView lFromBytes = new EmailAttachmentView();
		lFromBytes.setMimeType("text/plain");
		lFromBytes.setContent("from bytes".getBytes("US-ASCII"));
		lFromBytes.setFileName("notes.txt");
		EmailAttachmentView lFromFile = new EmailAttachmentView();
		lFromFile.setMimeType("text/csv");
		lFromFile.setFile(lFile);
		lFromFile.setFileName("report.csv");
		// The null sits between two valid attachments, so the test can check that it adds no part
		// and does not stop the one after it.
		Vector<Object> lAttachments = new Vector<Object>(Arrays.asList(lFromBytes, null, lFromFile));

		new EmailUtil().msgSend("to@example.org", "from@example.org", "Files", false, "text", "<b>html</b>", lAttachments);
		MimeMultipart lParts = (MimeMultipart) received("to@example.org")[0].getContent();
		// The three parts are the body plus the two attachments. Without the skip there would be
		// four parts, or the send would fail.
		assertEquals(3, lParts.getCount());
		// When HTML is given, the test expects it as the first alternative part.
		assertEquals("<b>html</b>", ((MimeMultipart) lParts.getBodyPart(0).getContent()).getBodyPart(0).getContent());
		assertEquals("notes.txt", lParts.getBodyPart(1).getFileName());
		assertEquals("from bytes", read(lParts.getBodyPart(1)));
		assertEquals("report.csv", lParts.getBodyPart(2).getFileName());
		assertEquals("a,b", read(lParts.getBodyPart(2)));
	}

	@Test
	public void mobileNumberGetsPlainTextAndFaxStaysEmail() throws Exception {
		// The TO list mixes an ordinary address, an all-digit address at the sms domain and an
		// all-digit address at the fax domain. Only the sms one is expected to get a single
		// plain-text message; the fax address and the CC address are expected to get the full
		// multipart mail.
		new EmailUtil().msgSend("to@example.org,5551234567@sms.example.org,5557654321@fax.example.org", null,
				new String[] {"copy@example.org"}, "from@example.org", "Split", false, "short text", "<i>html</i>", null);
		MimeMessage[] lMobile = received("5551234567@sms.example.org");
		assertEquals(1, lMobile.length);
		assertTrue(lMobile[0].isMimeType("text/plain"));
		assertEquals("short text", lMobile[0].getContent());
		for (String lAddress : new String[] {"to@example.org", "5557654321@fax.example.org", "copy@example.org"}) {
			MimeMessage[] lMessages = received(lAddress);
			assertEquals(lAddress, 1, lMessages.length);
			assertTrue(lAddress, lMessages[0].isMimeType("multipart/mixed"));
		}
	}

	@Test
	public void htmlBodyFormSendsTextAsHtmlWithTheFile() throws Exception {
		File lFile = mFolder.newFile("page.txt");
		Files.write(lFile.toPath(), "page".getBytes("US-ASCII"));
		// In this form the text argument is itself HTML, and a single File is attached instead of
		// a list.
		new EmailUtil().msgSend("to@example.org", null, null, "from@example.org", "Html", "<p>body</p>", "<p>second</p>", lFile);
		MimeMultipart lTop = (MimeMultipart) received("to@example.org")[0].getContent();
		MimeMultipart lAlternative = (MimeMultipart) lTop.getBodyPart(0).getContent();
		// Even the first alternative part is expected to be text/html, not plain text.
		assertTrue(lAlternative.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<p>body</p>", lAlternative.getBodyPart(0).getContent());
		assertEquals("<p>second</p>", lAlternative.getBodyPart(1).getContent());
		assertEquals("page.txt", lTop.getBodyPart(1).getFileName());
		assertEquals("page", read(lTop.getBodyPart(1)));
	}

	@Test
	public void plainBodyFormSendsTextToToAndCc() throws Exception {
		// This overload is expected to send a bare text/plain message with no multipart wrapper.
		new EmailUtil().msgSend("to@example.org", null, new String[] {"copy@example.org"}, "from@example.org", "Text",
				false, "only text");
		for (String lAddress : new String[] {"to@example.org", "copy@example.org"}) {
			MimeMessage[] lMessages = received(lAddress);
			assertEquals(lAddress, 1, lMessages.length);
			assertTrue(lMessages[0].isMimeType("text/plain"));
			assertEquals("only text", lMessages[0].getContent());
		}
	}

	@Test
	public void modeOtherThanLiveRedirectsToDevAddress() throws Exception {
		// The default locale is saved so it can be restored. Clearing the bundle cache keeps a
		// bundle loaded for the earlier locale from being reused.
		Locale lDefault = Locale.getDefault();
		try {
			// only src/test/resources holds ApplicationResources_xx, whose mode is not LIVE
			Locale.setDefault(new Locale("xx"));
			ResourceBundle.clearCache();
			new EmailUtil().msgSend("to@example.org", new String[] {"blind@example.org"}, "from@example.org", "Dev", false, "text", null);
		} finally {
			Locale.setDefault(lDefault);
			ResourceBundle.clearCache();
		}
		// In a non-LIVE mode, neither the TO nor the BCC address may receive the mail.
		assertEquals(0, received("to@example.org").length);
		assertEquals(0, received("blind@example.org").length);
		MimeMessage[] lMessages = received("dev.user@corp.example");
		assertEquals(1, lMessages.length);
		// The redirected copy keeps the original subject with " for " and the original TO list
		// appended, so it still shows who the mail was meant for.
		assertEquals("Dev for to@example.org", lMessages[0].getSubject());
	}
}
