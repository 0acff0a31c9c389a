/*
 * Resolves a reference URI to a diff source for a diff dialog.
 */
package eu.velvevo.wsp.service.wspdiff;

public interface IDiffSourceProvider {

	IDiffSource getDiff(String pRefUri, SvcWspDiffDialog pDialog) throws Exception;
}
