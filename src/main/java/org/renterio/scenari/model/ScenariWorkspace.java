/*
 * Space adding a workspace code, plus metadata written from a stream and read back as a string.
 */
package org.renterio.scenari.model;

import java.io.InputStream;

public interface ScenariWorkspace extends ScenariSpace {


	String getScenariWspCode();

	String readWspMeta() throws Exception;

	void writeWspMeta(InputStream wspMetaData) throws Exception;

}
