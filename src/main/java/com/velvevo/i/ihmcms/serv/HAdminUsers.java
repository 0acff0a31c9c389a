/*
 * Answers user-administration requests by branching on the dialog's action code.
 * "RightsCurrentUser" returns the session user's rights as space-separated plain text.
 * "CurrentUser" and "UpdateCurrentUser" return one user element for the dialog's current user. Any
 * other code returns a userList element wrapping every user the dialog lists. Both XML branches
 * serialise each user through xWriteUser.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.service.adminuser.HSDialogAdminUser;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet pour les actions d'administration des utilisateurs
 */

public class HAdminUsers extends HServletBase {


  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception{
    // The cast runs before the action is read, so a dialog of another type fails even for the
    // plain-text branch.
    HSDialogAdminUser vDialog = (HSDialogAdminUser) pDialog;
    String vCdAction = pDialog.hGetCdAction();
    if("RightsCurrentUser".equals(vCdAction)) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      List vList = ((IWUser) pDialog.hGetUser()).hGetRights();
      // With rights [a, b, c], vLast is 2 and the loop writes "a b c"; an empty list gives -1 and
      // writes nothing.
      final int vLast = vList.size() - 1;
      for (int i = 0; i <= vLast; i++) {
        pResp.getWriter().write((String) vList.get(i));
        if (i < vLast)
          pResp.getWriter().write(" ");
      }
    } else if("CurrentUser".equals(vCdAction) || "UpdateCurrentUser".equals(vCdAction)) {
        hSetContentType(pResp, "text/xml; charset=UTF-8");
        IHXmlWriter vWriter=hGetXmlWriterUTF8(pResp,true);
        try {
          xWriteUser(vDialog, vWriter, vDialog.hGetCurrentUser());
        } catch (Exception e) {
          // Errors are logged and answered with status 500 rather than rethrown; the finally
          // closes the writer on both paths.
          pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          HLogMgr.hPublishException(e);
        }finally {
            vWriter.hClose();
        }
    } else {
      hSetContentType(pResp, "text/xml; charset=UTF-8");
      IHXmlWriter vWriter=hGetXmlWriterUTF8(pResp,true);
      try {
        vWriter.hWriteStartTag("userList");
          // The current attribute is added only when the dialog holds a current user.
          if(vDialog.hGetCurrentUser()!=null) vWriter.hWriteAttribut("current", vDialog.hGetCurrentUser().hGetAccount());
        vWriter.hWriteEndOpenTag();
        List vList=vDialog.hGetListUsers();
        for (int i = 0; i < vList.size(); i++) {
          IWUser vUser = (IWUser) vList.get(i);
          xWriteUser(vDialog, vWriter, vUser);
        }
        vWriter.hWriteCloseTag("userList");
      } catch (Exception e) {
        pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        HLogMgr.hPublishException(e);
      }finally {
          vWriter.hClose();
      }
    }
  }

  protected void xWriteUser(HSDialogAdminUser pDialog, IHXmlWriter pWriter, IWUser pUser) throws Exception{
      pWriter.hWriteStartTag("user");
      pWriter.hWriteAttribut("account", pUser.hGetAccount());
      // Reference comparison: only the same object as the dialog's current user is flagged, not
      // another object with an equal account.
      if(pUser==pDialog.hGetCurrentUser()) pWriter.hWriteAttribut("current","true");
      pWriter.hWriteAttribut("firstName", pUser.hGetPrenom());
      pWriter.hWriteAttribut("lastName", pUser.hGetNom());
      pWriter.hWriteAttribut("email", pUser.hGetEmail());
      List vRights=pUser.hGetRights();
      // No rights means no attribute; one right is written as is; several are joined by single
      // spaces, with the buffer presized at twelve characters per right.
      if(vRights.size()>0) {
          if(vRights.size()==1) pWriter.hWriteAttribut("rights",(String) vRights.get(0));
          else {
          StringBuffer vBuf=new StringBuffer(vRights.size()*12);
          final int vLast = vRights.size() - 1;
          for (int j = 0; j <= vLast; j++) {
            vBuf.append((String) vRights.get(j));
            if (j < vLast) vBuf.append(' ');
          }
          pWriter.hWriteAttribut("rights",vBuf.toString());
        }
      }
      pWriter.hWriteEndEmptyTag();
  }
}
