package com.velvevo.m.bdp.item;

import java.util.Comparator;

public class HItemDef
extends ItemDataKeys
implements IHItemDef { 
  /**
   * Orders definitions by URI only; see UriComparator.
   */
  public static Comparator sComparSpaceCode = new UriComparator();
  
	/** Name space */
	protected String fSpace = null;
	/** Name Code */
	protected String fCode = null;

	/** Lien absolue de l'item */
	public String fUri = URI_NULL;
	public String fUriSs = URI_NULL;
	public String fTitle = null; // Balise
	public String fSignature = null; // Attribut signature

	public IWspSrc fSrcNode = null;
	
	public short fStatus = -99;

	protected IHWorkspace fWorkspace = null;

	// Constructors ////////////////////////////////////////////////////////////
	/**
	 * Constructeur d'accès à une définition déjà existante de la base.
	 * @param pUri Identifiant défini par londre absolue.
	 * @param pWsp
	 */
	public HItemDef(IHWorkspace pWsp, String pUri) {
		super();
		fWorkspace = pWsp;
		fUri = pUri;
	}

	public HItemDef(IHWorkspace pWsp) {
		super();
		fWorkspace = pWsp;
	}

	public HItemDef(IHWorkspace pWsp, String pSpace, String pCode) {
		super();
		fWorkspace = pWsp;
		fSpace = pSpace;
		fCode = pCode;
		// With a null or empty space the URI is "/" + code, e.g. (null, "x.y") gives "/x.y";
		// otherwise it is "/space/code".
		fUri = HQCode.hGetUri(fSpace, fCode);
	}

	// Public methods //////////////////////////////////////////////////////////
	public String toString() {
		return fUri;
	}

	/**
	 * Derived lazily from fUri and cached. A URI without a point yields null, so the lookup runs
	 * again on every call.
	 */
	public final String hGetCode() {
		if (fCode == null) {
			if (fUri != null)
				fCode = HQCode.hGetCodeFromUri(fUri);
		}
		return fCode;
	}

	@Override
  public final String getUri() {
		return fUri;
	}
	
	@Override
	public final String getUriSs() {
	  return fUriSs;
	}

	/**
	 * Also derived lazily; a URI without any '/' caches an empty space.
	 */
	public final String hGetSpace() {
		if (fSpace == null) {
			if (fUri != null)
				fSpace = HQCode.hGetSpaceFromUri(fUri);
		}
		return fSpace;
	}

	public final int hGetStatus() {
		return fStatus;
	}

	public final String hGetTitle() {
		return fTitle;
	}

	public String hGetSignature() {
		return fSignature;
	}

	/**
	 * Définit la signature pour le processus de gestion de version. Garantie
   * un intern sur la représentation de la signature.
	 */
	public void xSetSignature(String pSignature) {
		fSignature = (pSignature != null)?pSignature.intern():null;
	}

	public IHWorkspace hGetWorkspace() {
		return fWorkspace;
	}
	
  public IWspSrc getSrcNode() {
    return fSrcNode;
  }
  
  /**
   * Clears the cached space and code so hGetSpace and hGetCode re-derive them from the new URI.
   */
  public void setUri(String uri){
    fUri = uri;
    fSpace = null;
    fCode = null;
  }
  
  public static class UriComparator implements Comparator {
    public int compare(Object a, Object b) {
      int r = 0;
      // Pairs that are not both IHItemDef compare as equal.
      if (a instanceof IHItemDef && b instanceof IHItemDef) {
        r = ((HItemDef) a).getUri().compareTo(((HItemDef) b).getUri());
      }
      return r;
    }
  }
}
