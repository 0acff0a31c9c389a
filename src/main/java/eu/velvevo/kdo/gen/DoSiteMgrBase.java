package eu.velvevo.kdo.gen;

import com.velvevo.m.ge.generator.web.WebGenUtils;

import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoerPage;
import eu.velvevo.kdo.dosite.IDoSitePage;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Gestionnaire d'un site KDO : les doers y déclarent les pages du site (declarePage), chacune à une
 * uri unique sous le dossier des pages (WebGenUtils.getPathCo) ; le gestionnaire statique les
 * produit toutes dans la destination, le dynamique celle d'une url demandée.
 */
public abstract class DoSiteMgrBase {

  /** Contexte des doers du site. */
  public DoCtx doCtx;

  /** Pages déclarées, dans l'ordre de déclaration. */
  protected final List<SitePage<?>> fPages = new ArrayList<SitePage<?>>();
  /**
   * The same pages indexed by uri; each uri is unique and both collections are filled together.
   */
  protected final Map<String, SitePage<?>> fPagesByUri = new HashMap<String, SitePage<?>>();

  /** Page en cours de production, null entre deux pages. */
  protected IDoSitePage<?> fDoingPage = null;

  /**
   * Must be called before declarePage, which reads doCtx for the generator and the doer's
   * extension.
   */
  public void initSiteMgr(DoCtx pDoCtx) {
    doCtx = pDoCtx;
  }

  public IDoSitePage<?> getDoingPage() {
    return fDoingPage;
  }

  /**
   * Déclare la page que pDoer produit pour pMaterial. Son uri vient de la propriété "path" de pProps,
   * sinon de l'uri de la source de la matière ("index" pour la racine), son extension remplacée par
   * celle du doer ; un suffixe "_2", "_3"... la rend unique. La même matière déclarée deux fois par le
   * même doer donne la même page.
   */
  public <M extends IMaterial> IDoSitePage<M> declarePage(IDoerPage<M> pDoer, M pMaterial, DoProps pProps) throws Exception {
    // Doer and material are compared by identity and props by equals (two null props match). The
    // scan is linear, so declaring n pages costs O(n²).
    for (SitePage<?> vPage : fPages) {
      if (vPage.fDoer == pDoer && vPage.fMaterial == pMaterial && Objects.equals(pProps, vPage.fProps)) {
        @SuppressWarnings("unchecked")
        IDoSitePage<M> vSame = (IDoSitePage<M>) vPage;
        return vSame;
      }
    }
    // A "path" property wins over the source uri; only its leading slashes are removed.
    String vPath = pProps != null ? pProps.getString("path", null) : null;
    if (vPath == null) {
      vPath = pMaterial.getSrcNode().getSrcUri();
      int vSlash = vPath.lastIndexOf('/');
      int vDot = vPath.lastIndexOf('.');
      // vDot > vSlash + 1 leaves a leading dot of the file name (".cfg") and dots in folder names
      // untouched; "/docs/intro.xml" gives "/docs/intro".
      if (vDot > vSlash + 1) vPath = vPath.substring(0, vDot);
      // A root source uri such as "" or "/" becomes "index".
      if (vPath.length() <= 1) vPath = "index";
    }
    while (vPath.startsWith("/")) vPath = vPath.substring(1);
    String vExt = pDoer.pageExtension(pMaterial, pProps, doCtx);
    String vBase = WebGenUtils.getPathCo(doCtx.getGenerator()) + vPath;
    String vUri = vBase + vExt;
    // When the uri is taken, "_2", "_3"... are tried before the extension: "intro.html", then
    // "intro_2.html", then "intro_3.html".
    for (int i = 2; fPagesByUri.containsKey(vUri); i++) vUri = vBase + "_" + i + vExt;
    SitePage<M> vPage = new SitePage<M>(pDoer, pMaterial, pProps, vUri);
    // Appended at the end, so a page declared while another is being produced is still reached by
    // makePages.
    fPages.add(vPage);
    fPagesByUri.put(vUri, vPage);
    return vPage;
  }

  /** Page déclarée à l'uri pUri, null si aucune. */
  public IDoSitePage<?> getPage(String pUri) {
    return fPagesByUri.get(pUri);
  }

  /** Page déclarée d'un site. */
  public static class SitePage<M extends IMaterial> implements IDoSitePage<M> {
    /**
     * These fields are read directly by declarePage for its duplicate check.
     */
    protected final IDoerPage<M> fDoer;
    protected final M fMaterial;
    protected final DoProps fProps;
    protected final String fUri;

    public SitePage(IDoerPage<M> pDoer, M pMaterial, DoProps pProps, String pUri) {
      fDoer = pDoer;
      fMaterial = pMaterial;
      fProps = pProps;
      fUri = pUri;
    }

    public M getMaterial() {
      return fMaterial;
    }

    public IDoerPage<M> getDoer() {
      return fDoer;
    }

    public DoProps getProps() {
      return fProps;
    }

    public String baseUri() {
      return fUri;
    }

    /**
     * The page uri.
     */
    public String toString() {
      return fUri;
    }
  }
}
