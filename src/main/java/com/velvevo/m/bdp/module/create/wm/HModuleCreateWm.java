/*
 * Renders an item's module output from a WebMacro template held as text. wSetContent stores the
 * text and parses it into fTemplate, recording a compile problem on the item type if that fails.
 * wGetStream later evaluates the template with the item's space, code, client id and parameter
 * bound as template variables, and returns the rendered bytes as a stream. All instances share one
 * broker obtained when the class loads.
 */
package com.velvevo.m.bdp.module.create.wm;

import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.create.HModuleCreateBase;
import com.velvevo.m.bdp.module.create.IHModuleCreate;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStream;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.StringTemplate;

public class HModuleCreateWm extends HModuleCreateBase implements IHModuleCreate {
  
  public static final String  NAME_VAR_PARAM                   = "vParam";
  public static final String  NAME_VAR_SPACE                   = "vSpace";
  public static final String  NAME_VAR_CODE                    = "vCode";
  public static final String  NAME_VAR_USR                     = "vUser";
  
  /**
   * Obtained once in the static block; if getBroker throws, the exception is only logged and this
   * field stays null.
   */
  protected static Broker sBroker = null;
  static {
    try {
      sBroker = Broker.getBroker();
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
    }
  }
  
  /**
   * Stays null until wSetContent is called; while it is null, wGetStream returns an empty stream.
   */
  protected Template fTemplate = null;
  
  public HModuleCreateWm(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }
  
  

  @Override
  protected HStreamHandler wGetStream(String pSpace, String pCode, String pClientId, Object pParam) throws Exception {
    HStreamHandler streamHandler = null;
    if (fTemplate == null) {
      streamHandler = new HStreamHandler(HInputStreamEmpty.sSingleton);
    } else {
      HBufferStream buffer = new HBufferStream();
      // The writer encodes into the in-memory buffer using the inherited content encoding, and it
      // is closed in the finally block before the buffer is read, so the written output reaches
      // the buffer first.
      FastWriter fastWriter = sBroker.getFastWriter(buffer, fContentEncoding);
      Context context = new Context(sBroker);
      context.put(NAME_VAR_SPACE, pSpace);
      context.put(NAME_VAR_CODE, pCode);
      context.put(NAME_VAR_USR, pClientId);
      context.put(NAME_VAR_PARAM, pParam);
      try {
        fTemplate.write(fastWriter, context);
      } catch (PropertyException e) {
        // A cause that is an Exception is logged with the template error's message and rethrown in
        // its own right, so callers see the original failure; any other cause lets the
        // PropertyException itself propagate.
        if (e.getCause() != null && e.getCause() instanceof Exception) {
          HLogMgr.hAddMessage(e.getCause(), e.getMessage());
          throw (Exception) e.getCause();
        }
        throw e;
      } finally {
        fastWriter.close();
      }
      streamHandler = new HStreamHandler(buffer.hGetInputStream(true));
    }
    return streamHandler;
  }
  
  @Override
  public void wSetContent(String pContent) {
    fContent = pContent;
    try {
      fTemplate = new StringTemplate(sBroker, fContent);
      fTemplate.parse();
    } catch (Exception e) {
      fItemType.wAddCompilProblem(new HProblem("Error", "system.modulecreatewm", "Echec à la création du 'broker' ou du 'template' WebMacro.", HLogMgr.hGetMessage(e).hGetString()));
    }
  }
  
}
