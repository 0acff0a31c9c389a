/*
 * Builds an editor XML document from the main zone. The zone is rendered into fWriterBuf, and the
 * namespace declarations are assembled into fWriterBufNs. The output is an XML declaration, then
 * an editor root element bound to the editing namespace, carrying those declarations and
 * namespaces="true", then the rendered body and the closing tag. A set of prefixes is also kept
 * under the xedDeclareNs context buffer, filled from page info entries, and the inc=xedDeclareNs
 * placeholder writes it as a space-separated list.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IInclResolver;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XedNsPage extends BasePage implements IInclResolver {
	  public static final String BUFFER_XED_DECLARE_NS = "xedDeclareNs";


  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  HBufferStreamChar fWriterBufNs = new HBufferStreamChar();

  protected void xWritePage(HDialogPages dialog, DynamicInclWriter responseHandler, String characterSet) throws Exception {
    // The map is read only after rendering and addInfo2NsBuffer, so anything they add to it
    // appears among the declarations.
    Map namespaces = prepareNsBuffer(dialog);
    prepareXedDeclareNsBuffer(dialog);
    fWriterBuf.hClose();
    fWriterBufNs.hClose();
    responseHandler.addInclResolver(this);
    try {
      dialog.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, dialog, dialog.hGetAgent(), null);
      addInfo2NsBuffer(dialog);
      addInfo2XedDeclareNsBuffer(dialog);
      
      
      String editorNsPrefix=null;
      for (Iterator it = namespaces.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        String prefix=entry.getKey().toString();
        // #default stands for the unprefixed default namespace.
        if (prefix.equals("#default")) prefix="";
        String namespace=entry.getValue().toString();
        
        // Remembers the prefix bound to the editing namespace; when several are bound, the last
        // one wins.
        if (namespace.equals("http://www.utc.fr/ics/scenari/v3/editing")) editorNsPrefix=prefix;
        if (prefix.length()>0) {
          fWriterBufNs.write("xmlns:");
          fWriterBufNs.write(prefix);
        } else {
          fWriterBufNs.write("xmlns");
        }
        fWriterBufNs.write("=\"");
        fWriterBufNs.write(namespace);
        fWriterBufNs.write("\" ");
      }
      // With no binding for the editing namespace, se is declared for it.
      if (editorNsPrefix==null) {
        editorNsPrefix="se";
        fWriterBufNs.write("xmlns:se=\"http://www.utc.fr/ics/scenari/v3/editing\" ");
      }
      responseHandler.write("<?xml version=\"1.0\" encoding=\"");
      responseHandler.write(characterSet);
      responseHandler.write("\"?>\n");
      responseHandler.write('<');
      // The root is written as prefix:editor, or as plain editor when the editing namespace is the
      // default one.
      if (editorNsPrefix.length()>0) {
        responseHandler.write(editorNsPrefix);
        responseHandler.write(":editor ");
      } else {
        responseHandler.write("editor ");
      }
      fWriterBufNs.hWriteIn(responseHandler);
      if (editorNsPrefix.length()>0) {
        responseHandler.write(editorNsPrefix);
        responseHandler.write(':');
      } 
      responseHandler.write("namespaces=\"true\">\n");
      fWriterBuf.hWriteIn(responseHandler);
      if (editorNsPrefix.length()>0) {
        responseHandler.write("</");
        responseHandler.write(editorNsPrefix);
        responseHandler.write(":editor>");
      } else {
        responseHandler.write("</editor>");
      }
    } finally {
      fWriterBuf.hClose();
      fWriterBufNs.hClose();
    }
  }

  /**
   * Expects the collection registered by prepareXedDeclareNsBuffer.
   */
  public void addInfo2XedDeclareNsBuffer(HDialogPages dialog) throws Exception {
    Collection xedDeclareBuf = (Collection) ((HContextGenerator) dialog.hGetContext()).getBuffer(BUFFER_XED_DECLARE_NS);
    for (Iterator it = dialog.hGetPageCourante().hGetInfoEntries(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      // Matches only keys with a colon right after xedDeclareNs: xedDeclareNs:a qualifies, but
      // xedDeclareNs and xedDeclareNsX do not. Evaluated values are added to a set, so duplicates
      // collapse.
      if (key.length() > BUFFER_XED_DECLARE_NS.length() && key.charAt(BUFFER_XED_DECLARE_NS.length()) == ':' && key.startsWith(BUFFER_XED_DECLARE_NS)) {
        IHDonnee infoAction = (IHDonnee) entry.getValue();
        xedDeclareBuf.add(infoAction.hGetValue(dialog, dialog.hGetAgent(), null));
      }
    }
  }
  
  /**
   * Reuses and clears an existing collection, so entries from an earlier page do not carry over.
   */
  public Collection prepareXedDeclareNsBuffer(HDialogPages dialog) {
    HContextGenerator context = ((HContextGenerator) dialog.hGetContext());
    Collection xedDeclareBuf = (Collection) context.getBuffer(BUFFER_XED_DECLARE_NS);
    if (xedDeclareBuf == null) {
      xedDeclareBuf = new HashSet();
      context.putBuffer(BUFFER_XED_DECLARE_NS, xedDeclareBuf);
    } else {
      xedDeclareBuf.clear();
    }
    return xedDeclareBuf;
  }
  
  /**
   * Writes the prefixes in set iteration order, separated by single spaces with none trailing, and
   * writes an empty prefix as #default.
   */
  public boolean resolveIncl(String inclName, Writer out, IHDialog dialog) throws Exception {
    if (inclName.equals("inc=xedDeclareNs")) {
      Set xedDeclareBuf =  (Set)((HContextGenerator)dialog.hGetContext()).getBuffer(BUFFER_XED_DECLARE_NS);

      boolean first=true;
      for (Iterator it = xedDeclareBuf.iterator(); it.hasNext();) {
        if (first) first=false;
        else out.write(' ');
        String nsPrefix=(String)it.next();
        if (nsPrefix.length()==0) nsPrefix="#default";
        out.write(nsPrefix);
      }
      return true;
    } else return false;
  }
}
