package eu.velvevo.xml.serializer;

import java.io.IOException;

import org.apache.xml.serialize.DOMSerializer;
import org.w3c.dom.Document;

/**
 * Sérialiseur d'un arbre DOM (tel que rendu par XMLSerializer.asDOMSerializer()).
 */
public interface IDOMSerializer extends DOMSerializer {

  /**
   * Ecrit le document complet dans la sortie du sérialiseur.
   */
  @Override
  public void serialize(Document pDoc) throws IOException;

}
