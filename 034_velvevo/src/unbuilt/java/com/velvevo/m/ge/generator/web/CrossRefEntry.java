/*
 * Records cross-reference occurrences in per-key lists held in the dialog context's buffers, and
 * later turns one such list into an "index" DOM document. addEntry stores each occurrence with the
 * web generator's current destination URI, element id, key and referenced value.
 * getIndexAsIdSrcNode groups the stored occurrences by referenced value into "entry" elements,
 * optionally adds one "caller" link per occurrence, and can filter by URL and sort. Entries must
 * be added before the index is built, because both read the same buffer key.
 */
package com.velvevo.m.ge.generator.web;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entrée d'un répertoire de références croisées (équivalent d'un index).
 */
public class CrossRefEntry {

  /**
   * Buffer names are this prefix plus the reference key, so each key gets its own list, e.g. key
   * "glossary" uses buffer "crossRef.glossary".
   */
  public static final String PREFIX_KEYBUFFER = "crossRef.";
  
  static public void addEntry(IWADialog pDialog, String pIdEntry, String pKeyRef, String pValueEntry) {
    IHContextBuffers lContextBuffers = (IHContextBuffers)pDialog.hGetContext();
    String lKeyRef = PREFIX_KEYBUFFER.concat(pKeyRef);
    List lBufferRef = (List)lContextBuffers.getBuffer(lKeyRef);
    // The list is created on first use for a key and stored back, so later calls append to the
    // same list; repeated values are kept, one per occurrence.
    if(lBufferRef == null) {
      lBufferRef = new ArrayList();
      lContextBuffers.putBuffer(lKeyRef, lBufferRef);
    }
    lBufferRef.add(new CrossRefEntry(pDialog, getDestUri(pDialog), pIdEntry, pKeyRef, pValueEntry));
  }
  
  /**
   * The URI is whatever document the generator is producing at call time, so it must be read while
   * that page is being generated.
   */
  static public String getDestUri(IHDialog pDialog) {
    HContextGenerator ctxGen = (HContextGenerator)pDialog.hGetContext();
    WebGenerator webGen = (WebGenerator)ctxGen.hGetGenerator();
    return webGen.getCurrentDestUri();
  }
  
  /**
   * Builds <index> with one <entry idSrcNode="..."> per distinct referenced value, in first-seen
   * order unless sorted; with no buffer for the key it returns an empty index element.
   */
  static public Document getIndexAsIdSrcNode(IWADialog pDialog, String pKeyRef, String pSuffixUI, boolean pLstLocations, String pOrderBy, String pGroupBy, String pFilterUrl) throws Exception {
    List lBufferIndex = (List)((IHContextBuffers)pDialog.hGetContext()).getBuffer(PREFIX_KEYBUFFER.concat(pKeyRef));
    WebGenerator webGen = (WebGenerator)((HContextGenerator)pDialog.hGetContext()).hGetGenerator();
    
    Document lCrossRefDoc = new DocumentImpl(); 
    Element lCrossRefIndex = (Element)lCrossRefDoc.appendChild(lCrossRefDoc.createElement("index"));
    
    if (lBufferIndex != null) {
      Pattern lFilterUrl = null;
      if (pFilterUrl != null && pFilterUrl.length() > 0)
        lFilterUrl = Pattern.compile(pFilterUrl);
      
      // Sized for the case where every entry has a distinct value; only the first k slots are
      // filled.
      Element[] lItemsBySrc = new Element[lBufferIndex.size()]; 
      Element lItemSrc;
      CrossRefEntry lCRFEntry;
      int k = 0;
      IWAgent lAgentValue;
      IWAgentAvecResultat lAgentRes;  
      
      for (int i = 0; i < lBufferIndex.size(); i++) {
        lCRFEntry = (CrossRefEntry)lBufferIndex.get(i);
        lItemSrc = null;
        
        // Ajoute l'item source de l'entrée s'il n'existe pas
        for (int j = 0; j < k; j++) {
          if (lItemsBySrc[j].getAttribute("idSrcNode").equals(lCRFEntry.fValueEntry)) {
            lItemSrc = lItemsBySrc[j]; 
            break;
          }        
        }
        
        if (lItemSrc == null) {
          
          // The URL filter is tested only when an entry would open a new group, and the regex must
          // match the whole URL of the recording dialog.
          if (lFilterUrl != null && !lFilterUrl.matcher(lCRFEntry.fDialog.hGetUrlInInstance()).matches()) continue;
          
          lItemSrc = lCrossRefDoc.createElement("entry");
          if (pOrderBy != null && pOrderBy.length() > 0) {
            String valueOTri = ""; 
            // The sort key comes from the agent named "@" + value + suffix, e.g. "@t12" + "_title"
            // gives "@t12_title"; it stays empty if no agent is found.
            lAgentValue = pDialog.hGoToAgent("@"+lCRFEntry.fValueEntry+pSuffixUI);
            if (lAgentValue != null) {              
              lAgentRes = (IWAgentAvecResultat)lAgentValue;
              valueOTri = lAgentRes.hGetResultat(pDialog, null).hGetValue(); 
            }            
            lItemSrc.setAttribute("sortKey", valueOTri);
          }
          lItemSrc.setAttribute("idSrcNode", lCRFEntry.fValueEntry);
          
          lItemsBySrc[k++] = lItemSrc;
        }
        
        if (pLstLocations) {
          // Construit l'item caller de l'entrée
          Element lCaller = lCrossRefDoc.createElement("caller");
          // The caller URL is the resolved page URL plus "#id" when an id was given, e.g.
          // "page.html#p3".
          String lUrlCaller = webGen.resolveDestUri2DestUrl(lCRFEntry.fDestUriEntry);
          if (lCRFEntry.fIdEntry != null && lCRFEntry.fIdEntry.length() > 0)
            lUrlCaller = lUrlCaller + "#" + lCRFEntry.fIdEntry;
          lCaller.setAttribute("url", lUrlCaller);             
          lCaller.setAttribute("titlePage", lCRFEntry.fDialog.hGetAgent().hGetIntitule(lCRFEntry.fDialog));
          lItemSrc.appendChild(lCaller);
        }
      }
      
      // Trie les items sources
      if (k > 1 && pOrderBy != null && pOrderBy.equals("A")) {
        // Only "A" sorts, case-insensitively on sortKey; any other non-empty pOrderBy still sets
        // sortKey but keeps first-seen order.
        Arrays.sort(lItemsBySrc, 0, k, new Comparator() {
              public int compare(Object pCRFA, Object pCRFB) {
                return ((Element)pCRFA).getAttribute("sortKey").compareToIgnoreCase(((Element)pCRFB).getAttribute("sortKey"));
              }
          }
        );
      }
      
      // Recopie les items sources triés dans le DOM résultat
      for (int j = 0; j < k; j++)
        lCrossRefIndex.appendChild(lItemsBySrc[j]);
    }
    
    return lCrossRefDoc;
  }
  
  // URI relative du doc où est trouvée l'entrée
  protected String fDestUriEntry;   
  
  // Id de l'élément dans le doc où est trouvée l'entrée de la ref
  protected String fIdEntry;   
  
  // Clé utilisée dans le doc source
  protected String fKeyRef;    
  
  // Identifiant unique de la ref
  protected String fValueEntry;

  /**
   * Dialog in which the occurrence was recorded; it supplies the URL used by the filter and the
   * page title shown for the caller.
   */
  protected IWADialog fDialog;
  
  public CrossRefEntry(IWADialog pDialog, String pDestUriEntry, String pIdEntry, String pKeyRef, String pValueEntry) {
    fDialog = pDialog; 
    fDestUriEntry = pDestUriEntry;
    fIdEntry = pIdEntry;
    fKeyRef = pKeyRef;
    fValueEntry = pValueEntry;
  }
  
}
