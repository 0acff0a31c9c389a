/*
 * Example that does the ECM host's part for the scenari plug-in, on the stand-in
 * runtime: it gives the host's repository (an in-memory one), deploys the plug-in's declarations as
 * the host would, then works through the storage service and the actions bean as the host's users
 * would. Usage: ScenariHostExample [workspace name] [user]
 */
package org.renterio.runtime.example;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.blob.InputStreamBlob;
import org.renterio.ecm.core.api.memory.MemoryRepository;
import org.renterio.ecm.core.api.repository.RepositoryManager;
import org.renterio.ecm.platform.ui.web.api.NavigationContext;
import org.renterio.runtime.api.Framework;
import org.renterio.scenari.dm.ScenariActionsBean;
import org.renterio.scenari.model.ScenariItem;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.model.impl.ScenariNodeImpl;
import org.renterio.scenari.service.ScenariStorageService;

public class ScenariHostExample {

	public static void main(String[] pArgs) throws Exception {
		String vWspName = pArgs.length > 0 ? pArgs[0] : "demo";
		Framework.getRuntime().registerService(RepositoryManager.class, new MemoryRepository(pArgs.length > 1 ? pArgs[1] : "jdoe"));
		Framework.getRuntime().deployBundles();

		ScenariStorageService vStorage = Framework.getService(ScenariStorageService.class);
		vStorage.registerCallback((pEvent, pNode, pTime) -> System.out.println("relayed: " + pEvent + " " + pNode.getPath()));
		CoreSession vSession = vStorage.openRepositorySession(null);

		ScenariWorkspace vWsp = vStorage.createWorkspace(vSession, vWspName);
		ScenariItem vItemA = vWsp.createItem("a.xml");
		vItemA.setResource(ScenariItem.PATH_MONORESOURCE, new InputStreamBlob(new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)), "text/xml", "UTF-8"));
		vItemA.save();
		ScenariItem vItemB = vWsp.createItem("b.xml");
		for (ScenariWorkspace vStored : vStorage.listWorkspaces(vSession)) {
			System.out.println("workspace: " + vStored.getPath() + " code=" + vStored.getScenariWspCode() + " items=" + vStored.getChildrenNames());
		}

		vItemB.setTitle("Item B");
		vItemB.save();

		((ScenariNodeImpl) vItemA).createNetVersion("first version", null);
		DocumentModel vVersion = vSession.getLastDocumentVersion(vItemA.getDocumentModel().getRef());
		System.out.println("version of " + vItemA.getPath() + ": label=" + vVersion.getVersionLabel() + " versionId=" + vVersion.getPropertyValue("scv:versionId")
				+ " versionOrigin=" + vVersion.getPropertyValue("scv:versionOrigin"));

		// The host injects the bean's navigation context (the document the user is on).
		ScenariActionsBean vBean = new ScenariActionsBean();
		Field vNavigation = ScenariActionsBean.class.getDeclaredField("navigationContext");
		vNavigation.setAccessible(true);
		vNavigation.set(vBean, (NavigationContext) () -> vItemA.getDocumentModel());
		System.out.println("open node link: " + vBean.getNodeLink());
		vNavigation.set(vBean, (NavigationContext) () -> vWsp.getDocumentModel());
		System.out.println("create workspace link: " + vBean.getWorkspaceCreationLink());

		System.out.println("workspace /nosuch: " + vStorage.getNodeByPath(vSession, "/nosuch"));
		try {
			vStorage.createWorkspace(vSession, vWspName);
		} catch (Exception e) {
			System.out.println("error: " + e.getMessage());
		}
		vStorage.closeRepositorySession(vSession);
	}
}
