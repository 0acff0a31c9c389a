/*
 * Copies the comment request parameters onto a SvcCommentDialog, splitting the tab-separated
 * RefUris and TimeStamps values into lists.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcCommentReader extends ReaderParamsBase {
  public static final SvcCommentReader SINGLETON = new SvcCommentReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
    // A missing RefUris parameter yields an empty list, not null.
    vDialog.setParamRefUris(tokenizeStringList(pRequest.getParameter("RefUris")));
    vDialog.setParamOriPath(pRequest.getParameter("OriPath"));
    vDialog.setParamOriPos(pRequest.getParameter("OriPos"));
    vDialog.setParamText(pRequest.getParameter("Text"));
    String vTimeStamp = pRequest.getParameter("TimeStamps");
    // Without a TimeStamps parameter, the dialog's timestamp list is not set at all.
    if (vTimeStamp != null) {
      vDialog.setParamTimeStamp(tokenizeLongList(vTimeStamp));
    }
  }

  protected List<String> tokenizeStringList(String pParam) {
    List<String> vList = new ArrayList<String>();
    if (pParam != null) {
      // StringTokenizer drops empty tokens, so "a\t\tb" gives [a, b].
      StringTokenizer vTok = new StringTokenizer(pParam, "\t");
      while (vTok.hasMoreTokens()) {
        vList.add(vTok.nextToken());
      }
    }
    return vList;
  }

  protected List<Long> tokenizeLongList(String pParam) {
    List<Long> vList = new ArrayList<Long>();
    if (pParam != null) {
      StringTokenizer vTok = new StringTokenizer(pParam, "\t");
      while (vTok.hasMoreTokens()) {
        // A token that is not a decimal long makes Long.valueOf throw NumberFormatException, and
        // that ends initialisation.
        vList.add(Long.valueOf(vTok.nextToken()));
      }
    }
    return vList;
  }
}
