package eu.velvevo.universe.execframe.httpservlet;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpRequestConnectorBase implements IHttpRequestConnector {
 
  /** Contexte d'execution dans lequel travaille le connecteur */
  protected IExecFrameHttpServlet fExecFrame = null;
  
  /**
   * Readers and senders are keyed by name; adding under an existing name replaces the earlier
   * entry.
   */
  protected Map<String,IReaderHttpRequest> fMapReaders = new HashMap<String,IReaderHttpRequest>();
  protected Map<String,ISenderHttpResponse> fMapSenders = new HashMap<String,ISenderHttpResponse>();
  
  @Override
  public void setExecFrame(IExecFrameHttpServlet pExecFrame) {
    this.fExecFrame = pExecFrame;
  }

  public void addReader(String pName, IReaderHttpRequest pReader) {
    fMapReaders.put(pName, pReader);
  }
  
  public void addSender(String pName, ISenderHttpResponse pSender) {
    fMapSenders.put(pName, pSender);
  }

  /** Reader déclaré sous ce nom, null s'il n'y en a pas. */
  public IReaderHttpRequest getReader(String pName) {
    return fMapReaders.get(pName);
  }

  /** Sender déclaré sous ce nom, null s'il n'y en a pas. */
  public ISenderHttpResponse getSender(String pName) {
    return fMapSenders.get(pName);
  }
}
