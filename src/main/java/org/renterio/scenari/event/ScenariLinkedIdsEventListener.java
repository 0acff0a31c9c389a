/*
 * For scItem and scWorkspace source documents, rebuilds the scl:linkedIds property from the docId
 * entry of each map in the scl:links list. Events without a document context and other document
 * types are left untouched, and any failure other than a ClientException is rethrown wrapped in
 * one.
 */
package org.renterio.scenari.event;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventContext;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;

public class ScenariLinkedIdsEventListener implements EventListener {

  public void handleEvent(Event pEvent) throws ClientException {
    try {
      EventContext vContext = pEvent.getContext();
      if (vContext instanceof DocumentEventContext) {
        DocumentModel vDocument = ((DocumentEventContext) vContext).getSourceDocument();
        String vType = vDocument.getType();  
        if (vType.equals("scItem") || vType.equals("scWorkspace")) {
          List<Map<String, Serializable>> vLinkSet = ((List<Map<String, Serializable>>) vDocument.getPropertyValue("scl:links"));
          Set<String> vlinkedIds = new HashSet<String>();
          for (Map<String, Serializable> vLink : vLinkSet) {
            // The set collapses duplicate targets: links whose docIds are A, A and B give the set
            // {A, B}.
            vlinkedIds.add((String) vLink.get("docId"));
          }
          vDocument.setPropertyValue("scl:linkedIds", (Serializable)vlinkedIds);
        }
      }
    } catch (ClientException e) {
      throw e;
    } catch (Exception e) {
      throw new ClientException(e);
    }
  }

}
