/*
 * Captures request data for an admin dialog according to the dialog's action code, reading the
 * content and generation path parameters and/or keeping the request body stream, and exposes them
 * in public fields.
 */
package com.velvevo.m.bdp.service.adminwsp2;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class HParamEntreeAdminWsp2 extends HInitParams {
   
   public static final String   PARAM_GENPATH   = "genPath";
   public static final String   PARAM_CONTENTPATH   = "contentPath";
   
   public String                fGenPath          = null;
   public String                fContentPath      = null;
   /**
    * Stays null when the action matches none of the branches below; the stream is stored here, not
    * read.
    */
   public InputStream           fStream           = null;

   @Override
   public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      // Create and modify take both path parameters plus the body; saving the user list takes only
      // the body.
      if(pDialog.hGetCdAction().equals(HSDialogAdminWsp2.CDACTION_CREATE)||pDialog.hGetCdAction().equals(HSDialogAdminWsp2.CDACTION_MODIFY)){
         fContentPath = pRequest.getParameter(PARAM_CONTENTPATH);
         fGenPath = pRequest.getParameter(PARAM_GENPATH);
         fStream = pRequest.getInputStream();
      } else if(pDialog.hGetCdAction().equals(HSDialogAdminWsp2.CDACTION_SAVE_LIST_USERS)){
         fStream = pRequest.getInputStream();
      } else if(pDialog.hGetCdAction().equals(HSDialogAdminWsp2.CDACTION_INSTALL_RES)&&pDialog.hGetParam()==null){
         fStream = pRequest.getInputStream();
      }

   }

}
