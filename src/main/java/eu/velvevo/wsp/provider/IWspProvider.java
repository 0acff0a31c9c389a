package eu.velvevo.wsp.provider;

import eu.velvevo.commons.util.lang.IAdaptable;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.UserPermission;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

import java.io.InputStream;
import java.security.Permission;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Fournisseur des définitions de wsp d'un dépôt : il les liste (itération), les crée et les
 * supprime, et prévient ses listeners de chaque changement ({@link WspDefEvent}).
 */
public interface IWspProvider extends Iterable<IWspDefinition>, IAdaptable {

  /**
   * Checked on the provider through its controlAccess, since the wsp does not exist yet.
   */
  public static final Permission PERM_WSP_CREATE = UserPermission.getOrCreate("wsp.create");

  /** Définition du wsp de ce code, null s'il n'existe pas. */
  public IWspDefinition getWspDefinition(String pWspCode);

  /**
   * Crée un wsp de ce code. pParams peut donner son titre ("title") et les chemins de ses contenus
   * ("contentPath") et de ses générations ("genPath") ; pWspMeta, s'il est donné, devient ses
   * métadonnées.
   */
  public IWspDefinition createWsp(String pWspCode, Map<String, Object> pParams, InputStream pWspMeta) throws Exception;

  /**
   * Crée un wsp du type donné (ses métadonnées), de code "createdCode" dans pParams, qui donne aussi
   * les autres paramètres de {@link #createWsp(String, Map, InputStream)}.
   */
  public default IWspDefinition createWsp(Map<String, Object> pParams, IWspTypeInst pWspType) throws Exception {
    // createdCode may be any object, its toString giving the code; null params or a missing code
    // is an error before anything is created.
    Object vCode = pParams != null ? pParams.get("createdCode") : null;
    if (vCode == null) throw LogMgr.newException("No code (createdCode) for the workspace to create.");
    // try-with-resources closes the metadata stream once creation returns or fails; a null type
    // passes a null stream, creating the wsp without metadata.
    try (InputStream vWspMeta = pWspType != null ? pWspType.getXmlAsBlob().getInputStream(true) : null) {
      return createWsp(vCode.toString(), pParams, vWspMeta);
    }
  }

  /** Propriétés du fournisseur (élément &lt;wspProviderProperties&gt;), null si aucune. */
  public Element getWspProviderProperties();

  /** Vrai si l'utilisateur a la permission donnée sur le fournisseur (ex : créer un wsp). */
  public boolean controlAccess(IUser pUser, Permission pPerm);

  /**
   * Les listeners sont prévenus par ordre croissant de pOrder (ex : le dépôt en 0, avant les services).
   */
  public void addWspDefListener(IWspDefListener pListener, int pOrder);

  public void removeWspDefListener(IWspDefListener pListener);

}
