/*
 * Builds and sends MIME mail with JavaMail through one Session per instance, configured in the
 * constructor from the mode key of the ApplicationResources bundle. The five delegating msgSend
 * overloads pass null for missing CC, BCC, HTML or attachments to the nine-argument version, which
 * assembles a mixed multipart, attaches files through addFileAffix and the inner DataSource
 * classes, and uses isMessageToMobile to give numeric mobile recipients a separate plain-text
 * send. A File-attachment variant and a plain-text variant send without that split. In dev mode
 * each variant redirects To and CC, appends the original To to the subject and drops BCC.
 */
package common.util;

import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.NamingException;

public class EmailUtil {
	/**
	 * Read once per instance; its mode key decides the DSN options and dev-mode redirection in the
	 * constructor.
	 */
	ResourceBundle resourceBundle = ResourceBundle.getBundle("ApplicationResources"); 
	// mailer is a message header that indicates the mail agent used to send
	// this message.
	private String mailhost="localhost";
	/**
	 * Sent as the X-Mailer header on every message.
	 */
	private String mailer="EmailUtil";
	/**
	 * Starts true, so if reading the mode fails the instance stays in dev mode with an empty
	 * mDevTo.
	 */
	private boolean mDevMode=true;
	private String mDevTo="";
	/**
	 * Extra dev-mode CC addresses; an empty array when the dev list has one entry, which the CC
	 * code then skips.
	 */
	private String mDevCC[]=null;
	/**
	 * Shared by all sends from this instance; stays null if building the properties or the session
	 * fails.
	 */
	private Session session = null;
	/**
	 * Host name handed to each SMTPTransport through a URLName.
	 */
	private String smtpHostName="";

	/**
	 * Two independent try blocks: a failure in the first, which builds the session, still lets the
	 * second set up the dev-mode addresses, and neither lets an exception escape.
	 */
	public EmailUtil() throws NamingException {
		try {
			Properties lProperties = new Properties();
			
			lProperties.setProperty("mail.smtp.host", "10.2.0.35");
			smtpHostName="smtp.corp.example";
			 
			String lMode=resourceBundle.getString("mode");
			System.out.println("lMode in Email util.java 1 ::::::::::::::::::::::::::::::::::::::::::::::::: "+lMode);
			// DSN options are set only when mode matches live ignoring case; with ret FULL a
			// bounce carries the whole original message.
			if(lMode.equalsIgnoreCase("live")){
				// request delivery status notifications on failure
				lProperties.setProperty("mail.smtp.dsn.notify", "FAILURE ORCPT=rfc822;");
				lProperties.setProperty("mail.smtp.dsn.ret", "FULL");
			}
			 
			// Session.getInstance returns a new session for these properties, not the shared
			// default session.
			session = Session.getInstance(lProperties);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			String lMode=resourceBundle.getString("mode");
			System.out.println("lMode in Email util.java 2 ::::::::::::::::::::::::::::::::::::::::::::::::: "+lMode);
			// Only the exact, case-sensitive value LIVE turns dev mode off.
			if (lMode.equals("LIVE")) {
				mDevMode=false;
			} else {
				mDevMode=true;
			}
			if (mDevMode) {
				String lEmailList="dev.user@corp.example";
				// The first comma-separated entry becomes the dev To address and the rest become
				// CC. Example: a list of three entries gives one To and a two-element mDevCC; a
				// single entry gives an empty mDevCC.
				String lEmails[]=lEmailList.split(",");
				mDevTo=lEmails[0];
				mDevCC=new String[lEmails.length-1];
				for (int i=1;i<lEmails.length;i++) {
					mDevCC[i-1]=lEmails[i];
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Wraps the bytes in an in-memory DataSource and appends them as a named attachment part to
	 * the given multipart. Returns true on success; a MessagingException is rethrown as
	 * BusinessException, so the result is never false.
	 */
	public boolean addFileAffix(
		String _mimeType,
		byte[] _content,
		String _fileName,
		Multipart pMultipart)
		throws BusinessException {
		try {

			javax.activation.DataSource source = new EmailUtil.ByteArrayDataSource(_content, _mimeType);
			BodyPart bp = new MimeBodyPart();
			bp.setDataHandler(new DataHandler(source));
			bp.setFileName(_fileName);
			pMultipart.addBodyPart(bp);
			return true;
		} catch (MessagingException mex) {
			System.out.println("Messaging Exception in EmailUtil.addFileAffix(String, byte[], String): " + mex.getMessage());
			mex.printStackTrace();
			throw new BusinessException("Caught Messaging Exception: " + mex.getMessage()
				+ " in EmailUtil.addFileAffix(String, byte[], String).", mex.getStackTrace());
		}
	}

	/**
	 * File variant: the file is not opened here but later, when the message is saved and sent, so
	 * it must still exist and be readable then.
	 */
	public boolean addFileAffix(
		String _mimeType,
		File _content,
		String _fileName,
		Multipart pMultipart)
		throws BusinessException {
			System.out.println("In Side EmailUtil:addFileAffix");
		try {

			javax.activation.DataSource source = new EmailUtil.FileDataSource(_content, _mimeType);
			BodyPart bp = new MimeBodyPart();
			bp.setDataHandler(new DataHandler(source));
			bp.setFileName(_fileName);
			pMultipart.addBodyPart(bp);
			System.out.println("addFileAffix returns true");
			return true;
		} catch (MessagingException mex) {
			System.out.println("Messaging Exception in EmailUtil.addFileAffix(String, byte[], String): " + mex.getMessage());
			mex.printStackTrace();
			throw new BusinessException("Caught Messaging Exception: " + mex.getMessage()
				+ " in EmailUtil.addFileAffix(String, File, String).", mex.getStackTrace());
		}
	}

	/**
	 * Plain-text body to a To list only; the nine-argument msgSend does the work and its
	 * BusinessException is wrapped again.
	 */
	public void msgSend(String to, String from, String subject, boolean debug, String msgText)
	throws BusinessException {
		try {
			msgSend(to,null,null,from,subject,debug,msgText,null,null);
		} catch (BusinessException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		}
	}
	
	/**
	 * Adds an HTML part, which in the nine-argument method replaces the plain-text body.
	 */
	public void msgSend(String to, String from, String subject, boolean debug, String msgText, String htmlPart)
	throws BusinessException
	{
		try {
			msgSend(to,null,null,from,subject,debug,msgText,htmlPart,null);
		} catch (BusinessException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		}
	}

	/**
	 * Adds BCC recipients, which dev mode drops.
	 */
	public void msgSend(String to, String bcc[], String from, String subject, boolean debug, String msgText, String htmlPart)
	throws BusinessException
	{
		try {
			msgSend(to,bcc,null,from,subject,debug,msgText,htmlPart,null);
		} catch (BusinessException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		}
	}

	/**
	 * Adds attachments, given as a Vector of EmailAttachmentView.
	 */
	public void msgSend(String to, String bcc[], String from, String subject, boolean debug, String msgText, String htmlPart, Vector attachMents)
	throws BusinessException
	{
		try {
			msgSend(to,bcc,null,from,subject,debug,msgText,htmlPart,attachMents);
		} catch (BusinessException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		}
	}
	
	/**
	 * Same as the previous overload but without BCC.
	 */
	public void msgSend(String to, String from, String subject, boolean debug, String msgText, String htmlPart, Vector attachMents)
	throws BusinessException
	{
		try {
			msgSend(to,null,null,from,subject,debug,msgText,htmlPart,attachMents);
		} catch (BusinessException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		}
	}

	/**
	 * Builds a mixed multipart (body plus attachments) and sends it. Recipients that look like
	 * mobile numbers get a separate plain-text send. Any exception becomes a BusinessException.
	 */
	public void msgSend(String to, String bcc[], String cc[], String from, String subject, boolean debug, String msgText, String htmlPart, Vector attachMents)
		throws BusinessException
	{
		// Declared outside the try so the finally block can close whichever transport was created
		// last.
		SMTPTransport transport = null;
		try {
			// Instantiate a message
			MimeMultipart topLevelMultipart = new MimeMultipart();
			// The body starts as an alternative multipart holding the plain text.
			MimeMultipart mailLevelMultipart = new MimeMultipart("alternative");
			MimeBodyPart txtMimeBodyPart = new MimeBodyPart();
			txtMimeBodyPart.setContent(msgText, "text/plain");
			mailLevelMultipart.addBodyPart(txtMimeBodyPart);
			if ( htmlPart != null ){ 
				// A non-null htmlPart replaces that multipart with a new one of subtype text
				// holding only the HTML, so the plain-text part is not sent.
				mailLevelMultipart = new MimeMultipart("text");
				MimeBodyPart htmMimeBodyPart = new MimeBodyPart();
				htmMimeBodyPart.setContent(htmlPart, "text/html");
				mailLevelMultipart.addBodyPart(htmMimeBodyPart);
			}
			// The body multipart is wrapped in one part that goes first in the top-level mixed
			// multipart, ahead of the attachments.
			MimeBodyPart mailBodyPart = new MimeBodyPart();
			mailBodyPart.setContent(mailLevelMultipart);
			topLevelMultipart.addBodyPart(mailBodyPart);
			if(attachMents!=null && attachMents.size()>0) {
				Iterator lIterator = attachMents.iterator();
				while (lIterator.hasNext()) {
					// The cast sits outside the inner try, so an element of another type aborts
					// the whole send through the outer catch instead of being skipped.
					EmailAttachmentView attach=(EmailAttachmentView)lIterator.next();
					//Adding attachment
					try {
						// A File takes precedence over byte content when both are set.
						if(attach.getFile()!=null) {
							this.addFileAffix(attach.getMimeType(),attach.getFile(),attach.getFileName(),topLevelMultipart);
						} else {
							this.addFileAffix(attach.getMimeType(),attach.getContent(),attach.getFileName(),topLevelMultipart);
						}
					} catch (Exception ex) {
						//NOT LET FAILURE TO ADD ATTACHMENT PREVENT SENDING MAIL
					}
				}
			}

			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			// Redirection happens after the body is built and before any recipient is set. BCC is
			// dropped.
			if(mDevMode) {
				// Example: subject Report sent to list L becomes Report for L, and the To list is
				// then replaced by mDevTo.
				subject+=" for "+to;
				to = mDevTo;
				cc = mDevCC;
				bcc = null;
			}
			// This To header is provisional when the split below runs: the e-mail and mobile sends
			// each overwrite it with their own subset.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if(bcc != null) {
				if(bcc.length >0) {
					// Entries are joined with commas and parsed leniently; example: BCC entries a
					// and b become the string a,b. CC below works the same way.
					String bcclist=bcc[0];
					for(int bcclen=1; bcclen < bcc.length; bcclen++) {
						bcclist += ","+bcc[bcclen];
					}
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcclist, false));
				}
			}
			if(cc != null) {
				if(cc.length >0) {
					String cclist=cc[0];
					for(int cclen=1; cclen < cc.length; cclen++) {
						cclist += ","+cc[cclen];
					}
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cclist, false));
				}
			}
			msg.setSubject(subject);
			msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			
			// The split runs on the To list after any dev redirection, so in dev mode it
			// classifies mDevTo.
			String lMobileAddr="";
			String lEMailAddr="";
			if (to!=null && !to.trim().equalsIgnoreCase("")) {
				// Each recipient is classified on its own and appended with a trailing comma that
				// is cut off before use; example: entries e1 and m1 end up as lEMailAddr e1 and
				// lMobileAddr m1.
				String lRecipients[]=to.split(",");
				for (int i=0;i<lRecipients.length;i++) {
					if (this.isMessageToMobile(lRecipients[i])) {
						lMobileAddr+=lRecipients[i]+",";
					} else {
						lEMailAddr+=lRecipients[i]+",";
					}
				}
				
				if (lEMailAddr.length()>0) {
					// The e-mail send carries the full multipart and the CC and BCC set above, but
					// only the e-mail half of To.
					msg.setContent(topLevelMultipart);
					lEMailAddr=lEMailAddr.substring(0,lEMailAddr.length()-1);
					msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(lEMailAddr, false));
					// saveChanges updates the headers, such as Content-Type, to match the content
					// set just before.
					msg.saveChanges();
					// Creating, connecting and sending are serialised per instance. The mobile
					// branch closes this transport before it creates its own, and the finally
					// block closes the last one created.
					synchronized(this) {
						transport = new SMTPTransport(session,new URLName(smtpHostName));
						transport.connect();
						// Sends to every recipient on the message, CC and BCC included, not only
						// To.
						transport.sendMessage(msg, msg.getAllRecipients()); 
					}
				}
				
				// mobile recipients get the plain text only
				if (lMobileAddr.length()>0)  
				{  
					// setText replaces the multipart with msgText as plain text, so neither
					// attachments nor HTML go to mobile recipients.
					msg.setText(msgText);
					lMobileAddr=lMobileAddr.substring(0,lMobileAddr.length()-1);
					msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(lMobileAddr, false));
					// CC and BCC already had the e-mail send
					if (lEMailAddr.length()>0) {
						// When To held no e-mail recipients, CC and BCC are kept, so they receive
						// this plain-text copy instead of the multipart.
						msg.setRecipients(Message.RecipientType.CC, null);
						msg.setRecipients(Message.RecipientType.BCC, null);
					}
					msg.saveChanges();
					synchronized(this) {
						// The e-mail branch's transport is closed first because the variable is
						// reassigned and finally closes only the last one.
						if (transport != null) {
							transport.close();
						}
						transport = new SMTPTransport(session,new URLName(smtpHostName));
						transport.connect();
						transport.sendMessage(msg, msg.getAllRecipients()); 
					}
				}
			} else {
				// An empty or blank To list skips the split; the full multipart goes to the
				// recipients already set, which can be only CC and BCC.
				msg.setContent(topLevelMultipart);
				msg.saveChanges();
				synchronized(this) {
					transport = new SMTPTransport(session,new URLName(smtpHostName));
					transport.connect();
					transport.sendMessage(msg, msg.getAllRecipients()); 
				}
			}
		} catch (MessagingException ex) {
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException(e.toString(),e.getStackTrace());
		} finally {
			try {
				// Close errors are only printed, so they cannot replace the outcome of the send.
				if (transport != null) {
					transport.close();
				}
			} catch(MessagingException me) {
				me.printStackTrace();
			}
		}
	}

	/**
	 * Sends msgText as HTML, with htmlPart added as a second HTML alternative and pFile attached
	 * under its own name when given. There is no mobile split here, and dev-mode redirection works
	 * as in the other variants.
	 */
	public void msgSend(String to, String bcc[], String cc[], String from, String subject, String msgText, String htmlPart, File pFile)
		throws BusinessException
	{
		SMTPTransport transport = null;
		try {
			// Instantiate a message
			MimeMultipart topLevelMultipart = new MimeMultipart();
			MimeMultipart mailLevelMultipart = new MimeMultipart("alternative");
			MimeBodyPart txtMimeBodyPart = new MimeBodyPart();
			txtMimeBodyPart.setContent(msgText, "text/html");
			mailLevelMultipart.addBodyPart(txtMimeBodyPart);
			if ( htmlPart != null ){
				MimeBodyPart htmMimeBodyPart = new MimeBodyPart();
				htmMimeBodyPart.setContent(htmlPart, "text/html");
				mailLevelMultipart.addBodyPart(htmMimeBodyPart);
			}
			MimeBodyPart mailBodyPart = new MimeBodyPart();
			mailBodyPart.setContent(mailLevelMultipart);
			topLevelMultipart.addBodyPart(mailBodyPart);
			if (pFile != null) {
				// The content type is guessed from the file name by the default FileTypeMap; a
				// BusinessException from addFileAffix is not caught here and aborts the send,
				// unlike in the nine-argument method.
				this.addFileAffix(javax.activation.FileTypeMap.getDefaultFileTypeMap().getContentType(pFile), pFile, pFile.getName(), topLevelMultipart);
			}

			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			if(mDevMode) {
				subject+=" for "+to;
				to = mDevTo;
				cc = mDevCC;
				bcc = null;
			}
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if(bcc != null) {
				if(bcc.length >0) {
					String bcclist=bcc[0];
					for(int bcclen=1; bcclen < bcc.length; bcclen++) {
						bcclist += ","+bcc[bcclen];
					}
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcclist, false));
				}
			}
			if(cc != null) {
				if(cc.length >0) {
					String cclist=cc[0];
					for(int cclen=1; cclen < cc.length; cclen++) {
						cclist += ","+cc[cclen];
					}
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cclist, false));
				}
			}
			msg.setSubject(subject);
			msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			msg.setContent(topLevelMultipart);
			msg.saveChanges();
			// One send to all recipients; the finally block closes this transport.
			synchronized(this) {
				transport = new SMTPTransport(session,new URLName(smtpHostName));
				transport.connect();
				transport.sendMessage(msg, msg.getAllRecipients());
			}
		} catch (MessagingException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		} finally {
			try {
				if (transport != null) {
					transport.close();
				}
			} catch(MessagingException me) {
				me.printStackTrace();
			}
		}
	}

	/**
	 * Read-only in-memory DataSource for byte attachments. It keeps the caller's array rather than
	 * a copy, so the bytes should not change before the message is sent, and each getInputStream
	 * call returns a new stream, so the content can be read more than once.
	 */
	class ByteArrayDataSource
    implements javax.activation.DataSource
    {
      private byte data[];
      private String type;

      public ByteArrayDataSource(byte[] _content, String _type)
      {
        data = _content;
        type = _type;
      }

      public String getContentType()
      {
        return type;
      }

      public InputStream getInputStream()
        throws IOException
      {
        return new ByteArrayInputStream(data);
      }

      public String getName()
      {
        return "ByteArrayDataSource";
      }

      public OutputStream getOutputStream()
        throws IOException
      {
        // Attachments are only read, so writing is refused.
        throw new IOException("Can't do that.");
      }
    }
    
    /**
     * DataSource over a file; each getInputStream opens a new FileInputStream, so a missing or
     * unreadable file shows up as an IOException at save or send time, not when it is attached.
     */
    class FileDataSource
    implements javax.activation.DataSource
    {
      private File data;
      private String type;

      public FileDataSource(File _content, String _type)
      {
        data = _content;
        type = _type;
      }

      public String getContentType()
      {
        return type;
      }

      public InputStream getInputStream()
        throws IOException
      {
        return new FileInputStream(data);
      }

      public String getName()
      {
        return "ByteArrayDataSource";
      }

      public OutputStream getOutputStream()
        throws IOException
      {
        throw new IOException("Can't do that.");
      }
    }

    /**
     * Plain-text send with CC and BCC but no attachments, HTML or mobile split; dev-mode
     * redirection applies as in the other variants.
     */
    public void msgSend(String to, String bcc[], String cc[], String from, String subject, boolean debug, String msgText)
		throws BusinessException
	{
		SMTPTransport transport = null;
		try {
			// Instantiate a message
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			if(mDevMode) {
				subject+=" for "+to;
				to = mDevTo;
				cc = mDevCC;
				bcc = null;
			}
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			if(bcc != null) {
				if(bcc.length >0) {
					String bcclist=bcc[0];
					for(int bcclen=1; bcclen < bcc.length; bcclen++) {
						bcclist += ","+bcc[bcclen];
					}
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcclist, false));
				}
			}
			if(cc != null) {
				if(cc.length >0) {
					String cclist=cc[0];
					for(int cclen=1; cclen < cc.length; cclen++) {
						cclist += ","+cc[cclen];
					}
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cclist, false));
				}
			}
			msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			// setText makes the whole message a single text/plain body.
			msg.setText(msgText);
			
			msg.saveChanges();
			synchronized(this) {
				transport = new SMTPTransport(session,new URLName(smtpHostName));
				transport.connect();
				transport.sendMessage(msg, msg.getAllRecipients());
			}
		} catch (MessagingException ex) {
			ex.printStackTrace();
			throw new BusinessException(ex.toString(),ex.getStackTrace());
		} finally {
			try {
				if (transport != null) {
					transport.close();
				}
			} catch(MessagingException me) {
				me.printStackTrace();
			}
		}
	}
	
	//This method will check if Message should go to the Mobile# or normal EMail Address
	public boolean isMessageToMobile(String pToAddress){
		// Accepts one address or a comma-separated list and returns true if any entry counts as
		// mobile: its part before @ passes StringUtil.isNumeric and is followed by a domain that
		// does not contain fax, matched case-sensitively. Examples: 12345@pager is mobile,
		// 12345@faxgate is not, and a bare 12345 is not, because it has no domain.
		String toAddresses[]=pToAddress.split(",");
		boolean isMobile=false;
		for(int i=0;i<toAddresses.length;i++){
			String toAddress[]=toAddresses[i].split("@");
			if (StringUtil.isNumeric(toAddress[0])){
				if (toAddress.length>1 && toAddress[1].indexOf("fax")==-1){
					isMobile=true;
				}
			}
		}
		return isMobile;
	}
	
}
