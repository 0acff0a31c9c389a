/*
 * Adds a statistics-existence check and content output, as a stream or written to a character or
 * byte sink.
 */
package com.velvevo.m.eventlog.stat.viewer;

import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.OutputStream;
import java.io.Writer;

public interface IView extends IViewDef{
  
  public boolean isStatExist();
  
  public IHStream getStream() throws Exception;
  
  public void writeContent(Writer pWriter) throws Exception;
  
  public void writeContent(OutputStream pOs) throws Exception;
  
}
