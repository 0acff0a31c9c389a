/*
 * Stand-in for WebMacro's org.webmacro.engine.FileTemplate (no registry serves WebMacro): a template read from
 * a file in the given encoding.
 */
package org.webmacro.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.webmacro.Broker;

public class FileTemplate extends WMTemplate {

  protected final File fFile;
  protected final String fEncoding;

  public FileTemplate(Broker pBroker, File pFile, String pEncoding) {
    super(pBroker);
    fFile = pFile;
    fEncoding = pEncoding;
    fName = pFile.getPath();
  }

  protected Reader xGetReader() throws IOException {
    return new InputStreamReader(new FileInputStream(fFile), fEncoding);
  }
}
