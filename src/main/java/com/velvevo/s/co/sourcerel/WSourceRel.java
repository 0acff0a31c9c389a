package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.HSource;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHStockSpace;

import java.util.List;

public abstract class WSourceRel extends HSource implements IWSourceRel, Cloneable {
  
  protected IWSourceRel fParent =  null;
  
  public WSourceRel(IHAliasResolver aAliasResolver){
    fAliasResolver = aAliasResolver;
  }
  
  public WSourceRel(){
  }
  
  /**
   * source relative my style
   */
  protected final IWSourceRel wGetSource(String aUrl, boolean aCalledFromFile) throws Exception {
    IWSourceRel base = this;
    if (aUrl.length() > 0){
      
      // get And alias Url
      if (fAliasResolver != null) 
        aUrl = fAliasResolver.hResolveAlias(aUrl);
        
      if (aUrl.charAt(0) != '/'){ // url relative : recherche depuis ce sourcerel, ou depuis son parent si appel depuis un fichier.
        // From a file, a relative URL is resolved against the parent folder, so wGetParent() must
        // not be null here.
        if (aCalledFromFile) base = wGetParent().wGetSource(aUrl,0);
        else base = wGetSource(aUrl,0);
      }else{ // url en "/" : la racine est soit l'ancetre, soit ce scourcerel, suivant que le scourcerel explicite un sous-chemin ou non.
        IWSourceRel parent = base.wGetParent();
        // Climbs toward the root until a source whose URI is the URL or one of its parent paths is
        // found, or the root is reached.
        while (parent != null && ! (aUrl.equals(base.hGetUri()) || aUrl.startsWith(base.hGetUri() + "/"))){
          base = parent;
          parent = base.wGetParent();
        }
        // At the root, parsing starts at index 1 to skip the leading '/'; otherwise it starts just
        // past this source's URI and its separator.
        if (parent == null) base = base.wGetSource(aUrl, 1); // url commençant en "/" et sous-chemin absent dans ce source rel, recherche depuis l'ancetre
        else base = base.wGetSource(aUrl, base.hGetUri().length()+1); // url commençant en "/" et sous-chemin présent dans ce source rel, recherche à partir de ce chemin.
      }
    }
    return base;
  }
  
  
  /**
   * source relative standard (css...)
   */
  public IWSourceRel wGetSource(String aUrl, int aStart) throws Exception {
    IWSourceRel base = this;
    int end = aStart;
    while (end < aUrl.length() && aUrl.charAt(end) != '/') end++;
    int length = end-aStart;
    if (length==0 || (length==1 && aUrl.charAt(aStart)=='.')){
      // segment vide ou "." : reste sur cette source
    }else if (length==2 && aUrl.charAt(aStart)=='.' && aUrl.charAt(aStart+1)=='.'){
      base = wGetParent();
    }else{
      base = wGetChild(aUrl.substring(aStart, end));
    }
    // Skips the '/' separator, so a trailing '/' ends the recursion on the current source.
    end++;
    if (base != null && end < aUrl.length()){
      base = base.wGetSource(aUrl, end);
    }
    return base;
  }

  /**
   * Ajoute à la liste les sources enfants non nulles et retourne leur nombre,
   * ou -1 si la source n'a pas de liste d'enfants.
   */
  public int hListSourceChilds(List aListToComplete) throws Exception {
    int result = -1;
    
    List listNames = this.hGetNameChilds(0, null);
    if (listNames != null){
      result = 0;
      for (int i=0; i<listNames.size();i++){
        IWSourceRel child = wGetChild((String)listNames.get(i));
        if (child != null){
          aListToComplete.add(child);
          result++;
        }
      }
    }
    return result;
  }

  /**
   * Lecture des enfants par leur nom.
   */
  protected abstract IWSourceRel wGetChild(String aChildName) throws Exception;
  
  public final IWSourceRel wGetParent(){
    return fParent;
  }
  
  public final String hGetName(){
    return wGetName();
  }
  
  /**
   * retourne le nom de cette source.
   * Utilisé pour calculer l'url lors du wInit.
   */
  protected abstract String wGetName();

  //**********************************/
  //* Gestion de la localisation     */
  //**********************************/
  /**
   * Initialise l'espace de stockage, le parent et l'uri de cette source.
   */
  public IWSourceRel wInit(IHStockSpace aStockSpace, IWSourceRel aParent) throws Exception {
    fStockSpace = aStockSpace;
    fParent = aParent;
    if (fParent != null){
      String uriWsessionRel = fParent.hGetUri();
      String name = wGetName();
      // The URI is the parent's URI plus "/" plus the name, so a root child named "x" gets "/x"; a
      // source without a parent gets "".
      fUri = new StringBuffer(uriWsessionRel.length()+1+name.length()).append(uriWsessionRel).append('/').append(name).toString();
    }else fUri = "";
    return this;
  }

  public final IHSource hFindSource(String aUri) throws Exception{
    IHSource result = this;
    if (aUri!=null){
      // Strips the "intern:" or "intern:/" scheme so the rest resolves like a plain path; with
      // "intern:/" the leading slash goes too, making the path relative.
      String resolvedUrl = aUri.startsWith("intern:") ?
        (aUri.startsWith("intern:/") ? aUri.substring("intern:/".length())
        : aUri.substring("intern:".length()))
        : aUri;
      result = wGetSource(resolvedUrl,false);
      if (result == null)result = IHSource.NULL;
    }
    // When the lookup resolves to this source itself, a clone is returned instead.
    if (result == this) result = hClone();
    return result;
  }

  public  IHSource hFindSourceFromFile(String aUri) throws Exception{
    IHSource result = this;
    if (aUri!=null){
      String resolvedUrl = aUri.startsWith("intern:") ?
        (aUri.startsWith("intern:/") ? aUri.substring("intern:/".length())
        : aUri.substring("intern:".length()))
        : aUri;
      result = wGetSource(resolvedUrl,true);
      if (result == null)result = IHSource.NULL;
    }
    if (result == this) result = hClone();
    return result;
  }

  
  public final IHSource hFindRootSource(String aUri) throws Exception{
    IWSourceRel result = this;
    if (aUri!=null){
      String resolvedUrl = aUri.startsWith("intern:") ?
        (aUri.startsWith("intern:/") ? aUri.substring("intern:/".length())
        : aUri.substring("intern:".length()))
        : aUri;
      result = wGetSource(resolvedUrl,false);
    }
    // A clone of the result is reinitialised with no stock space and no parent, which makes it a
    // new root with URI "".
    if (result != null) result = (IWSourceRel)result.hClone();
    if (result != null){
      result.wInit(null, null);
      return result;
    }
    return IHSource.NULL;
  }

  
  public String toString(){
    return new StringBuffer("<source url=\"").append(this.hGetUri()).append("\"/>").toString();
  }
  
  
  public IHSourceElem hFindElemByPath(String aPath) throws Exception{
    IWSourceRel elem = null;
    if (aPath!=null){
      String resolvedUrl = aPath.startsWith("intern:") ?
        (aPath.startsWith("intern:/") ? aPath.substring("intern:/".length())
        : aPath.substring("intern:".length()))
        : aPath;
      elem = wGetSource(resolvedUrl,false);
    }
    return elem != null ? elem : IHSourceElem.NULL;
  }

  public IHSourceElem hFindElemByPathFromFile(String aPath) throws Exception{
    IWSourceRel elem = null;
    if (aPath!=null){
      String resolvedUrl = aPath.startsWith("intern:") ?
        (aPath.startsWith("intern:/") ? aPath.substring("intern:/".length())
        : aPath.substring("intern:".length()))
        : aPath;
      elem = wGetSource(resolvedUrl,true);
    }
    return elem != null ? elem : IHSourceElem.NULL;
  }

  
}
