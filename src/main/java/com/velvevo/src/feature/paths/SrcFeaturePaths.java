package com.velvevo.src.feature.paths;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.helpers.base.SrcNodeContentWrapper;

import eu.velvevo.fw.log.LogMgr;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Resolution of paths, ids and XML system ids against the source tree. Paths are '/'-separated: a
 * leading '/' marks an absolute path, "id:" marks an id, and '#' comes before a fragment.
 */
public class SrcFeaturePaths {

  /**
   * System ids built by getXmlSystemId start with PROTOCOL_INTERN_SLASH; getPathFromXmlSystemId
   * strips either form.
   */
  public static final String PROTOCOL_INTERN = "intern:";
  public static final String PROTOCOL_INTERN_SLASH = "intern:/";

  /**
   * Résoudre un "path" (uri relative ou smart id) à partir d'une node donnée (base de résolution).
   * Si le chemin relatif n'a pas pu être résolu ISrcContent.NULL est renvoyé.
   * 
   * @param pBase node de base pour résoudre le path et déterminer le scope de l'id (racine du scope).
   * @param pPath le path à résoudre.
   * @param pFromFile base de résolution pour les chemins relatifs (à partir du répertoire parent si vrai ou de la base elle-même si faux).
   * @return le contenu trouvé, pBase si le path est null, ou ISrcContent.NULL si le chemin relatif sort du scope. 
   * @throws Exception si l'accès au nœud de base ou au nœud à retrouver a échoué.
   */
  public static ISrcContent findContentByPath(ISrcNode pBase, String pPath, boolean pFromFile) throws Exception {
    if (pPath == null) return pBase;
    // Ids are checked before the path resolver aspect, so that aspect never sees an id.
    if (isPathId(pPath)) {
      // résolution à partir d'une smart id
      IFindContentByIdAspect aspectFindContent = pBase.getAspect(IFindContentByIdAspect.TYPE);
      if(aspectFindContent != null) return aspectFindContent.findContentById(pPath);
      IFindUriByIdAspect aspectFindUri = pBase.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return pBase.findContentByUri(aspectFindUri.findUriById(pPath));
      throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
    } else {
      // résolution à partir d'un uri relatif
      IPathResolverAspect aspectPathResolver = pBase.getAspect(IPathResolverAspect.TYPE);
      if (aspectPathResolver != null) return aspectPathResolver.findContentByPath(pPath, pFromFile);
      String uri = resolvePath2Uri(pPath, pBase.getSrcUri(), pFromFile);
      // resolvePath2Uri gives null when the path climbs above the root or the base has no uri;
      // that is reported as ISrcContent.NULL, not null.
      if(uri == null) return ISrcContent.NULL;
      return pBase.findContentByUri(uri);
    }
  }

  /**
   * Retrouver l'{@link ISrcNode} identifié par le path à partir d'une node donnée (base de résolution).
   * Si le chemin relatif n'a pas pu être résolu ISrcNode.NULL est renvoyé.
   * 
   * @param pBase node de base pour résoudre le path et déterminer le scope de l'id (racine du scope).
   * @param pPath le path à résoudre.
   * @param pFromFile base de résolution pour les chemins relatifs (à partir du répertoire parent si vrai ou de la base elle-même si faux).
   * @return le nœud trouvé, pBase si le path est null, ou ISrcNode.NULL si le chemin relatif sort du scope. 
   * @throws Exception si l'accès au nœud de base ou au nœud à retrouver a échoué.
   */
  public static ISrcNode findNodeByPath(ISrcNode pBase, String pPath, boolean pFromFile) throws Exception{
    if (pPath == null) return pBase;
    if (isPathId(pPath)) {
      // résolution à partir d'une smart id
      IFindNodeByIdAspect aspectFindNode = pBase.getAspect(IFindNodeByIdAspect.TYPE);
      if(aspectFindNode != null) return aspectFindNode.findNodeById(pPath);
      IFindUriByIdAspect aspectFindUri = pBase.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return pBase.findNodeByUri(aspectFindUri.findUriById(pPath));
      throw new AspectNotFoundException(IFindNodeByIdAspect.class.getName());
    } else {
      // résolution à partir d'un uri relatif
      IPathResolverAspect aspectPathResolver = pBase.getAspect(IPathResolverAspect.TYPE);
      if (aspectPathResolver != null) return aspectPathResolver.findNodeByPath(pPath, pFromFile);
      String uri = resolvePath2Uri(pPath, pBase.getSrcUri(), pFromFile);
      // Same rule as findContentByPath: a null uri becomes ISrcNode.NULL.
      if(uri == null) return ISrcNode.NULL;
      return pBase.findNodeByUri(uri);
    }
  }

  /**
   * Retrouver l'uri identifiée par le path à partir d'une {@link ISrcServer} donnée (base de résolution).
   * Si le path n'a pas pu être résolu null est renvoyé.
   * 
   * @param pBase ISrcServer de base pour déterminer le scope des smarts id.
   * @param pPath le path à résoudre.
   * @param pBasePath l'uri de base par rapport à laquelle les liens relatifs sont résolus.
   * @param pFromFile base de résolution pour les chemins relatifs (à partir du répertoire parent si vrai ou de la base elle-même si faux).
   * @return un Uri identifiant la cible du path, pBasePath si le path est null, ou null si le chemin n'a pu être résolu. 
   * @throws Exception si le pBase n'est pas habilité à résoudre les Smart Id ou si la résolution du chemin a échoué.
   */
  public static String findUriByPath(ISrcServer pBase, String pPath, String pBasePath, boolean pFromFile) throws Exception{
    if (pPath == null) return pBasePath;
    if (isPathId(pPath)) {
      IFindUriByIdAspect aspectFindUri = pBase.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return aspectFindUri.findUriById(pPath);
      throw new AspectNotFoundException(IFindUriByIdAspect.class.getName());
    } else {
      // No path resolver aspect here: relative paths are always resolved nominally against
      // pBasePath.
      return resolvePath2Uri(pPath, pBasePath, pFromFile);
    }
  }

  /**
   * Conversion nominaliste d'un chemin relatif vers une uri absolue.
   * Si le chemin commence par '/' il est considéré comme déjà absolu.
   * 
   * @param pPath le chemin à résoudre.
   * @param pBasePath l'uri servant de base de résolution pour les chemins relatifs.
   * @param pFromFile mode de résolution des chemins relatifs (si vrai la base est considérée comme un fichier et le répertoire est déterminé en ne tenant compte que de tout ce qui précède le dernier caractère '/').
   * @return l'uri absolue de la ressource après résolution ou null si le chemin remonte (via ..) au-delà de la racine.
   *    Si le path ou la base de départ sont null, la base est renvoyée.
   * @throws Exception si pPath est une smart Id.
   */
  public static String resolvePath2Uri(String pPath, String pBasePath, boolean pFromFile) throws Exception {
    // Example: with base "/a/b/c.xml", path "../d/e.xml" and pFromFile true, the builder starts as
    // "/a/b". ".." cuts it to "/a", then "/d" and "/e.xml" are appended, giving "/a/d/e.xml".
    if(pPath == null || pBasePath == null) return pBasePath;
    if (pPath.length() == 0) return "";
    if (isPathId(pPath)) throw new Exception("Path Id '"+pPath+"' can't be resolved as Uri.");
    StringBuilder builder = null;
    int indFrom = 0;
    // An absolute path starts from an empty builder, and indFrom skips its leading '/'.
    if (pPath.charAt(0) == '/') {
      builder = new StringBuilder(pPath.length());
      indFrom = 1;
    } else {
      if (pFromFile) {
        int ind = pBasePath.lastIndexOf('/');
        // A base with no '/' after its first char, such as "/x.xml", has the root as parent, so
        // the builder stays empty.
        if (ind>0) {
          builder = new StringBuilder(ind+pPath.length());
          builder.append(pBasePath.substring(0, ind));
        } else {
          builder = new StringBuilder(pPath.length());
        }
      } else {
        // The base itself is the directory.
        builder = new StringBuilder(pBasePath.length()+pPath.length());
        builder.append(pBasePath);
      }
    }
    int indTo = pPath.indexOf('/',indFrom);
    if (indTo <0) indTo = pPath.length();
    // On boucle sur les sous chemins
    while (indTo >=0) {
      // On détermine le sous chemin
      switch (indTo-indFrom) {
        // An empty segment, from "//" or a trailing '/', is skipped.
        case 0 : break;
        // A single "." is dropped; any other one-char segment is appended.
        case 1 : if (pPath.charAt(indFrom)!='.') { builder.append('/').append(pPath.charAt(indFrom)); } break;
        case 2 : {
          if (pPath.charAt(indFrom)=='.' && pPath.charAt(indFrom+1)=='.') {
            // ".." drops the last segment. With nothing left to drop, the path climbs above the
            // root and the result is null. Climbing from "/a" leaves "", the root.
            int ind = builder.lastIndexOf("/");
            if (ind < 0) return null;
            builder.setLength(ind);
          } else {
            builder.append('/').append(pPath.charAt(indFrom)).append(pPath.charAt(indFrom+1));
          }
        } break;
        default : {
          builder.append('/');
          for (int ind = indFrom;ind < indTo ; ind++) {
            builder.append(pPath.charAt(ind));
          }
        }break;
      }
      // The loop condition is always true; the loop is left only here, after the last segment.
      if (indTo==pPath.length()) { break; } // On a traité le dernier sous chemin -> on sort
      indFrom = indTo +1;
      indTo = pPath.indexOf('/',indFrom);
      if (indTo < 0) indTo = pPath.length();
    }
    // A result of "" stands for the root, as for path "/" or "/.".
    return builder.toString();
  }
  
  /**
   * Vérifier si un "path" (uri relative) reste dans le scope de la base.
   * @param pPath le path à résoudre.
   * @param pBase l'uri servant de base de résolution pour les chemins relatifs.
   * @param pFromFile mode de résolution des chemins relatifs (si vrai la base est considérée comme un fichier et le répertoire est déterminé en ne tenant compte que de tout ce qui précède le dernier caractère '/').
   * @return vrai si le path ne sort pas du scope, faux sinon.
   */
  public static boolean checkPathScope(String pPath, String pBase, boolean pFromFile){
    if(pPath == null || pPath.length() == 0) return true;
    // Without "..", a path cannot leave the scope.
    int indToParent = pPath.indexOf("..");
    if (indToParent<0) return true;
    
    // On détermine la profondeur du chemin par rapport à la base.
    int profondeur = 0;
    // For a relative path, the start depth is the number of '/' after the base's first char, less
    // one when pFromFile drops the file name. An absolute path starts at depth 0.
    if (pPath.charAt(0) != '/') {
      int indBase = pBase.indexOf('/',1);
      while( indBase>0 ) {
        profondeur++;
        indBase = pBase.indexOf('/',indBase+1);
      }
      if (pFromFile) profondeur -= 1; // On enlève une profondeur au chemin de base pour ignorer le nom du fichier
    }
    
    int indFrom=0;
    while(indToParent >=0) {
      // Only a whole ".." segment counts: it must be bounded by the start or a '/' on the left,
      // and by the end or a '/' on the right, so "a..b" is ignored.
      if ((indToParent ==0 || pPath.charAt(indToParent-1)=='/') && (indToParent ==pPath.length()-2 || pPath.charAt(indToParent+2)=='/')) {
        // On fait un parent avant les autres dossiers depuis le dernier parent trouvé.
        profondeur--;
        for (int ind=indFrom+1 ; ind <indToParent; ind++) {
          // Chaque dossier traversé depuis le dernier parent augmente la profondeur
          if (pPath.charAt(ind)=='/')  profondeur++;
        }
        
        // The next count of crossed folders starts from this "..".
        indFrom=indToParent;
        // Checked after each "..", so leaving the scope midway fails even if later folders would
        // go back in.
        if (profondeur<0) { return false; }
      } 
      indToParent = pPath.indexOf("..",indToParent+2);
    }
    return true;
  }

  /**
   * Déterminer si un path (au format uri) est absolu selon les conventions.<br>
   * Il s'agit conventionnellement d'un chemin commençant strictement par '/' ou bien par un chemin vide (auquel cas le path = base).
   * 
   * @param pPath le chemin à analyser.
   * @return true si pPath n'est pas null et si pPath est vide ou commence par '/', false sinon.
   */
  public static boolean isPathAbsolute(String pPath){
    return ( pPath !=null && (pPath.length()==0 || pPath.charAt(0)=='/'));
  }

  /**
   * Déterminer si un path (uri relative ou ID) fait référence à une autre node par une id (et non pas par un {@link #isPathAbsolute(String) chemin absolu} ou {@link #resolvePath2Uri(String, String, boolean) relatif}).
   * 
   * @param pPath un lien
   * @return vrai si le chemin est une smart id.
   */
  public static boolean isPathId(String pPath){
    return ( pPath !=null && pPath.startsWith("id:") );
  }

  /**
   * Construire le chemin relatif qui mène d'une uri à une autre : l'inverse de {@link #resolvePath2Uri(String, String, boolean)}.
   * 
   * @param pFromUri l'uri servant de base de résolution.
   * @param pFromFile si vrai la base est un fichier et le chemin part de son répertoire parent.
   * @param pToUri l'uri à atteindre.
   * @return le chemin relatif ("." pour le répertoire de base lui-même).
   */
  public static String buildRelativePathBetween2Uri(String pFromUri, boolean pFromFile, String pToUri) {
    // Example: from "/a/b/c.xml" with pFromFile true to "/a/d/e.xml", the base segments are a and
    // b, one segment is in common, and the result is "../d/e.xml".
    String[] vFrom = xUriSegments(pFromUri);
    String[] vTo = xUriSegments(pToUri);
    // pFromFile drops the file name; Math.max keeps an empty base at length 0.
    int vBaseLen = pFromFile ? Math.max(vFrom.length - 1, 0) : vFrom.length;
    int vCommon = 0;
    while (vCommon < vBaseLen && vCommon < vTo.length && vFrom[vCommon].equals(vTo[vCommon])) vCommon++;
    StringBuilder builder = new StringBuilder();
    for (int i = vCommon; i < vBaseLen; i++) {
      builder.append("../");
    }
    for (int i = vCommon; i < vTo.length; i++) {
      builder.append(vTo[i]).append('/');
    }
    // Nothing to climb or add: the target is the base directory.
    if (builder.length() == 0) return ".";
    // Drops the '/' added after the last segment.
    builder.setLength(builder.length() - 1);
    return builder.toString();
  }

  /**
   * Segments d'une uri ("" pour la racine, "/a/b" pour un descendant).
   */
  protected static String[] xUriSegments(String pUri) {
    // pUri must not be null. String.split drops trailing empty strings, so "/a/b/" gives the same
    // segments as "/a/b".
    if (pUri.length() == 0 || pUri.equals("/")) return new String[0];
    return (pUri.charAt(0) == '/' ? pUri.substring(1) : pUri).split("/");
  }

  /**
   * Déterminer si une référence porte un fragment (partie qui suit '#', ex : l'id d'un sous-item).
   */
  public static boolean hasFragment(String pRef){
    return pRef != null && pRef.indexOf('#') >= 0;
  }

  /**
   * @return le fragment de la référence (ce qui suit '#'), null si elle n'en a pas.
   */
  public static String extractFragment(String pRef){
    int ind = pRef != null ? pRef.indexOf('#') : -1;
    return ind >= 0 ? pRef.substring(ind + 1) : null;
  }

  /**
   * @param pFragment le fragment de la référence (voir {@link #extractFragment(String)}), ou null.
   * @return la référence sans son fragment.
   */
  public static String extractPathWithoutFragment(String pRef, String pFragment){
    if (pFragment == null) return pRef;
    // pFragment must be the one taken from pRef, since only its length is used: "a/b#x" with "x"
    // cuts 2 chars to give "a/b". extractFragment splits at the first '#', so a fragment holding
    // '#' is still cut correctly.
    return pRef.substring(0, pRef.length() - pFragment.length() - 1);
  }

  /**
   * @return la référence suivie de '#' et du fragment, ou la référence seule si le fragment est null.
   */
  public static String appendFragment(String pRef, String pFragment){
    if (pFragment == null) return pRef;
    return new StringBuilder(pRef.length() + pFragment.length() + 1).append(pRef).append('#').append(pFragment).toString();
  }

  /**
   * Créer un resolver qui résout les alias et les liens de type intern à partir du nœud donné.
   * 
   * @param pBaseNode le nœud de base à envelopper
   * @param pResolver le Resolver d'alias ou null si ne doit pas en avoir
   * @return la nouvelle instance du wrapper.
   * @throws Exception si le noeud donné est déjà un SrcNodeResolver.
   */
  public static SrcNodeResolver newSrcNodeResolver(ISrcNode pBaseNode, ISrcAliasResolver pResolver) throws Exception{
    // Only this factory refuses a double wrap; calling the constructor directly skips the check.
    if(pBaseNode instanceof SrcNodeResolver)
      throw new Exception("Never wrap a SrcNodeResolver on a SrcNodeResolver...");
    return new SrcNodeResolver(pBaseNode, pResolver);
  }

  /**
   * Formater le path absolu d'une source en SystemId conforme aux analyseurs XML.
   * @param pPath la source
   * @return le path préfixé par {@value #PROTOCOL_INTERN_SLASH}
   */
  public static String getXmlSystemId(ISrcNode pPath){
    return PROTOCOL_INTERN_SLASH.concat(pPath.getSrcUri());
  }

  /**
   * Décoder le path d'un SystemId XML en Uri.
   * @param pPathSystemId un SystemId ou bien un lien.
   * @return le path sans le préfixe intern: (si le paramètre ne contient pas de préfixe intern il est directement renvoyé), 
   */
  public static String getPathFromXmlSystemId(String pPathSystemId){
    // pPathSystemId must not be null.
    if (pPathSystemId.startsWith(PROTOCOL_INTERN)) {
      // The slashed prefix is cut only when something follows it; "intern:/" alone keeps its '/'
      // and gives "/".
      if (pPathSystemId.length()>PROTOCOL_INTERN_SLASH.length()
        && pPathSystemId.charAt(PROTOCOL_INTERN.length())=='/' ){
        return pPathSystemId.substring(PROTOCOL_INTERN_SLASH.length()); 
      }
      return pPathSystemId.substring(PROTOCOL_INTERN.length());
    }
    return pPathSystemId;
  }
  
  /**
   * Wraps a node so that path lookups apply the alias resolver first, and XSLT imports and XML
   * entities are resolved in the source tree.
   */
  public static class SrcNodeResolver extends SrcNodeContentWrapper implements URIResolver, EntityResolver {

    protected ISrcAliasResolver fAliasResolver = null;
    
    /**
     * @param pSubNodeContent le nœud de base (Attention, il n'y a pas de fonction pour modifier le nœud de base)
     */
    public SrcNodeResolver(ISrcNode pSubNodeContent, ISrcAliasResolver pAliasResolver) {
      super(pSubNodeContent);
      // A null alias resolver makes paths resolve as given.
      fAliasResolver = pAliasResolver;
    }

    public ISrcAliasResolver getAliasResolver() {
      return fAliasResolver;
    }

    public void setAliasResolver(ISrcAliasResolver pAliasResolver) {
      fAliasResolver = pAliasResolver;
    }

    @Override
    protected ISrcContent xCreateSrcContent(ISrcContent pSubSrcContent) {
      // Contents are returned unwrapped; only nodes, below, are wrapped again to keep the alias
      // resolver.
      return pSubSrcContent;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubNode) {
      return new SrcNodeResolver(pSubNode, fAliasResolver);
    }

    @Override
    public Source resolve(String pUriXsl, String pContextUri) throws TransformerException {
      Source source= null;
      try {
        // Both uris may carry the "intern:" prefix of getXmlSystemId, so it is stripped before any
        // lookup.
        pUriXsl= getPathFromXmlSystemId(pUriXsl);
        if (pContextUri != null) pContextUri= getPathFromXmlSystemId(pContextUri);
        
        // On essaye de résoudre le contexte, en cas d'échec le nœud courant sera utilisé.
        ISrcNode nodeContext= this;
        // The context is looked up, through the alias resolver, only when it differs from this
        // node. A NULL result or any failure falls back to this node rather than failing the
        // transform.
        if (pContextUri != null && ! nodeContext.getSrcUri().equals(pContextUri)) {
          try {
            ISrcNode contextNode= findNodeByPath(pContextUri, true);
            if (contextNode == ISrcNode.NULL) nodeContext= this;
            else {
              nodeContext= new SrcNodeResolver(contextNode, fAliasResolver);
            }
          } catch( Exception e ) {
            // Si l'uri du context a planté on continue avec this
            nodeContext= this;
          }
        }

        // Résolution avec un bête resolve
        SrcNodeResolver ssj= new SrcNodeResolver(SrcFeaturePaths.findNodeByPath(nodeContext, pUriXsl, true), fAliasResolver);
        // Source : c'est la feuille XSLT, il s'agit normalement d'un xml
        // Statut 1 : le contenu existe
        if (ssj.getContentStatus() == 1) {
          boolean isProcessor = false;
          XMLReader xmlReader = HPoolXmlReader.hGet().hGetXmlReaderAutoPooling(true, isProcessor);
          LazySaxInputSource saxInput = new LazySaxInputSource(ssj);
          // The transformer passes this system id as the base of nested imports, which brings them
          // back here relative to this stylesheet.
          saxInput.setSystemId(SrcFeaturePaths.getXmlSystemId(ssj));
          // Entities of the stylesheet are then resolved by resolveEntity of its own node.
          source = new SAXSource(xmlReader, saxInput);
          ((SAXSource) source).getXMLReader().setEntityResolver(ssj);
        } else {
          // A missing stylesheet yields a small "fileNotFound" document naming the href instead of
          // an error.
          return new StreamSource(new StringReader("<fileNotFound href=\"" + pUriXsl + "\"/>"));
        }
      } catch (Exception ex) {
        // URIResolver only allows TransformerException, so every failure is wrapped with the uri
        // and base in its message.
        throw (TransformerException) LogMgr.addMessage(
            new TransformerException(ex), "La résolution de l'uri " + pUriXsl
                + " avec la base " + pContextUri + " a échouée.");
      }
      return source;
    }

    @Override
    public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
      InputSource inputSource = null;
      try {
        // pSystemId must not be null; an "intern:" prefix is stripped first.
        pSystemId = getPathFromXmlSystemId(pSystemId);
        // Si le SystemId commence par un protocole alors la ressource est un URL
        // On ne se base pas sur les alias dans le cas des URLs
        if (!isPathId(pSystemId) && pSystemId.indexOf(':') > 0) {
          // A ':' after the first char, outside an "id:", marks a URL, which is opened without
          // aliases or a tree lookup.
          inputSource = new LazySaxInputSource(new URL(pSystemId));
          inputSource.setSystemId(pSystemId);
        } else {
          // Sinon il s'agit d'un chemin ou d'une ID interne.
          ISrcNode includeSrcNode = findNodeByPath(pSystemId, true);
          // Statut 1 : le contenu existe
          if (includeSrcNode.getContentStatus() == 1) {
            inputSource = new LazySaxInputSource(includeSrcNode);
            inputSource.setSystemId(includeSrcNode.getSrcUri());
          }
        }
        // Null, left when the content does not exist, lets the SAX parser open the system id
        // itself.
        return inputSource;
      } catch( IOException ex ) {
        // IOException passes through as itself; other failures are wrapped, since resolveEntity
        // may only throw SAXException or IOException.
        throw (IOException) LogMgr.addMessage(ex, "La résolution de l'entité '" + pSystemId + "' a échouée.");
      } catch( Exception ex ) {
        LogMgr.addMessage(ex, "La résolution de l'entité '" + pSystemId + "' a échouée.");
        throw (SAXException) LogMgr.addMessage(new SAXException(ex), LogMgr.getMessage(ex));
      }
    }

    @Override
    public ISrcContent findContentByPath(String pPath, boolean pFromFile) throws Exception {
      // The alias is resolved before the path, and the lookup then runs on the wrapped node, not
      // on this wrapper.
      if (fAliasResolver !=null) {
        return SrcFeaturePaths.findContentByPath(getSubSrcNode(), fAliasResolver.resolveAlias(pPath), pFromFile);
      } else {
        return SrcFeaturePaths.findContentByPath(getSubSrcNode(), pPath, pFromFile);
      }
    }

    @Override
    public ISrcNode findNodeByPath(String pPath, boolean pFromFile) throws Exception {
      if (fAliasResolver !=null) {
        return SrcFeaturePaths.findNodeByPath(getSubSrcNode(), fAliasResolver.resolveAlias(pPath), pFromFile);
      } else {
        return SrcFeaturePaths.findNodeByPath(getSubSrcNode(), pPath, pFromFile);
      }
    }
    
    //------------------------
    // Divers
    //------------------------

    @Override
    public String toString() {
      return "<SrcNodeResolver uri=\""+getSrcUri()+"\"/>";
    }
  }
}
