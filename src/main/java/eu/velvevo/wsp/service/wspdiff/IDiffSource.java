package eu.velvevo.wsp.service.wspdiff;

import com.velvevo.src.feature.ids.IRefUriCanonizer;

import org.w3c.dom.Document;

/**
 * A document to compare, with the canonizer for its reference URIs.
 */
public interface IDiffSource {

	Document getSource() throws Exception;
	
	IRefUriCanonizer getRefUriCanonizer();

	/**
	 * Throws if the permission required to read this source is not granted.
	 */
	void checkPermission();
}
