package eu.velvevo.wspfs.service.adminwspfs;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Les actions de {@link SvcAdminWspDialog}, et pour le wsp dont le code est le paramètre :
 * <ul>
 * <li>CheckWspOnPath : si ce wsp n'existe pas, cherche les métadonnées (.wspmeta) d'un wsp dans le
 * dossier contentPath et en donne le type ;</li>
 * <li>ChangePaths : déplace ses sources (contentPath) et/ou ses générations (genPath).</li>
 * </ul>
 */
public class SvcAdminWspFsDialog extends SvcAdminWspDialog {

  public static final String CDACTION_CHECKWSPONPATH = "CheckWspOnPath";
  public static final String CDACTION_CHANGEPATHS = "ChangePaths";

  public static String sSvcAdminWspFsReader = "SvcAdminWspFsReader";
  public static String sSvcAdminWspFsSender = "SvcAdminWspFsSender";

  protected String fParamContentPath = null;
  protected String fParamGenPath = null;

  protected WspType fWspTypeFound = null;

  public SvcAdminWspFsDialog(SvcAdminWspFs pService) {
    super(pService);
  }

  public void setParamContentPath(String pContentPath) {
    fParamContentPath = pContentPath;
  }

  public void setParamGenPath(String pGenPath) {
    fParamGenPath = pGenPath;
  }

  /** Le type du wsp trouvé par CheckWspOnPath, null si aucun. */
  public WspType getWspTypeFound() {
    return fWspTypeFound;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Falls back to this dialog's own reader and sender names when the exec frame declares none.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : sSvcAdminWspFsReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : sSvcAdminWspFsSender;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    super.xExecute();
    // Stops when the parent action already failed.
    if (fMessageException != null) return this;
    String vCdAction = hGetCdAction();
    try {
      if (CDACTION_CHECKWSPONPATH.equals(vCdAction)) {
        // Looks only when the wsp does not exist yet and a content path is given. Otherwise no
        // type is found.
        if (fWspDefinition == null && fParamContentPath != null) fWspTypeFound = xReadWspType(new File(fParamContentPath, FsWspProvider.sNameFileWspMeta));
      } else if (CDACTION_CHANGEPATHS.equals(vCdAction)) {
        // The wsp must exist, and path changes need the file-system provider.
        xNeedWsp(hGetParam());
        if (!(fRepository.getWspProvider() instanceof FsWspProvider)) throw LogMgr.newException("The workspaces of this repository are not on the file system.");
        ((FsWspProvider) fRepository.getWspProvider()).hChangePaths(hGetParam(), fParamContentPath, fParamGenPath);
        // The definition is fetched again because hChangePaths replaces the definition object.
        fWspDefinition = fRepository.getWspProvider().getWspDefinition(hGetParam());
      }
    } catch (Exception e) {
      // Errors become the dialog's message instead of propagating. The dialog is returned either
      // way.
      LogMgr.addMessage(e, "Action '%s' on workspace '%s' failed.", vCdAction, hGetParam());
      fMessageException = LogMgr.getMessage(e);
    }
    return this;
  }

  /** Le type de wsp des métadonnées de ce fichier, null s'il n'existe pas. */
  protected WspType xReadWspType(File pWspMeta) throws Exception {
    if (!pWspMeta.isFile()) return null;
    WspTypeContentHandler vHandler = new WspTypeContentHandler(fRepository.getResMgr());
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    InputStream vInput = new FileInputStream(pWspMeta);
    try {
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vInput));
    } finally {
      // The stream is closed and the reader returned to the pool even when parsing fails.
      vInput.close();
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vHandler.getWspType();
  }
}
