/*
 * Contract for one configurable change to a source's responsibilities: initFromXml reads its
 * settings from SAX attributes, and updateResp applies it within a dialog.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;

import eu.velvevo.core.dialog.IDialog;

import org.xml.sax.Attributes;

public interface IRespAction
{
   /**
    * Mise à jour des responsabilitées
    */
   public void updateResp(ISrcContent pSrcNode, IDialog pDialog) throws Exception;
   
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes);
}
