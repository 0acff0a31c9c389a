/*
 * Maps repository documents to blob holders by document type: "scItem" gets an item holder,
 * "scWorkspace" gets a workspace holder, and any other type gets null. The item holder wraps a
 * ScenariItem built by ScenariStorageComponent.createNode and exposes that item's resources as
 * blobs named after the item. Its date, property and properties calls read the underlying document
 * model directly. The workspace holder reuses DocumentBlobHolder on the "scw:wspmeta" property.
 */
package org.renterio.scenari.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.blobholder.AbstractBlobHolder;
import org.renterio.ecm.core.api.blobholder.BlobHolder;
import org.renterio.ecm.core.api.blobholder.BlobHolderFactory;
import org.renterio.ecm.core.api.blobholder.DocumentBlobHolder;
import org.renterio.scenari.model.ScenariItem;

/**
 * BlobHolderFactory which builds either a ScenariWspBlobHolder or a ScenariItemBlobHolder
 *
 */
@SuppressWarnings("deprecation")
public class ScenariBlobHolderFactory implements BlobHolderFactory {

	protected static final Log log = LogFactory.getLog(ScenariBlobHolderFactory.class);

	public static class ScenariItemBlobHolder extends AbstractBlobHolder {
		ScenariItem fScItem;
		public ScenariItemBlobHolder(DocumentModel pDoc) throws Exception {
			// createNode returns an item node only for an scItem whose name has a dot after its
			// first character, and this cast assumes that case.
			fScItem = (ScenariItem)ScenariStorageComponent.createNode(pDoc);
		}

		@Override
		public Blob getBlob() throws ClientException {
			try {
				// The empty resource path is the same resource that getBlobs names with the bare
				// item name.
				Blob vBlob = fScItem.getResource("");
				vBlob.setFilename(fScItem.getName());
				return vBlob;
			} catch (ClientException e) {
				throw e;
			} catch (Exception e) {
				throw new ClientException(e);
			}
		}

		@Override
		public List<Blob> getBlobs() throws ClientException {
			try {
				List<Blob> vList = new ArrayList<Blob>();
				List<String> vListRes = fScItem.getResourcePaths();
				for(String vResPath : vListRes) {
					Blob vBlob = fScItem.getResource(vResPath);
					String vItemName = fScItem.getName();
					// For any other path the filename is the item name followed by the path as is,
					// so "a.xml" and "/b.png" give "a.xml/b.png".
					if(vResPath.equals("")) {
						vBlob.setFilename(vItemName);
					} else {
						vBlob.setFilename(vItemName + vResPath);
					}
					vList.add(vBlob);
				}
				return vList;
			} catch (ClientException e) {
				throw e;
			} catch (Exception e) {
				throw new ClientException(e);
			}
		}

		@Override
		protected String getBasePath() {
			return fScItem.getDocumentModel().getPathAsString();
		}

		@Override
		public Calendar getModificationDate() throws ClientException {
			return (Calendar)fScItem.getDocumentModel().getProperty("dublincore", "modified");
		}
		@Override
		public Serializable getProperty(String pName) throws ClientException {
			return fScItem.getDocumentModel().getPropertyValue(pName);
		}


		@Override
		public Map<String, Serializable> getProperties() {
			return fScItem.getDocumentModel().getPrefetch();
		}

	}

	public static class ScenariWspBlobHolder extends DocumentBlobHolder {
		public ScenariWspBlobHolder(DocumentModel pDoc) {
			// The blob's filename is the document name plus ".wspmeta", so "w1" gives
			// "w1.wspmeta".
			super(pDoc, "scw:wspmeta", pDoc.getName() + ".wspmeta");
		}
	}

	public BlobHolder getBlobHolder(DocumentModel pDoc) {
		// A failed item construction is logged and yields null, so callers see no holder instead
		// of an exception.
		if (pDoc.getType().equals("scItem")) {
			try {
				return new ScenariItemBlobHolder(pDoc);
			} catch (Exception e) {
				log.error("ScenariItemBlobHolder build failed", e);
				return null;
			}
		}
		if (pDoc.getType().equals("scWorkspace")) {
			return new ScenariWspBlobHolder(pDoc);
		}
		return null;
	}

}
