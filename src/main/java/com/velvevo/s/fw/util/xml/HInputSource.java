/*
 * An InputSource that can be built from a File or a URL and opens the matching stream only when
 * first asked for one. The File or URL also sets the system id, as an absolute path or as the
 * URL's external form.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.xml.sax.InputSource;

public class HInputSource extends InputSource {

  protected File fFile = null;

  protected URL fUrl = null;

  public HInputSource() {
    super();
  }

  public HInputSource(File aFile) {
    hSetFile(aFile);
  }

  public HInputSource(InputStream inputStream) {
    super(inputStream);
  }

  public HInputSource(Reader characterStream) {
    super(characterStream);
  }

  public HInputSource(String systemId) {
    super(systemId);
  }

  public HInputSource(URL url) {
    hSetUrl(url);
  }

  public InputStream getByteStream() {
    InputStream lInputStream = super.getByteStream();
    // A stream is opened only if neither stream is set yet, so once one getter has opened a stream
    // the other returns null. A File is preferred over a URL.
    if (lInputStream == null && super.getCharacterStream() == null) {
      if (fFile != null) {
        try {
          setByteStream(new FileInputStream(fFile));
        } catch (Exception e) {
          // The failure is logged and null is returned.
          HLogMgr.hPublishException(e);
        }
      } else if (fUrl != null) {
        try {
          setByteStream(fUrl.openStream());
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      lInputStream = super.getByteStream();
    }
    return lInputStream;
  }

  public Reader getCharacterStream() {
    Reader lReader = super.getCharacterStream();
    if (lReader == null && super.getByteStream() == null) {
      if (fFile != null) {
        try {
          // FileReader and an InputStreamReader without a charset decode with the platform default
          // encoding.
          setCharacterStream(new FileReader(fFile));
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      } else if (fUrl != null) {
        try {
          setCharacterStream(new InputStreamReader(fUrl.openStream()));
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
      }
      lReader = super.getCharacterStream();
    }
    return lReader;
  }

  public void hSetFile(File aFile) {
    fFile = aFile;
    // A null file fails here with a NullPointerException, as a null URL does below.
    super.setSystemId(fFile.getAbsolutePath());
  }

  public void hSetUrl(URL aUrl) {
    fUrl = aUrl;
    super.setSystemId(fUrl.toExternalForm());
  }
}
