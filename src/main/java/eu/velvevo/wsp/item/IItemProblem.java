/*
 * Describes one warning or error recorded on an item or an attribute, with its type, code, message
 * and details, and writes itself as XML.
 */
package eu.velvevo.wsp.item;

import com.velvevo.serializer.simple.IXmlWriter;

public interface IItemProblem{
  
  public enum EItemProblemType {
    WARNING("Warning"),
    ERROR("Error");
    
    /**
     * Readable name of the type: "Warning" or "Error".
     */
    public final String label;

    private EItemProblemType(String pLabel){
      this.label = pLabel;
    }

  }
  
  EItemProblemType getProblemType();
  
  String getProblemCode();
  
  String getProblemMessage();
  
  String getProblemDetails();
  
  void writeXml(IXmlWriter pWriter) throws Exception;
  
}
