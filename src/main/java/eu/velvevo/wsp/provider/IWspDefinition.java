package eu.velvevo.wsp.provider;

import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.UserPermission;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.IRefUriCanonizer;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Définition d'un wsp telle que la donne son fournisseur ({@link IWspProvider}) : son code, son
 * titre, ses racines de contenu et de générations, ses métadonnées (le type de wsp, document
 * .wspmeta) et les droits qu'il accorde. Le dépôt charge le wsp à partir de cette définition.
 */
public interface IWspDefinition extends IRefUriCanonizer {

  /** Les permissions s'appliquent à un wsp. */
  public static final String PERM_APPLY_ON = "wsp";

  /**
   * Read permission on a single wsp's content, checked through controlAccess(IUser, Permission) on
   * the definition and not on the provider.
   */
  public static final Permission PERM_CONTENT_READ = UserPermission.getOrCreate("wsp.content.read");

  public static final Permission PERM_CONTENT_WRITE = UserPermission.getOrCreate("wsp.content.write");

  public static final Permission PERM_ADMIN_PARAMS = UserPermission.getOrCreate("wsp.admin.params");

  public static final Permission PERM_ADMIN_USERS = UserPermission.getOrCreate("wsp.admin.users");

  public static final Permission PERM_UPDATE_WSP_TYPE = UserPermission.getOrCreate("wsp.update.wspType");

  /**
   * Code of the wsp in its provider; exportConfig writes it as createdCode, which createWsp(Map,
   * IWspTypeInst) reads back to recreate the wsp.
   */
  public String getWspCode();

  /** Titre du wsp, null s'il n'en a pas. */
  public String getWspTitle();

  public IWspProvider getWspProvider();

  /** Racine des sources du wsp. */
  public ISrcNode getSrcRootContent() throws Exception;

  /** Racine des générations du wsp. */
  public ISrcNode getSrcRootGen() throws Exception;

  /** Dossier de données privées du wsp pour le chemin donné, null si le wsp n'en a pas. */
  public ISrcNode getPrivateDataFolder(String pSrcUri) throws Exception;

  /** Propriétés propres au wsp (élément &lt;wspProperties&gt;), null si aucune. */
  public Element getWspProperties();

  /**
   * Canonisation des items XML du wsp : la forme canonique entière, comme les canoniseurs du
   * référentiel sans mode donné, sauf si la définition du wsp en demande moins.
   */
  public default DOMCanonizer.ECanonizerMode getXmlCanonizerMode() {
    // Default for definitions that ask for nothing: the full canonical form.
    return DOMCanonizer.ECanonizerMode.normal;
  }

  /**
   * Lit les métadonnées du wsp (le type de wsp) avec le handler donné, initialisé comme racine du
   * document.
   */
  public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception;

  /** Remplace les métadonnées du wsp par le flux donné. */
  public void writeWspMeta(InputStream pNewWspMeta) throws Exception;

  /** Met à jour les propriétés du wsp (ex : "title"). */
  public void updateWsp(Map<String, Object> pOptions) throws Exception;

  /**
   * Supprime le wsp de son fournisseur ; les paramètres disent si ses contenus ("deleteContent") et
   * ses générations ("deleteGen") sont aussi effacés.
   */
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception;

  /** Vrai si l'utilisateur a la permission donnée sur ce wsp. */
  public boolean controlAccess(IUser pUser, Permission pPerm);

  /**
   * Forme canonique d'une référence d'uri du wsp : son uri, l'id d'un noeud étant résolu depuis la
   * racine des sources ; une référence que le wsp ne sait pas résoudre reste telle quelle.
   */
  @Override
  public default String canonizeRefUri(String pRefUri) {
    // Only src ids need resolving; any other reference is returned as given.
    if (!SrcFeatureIds.isSrcId(pRefUri)) return pRefUri;
    try {
      ISrcNode vRoot = getSrcRootContent();
      // Without a content root there is nothing to resolve against, so the reference stays
      // unchanged.
      String vUri = vRoot != null ? SrcFeatureIds.findUriByRefUri(vRoot, pRefUri) : null;
      return vUri != null ? vUri : pRefUri;
    } catch (Exception e) {
      // A failure to read the root or resolve the id keeps the reference as given instead of
      // failing the canonization.
      return pRefUri;
    }
  }

  /** Code alias du wsp, null si sa définition n'en donne pas (ce que font les définitions de ce dépôt). */
  public default String getWspAliasCode() {
    return null;
  }

  /** Paramètre du wsp : l'attribut de ce nom de ses propriétés, null s'il n'y est pas. */
  public default String getWspParam(String pKey) {
    Element vProps = getWspProperties();
    // DOM getAttribute returns "" for an absent attribute, so hasAttribute is what tells absent
    // (null) from empty.
    return vProps != null && vProps.hasAttribute(pKey) ? vProps.getAttribute(pKey) : null;
  }

  /**
   * Propriétés du wsp selon les options de la demande (wspPropsOpts) ; sans propriétés dépendant
   * d'une option, celles de {@link #getWspProperties()}.
   */
  public default Element getWspProperties(Object... pOptions) {
    return getWspProperties();
  }

  /** Un wsp public est listé à tout utilisateur : propriété public="true". */
  public default boolean isPublicWsp() {
    // No properties, no attribute or any value other than exactly "true" means not public.
    return "true".equals(getWspParam("public"));
  }

  /**
   * Type du wsp lu dans ses métadonnées : sa référence et celles de ses options (ses ressources, qui
   * demandent le gestionnaire de ressources du dépôt, ne sont pas lues) ; null s'il n'en a pas ou si
   * elles ne se lisent pas.
   */
  public default IWspTypeInst getWspType() {
    try {
      // One-slot array so the anonymous handler can set the result from inside its callback.
      WspTypeInst[] vType = new WspTypeInst[1];
      List<IWspTypeRef> vOptions = new ArrayList<IWspTypeRef>();
      readWspMeta(new FragmentSaxHandlerBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          // The type is taken only from a wspType root, and options only at depth 2 once that root
          // was read; other elements are ignored.
          if (isRootElt() && WspTypeRef.TAG_WSPTYPE.equals(pLocalName)) vType[0] = new WspTypeInst(pAtts);
          else if (fDepth == 2 && vType[0] != null && WspTypeRef.TAG_WSPOPTION.equals(pLocalName)) vOptions.add(new WspTypeRef(pAtts, true));
          return false;
        }
      });
      // Without options the instance is returned as read, so its option list stays null rather
      // than empty.
      return vType[0] == null || vOptions.isEmpty() ? vType[0] : WspTypeInst.create(vType[0], vOptions);
    } catch (Exception e) {
      // Unreadable metadata is logged and treated as "no type", so exportConfig still writes the
      // task, only without a type.
      LogMgr.publishException(e, "Type of workspace '%s' unreadable.", getWspCode());
      return null;
    }
  }

  /**
   * Wsps dont dépend celui-ci, chacun par son code (String) ou sa définition ; null si aucun. Les
   * définitions de ce dépôt ne dépendent d'aucun autre wsp.
   */
  public default List<Object> listDependencies() {
    return null;
  }

  /**
   * Ecrit la tâche batch qui recrée ce wsp : &lt;createWsp> avec ses paramètres de création (code,
   * titre) et son type.
   */
  public default void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) {
    try {
      pWriter.writeOpenTag("createWsp");
      pWriter.writeStartTag("createParams");
      pWriter.writeAttribute("createdCode", getWspCode());
      // The title attribute is written only when the wsp has one.
      if (getWspTitle() != null) pWriter.writeAttribute("title", getWspTitle());
      pWriter.writeEndEmptyTag();
      IWspTypeInst vWspType = getWspType();
      if (vWspType != null) vWspType.writeXml(pWriter);
      pWriter.writeCloseTag("createWsp");
    } catch (Exception e) {
      // The signature declares no checked exception, so writer failures are wrapped.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Rôles déclarés sur les noeuds du wsp : un objet dont chaque clé est l'uri d'un noeud qui en
   * déclare, sa valeur un objet par compte avec ses rôles permis (allowedRoles) et refusés
   * (deniedRoles).
   */
  public default void exportTreeNodeRoles(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    // The list is both queue and visit order: nodes added by listChildrenNodes are visited later,
    // and the indexed loop lets it grow while iterating.
    List<ISrcNode> vNodes = new ArrayList<ISrcNode>();
    ISrcNode vRoot = getSrcRootContent();
    if (vRoot != null) vNodes.add(vRoot);
    for (int i = 0; i < vNodes.size(); i++) {
      ISrcNode vNode = vNodes.get(i);
      IRolesSpecifier vSpecifier = vNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      // Nodes that declare no user produce no key at all.
      if (vSpecifier != null && vSpecifier.getDeclaredUsers().iterator().hasNext()) {
        pJson.key(vNode.getSrcUri()).startObject();
        for (String vAccount : vSpecifier.getDeclaredUsers()) {
          pJson.key(vAccount).startObject();
          pJson.key("allowedRoles").valArray(vSpecifier.getAllowedRoles(vAccount));
          pJson.key("deniedRoles").valArray(vSpecifier.getDeniedRoles(vAccount));
          pJson.endObject();
        }
        pJson.endObject();
      }
      vNode.listChildrenNodes(vNodes);
    }
    pJson.endObject();
  }

}
