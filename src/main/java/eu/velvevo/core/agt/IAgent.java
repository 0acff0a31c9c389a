package eu.velvevo.core.agt;

import com.velvevo.src.ISrcNode;

/**
 * Agent de la génération : il porte une source (un item ou un de ses sous-items) dont il produit
 * la publication.
 */
public interface IAgent {

  /** Source de l'agent. */
  public ISrcNode getSrc();

  /** Agent principal dont cet agent fait partie ; l'agent lui-même s'il est principal. */
  public IAgent getAgtPrinc();
}
