package com.velvevo.s.fw.ksp;

import java.util.ArrayList;

/**
 * Container Object in a page contains an another object
 * 
 */
public abstract class WObjectContainer extends WObject implements IWKspObjectContainer {
	/**
	 * Objects contained in the container
	 */
	protected ArrayList fObjects = null;

	/**
	 * If exist, overload the father library object with current library.<BR>
	 * @return HKspLibrary : current library
	 */
	public HKspLibrary hOverlayLibrary() {
		// Inserts a fresh library between this container and its current one, so names added later
		// stay local to this container and its children.
		HKspLibrary lNewLibrary = new HKspLibrary();
		lNewLibrary.hSetFatherLybrary(fLibrary);
		fLibrary = lNewLibrary;
		return fLibrary;
	}

  public void hProceed(HKspContextPage pAPageContext) throws Exception {
    for(int i = 0; i < fObjects.size(); i++) {
      ((IWKspObject) fObjects.get(i)).hProceed(pAPageContext);
    }
  }

	/**
	 * Returns the real name of a column, asked to the father container.<BR>
	 * @param pCol Name of the column
	 * @return Object The real name of the column given by the father container, pCol itself if there is no father.
	 */
	public Object wGetColumnRef(Object pCol) {
		// Resolution climbs to the outermost container; with no parent the column name is returned
		// unchanged.
		return (fParent != null) ? fParent.wGetColumnRef(pCol) : pCol;
	}

	/**
	 * @return Value for the key wished, searched in the father Container.<BR>
	 * 
	 * @see com.velvevo.s.fw.ksp.WObject#wGetObject(com.velvevo.s.fw.ksp.HKspContextPage, java.lang.Object)
	 */
	public Object wGetObject(HKspContextPage pAPageContext, Object pName) {
		// Delegates unconditionally, so a container without parent must override this, as
		// WObjectPage does.
		return fParent.wGetObject(pAPageContext, pName);
	}

	public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParams) throws Exception {
		// The library must be set before parsing, since content objects are resolved against
		// fLibrary.
		super.wInitiate(pParent, pParams);
		// Parse of content
		xParseContent();
	}

	/**
	 * Parsing de la source d'un contenu
	 * 
	 * @param pObjectSource 
	 * @return ArrayList
	 * @throws Exception
	 */
  public ArrayList xParse(XWindowOnSource pObjectSource) throws Exception {
    ArrayList lArray = new ArrayList();
    IWKspObject lObject = null;
    ArrayList lListeParametre = pObjectSource.fParser.hParse(pObjectSource);
    WKspObjectParams lParametre = null;
    String lNameClass = null;
    for (int i = 0; i < lListeParametre.size(); i++) {
      lParametre = (WKspObjectParams) lListeParametre.get(i);
      lNameClass = (String) lParametre.hGetValue("=T");
      // Unknown names resolve to a placeholder object rather than failing.
      IHKspObjectConstructor lObjetConstructor = fLibrary.hGetInstance(lNameClass);
      lObject = lObjetConstructor.wInstantiate(this, lParametre);
      lArray.add(lObject);
    }
    return lArray;
  }

	/**
	 * Parse content of the object
	 * @throws java.lang.Exception
	 */
  public void xParseContent() throws Exception {
    XWindowOnSource lContent = (XWindowOnSource) fParam.hGetValue("=C");
    if (lContent != null) {
      fObjects = xParse(lContent);
    } else {
      // Objects without content get an empty list so hProceed can iterate without a null check.
      fObjects = new ArrayList();
    }
  }
}
