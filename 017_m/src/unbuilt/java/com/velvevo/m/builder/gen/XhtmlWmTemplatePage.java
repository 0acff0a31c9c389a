/*
 * Generates a page from its main zone and resolves the page's include placeholders for styles,
 * scripts and zones. Before rendering, it registers three context buffers for the main zone and
 * for each zone listed in listPostXsl, so XSL fragments can be collected per zone. The main zone
 * is rendered into fWriterBuf while this object is registered as an include resolver, and the
 * result is then copied to the response. Zone includes with collected fragments become an
 * executeXsl expression over a stylesheet generated by xIncludeWithPostXsl. That stylesheet is
 * written once per zone and output method per page, cached in fPostXslExported.
 */
package com.velvevo.m.builder.gen;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPathListXml;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.m.ge.pages.DynamicInclWriter;
import com.velvevo.m.ge.pages.IInclResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XhtmlWmTemplatePage extends BasePage implements IInclResolver {
	  public static final String BUFFER_XSLFRAGMENTONZONE = "xslFragmentOnZone.";
	  public static final String BUFFER_XSLFRAGMENTONZONE_NS = "xslFragmentOnZone_Ns.";
	  public static final String BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX = "xslFragmentOnZone_ExcludePrefix.";

  public static final String INC_ZONE = "zone.";

  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  
  Map fPostXslExported = new HashMap();

  
  protected void xWritePage(HDialogPages dialog, DynamicInclWriter responseHandler, String characterSet) throws Exception {
    HContextGenerator context=(HContextGenerator)dialog.hGetContext();
    // Cached stylesheet URLs apply to one page only, so a new page starts with an empty cache.
    fPostXslExported.clear();
    
    prepareXhtmlBuffers(dialog);

    // mainZone always takes part, ahead of the names parsed from the listPostXsl zone value.
    ArrayList postXslList=new ArrayList();
    postXslList.add("mainZone");
    ZXPathListXml.parseList(dialog.hGetPageCourante().hGetZone("listPostXsl").hGetValue(dialog, dialog.hGetAgent(), null), postXslList);
    int nb=postXslList.size();
    // Each zone ends up with three buffer names, the in-place one plus two appended.
    postXslList.ensureCapacity(nb*3);
    // Only the first nb entries are visited, so names appended here are not processed again. Each
    // zone entry is replaced in place by its fragment buffer name, which leaves every registered
    // buffer name in the list for the cleanup in finally. The indexOf check skips duplicates: for
    // [mainZone, a, mainZone], the first entry becomes xslFragmentOnZone.mainZone, and the third
    // then finds that name and stays as mainZone without creating new buffers.
    for (int i=0;i<nb;i++) {
      String zone=(String)postXslList.get(i);
      String postXsl=BUFFER_XSLFRAGMENTONZONE+zone;
      if (postXslList.indexOf(postXsl)<0) {
        postXslList.set(i, postXsl);
        context.putBuffer(postXsl, new HashMap());
        
        postXsl=BUFFER_XSLFRAGMENTONZONE_NS+zone;
        postXslList.add(postXsl);
        context.putBuffer(postXsl, new HashMap());
        
        postXsl=BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX+zone;
        postXslList.add(postXsl);
        context.putBuffer(postXsl, new HashSet());
      }
    }
    
    // Empties any content left in the shared buffer before rendering.
    fWriterBuf.hClose();
    // Registers this object so that inc= placeholders in the output are resolved by resolveIncl.
    responseHandler.addInclResolver(this);
    
    try {
      dialog.hGetPageCourante().hGetZone("mainZone").hWriteValue(fWriterBuf, dialog, dialog.hGetAgent(), null);
      fWriterBuf.hWriteIn(responseHandler);
    } finally {
      fWriterBuf.hClose();
      for (int i=0;i<postXslList.size(); i++) context.removeBuffer((String)postXslList.get(i));;
    }
  }
    
  /**
   * Returns true for every recognised inc= name, even when nothing is written, and false for any
   * other name.
   */
  public boolean resolveIncl(String inclName, Writer out, IHDialog dialog) throws Exception {
    if (inclName.equals("inc=css.withTag") ) {
      Map map =  (Map)((HContextGenerator)dialog.hGetContext()).getBuffer("css");
      if (map.size()>0) {
        List lines=new ArrayList(map.size());
        int st=0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry=(Map.Entry)it.next();
          // A non-null value is the line to emit; otherwise the key itself is the line.
          String line=(entry.getValue()!=null?entry.getValue().toString():entry.getKey().toString());
          lines.add(line);
          // Counts each line plus its newline.
          st+=line.length()+1;
        }
        // Beyond 256 characters the styles go to a separate .css file that is linked; otherwise
        // they are inlined. For example, three lines of 100 characters count 303 and are written
        // to a file.
        if (st>256) { 
          out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          // The href is itself a template expression that maps the written file's URL.
          out.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          out.write(xSecondaryPage2DestUrl(".css", lines, "ISO-8859-1", dialog));
          out.write("\")");
          out.write("\"/>\n");
        } else {
          out.write("<style type=\"text/css\">\n");
          for (int i=0;i<lines.size();i++) {
            out.write((String)lines.get(i));
            out.write('\n');
          }
          out.write("</style>\n");
        }
      }
      return true;
    } else if (inclName.equals("inc=js.withTag")) {
      Map map =  (Map)((HContextGenerator)dialog.hGetContext()).getBuffer("js");
      if (map.size()>0) {
        List lines=new ArrayList(map.size());
        int st=0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry=(Map.Entry)it.next();
          String line=(entry.getValue()!=null?entry.getValue().toString():entry.getKey().toString());
          lines.add(line);
          st+=line.length()+1;
        }
        if (st>256) { 
          out.write("<script type=\"text/JavaScript\" src=\"");
          out.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          out.write(xSecondaryPage2DestUrl(".js", lines, "ISO-8859-1", dialog));
          out.write("\")");
          out.write("\"></script>\n");
        } else {
          out.write("<script type=\"text/JavaScript\" >\n");
          for (int i=0;i<lines.size();i++) {
            out.write((String)lines.get(i));
            out.write('\n');
          }
          out.write("</script>\n");
        }
      }
      return true;
    } else if (inclName.equals("inc=css.link") ) {
      Collection map =  (Collection)((HContextGenerator)dialog.hGetContext()).getBuffer("css.link");
      if (map.size()>0) {
        for (Iterator it = map.iterator(); it.hasNext();) {
          String uri=it.next().toString();
          out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
          out.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          out.write(uri);
          out.write("\")");
          out.write("\"/>\n");
        }
      }
      return true;
    } else if (inclName.equals("inc=js.link")) {
      Collection map =  (Collection)((HContextGenerator)dialog.hGetContext()).getBuffer("js.link");
      if (map.size()>0) {
        for (Iterator it = map.iterator(); it.hasNext();) {
          String uri=it.next().toString();
          out.write("<script type=\"text/JavaScript\" src=\"");
          out.write("$vGeneratorUtils.translatePubUri2DestUrl(\"");
          out.write(uri);
          out.write("\")");
          out.write("\"></script>\n");
        }
      }
      return true;
    } else if (inclName.startsWith("inc=" + INC_ZONE)) {
      String zoneName = inclName.substring(("inc=" + INC_ZONE).length());
      String method = "xml";
      String zoneId=null;
      int pt=zoneName.indexOf('.');
      if (pt>=0) {
        zoneId=zoneName.substring(pt+1);
        zoneName=zoneName.substring(0, pt);
        
        pt=zoneId.indexOf('.');
        if (pt>=0) {
          method=zoneId.substring(pt+1);
          zoneId=zoneId.substring(0, pt);
        }
      }
      xIncludeWithPostXsl("$vDialog.hGetZone(\"" + zoneName + "\")", out, dialog, zoneId, method);
      return true;
    } else if (inclName.startsWith("inc=evalWm.")) {
      String zoneName = inclName.substring("inc=evalWm.".length());
      String method = null;
      String expression = null;
      
      int pt=zoneName.indexOf('.');
      if (pt>=0) {
        method=zoneName.substring(pt+1);
        zoneName=zoneName.substring(0, pt);
        
        pt=method.indexOf('.');
        if (pt>=0) {
          expression=method.substring(pt+1);
          method=method.substring(0, pt);
        }
      }
      if (expression!=null && expression.length()>0) xIncludeWithPostXsl(expression, out, dialog, zoneName, method);
      return true;
    } else {
      return false;
    }
  }

  /**
   * When the zone's fragment buffer has entries, a stylesheet named _zoneId_method.xsl is built
   * once and its URL is cached. The call then emits $(vGeneratorUtils.executeXsl("url",
   * expression, null)). Otherwise the expression is written as is.
   */
  protected void xIncludeWithPostXsl(String expression, Writer out, IHDialog dialog, String zoneId, String method) throws Exception, IOException {
    Map namespaces=null;
    Map pathes=null;
    if (zoneId!=null) pathes=(Map)((HContextGenerator)dialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE+zoneId);
    if (pathes!=null && pathes.size()>0) {
      String fileName="_"+zoneId+"_"+method+".xsl";
      String url=(String)fPostXslExported.get(fileName);
      if (url==null) {
        namespaces=(Map)((HContextGenerator)dialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_NS+zoneId);
        Set excludePrefix=(Set)((HContextGenerator)dialog.hGetContext()).getBuffer(BUFFER_XSLFRAGMENTONZONE_EXCLUDEPREFIX+zoneId);
        // Capacity is estimated from the number of strings each fragment, namespace and prefix
        // adds.
        List fragXsl = new ArrayList(pathes.size()*2+namespaces.size()*5+excludePrefix.size()*2+16);
        
        fragXsl.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        
        fragXsl.add("<xsl:stylesheet version=\"1.0\"");
        fragXsl.add(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:lxslt=\"http://xml.apache.org/xslt\" xmlns:redirect=\"com.velvevo.xsldom.xalan.lib.Redirect\" xmlns:java=\"http://xml.apache.org/xslt/java\" ");
        for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry=(Map.Entry)it.next();
          String prefix=entry.getKey().toString();
          // The #default key declares the default namespace rather than a prefixed one.
          if (prefix.equals("#default")) {
            fragXsl.add("xmlns=\"");
            fragXsl.add(entry.getValue().toString());
            fragXsl.add("\" ");
          } else {
            fragXsl.add("xmlns:");
            fragXsl.add(prefix);
            fragXsl.add("=\"");
            fragXsl.add(entry.getValue().toString());
            fragXsl.add("\" ");
          }
        }
        // Collected prefixes are appended after redirect and java.
        fragXsl.add("extension-element-prefixes=\"redirect java ");
        for (Iterator it = excludePrefix.iterator(); it.hasNext();) {
          fragXsl.add(it.next().toString());
          fragXsl.add(" ");
        }
        fragXsl.add("\">\n");
        
        fragXsl.add("<xsl:output method=\"");
        fragXsl.add(method);
        fragXsl.add("\" indent=\"no\" omit-xml-declaration=\"yes\"/>\n");
        fragXsl.add("<xsl:param name=\"vDialog\"/>\n");
        fragXsl.add("<xsl:param name=\"vAgent\"/>\n");
        
        for (Iterator it = pathes.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry=(Map.Entry)it.next();
          // A fragment is the entry's value, or its key when the value is null.
          fragXsl.add(entry.getValue()!=null?entry.getValue().toString():entry.getKey().toString());
          fragXsl.add("\n");
        }
        // An identity template copies every node that the collected fragments do not match.
        fragXsl.add("<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n");
        fragXsl.add("</xsl:stylesheet>\n");
        
        url=xSecondaryPage2DestUrl(fileName, fragXsl, "UTF-8", dialog);
        fPostXslExported.put(fileName, url);
      }
      out.write("$(vGeneratorUtils.executeXsl(\"");
      out.write(url);
      out.write("\", ");
      out.write(expression);
      out.write(", null))");
    } else {
      out.write(expression);
    }
  }
  
  /**
   * Writes the strings in order to a new file beside the page's destination file and returns that
   * file's URL. The base name is cut at the first dot after position 0: page.xhtml gives page,
   * while a leading dot is kept.
   */
  protected String xSecondaryPage2DestUrl(String extension, List fragXsl, String characterSet, IHDialog dialog) throws Exception {
    IHSource template=((IDynamicFile)dialog.hGetPageResultat()).getDestFile();
    String name=template.hGetName();
    int pt=name.indexOf('.',1);
    if (pt> 0) name=name.substring(0,pt);
    IHSource fileXsl=template.hFindSource("../" + name + extension);
    // Retry with a random suffix until a source with status -1 is found
    while (fileXsl.hGetStatus()!=-1) fileXsl=template.hFindSource("../" + name + '_' +Integer.toHexString((int)(Math.random()*9999))+extension);
    // The writer is closed even if writing fails.
    Writer writer=fileXsl.hGetWriter(characterSet);
    try {
      for (int i=0;i<fragXsl.size(); i++) writer.write((String)fragXsl.get(i));
    } finally {
      writer.close();
    }
    return fGenerator.resolveDestUri2DestUrl(fileXsl.hGetUri());
  }
}
