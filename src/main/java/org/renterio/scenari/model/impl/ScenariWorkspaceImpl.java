/*
 * Adds a workspace code and an XML metadata blob to a space. The code is either the document id or
 * its name, as ScenariStorageComponent.isWspCodeModeById selects. The metadata lives in the
 * scw:wspmeta property: it is read back as a string, or null when unset, and written from a stream
 * as a UTF-8 blob that only takes effect once the document is saved.
 */
package org.renterio.scenari.model.impl;

import java.io.InputStream;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.impl.blob.InputStreamBlob;
import org.renterio.scenari.model.ScenariWorkspace;
import org.renterio.scenari.service.ScenariStorageComponent;

public class ScenariWorkspaceImpl extends ScenariSpaceImpl implements ScenariWorkspace
{


    public ScenariWorkspaceImpl(DocumentModel pDocument) {
        super(pDocument);
    }
    
    
    // ------------ Public methods ---------------------------------------
    
    // ------------ ScenariWorkspace interface ----------------------------------------
    public String getScenariWspCode()
    {
        return ScenariStorageComponent.isWspCodeModeById() ? getId() : getName();
    }
    
    
    public String readWspMeta() throws Exception
    {
        Blob vWspMeta = (Blob)fDocument.getPropertyValue(WSPMETA_PROPERTY_XPATH);
        // A missing blob yields null rather than an empty string.
        return (vWspMeta != null) ? vWspMeta.getString() : null;
    }
    
    public void writeWspMeta(InputStream pXmlStream) throws Exception
    {
        // The stream is wrapped with no file name and a UTF-8 encoding.
        fDocument.setPropertyValue(WSPMETA_PROPERTY_XPATH, new InputStreamBlob(pXmlStream, null, "UTF-8"));
    }
    
    
    // ------------ Static elements ---------------------------------------
    public static final String WSPMETA_PROPERTY_XPATH = "scw:wspmeta";

    
}
