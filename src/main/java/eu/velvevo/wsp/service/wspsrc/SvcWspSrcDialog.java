/*
 * Carries one request against a workspace's source nodes. The caller sets reference URIs and an
 * optional input stream, then execution branches on the action code. Both actions resolve the
 * workspace named by the dialog parameter and look up nodes, and PutSrc then copies the stream
 * into the single node. Results and any lookup error stay in fields for the caller to read
 * afterwards.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SvcWspSrcDialog extends HSDialog {

	public static final String CDACTION_GETSRC = "GetSrc";
	public static final String CDACTION_PUTSRC = "PutSrc";

	/**
	 * Not final: reassigning either name changes what every dialog returns from
	 * getParamsInitializer and getDialogResult.
	 */
	public static String sSvcWspSrcReader = "SvcWspSrcReader";
	public static String sSvcWspSrcSender = "SvcWspSrcSender";
	
	protected String fParamRefUri = null;
	protected List<String> fParamRefUris = null;
	protected InputStream fParamStream = null;

	protected IHWorkspace fWorkspace = null;
	protected ISrcNode fSrcNode = null;
	protected List<ISrcNode> fSrcNodes = null;
	/**
	 * Set only when findSrc catches a failure; the exception is logged and kept here instead of
	 * being thrown.
	 */
	protected ILogMsg fError = null;

	
	public SvcWspSrcDialog(SvcWspSrc pService) {
		super(pService);
	}

	
	public void setParamRefUri(String pRefUri) {
		fParamRefUri = pRefUri;
	}
	/**
	 * Despite the singular name, this overload fills the list parameter, the same as
	 * setParamRefUris.
	 */
	public void setParamRefUri(List<String> pRefUris) {
		fParamRefUris = pRefUris;
	}
	public String getParamRefUri() {
		return fParamRefUri;
	}

	public void setParamRefUris(List<String> pParamRefUris) {
		fParamRefUris = pParamRefUris;
	}
	public List<String> getParamRefUris() {
		return fParamRefUris;
	}

	public void setParamStream(InputStream pParamStream) {
		fParamStream = pParamStream;
	}

	public InputStream getParamStream() {
		return fParamStream;
	}
	
	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame) {
		return sSvcWspSrcReader;
	}


	public Object getDialogResult(IExecFrame pExecFrame) {
		return sSvcWspSrcSender;
	}


	public IHWorkspace getWorkspace() {
		return fWorkspace;
	}

	public ISrcNode getSrcNode() {
		return fSrcNode;
	}

	public List<ISrcNode> getSrcNodes() {
		return fSrcNodes;
	}

	public ILogMsg getError() {
		return fError;
	}

	@Override
	protected String wGetDefaultCdAction() {
		return CDACTION_GETSRC;
	}


	/**
	 * The result is this dialog except for unknown actions, which go to the parent. A PutSrc whose
	 * lookup failed or found nothing writes nothing, while errors from the write itself propagate.
	 */
	@Override
	protected IHDialog xExecute()  throws Exception {
		IHDialog vResult = this;
		String vCdAction = hGetCdAction();
		if (CDACTION_GETSRC.equals(vCdAction)) {
			findSrc();
		} else if (CDACTION_PUTSRC.equals(vCdAction)) {
			findSrc();
			if(fSrcNode != null) {
				SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
			}
		} else {
			vResult = super.xExecute();
		}
		return vResult;
	}

	protected void findSrc() throws Exception {
		try {
			String vWspCode = hGetParam();
			fWorkspace= ((SvcWspSrc)fService).getRepository(this).getWsp(vWspCode, true);
			if(fWorkspace  == null) {
				throw LogMgr.newException("Workspace '"+vWspCode+"' unknown.");
			}
			// A single reference URI takes precedence, and the list is used only when no single
			// URI was set. With neither, only the workspace is resolved.
			if(fParamRefUri != null){
				//Lecture d'une seule source
				fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
			}else if(fParamRefUris != null){
				//Lecture de sources multiples
				ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
				// The base node is fetched once and reused for every URI; results keep the list's
				// order, one entry per URI, duplicates included.
				fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
				for (String vRefUri: fParamRefUris) {
					fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
				}
			}
		} catch(Exception e) {
			LogMgr.addMessage(e, "Fail to get srcNode for refUri : "+fParamRefUri);
			fError = LogMgr.getMessage(e);
		}
	}
}
