/*
 * Stand-in for the ECM host's runtime (the type that org.renterio.runtime.api.Framework.getRuntime()
 * returns), which no registry serves. Its properties are the Java system properties. It deploys the
 * components that the bundles on the class path declare, as the host reads them and no more: the
 * files named by the manifest header Renterio-Component; of each file, the component's
 * implementation and the services it provides, its extension points, and the contributions to
 * them (read into the point's XObject class and handed to registerContribution); the event
 * listeners contributed to the event service, called in their order on the events fired through
 * fireEvent. Other contributions (document types, schemas) are left to the host.
 */
package org.renterio.runtime.api;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.runtime.model.DefaultComponent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuntimeService {

	/** Manifest header that lists a bundle's component files (resource paths, comma separated). */
	public static final String HEADER_COMPONENTS = "Renterio-Component";

	/** Component of the event service, target of the listener contributions. */
	public static final String EVENT_SERVICE = "org.renterio.ecm.core.event.EventServiceComponent";

	protected final Map<Class<?>, Object> fServices = new ConcurrentHashMap<Class<?>, Object>();
	protected final Map<String, Object> fComponents = new HashMap<String, Object>();
	protected final Map<String, Class<?>> fExtensionPoints = new HashMap<String, Class<?>>();
	protected final List<EventListener> fListeners = new CopyOnWriteArrayList<EventListener>();
	protected boolean fDeployed = false;

	/** The property, null when unset. */
	public String getProperty(String pName) {
		return System.getProperty(pName);
	}

	/** The service of that type, null when no deployed component provides it. */
	public <T> T getService(Class<T> pType) {
		return pType.cast(fServices.get(pType));
	}

	/** A service that the host itself provides (its repositories...). */
	public <T> void registerService(Class<T> pType, T pService) {
		fServices.put(pType, pService);
	}

	/** Deploys the component files of every bundle on the class path, in the order of their manifest; once. */
	public synchronized void deployBundles() throws Exception {
		if (fDeployed) return;
		fDeployed = true;
		Enumeration<URL> vManifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (vManifests.hasMoreElements()) {
			String vFiles;
			try (InputStream vIn = vManifests.nextElement().openStream()) {
				vFiles = new Manifest(vIn).getMainAttributes().getValue(HEADER_COMPONENTS);
			}
			if (vFiles == null) continue;
			for (String vFile : vFiles.split(",")) {
				URL vUrl = getClass().getClassLoader().getResource(vFile.trim());
				if (vUrl == null) throw new Exception("Component file not found: " + vFile.trim());
				deploy(vUrl);
			}
		}
	}

	/** Deploys one component file. */
	public void deploy(URL pComponentFile) throws Exception {
		Element vComp;
		try (InputStream vIn = pComponentFile.openStream()) {
			vComp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(vIn).getDocumentElement();
		}
		String vName = vComp.getAttribute("name");
		for (Element vChild : xChildren(vComp, null)) {
			switch (vChild.getTagName()) {
			case "implementation":
				fComponents.put(vName, Class.forName(vChild.getAttribute("class")).getDeclaredConstructor().newInstance());
				break;
			case "service":
				for (Element vProvide : xChildren(vChild, "provide")) {
					fServices.put(Class.forName(vProvide.getAttribute("interface")), fComponents.get(vName));
				}
				break;
			case "extension-point":
				for (Element vObject : xChildren(vChild, "object")) {
					fExtensionPoints.put(vName + "#" + vChild.getAttribute("name"), Class.forName(vObject.getAttribute("class")));
				}
				break;
			case "extension":
				xContribute(vChild.getAttribute("target"), vChild.getAttribute("point"), vChild);
				break;
			}
		}
	}

	/** Calls the contributed listeners, in their order, on the event. */
	public void fireEvent(Event pEvent) throws ClientException {
		for (EventListener vListener : fListeners) {
			vListener.handleEvent(pEvent);
		}
	}

	protected void xContribute(String pTarget, String pPoint, Element pExtension) throws Exception {
		if (EVENT_SERVICE.equals(pTarget) && "listener".equals(pPoint)) {
			for (Element vListener : xChildren(pExtension, "listener")) {
				fListeners.add((EventListener) Class.forName(vListener.getAttribute("class")).getDeclaredConstructor().newInstance());
			}
			return;
		}
		Class<?> vDescriptorClass = fExtensionPoints.get(pTarget + "#" + pPoint);
		if (vDescriptorClass == null) return;
		String vTag = vDescriptorClass.getAnnotation(org.renterio.common.xmap.annotation.XObject.class).value();
		for (Element vElt : xChildren(pExtension, vTag)) {
			((DefaultComponent) fComponents.get(pTarget)).registerContribution(xRead(vElt, vDescriptorClass), pPoint, null);
		}
	}

	/** The object of class pClass whose XNode fields take the text of the child elements they name. */
	protected Object xRead(Element pElt, Class<?> pClass) throws Exception {
		Object vObject = pClass.getDeclaredConstructor().newInstance();
		for (Field vField : pClass.getDeclaredFields()) {
			XNode vNode = vField.getAnnotation(XNode.class);
			if (vNode == null) continue;
			List<Element> vValues = xChildren(pElt, vNode.value());
			if (vValues.isEmpty()) continue;
			String vText = vValues.get(0).getTextContent().trim();
			vField.setAccessible(true);
			vField.set(vObject, vField.getType() == Boolean.class || vField.getType() == boolean.class ? Boolean.valueOf(vText) : vText);
		}
		return vObject;
	}

	/** The child elements of pElt, those named pName only when it is not null. */
	protected static List<Element> xChildren(Element pElt, String pName) {
		List<Element> vList = new ArrayList<Element>();
		NodeList vNodes = pElt.getChildNodes();
		for (int i = 0; i < vNodes.getLength(); i++) {
			Node vNode = vNodes.item(i);
			if (vNode instanceof Element && (pName == null || pName.equals(((Element) vNode).getTagName()))) vList.add((Element) vNode);
		}
		return vList;
	}
}
