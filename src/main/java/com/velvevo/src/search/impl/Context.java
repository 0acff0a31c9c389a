package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context implements ISearchContext.ISearchContextInternal {

  protected RequestCompiled fRequest = null;
  protected ISrcAliasResolver fAliasResolver = null;
  protected Map<String, Object> fMapVariables = null;
  /**
   * Stack of rows: the last element is the current row.
   */
  protected List<ISearchResultRow.ISearchResultRowInternal> fStackCurrentRow = new ArrayList<ISearchResultRow.ISearchResultRowInternal>();

  public Context(RequestCompiled request) {
    fRequest = request;
  }

  @Override
  public ISearchRequestCompiled getRequest() {
    return fRequest;
  }
  
  @Override
  public ISrcAliasResolver getAliasResolver() {
    return fAliasResolver;
  }
  
  @Override
  public ISrcServer getSrcFrom() {
    return fSrcFrom != null ? fSrcFrom : fRequest.getSrcFrom();
  }

  /** Source de départ de cette exécution, à la place de celle de la compilation. */
  protected ISrcServer fSrcFrom = null;

  public void setSrcFrom(ISrcServer pSrcFrom) {
    fSrcFrom = pSrcFrom;
  }
  
  @Override
  public Object getVariableValue(String name) {
    // Returns null for a null name or when no variable was ever set.
    if(fMapVariables == null || name == null) return null;
    return fMapVariables.get(name);
  }

  /**
   * Passage d'un objet spécifique pour résoudre des alias
   */
  public void setAliasResolver(ISrcAliasResolver aliasResolver) {
    fAliasResolver = aliasResolver;
  }

  public void setVariableValue(String name, Object value) {
    // The map is created only on the first set.
    if (fMapVariables == null) fMapVariables = new HashMap<String, Object>();
    fMapVariables.put(name, value);
  }

  @Override
  public Object getDataInCurrentRow(String name) throws Exception {
    int nbCurrentRowInStack = fStackCurrentRow.size();
    // With no current row, the result is null rather than an error.
    if (nbCurrentRowInStack > 0) {
      return fStackCurrentRow.get(nbCurrentRowInStack-1).getData(name);
    }
    return null;
  }

  /**
   * Retour à la ligne précédente : la ligne courante est retirée de la pile
   */
  public void popCurrentRow() {
    // Must balance pushCurrentRow; on an empty stack remove(-1) throws IndexOutOfBoundsException.
    fStackCurrentRow.remove(fStackCurrentRow.size() - 1);
  }

  /**
   * déplacement sur une nouvelle ligne (n=1), mais on garde la ligne précédente aussi (n=0)
   */
  public void pushCurrentRow(ISearchResultRow.ISearchResultRowInternal row) {
    fStackCurrentRow.add(row);
  }

  /**
   * L'exécution est abandonnée quand le thread qui la mène est interrompu.
   */
  @Override
  public boolean isAborted() {
    return Thread.currentThread().isInterrupted();
  }

  public String resolvePath2Uri(String path) throws Exception {
    int nbCurrentRowInStack = fStackCurrentRow.size();
    // Without a current row, the path is resolved against an empty base URI.
    String baseUri = "";
    if (nbCurrentRowInStack > 0) {
      baseUri = fStackCurrentRow.get(nbCurrentRowInStack-1).getRowUri();
    }
    return SrcFeaturePaths.findUriByPath(getSrcFrom(), path, baseUri, false);
  }

}
