package com.velvevo.m.bdp.module.validxml;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLConfigurationException;

/**
 * DTD loader that also serves as component manager for its own entity manager, so settings can be
 * pushed to all parts at once.
 */
public class WDtdLoader extends XMLDTDLoader implements XMLComponentManager {

	public WDtdLoader() {
		super();
		// No entity resolver is set; resolution falls back to the entity manager's defaults.
		this.fEntityResolver = null;
		// The entity manager reads its initial features and properties from this loader.
		this.fEntityManager.reset(this);
	}
  
	/**
	 * Sets the value of a feature on the entity manager, the DTD scanner
	 * and the loader, ignoring any failure.
	 * 
	 * @param featureId     The feature identifier.
	 * @param value         The state of the feature.
	 *
	 */
	public void setFeature(String featureId, boolean value) throws XMLConfigurationException {
		// Each component is set independently; one rejecting a feature does not stop the others
		// from receiving it.
		try {
			fEntityManager.setFeature(featureId, value);
		} catch (Exception anyE) {
		}
		try {
			fDTDScanner.setFeature(featureId, value);
		} catch (Exception anyE) {
		}
		try {
			super.setFeature(featureId, value);
		} catch (Exception anyE) {
		}
    
	} // setFeature(String,boolean)


	/**
	 * Sets the value of a property on the entity manager, the DTD scanner
	 * and the loader, ignoring any failure.
	 * 
	 * @param propertyId    The property identifier.
	 * @param value         The value of the property.
	 *
	 */
	public void setProperty(String propertyId, Object value) throws XMLConfigurationException {
		try {
			fEntityManager.setProperty(propertyId, value);
		} catch (Exception anyE) {
		}
		try {
			fDTDScanner.setProperty(propertyId, value);
		} catch (Exception anyE) {
		}
		try {
        	super.setProperty(propertyId, value);
		} catch (Exception anyE) {
		}
    
	} // setProperty(String,Object)

	public Object getProperty(String propertyId) throws XMLConfigurationException {
		try {
			// Unknown properties yield null instead of an exception, as the entity manager queries
			// this loader during reset.
			return super.getProperty(propertyId);
		} catch (Exception anyE) {
		}
		return null;
	}

	public XMLEntityManager hGetXMLEntityManager() {
		return fEntityManager;
	}
  
  
}
