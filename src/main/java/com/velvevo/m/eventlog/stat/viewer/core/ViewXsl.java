/*
 * Renders a statistics file through the view definition's stylesheet and writes the result to
 * either a byte stream or a character writer. When the definition has no stylesheet, the file is
 * copied unchanged; the writer variant reads it as UTF-8. Title, code, encoding and MIME type are
 * all delegated to the ViewDefXsl. VirtualStream wraps a view so the stream framework can produce
 * its content on demand.
 */
package com.velvevo.m.eventlog.stat.viewer.core;

import com.velvevo.m.eventlog.stat.viewer.IView;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Représente la statistique
 */
public class ViewXsl implements IView{
  protected ViewDefXsl fViewDefXsl=null;
  protected File fFileStat=null;
  public ViewXsl(ViewDefXsl pViewDefXsl, File pFileStat) {
    fViewDefXsl=pViewDefXsl;
    fFileStat=pFileStat;
  }
  @Override
  public void writeContent(OutputStream pOS) throws Exception {
    Templates xXslTemplates = fViewDefXsl.getXsl();
    // A null template means no stylesheet file was configured, so the stat file is passed through
    // byte for byte.
    if(xXslTemplates!=null)             
      xXslTemplates.newTransformer().transform(new StreamSource(fFileStat), new StreamResult(pOS));
    else HStream.hWrite(new FileInputStream(fFileStat), pOS);
  }
  @Override
  public void writeContent(Writer pWriter) throws Exception {
    Templates xXslTemplates = fViewDefXsl.getXsl();
    if(xXslTemplates!=null)             
      xXslTemplates.newTransformer().transform(new StreamSource(fFileStat), new StreamResult(pWriter));
    else HStream.hWrite(new InputStreamReader(new FileInputStream(fFileStat), "UTF-8"), pWriter);
  }

  public String getViewCode(){
    return fViewDefXsl.getViewCode();
  }
  public String getViewEncoding(){
    return fViewDefXsl.getViewEncoding();
  }
  public String getViewMimeType(){
    return fViewDefXsl.getViewMimeType();
  }
  /**
   * Détermine si le fichier de stat existe
   * @return True si la stat existe et est disponible via {@link #getStream()}
   */
  public boolean isStatExist(){
    // This only checks that the file exists; the file is not opened or parsed until content is
    // written.
    return fFileStat.exists();
  }
  /**
   * Générique virtual stream pour streamer la vue
   */
  public IHStream getStream() throws Exception {
    return new VirtualStream(this);
  }
  @Override
  public String getViewTitle() {
    return fViewDefXsl.getViewTitle();
  }
  
  /**
   * Virtual stream permettant de streamer la vue
   */
  public static class VirtualStream extends HVirtualStream{
    private final ViewXsl viewXsl;
    public VirtualStream(ViewXsl viewXsl){
      this.viewXsl=viewXsl;
    }
    public void hWriteIn(OutputStream pOs) throws Exception {
      // Each write fetches the templates and transforms the stat file afresh, so content always
      // reflects the file's current state.
      viewXsl.writeContent(pOs);
    }
  }
}
