/*
 * Stand-in for the ECM host's API class org.renterio.ecm.core.api.impl.blob.InputStreamBlob (a blob
 * whose content is read from a stream), which no registry serves. The stream is read once, when the
 * content is first asked for, and kept.
 */
package org.renterio.ecm.core.api.impl.blob;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.renterio.ecm.core.api.Blob;

public class InputStreamBlob implements Blob {

	private static final long serialVersionUID = 1L;

	protected transient InputStream fStream;
	protected byte[] fContent;
	protected final String fEncoding;
	protected String fFilename;

	/**
	 * @param pMimeType not kept: only the text of the content is read here.
	 * @param pEncoding charset of the content as text, UTF-8 when null.
	 */
	public InputStreamBlob(InputStream pStream, String pMimeType, String pEncoding) {
		fStream = pStream;
		fEncoding = pEncoding;
	}

	public String getString() throws IOException {
		if (fContent == null) {
			try (InputStream vStream = fStream) {
				fContent = vStream.readAllBytes();
			}
			fStream = null;
		}
		return new String(fContent, Charset.forName(fEncoding != null ? fEncoding : "UTF-8"));
	}

	public String getFilename() {
		return fFilename;
	}

	public void setFilename(String pFilename) {
		fFilename = pFilename;
	}
}
