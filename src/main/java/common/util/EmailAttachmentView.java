package common.util;

import java.io.File;

/**
 * One attachment for EmailUtil.msgSend: its content is the file when one is set, else the bytes.
 */
public class EmailAttachmentView {
	private String mMimeType;
	private byte[] mContent;
	private File mFile;
	private String mFileName;

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String pMimeType) {
		mMimeType = pMimeType;
	}

	public byte[] getContent() {
		return mContent;
	}

	public void setContent(byte[] pContent) {
		mContent = pContent;
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File pFile) {
		mFile = pFile;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String pFileName) {
		mFileName = pFileName;
	}
}
