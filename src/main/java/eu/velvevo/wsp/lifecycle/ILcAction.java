package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Action exécutée lors d'une transition du cycle de vie d'un item (ou d'une règle de
 * responsabilité). L'item est la variable "itemSrcNode" du dialogue de la transition.
 */
public interface ILcAction {

  /**
   * Initialise l'action depuis son élément xml de déclaration : ses attributs, puis ses fils lus
   * depuis le XMLReader du handler parent.
   */
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner);

  /**
   * Exécute l'action.
   * @return false pour interrompre la suite des actions de la transition.
   */
  public boolean execAction(IDialog pDialog);

}
