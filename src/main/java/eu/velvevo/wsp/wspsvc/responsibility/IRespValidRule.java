/*
 * Contract for a responsibility check on a source node, configured from the attributes of a SAX
 * element.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcNode;

import org.xml.sax.Attributes;

public interface IRespValidRule
{
   public Boolean isRespValid(ISrcNode pSrc) throws Exception;
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes);
}
