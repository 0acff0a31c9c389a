package org.renterio.scenari.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.VersioningOption;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventContext;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.impl.DocumentEventContext;
import org.renterio.runtime.api.Framework;
import org.renterio.scenari.model.ScenariLink;
import org.renterio.scenari.model.ScenariNode;
import org.renterio.scenari.model.impl.ScenariNodeImpl;
import org.renterio.scenari.service.ScenariStorageService;

/**
 * Tags each history checkin with a version id and origin, and swaps the node's links between the
 * version and live sets around the checkin.
 */
public class ScenariVersioningEventListener implements EventListener {

  /**
   * Per-thread hand-off, because the checkin fired by beforeDocumentModification raises
   * aboutToCheckIn and documentCheckedIn on the same thread, and those events read the task here.
   */
  protected static final ThreadLocal<ScenariNodeImpl.VersionTask> fVersionTask = new ThreadLocal<ScenariNodeImpl.VersionTask>();

  public static ScenariNodeImpl.VersionTask getVersionTask() {
    return fVersionTask.get();
  }

  public static void setVersionTask(ScenariNodeImpl.VersionTask pVersionTask) {
    fVersionTask.set(pVersionTask);
  }

  public void handleEvent(Event pEvent) throws ClientException {
    try {
      EventContext vContext = pEvent.getContext();
      if (vContext instanceof DocumentEventContext) {
        doProcess(pEvent.getName(), (DocumentEventContext) vContext);
      }
    } catch (ClientException e) {
      throw e;
    } catch (Exception e) {
      throw new ClientException(e);
    }
  }

  protected void doProcess(String pEventId, DocumentEventContext pContext) throws Exception {
    DocumentModel vDocument = pContext.getSourceDocument();
    CoreSession vSession = vDocument.getCoreSession();
    String vType = vDocument.getType();
    if (vType.equals("scItem") || vType.equals("scWorkspace")) {
      ScenariStorageService vScStorage = (ScenariStorageService) Framework.getService(ScenariStorageService.class);
      //On recupere le nodeStorage du document courant grâce au documentModel
      ScenariNodeImpl vNode = (ScenariNodeImpl) vScStorage.getNode(vDocument);
      //On récupère les propertés stockées sur le context
      Map<String, Serializable> vOptions = pContext.getProperties();

      // An explicit VersioningOption on the context skips the automatic history version; the
      // checkout still happens first so the document can be modified.
      if (pEventId.equals("beforeDocumentModification")) {
        //On fait aboutir le checkout du documentModel courant 
        if (!vSession.isCheckedOut(vDocument.getRef())) {
          vSession.checkOut(vDocument.getRef());
        }
        //Si aucune option de versioning n'est fournie sur le context
        if (vOptions == null || vOptions.get("VersioningOption") == null) {
          //On récupère le modifier sur le document
          String vModifier = (String) vDocument.getPropertyValue("sc:modifier");
          //On récupère le nom du principal actif sur la session 
          String vCurrentModifier = vDocument.getCoreSession().getPrincipal().getName();
          //Si le nom des deux utilisateur différent on le remplace celui déjà existant
          if (!vCurrentModifier.equals(vModifier)) {
            vDocument.setPropertyValue("sc:modifier", vCurrentModifier);
            // A null previous modifier means the document had no earlier author, so no history
            // version is made; only the modifier is recorded.
            if (vModifier != null) {
              //On genere un VersionTask
              ScenariNodeImpl.VersionTask vVersionTask = new ScenariNodeImpl.VersionTask(vNode, ScenariNode.VersionOrigin.history);
              // The id must exist before checkIn, since aboutToCheckIn copies it onto the
              // document.
              vVersionTask.generateVersionId();
              try {
                //On stocke l'objet versionTask sur la variable locale au thread
                // et on fait un checkin du documentModel courant     
                setVersionTask(vVersionTask);
                // Checking in here freezes the previous author's state as a minor version before
                // the current change is applied.
                vSession.checkIn(vDocument.getRef(), VersioningOption.MINOR, null);
              } finally {
                // Cleared in finally so a failed checkin cannot leave a stale task that a later
                // event on this thread would pick up.
                setVersionTask(null);
              }
            }
          }
        }
      } else if (pEventId.equals("aboutToCheckIn")) {
        //On recupère la versionTask stockée 
        ScenariNodeImpl.VersionTask vVersionTask = getVersionTask();
        // Without a task this checkin was not started by this listener, so the document is left as
        // is.
        if (vVersionTask != null) {
          //On stocke le versionId sur la documentModel et son versionOrigin
          ScenariNode.VersionOrigin vVersionOrigin = vVersionTask.getVersionOrigin();
          vDocument.setPropertyValue("scv:versionId", vVersionTask.getVersionId());
          vDocument.setPropertyValue("scv:versionOrigin", vVersionOrigin.toString());
          //On dumpe les liens sur la bean ScenariNodeImpl
          List<ScenariLink> vVersionLinks = vVersionTask.getVersionsLinks();
          if (vVersionLinks != null) {
            // The version is saved with the version-time links; the live links are put back after
            // documentCheckedIn.
            vNode.setLinks(vVersionTask.getVersionsLinks());
          }
          //On store le versionId du workspace propriétaire sur la documentModel
          String vWspOwnerVersId = vVersionTask.getWspOwnerVersId();
          if (vWspOwnerVersId != null) {
            vDocument.setPropertyValue("scv:wspOwnerId", vWspOwnerVersId);
          }
        }
      } else if (pEventId.equals("documentCheckedIn")) {
        //On récupère la versionTask stockée lors du traitement de l'evenement beforeDocumentModification
        ScenariNodeImpl.VersionTask vVersionTask = getVersionTask();
        // Undoes the aboutToCheckIn writes on the live document, so the version properties exist
        // only on the version.
        if (vVersionTask != null) {
          //On nettoie les propriétés stockées sur la documentModel
          vDocument.setPropertyValue("scv:versionId", null);
          vDocument.setPropertyValue("scv:versionOrigin", null);
          vDocument.setPropertyValue("scv:wspOwnerId", null);
          //On restitue les liens mis en cache grâce à la versionTask sur le ScenariNodeImpl lié au documentModel courant
          List<ScenariLink> vLiveLinks = vVersionTask.getLiveLinks();
          if (vLiveLinks != null) {
            vNode.setLinks(vVersionTask.getLiveLinks());
          }
        }
      }
    }
  }

}
