/*
 * Answers with an XML listSs document naming the item types of one workspace that have a XUL
 * module, as one empty ss element per type with its space, code, package and model. The repository
 * comes from the service whose code is the dialog's codeServiceRepository attribute, and the
 * workspace code is the dialog parameter. Two optional request parameters narrow the list: filter
 * keeps types derived from at least one listed space/code pair, and regexpSgn keeps types whose
 * signature matches a regular expression. Exceptions are logged rather than thrown, and the writer
 * is closed in every case.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.libre.HSDialogLibre;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HListSs extends HServletBase {
  
  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
    HSDialogLibre vDialog = (HSDialogLibre)pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    Writer vW = hGetWriterUTF8(pResp);
    HXmlWriterIO vWriter = new HXmlWriterIO(vW);
    try {
      vWriter.hWriteStartTag("listSs");
      vWriter.hWriteAttribut("xmlns", "scenari");
      vWriter.hWriteEndOpenTag();
      String vCdRepos = vDialog.hGetAttribut("codeServiceRepository");
      String vCdWsp = vDialog.hGetParam();
      String vFilter = pReq.getParameter("filter");
      String vRegexpSgnParam = pReq.getParameter("regexpSgn");
      // The regexp must match the whole signature, since matches() is used below. An invalid one
      // throws PatternSyntaxException, which the catch logs before any ss element is written.
      Pattern vRegExpSgn = vRegexpSgnParam!=null ? Pattern.compile(vRegexpSgnParam) : null;
      List vFilters = null;
      if (vFilter!=null) {
        vFilters = new ArrayList();
        // Comma and slash both split, so tokens are read as consecutive space/code pairs:
        // "a/b,c/d" gives HQCode(a,b) and HQCode(c,d). The tokens must come in pairs, because an
        // odd count makes the second nextToken throw NoSuchElementException.
        StringTokenizer vTok = new StringTokenizer(vFilter, ",/");
        while(vTok.hasMoreTokens()) vFilters.add(new HQCode(vTok.nextToken(), vTok.nextToken()));  
      }
      IHRepository vRepos = ((WServiceRepos)vDialog.hGetUnivers().hGetService(vCdRepos)).hGetRepository();
      if (vRepos!=null) {
        IHWorkspace vWsp = vRepos.hGetWorkspace(vCdWsp, true);
        if (vWsp!=null) {
          IHItemType vItemType = null;
          for(Iterator vIt = vWsp.hGetItemTypes();vIt.hasNext();) {
            vItemType = (IHItemType)vIt.next();
            // Types with status -1 are skipped entirely.
            if (vItemType.hGetStatus()!=-1) {
              HModuleXul vModuleXul = hGetModuleXul(vItemType);
              // A null module already excludes the type, so both filters below exclude a type by
              // clearing vModuleXul.
              if (vFilters!=null && vModuleXul!=null) {
                int i=0;
                for (;i<vFilters.size();i++) {
                  HQCode vQCode = (HQCode)vFilters.get(i);
                  if (vItemType.hIsDerivedFrom(vQCode.hGetSpace(), vQCode.hGetCode())) break;
                }
                // i reaches the list size only when no pair matched. An empty filter parameter
                // yields an empty list, so every type is excluded.
                if (i>=vFilters.size()) vModuleXul=null;
              }
              if (vRegExpSgn!=null && vModuleXul!=null) {
                String vSgn = vItemType.hGetItemTypeSignature();
                // When a regexp is given, a type without a signature is excluded.
                if (vSgn==null || ! vRegExpSgn.matcher(vSgn).matches()) vModuleXul = null;
              }
              if (vModuleXul!=null) {
                vWriter.hWriteStartTag("ss");
                vWriter.hWriteAttribut("sp", vItemType.hGetSpace());
                vWriter.hWriteAttribut("cd", vItemType.hGetCode());
                vWriter.hWriteAttribut("pack", vModuleXul.hGetPackage(null));
                vWriter.hWriteAttribut("model", vModuleXul.hGetModel(null));
                vWriter.hWriteEndEmptyTag();
              }
            }
          }
        }
      }
      vWriter.hWriteCloseTag("listSs");
    } catch(Exception e) {
      // The exception is logged but not rethrown, so the client receives whatever XML was written
      // so far, possibly without the closing listSs tag.
      HLogMgr.hPublishException(e, "Echec à l'établissement de la liste des feuilles de stockage disponibles.");
    } finally {
      vWriter.hClose();
    }
  }
  
}
