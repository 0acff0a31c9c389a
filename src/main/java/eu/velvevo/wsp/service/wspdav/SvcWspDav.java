/*
 * Serves workspace WebDAV requests: each call to newDialog returns a new SvcWspDavDialog bound to
 * this service.
 */
package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcWspDav extends SvcWspBase {
   
   @Override
   public final ISvcDialog newDialog() {
      SvcWspDavDialog vDialog = new SvcWspDavDialog(this);
      return vDialog;
   }
   
}
