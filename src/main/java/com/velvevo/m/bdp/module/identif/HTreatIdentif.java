package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import org.apache.xml.dtm.DTM;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class HTreatIdentif {

  static public TracePoint sTrace = TraceMgr.register(HTreatIdentif.class.getName(), "Trace l'identification d'un item.");

  /**
   * Holds one candidate type with the highest score it has reached so far in any stage.
   */
  static protected class XSol {
    protected int fResultMatch;
    protected IHItemType fItemType;

    public XSol(int pResMath, IHItemType pItemType) {
      fResultMatch = pResMath;
      fItemType = pItemType;
    }

    @Override
    public String toString() {
      return fItemType.getUri() + "(" + fResultMatch + ")";
    }
  }

  /**
   * Strategie d'identification : 0 = EXCLUS, 1 = TIENDRAIT, MAX = EXCLUSIF, UNDEFINED = ne participe pas.
   * <ul>
   * <li>parcour tous les ItemTypes riches pour déterminer si début identif (juste l'uri)</li>
   * <li>Si renvoi max_value -> retenu</li>
   * <li>Sinon si res différent de 0 on retient cet ItemType.</li>
   * <li>si encore des retenus et item en XML :
   * <ul>
   * <li>Lecture du tag racine dans le DTM</li>
   * <li>On enleve les items dont le resultat de lecture d'identification xpath est 0</li>
   * </ul>
   * </li>
   * <li>Si encore des retenus :
   * <ul>
   * <li>On enleve ceux dont le stream ne matche pas.</li>
   * </ul>
   * </li>
   * <li>Si encore des retenus, on prend le plus fort resultat d'identification (le premier si plusieurs)</li>
   * </ul>
   * Et on renvoi null si aucun item type ne match.
   */
  static public final IHItemType findItemType(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    IHItemType vResult = null;
    try {
      // On compile toutes les solutions possibles dans un tableau
      ArrayList vListItemTypes = null;
      boolean vSomeAreXmlType = false;
      // A null uri gives a null name, which is still passed to every module.
      String vName = (pUri != null) ? HQCode.hGetCodeFromUri(pUri) : null;
      // A ConcurrentModificationException from the workspace's type iterator restarts the scan
      // with an empty list, so no partial candidate set reaches the later stages.
      while (vListItemTypes == null) {
        try {
          vListItemTypes = new ArrayList(32);
          for (Iterator vIt = pWsp.hGetItemTypes(); vIt.hasNext();) {
            IHItemType vItemType = (IHItemType)vIt.next();
            try {
              // Un type sans module d'identification n'est pas reconnu automatiquement.
              IHModuleIdentif vIdentif = vItemType.hGetModuleIdentif();
              if (vIdentif != null) {
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                // MATCH_YES on the name stops the scan. Setting vResult then skips every later
                // stage, including the stream check.
                if (vMatch == Integer.MAX_VALUE) {
                  // ok c'est lui !
                  vResult = vItemType;
                  break;
                }
                if (vMatch != 0) {
                  vListItemTypes.add(new XSol(vMatch, vItemType));
                  // One XML-capable candidate is enough to have the stream parsed into a DTM,
                  // which is then checked against all candidates.
                  if (!vSomeAreXmlType)
                    vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception ei) {
              // With tracing off, the exception is dropped silently and the type is simply left
              // out of the candidates.
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
            }
          }
        } catch (ConcurrentModificationException vCme) {
          vListItemTypes = null;
        }
      }
      // Etape 2 - Par le XML
      if (vResult == null && pStream != null && vSomeAreXmlType && vListItemTypes != null) {
        DTM vDtm = pStream.getDtm(pUri);
        if (vDtm != null) {
          // Any non-element node before the root, such as a comment, is skipped; node type 1 is
          // the DOM element type.
          int vElemRoot = vDtm.getFirstChild(vDtm.getDocument());
          // 1 : noeud element
          while (vElemRoot != -1 && vDtm.getNodeType(vElemRoot) != 1)
            vElemRoot = vDtm.getNextSibling(vElemRoot);
          // Strategie d'identification par le tag root et son namespace.
          String vTagRoot = vDtm.getNodeName(vElemRoot);
          String vTagRootNs = vDtm.getNamespaceURI(vElemRoot);
          String vLocalName = vDtm.getLocalName(vElemRoot);
          for (int i = 0; i < vListItemTypes.size();) {
            XSol vSol = (XSol)vListItemTypes.get(i);
            IHItemType vItemType = vSol.fItemType;
            // This stays 0 if the module throws, so a failing check drops the candidate instead of
            // aborting the search.
            int vResMatch = 0;
            try {
              vResMatch = vItemType.hGetModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
            }
            // Removal does not advance i, so the next candidate shifts into the same index.
            if (vResMatch == 0)
              vListItemTypes.remove(i);
            else if (vResMatch == Integer.MAX_VALUE) {
              // ok c'est lui !
              vResult = vItemType;
              break;
            } else {
              // A candidate's score only grows across stages. A later -1 or smaller positive
              // result keeps it in the list without lowering what an earlier stage gave.
              if (vResMatch > vSol.fResultMatch)
                vSol.fResultMatch = vResMatch;
              i++;
            }
          }
          // Strategie d'identification suivant un traitement XPath.
          if (vResult == null && vListItemTypes != null) {
            for (int i = 0; i < vListItemTypes.size();) {
              XSol vSol = (XSol)vListItemTypes.get(i);
              IHItemType vItemType = vSol.fItemType;
              int vResMatch = 0;
              try {
                vResMatch = vItemType.hGetModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDtm);
              } catch (Exception ei) {
                if (sTrace.isEnabled())
                  LogMgr.publishException(ei, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
              }
              if (vResMatch == 0)
                vListItemTypes.remove(i);
              else if (vResMatch == Integer.MAX_VALUE) {
                // ok c'est lui !
                vResult = vItemType;
                break;
              } else {
                if (vResMatch > vSol.fResultMatch)
                  vSol.fResultMatch = vResMatch;
                i++;
              }
            }
          }
        } else {
          // On enleve les solutions XML qu'on est pas en mesure d'analyser.
          for (int i = 0; i < vListItemTypes.size();) {
            XSol vSol = (XSol)vListItemTypes.get(i);
            if (vSol.fItemType.hGetModuleIdentif().hIsXmlType()) {
              vListItemTypes.remove(i);
            } else {
              i++;
            }
          }
        }
      }
      // Etape 3 - On passe tous le stream dans tous les modules.
      if (vResult == null && pStream != null && vListItemTypes != null) {
        for (int i = 0; i < vListItemTypes.size();) {
          XSol vSol = (XSol)vListItemTypes.get(i);
          IHItemType vItemType = vSol.fItemType;
          // Unlike the name, tag-root and XPath stages, this call is not guarded. An exception
          // from any module ends the whole identification through the outer catch.
          int vResMatch = vItemType.hGetModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
          if (vResMatch == 0)
            vListItemTypes.remove(i);
          else if (vResMatch == Integer.MAX_VALUE) {
            // ok c'est lui !
            vResult = vItemType;
            break;
          } else {
            if (vResMatch > vSol.fResultMatch)
              vSol.fResultMatch = vResMatch;
            i++;
          }
        }
      }
      // Si vResult == null, on prend le plus fort résultat.
      if (vResult == null && vListItemTypes != null && vListItemTypes.size() > 0) {
        int vIdxMax = 0;
        int vMaxRes = 0;
        for (int i = 0; i < vListItemTypes.size(); i++) {
          XSol vSol = (XSol)vListItemTypes.get(i);
          // Strict comparison from a start of 0 gives ties to the earliest candidate. A list
          // holding only MATCH_UNDEFINED (-1) scores falls back to index 0: scores [-1, 3, 3] pick
          // index 1, and scores [-1, -1] pick index 0.
          if (vSol.fResultMatch > vMaxRes) {
            vIdxMax = i;
            vMaxRes = vSol.fResultMatch;
          }
        }
        vResult = ((XSol)vListItemTypes.get(vIdxMax)).fItemType;
      }
    } catch (Exception e) {
      // Every failure, including one from hMatchStream, is rethrown with this message attached,
      // and any partial result is lost.
      throw (Exception)LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
    // A null result is reported only when tracing is on, and callers must handle null.
    if (vResult == null && sTrace.isEnabled()) {
      sTrace.publishError("Aucun type d'item trouvé pour le fichier " + pUri + ".");
    }
    return vResult;
  }

  /**
   * Strategie d'identification : 0 = EXCLUS, 1 = TIENDRAIT, MAX = EXCLUSIF (pas utilisé), UNDEFINED = ne participe pas.
   * <ul>
   * <li>parcour tous les ItemTypes riches pour déterminer si début identif (juste l'uri)</li>
   * <li>On retient tous les ItemTypes dont le renvoi est différent de 0</li>
   * <li>Si encore des retenus et item en XML :
   * <ul>
   * <li>Lecture du tag racine dans le DTM</li>
   * <li>On enleve les items dont le resultat de lecture d'identification du tag racine est 0</li>
   * <li>On enleve les items dont le resultat de lecture d'identification xpath est 0</li>
   * </ul>
   * </li>
   * <li>Si encore des retenus :
   * <ul>
   * <li>On enleve ceux dont le stream ne matche pas.</li>
   * </ul>
   * </li>
   * <li>On prend les items dont le renvoi d'identification est le plus fort</li>
   * </ul>
   * Et on renvoi une liste vide si aucun item type ne match.
   */
  static public final List<IHItemType> findItemTypes(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    // The result is never null: it is empty when nothing matches.
    List<IHItemType> vResult = new ArrayList();
    try {
      // On compile toutes les solutions possibles dans un tableau
      ArrayList<XSol> vListSol = null;
      boolean vSomeAreXmlType = false;
      String vName = (pUri != null) ? HQCode.hGetCodeFromUri(pUri) : null;
      while (vListSol == null) {
        try {
          vListSol = new ArrayList(64);
          for (Iterator vIt = pWsp.hGetItemTypes(); vIt.hasNext();) {
            IHItemType vItemType = (IHItemType)vIt.next();
            try {
              // Un type sans module d'identification n'est pas reconnu automatiquement.
              IHModuleIdentif vIdentif = vItemType.hGetModuleIdentif();
              if (vIdentif != null) {
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                // Here MATCH_YES does not end the scan. Every type goes through all stages, and
                // all ties at the top score are returned.
                if (vMatch != 0) {
                  vListSol.add(new XSol(vMatch, vItemType));
                  if (!vSomeAreXmlType)
                    vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
            }
          }
        } catch (ConcurrentModificationException vCme) {
          vListSol = null;
        }
      }
      // Etape 2 - Par le XML
      if (pStream != null && vSomeAreXmlType) {
        DTM vDtm = pStream.getDtm(pUri);
        if (vDtm != null) {
          int vElemRoot = vDtm.getFirstChild(vDtm.getDocument());
          // 1 : noeud element
          while (vElemRoot != -1 && vDtm.getNodeType(vElemRoot) != 1)
            vElemRoot = vDtm.getNextSibling(vElemRoot);
          // Strategie d'identification par le tag root et son namespace.
          String vTagRoot = vDtm.getNodeName(vElemRoot);
          String vTagRootNs = vDtm.getNamespaceURI(vElemRoot);
          String vLocalName = vDtm.getLocalName(vElemRoot);
          for (int i = 0; i < vListSol.size();) {
            XSol vSol = vListSol.get(i);
            IHItemType vItemType = vSol.fItemType;
            int vResMatch = 0;
            try {
              vResMatch = vItemType.hGetModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
            }
            // MATCH_YES has no shortcut here. It is just the highest possible score, so it wins
            // the final pick without stopping other modules' checks.
            if (vResMatch == 0)
              vListSol.remove(i);
            else {
              if (vResMatch > vSol.fResultMatch)
                vSol.fResultMatch = vResMatch;
              i++;
            }
          }
          // Strategie d'identification suivant un traitement XPath.
          for (int i = 0; i < vListSol.size();) {
            XSol vSol = vListSol.get(i);
            IHItemType vItemType = vSol.fItemType;
            int vResMatch = 0;
            try {
              vResMatch = vItemType.hGetModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDtm);
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
            }
            if (vResMatch == 0)
              vListSol.remove(i);
            else {
              if (vResMatch > vSol.fResultMatch)
                vSol.fResultMatch = vResMatch;
              i++;
            }
          }
        } else {
          // On enleve les solutions XML qu'on est pas en mesure d'analyser.
          for (int i = 0; i < vListSol.size();) {
            XSol vSol = vListSol.get(i);
            if (vSol.fItemType.hGetModuleIdentif().hIsXmlType()) {
              vListSol.remove(i);
            } else {
              i++;
            }
          }
        }
      }
      // Etape 3 - On passe tous le stream dans tous les modules.
      if (pStream != null) {
        for (int i = 0; i < vListSol.size();) {
          XSol vSol = vListSol.get(i);
          IHItemType vItemType = vSol.fItemType;
          int vResMatch = vItemType.hGetModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
          if (vResMatch == 0)
            vListSol.remove(i);
          else {
            if (vResMatch > vSol.fResultMatch)
              vSol.fResultMatch = vResMatch;
            i++;
          }
        }
      }
      // On prend les items dont le renvoi d'identification est le plus fort.
      if (vListSol.size() > 0) {
        // Because the search starts at 0, candidates scoring only -1 are never returned. Scores
        // [3, 1, 3] give two types, but [-1, -1] give an empty list, where findItemType would
        // return the first.
        int vMaxRes = 0;
        for (int i = 0; i < vListSol.size(); i++) {
          XSol vSol = vListSol.get(i);
          if (vSol.fResultMatch > vMaxRes) {
            vMaxRes = vSol.fResultMatch;
          }
        }
        for (int i = 0; i < vListSol.size(); i++) {
          XSol vSol = vListSol.get(i);
          if (vSol.fResultMatch == vMaxRes) {
            vResult.add(vSol.fItemType);
          }
        }
      }
      return vResult;
    } catch (Exception e) {
      throw (Exception)LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
  }

  /**
   * <ul>
   * <li>parcour tous les ItemTypes riches pour déterminer si début identif (juste l'uri)</li>
   * <li>On retient tous les ItemTypes dont le renvoi est différent de 0</li>
   * <li>Si encore des retenus et item en XML :
   * <ul>
   * <li>Lecture du tag racine dans le DTM</li>
   * <li>On enleve les items dont le resultat de lecture d'identification du tag racine est 0</li>
   * <li>On enleve les items dont le resultat de lecture d'identification xpath est 0</li>
   * </ul>
   * </li>
   * <li>Si encore des retenus :
   * <ul>
   * <li>On enleve ceux dont le stream ne matche pas.</li>
   * </ul>
   * </li>
   * </ul>
   * Et on renvoi une liste vide si aucun item type ne match.
   */
  static public final List<IHItemType> findAllItemTypes(IHWorkspace pWsp, String pUri, String pContentType, HStreamHandler pStream) throws Exception {
    // The result is every survivor in workspace iteration order, with scores ignored; a
    // MATCH_UNDEFINED result at any stage keeps a type in.
    ArrayList vListItemTypes = null;
    try {
      // On compile toutes les solutions possibles dans un tableau
      boolean vSomeAreXmlType = false;
      String vName = (pUri != null) ? HQCode.hGetCodeFromUri(pUri) : null;
      while (vListItemTypes == null) {
        try {
          vListItemTypes = new ArrayList(64);
          for (Iterator vIt = pWsp.hGetItemTypes(); vIt.hasNext();) {
            IHItemType vItemType = (IHItemType)vIt.next();
            try {
              // Un type sans module d'identification n'est pas reconnu automatiquement.
              IHModuleIdentif vIdentif = vItemType.hGetModuleIdentif();
              if (vIdentif != null) {
                int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
                if (vMatch != 0) {
                  vListItemTypes.add(vItemType);
                  if (!vSomeAreXmlType)
                    vSomeAreXmlType = vIdentif.hIsXmlType();
                }
              }
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
            }
          }
        } catch (ConcurrentModificationException vCme) {
          vListItemTypes = null;
        }
      }
      // Etape 2 - Par le XML
      if (pStream != null && vSomeAreXmlType && vListItemTypes != null) {
        DTM vDtm = pStream.getDtm(pUri);
        if (vDtm != null) {
          int vElemRoot = vDtm.getFirstChild(vDtm.getDocument());
          // 1 : noeud element
          while (vElemRoot != -1 && vDtm.getNodeType(vElemRoot) != 1)
            vElemRoot = vDtm.getNextSibling(vElemRoot);
          // Strategie d'identification par le tag root et son namespace.
          String vTagRoot = vDtm.getNodeName(vElemRoot);
          String vTagRootNs = vDtm.getNamespaceURI(vElemRoot);
          String vLocalName = vDtm.getLocalName(vElemRoot);
          for (int i = 0; i < vListItemTypes.size();) {
            IHItemType vItemType =(IHItemType)vListItemTypes.get(i);
            int vResMatch = 0;
            try {
              vResMatch = vItemType.hGetModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Echec à l'identification du type d'item par le tag racine de l'item " + pUri + " avec le module " + vItemType);
            }
            if (vResMatch == 0)
              vListItemTypes.remove(i);
            else {
              i++;
            }
          }
          // Strategie d'identification suivant un traitement XPath.
          for (int i = 0; i < vListItemTypes.size();) {
            IHItemType vItemType =(IHItemType)vListItemTypes.get(i);
            int vResMatch = 0;
            try {
              vResMatch = vItemType.hGetModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDtm);
            } catch (Exception ei) {
              if (sTrace.isEnabled())
                LogMgr.publishException(ei, "Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
            }
            if (vResMatch == 0)
              vListItemTypes.remove(i);
            else {
              i++;
            }
          }
        } else {
          // On enleve les solutions XML qu'on est pas en mesure d'analyser.
          for (int i = 0; i < vListItemTypes.size();) {
            IHItemType vItemType =(IHItemType)vListItemTypes.get(i);
            if (vItemType.hGetModuleIdentif().hIsXmlType()) {
              vListItemTypes.remove(i);
            } else {
              i++;
            }
          }
        }
      }
      // Etape 3 - On passe tous le stream dans tous les modules.
      if (pStream != null && vListItemTypes != null) {
        for (int i = 0; i < vListItemTypes.size();) {
         IHItemType vItemType =(IHItemType)vListItemTypes.get(i);
          int vResMatch = vItemType.hGetModuleIdentif().hMatchStream(pStream.hGetCachedInputStream());
          if (vResMatch == 0)
            vListItemTypes.remove(i);
          else {
            i++;
          }
        }
      }
      // The list is never null on return and is empty when nothing matched.
      return vListItemTypes;
    } catch (Exception e) {
      throw (Exception)LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
    }
  }

}
