/*
 * Logs an event from request parameters. Parameters arriving as a query string, a map or a servlet
 * request are merged into fParams. On the "Log" action, which is also the default action, the
 * timestamp parameter is read and the service creates an event log. Every other parameter value is
 * then added as a field, and the service records the log. The dialog acts as its own parameter
 * initializer, so the base query-string initialization feeds the parsed map back into
 * hInitFromMap. The result page is always an HTTP 200 status.
 */
package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsQS;
import com.velvevo.m.co.dialog.IHInitParamsServlet;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.eventlog.IEventLog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HParamsQueryString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HSDialogEventLog extends HSDialog implements IHInitParamsQS, IHInitParamsServlet {

  public final static String CDACTION_LOG="Log";
  
  
  public static final String PARAM_TIMESTAMP="timestamp";
  
  /**
   * Maps each parameter name to a String[] of values, the shape parsed query strings and servlet
   * parameter maps use; xExecute casts values to String[].
   */
  protected Map fParams=new HashMap();
  protected String fPageResultat=null;
  
  public HSDialogEventLog(WServiceEventLog pService) {
    super(pService);
  }
  
  public final Object hGetPageResultat() {
    return new WResultatSimpleStatus(HttpServletResponse.SC_OK);
  }
  
  /**
   * Returning itself for any requested class makes the inherited query-string initialization call
   * hInitFromMap on this dialog.
   */
  public Object hGetParamsInitializer(Class classUsingParams) {
    return this;
  }
  
  public final boolean hNeedAuthentification(){
    boolean need = true;
    try{
      // Authentication is skipped only when the configured value equals "N", ignoring case; if
      // reading it throws, the exception is published and authentication stays required.
      need = !"N".equalsIgnoreCase(((WServiceEventLog)fService).hGetNeedAuthentification().hGetValue(this,fService,null));
    }catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
    return need;
  }
  
  protected final String wGetDefaultCdAction() {
    return CDACTION_LOG;
  }
  
  protected final IHDialog xExecute() throws Exception {
    IHDialog next=this;
    if(hGetCdAction().equals(CDACTION_LOG)){
     
      // A missing or empty timestamp gives 0; a non-numeric one throws NumberFormatException out
      // of xExecute.
      long timestamp=0;
      String[] valueTS=(String[])fParams.get(PARAM_TIMESTAMP);
      if(valueTS != null && valueTS.length>0 && valueTS[0].length()>0){
        timestamp=Long.parseLong(valueTS[0]);
      }                
      
      
      IEventLog evtLog=((WServiceEventLog)fService).hCreateEventLog(this,timestamp);

      // Each value of a repeated parameter becomes its own field: tag=a&tag=b adds two "tag"
      // fields.
      for(Iterator it=fParams.entrySet().iterator();it.hasNext();){
        Map.Entry entry=(Map.Entry)it.next();
        String key=(String)entry.getKey();
        if(!PARAM_TIMESTAMP.equals(key)){
          String[] value=(String[])entry.getValue();
          for (int i = 0; i < value.length; i++) {
              evtLog.addField(key,value[i]);
          }
          
        }
      }
      
      ((WServiceEventLog)fService).hLog(evtLog);
    }
    return next;
  }

  /**
   * Later calls overwrite earlier values under the same key; the given map is adopted as is only
   * when fParams is null.
   */
  public void hInitFromMap(IHDialog dialog,Map params) throws Exception{
    if(fParams != null){
      fParams.putAll(params);
    }else{
      fParams = params;
    }
  }

  public void hInitFromQueryString(IHDialog dialog, String queryString) throws Exception {
    hInitFromMap(dialog,HParamsQueryString.hParseQueryString(queryString));  
  }
  
  public boolean hIsInitFromServletTotalManage() {
    return false;
  }
  

  public void hInitFromServlet(IHDialog dialog, HttpServletRequest servletRequest, String nameOfServletParamModelURN) throws Exception {
    hInitFromMap(dialog,servletRequest.getParameterMap());
  }

}
