/*
 * Agent whose result is the node held by its source component; the dialog and the arguments are
 * not used. The string and data forms are both derived from computeAsNode.
 */
package com.velvevo.m.co.agent.source;

import com.velvevo.m.co.agent.HAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.source.WComposantSource;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.DataVolatileNode;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.instance.IWInstFormation;

import org.w3c.dom.Node;

public class HAgentSource extends HAgent implements IWAgentComputor {

  private static final long serialVersionUID = 794750685105731946L;

  public HAgentSource(IWComposant pComposant, IWInstFormation pNoeudFormation) {
    super(pComposant, pNoeudFormation);
  }


  @Override
  public IComputedData computeAsData(IHDialog pDialog, Object pArgument) throws Exception {
    // The node, null included, is wrapped in a volatile data holder.
    return new DataVolatileNode(computeAsNode(pDialog, pArgument));
  }

  @Override
  public String computeAsString(IHDialog pDialog, Object pArgument) throws Exception {
    Node node = computeAsNode(pDialog, pArgument);
    // A null node yields an empty string rather than null.
    if (node != null) {
      return HDonneeUtils.hGetStringFromNode(node);
    } else {
      return "";
    }
  }




  @Override
  protected Class xGetClassDialog(){
    // Dialogs opened on this agent are HDialogSource instances.
    return HDialogSource.class;
  }


  @Override
  public Node computeAsNode(IHDialog pDialog, Object pArguments) throws Exception {
    return ((WComposantSource)hGetComposant()).hGetSource();
  }



}
