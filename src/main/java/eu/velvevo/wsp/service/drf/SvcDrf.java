/*
 * Service whose dialogs commit or revert drafts; the two extension-point keys name predicate lists
 * that SvcDrfDialog reads to limit which nodes are processed.
 */
package eu.velvevo.wsp.service.drf;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

public class SvcDrf extends SvcWspBase {

  public final static String EXTPOINTSLIST_WSP_DRF_COMMIT_FILTER = "wsp:drf:commit:filter";
  public final static String EXTPOINTSLIST_WSP_DRF_REVERT_FILTER = "wsp:drf:revert:filter";

  @Override
  public ISvcDialog newDialog() {
    return new SvcDrfDialog(this);
  }

}
