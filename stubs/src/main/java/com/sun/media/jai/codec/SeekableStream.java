package com.sun.media.jai.codec;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the JAI codec's SeekableStream (Java Advanced Imaging 1.1, served by no registry):
 * only the wrapping of an input stream that HTransformerScaleJai calls; the image is read from it
 * by javax.imageio.
 */
public class SeekableStream extends FilterInputStream {

  protected SeekableStream(InputStream pIn) {
    super(pIn);
  }

  /** pCanSeekBackwards is not needed: the stream is read once, from its start. */
  public static SeekableStream wrapInputStream(InputStream pIn, boolean pCanSeekBackwards) {
    return new SeekableStream(pIn instanceof BufferedInputStream ? pIn : new BufferedInputStream(pIn));
  }
}
