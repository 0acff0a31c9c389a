/*
 * Holds one UNO connection to an office process, reached over either a named pipe or a socket, and
 * can launch that process and later kill it. Setters fix the mode, host, port, pipe name and
 * launch options. The first accessor that finds no component context calls xConnect, which calls
 * xInitServer to launch the program and build the connection string. xConnect then retries the
 * connection every 500 ms up to fMaxCnxAttempts and builds the desktop loader. Pool hooks count
 * reservations so a headless launched process can be recycled, disposing clears the references
 * when the bridge closes, and a JVM shutdown hook kills registered processes flagged for
 * auto-kill.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.oo.HTransformerOo;
import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.co.transform.oo.OoFinder;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.uri.XExternalUriReferenceTranslator;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class OoConnection implements IOoConnection, XEventListener{

  protected static final String LOCALHOST = "localhost";
  protected static final String LOCALIP = "127.0.0.1";
  protected static final boolean ISMAC;
  protected static final boolean ISWIN;
  protected static final String OSVERSION;
  
  static{
    String mOsName = System.getProperty("os.name").toLowerCase(); 
    ISMAC = mOsName.startsWith("mac os x");
    ISWIN = mOsName.startsWith("windows");
    OSVERSION = System.getProperty("os.version").toLowerCase();
  }
  
  
  /**
   * When true, xInitServer prints the launch command and copies the launched process's output and
   * error streams to the console.
   */
  public static boolean sDebug = false;
  
  protected String fHost = LOCALHOST;
  protected int fPort = 8100;
  protected String fPipeName = null;
  protected boolean fAutoLaunch = true;
  protected boolean fAutoKill = false;

  protected boolean fHeadless = false;
  /**
   * Pipe mode is the default; setHost, setPipeMode and setPipeName switch between the two modes.
   */
  protected boolean fPipeMode = true;
  protected String fProfilePath = null;

  /**
   * Non-positive means unset: xInitServer replaces it with a default that depends on the OS and on
   * whether it launches the program.
   */
  protected int fMaxCnxAttempts = -1;
  protected long fReCheckInterval = 2 * 60 * 1000;  // 2 min
  protected long fTimeLastFailed = -1;

  /**
   * Built by xInitServer. A value starting with uno:pipe is resolved as a UNO URL; any other value
   * is handed to the Connector service.
   */
  protected String fConnectionParams = null;

  /**
   * A null context is the signal, checked by the accessors, that xConnect must run before use.
   */
  protected XComponentContext fComponentContext = null;
  protected XMultiComponentFactory fServiceMgr = null;
  protected XComponentLoader fComponentLoader = null;
  protected XComponent fBridgeComponent;
  protected XExternalUriReferenceTranslator fExternalUriReferenceTranslator;

  /**
   * Set only for a process this object launched; killConnection destroys it, and xInitServer
   * destroys any previous one before relaunching.
   */
  protected Process fOoProcess = null;
  /**
   * Number of pool reservations since the last launch or kill.
   */
  protected int fUsageCount = 0;

  // Shutdown hook
  private static OoShutdownHook sOoShutdownHook = null;
   
  /**
   * The hook is created and registered on first use only; the set ignores a second add of the same
   * connection.
   */
  protected static synchronized void addConnectionToShutdown(OoConnection pConnection){
    if(sOoShutdownHook == null){
      sOoShutdownHook = new OoShutdownHook();
      Runtime.getRuntime().addShutdownHook(sOoShutdownHook);
    }
    sOoShutdownHook.fConnectionsToShutdown.add(pConnection);
  }
  
  protected static synchronized void removeConnectionToShutdown(OoConnection pConnection){
    if(sOoShutdownHook != null){
      sOoShutdownHook.fConnectionsToShutdown.remove(pConnection);
    }
  }
  
  public OoConnection(){
  }

  public OoConnection(final String pHost, final int pPort){
    setPort(pPort);
    setHost(pHost);
  }

  public OoConnection(final String pPipeName){
    setPipeName(pPipeName);
  }

  /**
   * Pipe mode counts as local whatever the host is; a local socket connection gets tcpNoDelay=1 in
   * its connection string.
   */
  public boolean isLocal(){
    return fPipeMode || fHost.equals(LOCALHOST) || fHost.equals(LOCALIP);
  }

  public boolean isAutoLaunch(){
    return fAutoLaunch;
  }

  public void setAutoLaunch(boolean pAutoLaunch){
    fAutoLaunch = pAutoLaunch;
  }

  public boolean isAutoKill(){
    return fAutoKill;
  }

  public void setAutoKill(boolean pAutoKill){
    fAutoKill = pAutoKill;
  }

  public String getHost(){
    return fHost;
  }

  public void setHost(String pHost){
    fHost = pHost;
    if(fHost != null){
      if(!(fHost.equals(LOCALHOST) || fHost.equals(LOCALIP))){
        fAutoLaunch = false;
      }
      fPipeMode = false;
    }
  }

  public int getMaxCnxAttempts(){
    return fMaxCnxAttempts;
  }

  public void setMaxCnxAttempts(int pMaxAttempts){
    fMaxCnxAttempts = pMaxAttempts;
  }

  public long getReCheckInterval(){
    return fReCheckInterval;
  }

  public void setReCheckInterval(long pInterval){
    fReCheckInterval = pInterval;
  }

  public boolean isPipeMode(){
    return fPipeMode;
  }

  /**
   * Clears the identifier of the other mode: switching to pipe mode drops the host, and switching
   * to socket mode drops the pipe name.
   */
  public void setPipeMode(boolean pPipeMode){
    fPipeMode = pPipeMode;
    if(fPipeMode){
      fHost = null;
    }else{
      fPipeName = null;
    }
  }

  public void setHeadless(boolean pHeadless){
    fHeadless = pHeadless;
  }

  public int getPort(){
    return fPort;
  }

  public void setPort(int pPort){
    fPort = pPort;
  }

  public String getPipeName(){
    return fPipeName;
  }

  /**
   * A non-null name switches to pipe mode; the host is left as it was.
   */
  public void setPipeName(String pPipeName){
    fPipeName = pPipeName;
    if(fPipeName != null){
      fPipeMode = true;
    }
  }

  public String getProfilePath(){
    return fProfilePath;
  }

  public void setProfilePath(String pProfilePath){
    fProfilePath = pProfilePath;
  }

  /**
   * This getter and the following ones connect lazily on first use, then return the cached
   * references until killConnection, xConnect or disposing clears them.
   */
  public XComponentContext getComponentContext() throws Exception{
    if(fComponentContext == null){
      xConnect();
    }
    return fComponentContext;
  }

  public XMultiComponentFactory getServiceMgr() throws Exception{
    if(fComponentContext == null){
      xConnect();
    }
    return fServiceMgr;
  }

  public XComponentLoader getComponentLoader() throws Exception{
    if(fComponentContext == null){
      xConnect();
    }
    return fComponentLoader;
  }

  public XExternalUriReferenceTranslator getExternalUriReferenceTranslator() throws Exception{
    if(fComponentContext == null){
      xConnect();
    }
    // The translator is built once per connection and cleared whenever the connection is reset.
    if(fExternalUriReferenceTranslator == null){
      fExternalUriReferenceTranslator = ExternalUriReferenceTranslator.create(fComponentContext);
    }
    return fExternalUriReferenceTranslator;
  }

  /**
   * Probes a live connection by asking the desktop for its open components. Any exception,
   * including one from a dead bridge, triggers a full reconnect, which may relaunch the program.
   */
  public void checkConnection() throws Exception{
    if(fComponentContext == null){
      xConnect();
    }else{
      try{
        ((com.sun.star.frame.XDesktop)UnoRuntime.queryInterface(com.sun.star.frame.XDesktop.class, fComponentLoader)).getComponents().hasElements();
      }catch(Exception e){
        LogMgr.publishTrace("Reconnection OpenOffice...", ILogMsg.LogType.Info);
        xConnect();
      }
    }
  }

  /**
   * Creates the named service in the remote office, connecting first if no context exists yet.
   */
  public Object createService(String pNomService) throws Exception{
    if(fComponentContext == null){
      xConnect();
    }
    return fServiceMgr.createInstanceWithContext(pNomService, fComponentContext);
  }

  /**
   * Called by the pool when it hands this connection out.
   */
  void reservedInPool(){
    fUsageCount++;
  }

  void freedInPool() throws Exception{
    // Example: from the fifth reservation on, a headless process launched here is killed on
    // release, so the next accessor call finds no context and xConnect starts a fresh process. A
    // connection to a process not launched here is never killed by this path.
    if(fAutoLaunch && fHeadless && fOoProcess != null && fUsageCount >= 5){
      killConnection();
    }
  }

  /**
   * Tears down in this order: ask the desktop to terminate, drop the references, dispose the
   * bridge, destroy the process and unregister it from the shutdown hook. Errors from terminate
   * and dispose are logged rather than thrown, so the remaining steps still run.
   */
  void killConnection() throws Exception{
    if(fComponentLoader != null){
      try{
        ((com.sun.star.frame.XDesktop)UnoRuntime.queryInterface(com.sun.star.frame.XDesktop.class, fComponentLoader)).terminate();
      }catch(Exception e){
        LogMgr.publishException(e);
      }
    }
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    if(fBridgeComponent != null){
      try{
        fBridgeComponent.dispose();
      }catch(Exception e){
        LogMgr.publishException(e);
      }
      fBridgeComponent = null;
    }
    fExternalUriReferenceTranslator = null;
    if(fOoProcess != null){
      fOoProcess.destroy();
      fOoProcess = null;
      removeConnectionToShutdown(this);
    }
    fUsageCount = 0;
  }

  protected void xConnect() throws Exception{
    // Old references are cleared and the old bridge is disposed first, so a failed connect leaves
    // no stale objects behind and the next accessor call tries again.
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fExternalUriReferenceTranslator = null;
    if(fBridgeComponent != null){
      try{fBridgeComponent.dispose();}catch(Exception e){LogMgr.publishException(e);}
    }
    fBridgeComponent = null;
    // initialize remote office
    xInitServer();
    // A local bootstrap context, whose service manager creates the resolver or connector used to
    // reach the remote office.
    XComponentContext mInitialContext = Bootstrap.createInitialComponentContext(null);
    fServiceMgr = mInitialContext.getServiceManager();
    // connection to remote office
    if(fConnectionParams.startsWith("uno:pipe")){
      // Creation du uno url resolver (environnement de création des composants UNO)
      if(mInitialContext.getServiceManager() == null){
        throw new Exception("no initial service manager!");
      }
      // The pipe URL already names StarOffice.ComponentContext, so resolving it returns the remote
      // context directly.
      XUnoUrlResolver urlResolver = UnoUrlResolver.create(mInitialContext);
      int  mNbCnxAttempts = 0;
      while(true){
        try{
          Object rInitialObject = urlResolver.resolve(fConnectionParams);
          fComponentContext = (com.sun.star.uno.XComponentContext)UnoRuntime.queryInterface(com.sun.star.uno.XComponentContext.class, rInitialObject); 
          break;
        }catch(NoConnectException e){
          // Attempts are counted from zero and compared after each failure, so a limit of 100
          // allows 101 tries with 500 ms between them, about 50 s of waiting.
          if(mNbCnxAttempts == fMaxCnxAttempts){
            // After a failure in pipe mode without auto-launch the limit drops to 1. xInitServer
            // keeps positive limits, so later reconnects make only two tries.
            if(!fAutoLaunch) setMaxCnxAttempts(1);
            throw LogMgr.newException("Connection to server failed : " + fConnectionParams);
          }else{
            Thread.sleep(500);
            mNbCnxAttempts++;
          }
        }
      }
      // Connection Reussie
      fServiceMgr = fComponentContext.getServiceManager();
    }else{
      // Socket mode builds the URP bridge by hand: it connects, creates a bridge over that
      // connection, then asks the remote side for its service manager and reads its DefaultContext
      // property.
      Object mXIService = fServiceMgr.createInstanceWithContext("com.sun.star.connection.Connector", mInitialContext);
      XConnector mXConnector = (com.sun.star.connection.XConnector)UnoRuntime.queryInterface(com.sun.star.connection.XConnector.class, mXIService);
      int  mNbCnxAttempts = 0;
      while(true){
        try{
          XConnection mXConnection = mXConnector.connect(fConnectionParams);
          mXIService = fServiceMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", mInitialContext);
          XBridgeFactory mBridgeFactory = (com.sun.star.bridge.XBridgeFactory)UnoRuntime.queryInterface(com.sun.star.bridge.XBridgeFactory.class, mXIService);
          XBridge mBridge = mBridgeFactory.createBridge("", "urp", mXConnection, null);
          fBridgeComponent = (XComponent)UnoRuntime.queryInterface(XComponent.class, mBridge);
          // Registering this object means disposing is called when the bridge goes away, which
          // clears the references so the next call reconnects.
          fBridgeComponent.addEventListener(this);
          Object mXIInstanceProvider = mBridge.getInstance("StarOffice.ServiceManager");
          fServiceMgr = (com.sun.star.lang.XMultiComponentFactory)UnoRuntime.queryInterface(com.sun.star.lang.XMultiComponentFactory.class, mXIInstanceProvider);
          XPropertySet mXPSMgr = (com.sun.star.beans.XPropertySet)UnoRuntime.queryInterface(com.sun.star.beans.XPropertySet.class, fServiceMgr);
          Object mObjDefaultContext = mXPSMgr.getPropertyValue("DefaultContext");
          fComponentContext = (com.sun.star.uno.XComponentContext)UnoRuntime.queryInterface(com.sun.star.uno.XComponentContext.class, mObjDefaultContext);
          break;
        }catch(NoConnectException e){
          // Attempts are counted as in pipe mode, but here the limit is left unchanged after a
          // failure.
          if(mNbCnxAttempts == fMaxCnxAttempts){
            throw LogMgr.newException("Connection to server failed : " + fConnectionParams);
          }else{
            Thread.sleep(500);
            mNbCnxAttempts++;
          }
        }
      }
    }
    // Creation d'un frame / composant
    fComponentLoader = (XComponentLoader)UnoRuntime.queryInterface(XComponentLoader.class, createService("com.sun.star.frame.Desktop"));
  }

  /**
   * A process is started only when auto-launching. Both branches set fConnectionParams and give
   * fMaxCnxAttempts a positive value if it had none.
   */
  protected void xInitServer() throws Exception{
    if (fAutoLaunch){
      String mScenariPath = OoFinder.getPath();
      // The executable is looked up in the directory returned by OoFinder, using an OS-specific
      // file name.
      String mCmdPath = mScenariPath + "/" + (ISWIN ? "soffice.exe" : (ISMAC ? "soffice.bin" : "soffice"));
      File mExecFile = new File(mCmdPath);
      if(mExecFile == null || !mExecFile.canRead()){
        throw new Exception("no OpenOffice executable found! (searching for '"+mCmdPath+"')");
      }
      // Defaults at 500 ms per retry: 100 gives about 50 s, 60 gives about 30 s on Mac, and 120
      // gives about 60 s when the path contains neooffice. A positive value set by the caller is
      // kept.
      if(fMaxCnxAttempts <=0){
        if(ISMAC){
          fMaxCnxAttempts = (mExecFile.getPath().toLowerCase().indexOf("neooffice") > -1) ? 120 : 60;
        } else {
          fMaxCnxAttempts = 100;  // 50 s
        }
      }
      // Commande de lancement de openoffice
      String mConnectArg = "-accept=";
      String mServices [] = null;
      // On Mac, the full pipe or socket launch is used only from major version 3; older versions
      // take the Mac socket branch below.
      if(!ISMAC || HTransformerOo.getOoVersionMaj().intValue() >= 3){
        String mPipeName = null;
        if(fPipeMode){
          LogMgr.publishTrace("Starting OpenOffice in pipe mode.", ILogMsg.LogType.Info);
          // On Mac OS X 10.4 the application is first opened with the open command and given 5 s
          // before the real launch command runs.
          if(ISMAC && OSVERSION.startsWith("10.4")){
            LogMgr.publishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", ILogMsg.LogType.Info);
            mServices = new String[]{"/usr/bin/open", mExecFile.getPath().substring(0,mExecFile.getPath().indexOf(".app")+4)};
            Runtime.getRuntime().exec(mServices);
            Thread.sleep(5000);
          }
          // Without a configured name, a random one is built from sc and a non-negative long; the
          // mask clears the sign bit so no minus sign appears.
          mPipeName = (fPipeName != null) ? fPipeName : "sc" + Long.toString(new Random().nextLong() & 0x7fffffffffffffffL);
          mConnectArg += "pipe,name="+ mPipeName + ";urp;";
          fConnectionParams = "uno:pipe,name=" + mPipeName + ";urp;StarOffice.ComponentContext";
          // The size covers the executable, six fixed flags and the accept argument, plus one slot
          // each for a profile path and for headless, so every slot gets filled.
          mServices = new String[8 + ((fProfilePath == null)?0:1) + (fHeadless ? 1 : 0)];
          int i = 0;
          mServices[i++] = mExecFile.getPath();
          if(fProfilePath != null){
            mServices[i++] = "-env:UserInstallation="+fProfilePath;
          }
          if(fHeadless) mServices[i++] = "-headless";
          mServices[i++] = "-nologo";
          mServices[i++] = "-nodefault";
          mServices[i++] = "-norestore";
          mServices[i++] = "-nocrashreport";
          mServices[i++] = "-nolockcheck";
          mServices[i++] = "-nofirststartwizard";
          mServices[i++] = mConnectArg;
        }else{ // SOCKET
          LogMgr.publishTrace("Starting OpenOffice in socket mode.", ILogMsg.LogType.Info);
          fConnectionParams = "socket,host="+fHost+",port="+fPort+(isLocal() ? ",tcpNoDelay=1" : "");
          // With the default port and no profile, the Mac launch just opens the application bundle
          // and passes no accept argument. The substring keeps the path up to and including .app,
          // so /A/X.app/Contents/MacOS/soffice.bin gives /A/X.app.
          if(ISMAC && fPort == 8100 && fProfilePath == null){
            mServices = new String[2];
            mServices[0] = "/usr/bin/open";
            mServices[1] = mExecFile.getPath().substring(0,mExecFile.getPath().indexOf(".app")+4);
          }else{
            if(ISMAC && OSVERSION.startsWith("10.4")){
              LogMgr.publishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", ILogMsg.LogType.Info);
              mServices = new String[]{"/usr/bin/open", mExecFile.getPath().substring(0,mExecFile.getPath().indexOf(".app")+4)};
              Runtime.getRuntime().exec(mServices);
              Thread.sleep(5000);
            }
            mConnectArg += "socket,host="+fHost+",port="+fPort + ";urp;";
            mServices = new String[8 + ((fProfilePath == null)?0:1) + (fHeadless ? 1 : 0)];
            int i = 0;
            mServices[i++] = mExecFile.getPath();
            if(fProfilePath != null){
              mServices[i++] = "-env:UserInstallation="+fProfilePath;
            }
            if(fHeadless) mServices[i++] = "-headless";
            mServices[i++] = "-nologo";
            mServices[i++] = "-nodefault";
            mServices[i++] = "-norestore";
            mServices[i++] = "-nocrashreport";
            mServices[i++] = "-nolockcheck";
            mServices[i++] = "-nofirststartwizard";
            mServices[i++] = mConnectArg;
          }
        }     
      }else{  // Mac OSX
        LogMgr.publishTrace("Starting OpenOffice in socket mode.", ILogMsg.LogType.Info);
        fConnectionParams = "socket,host="+fHost+",port="+fPort+(isLocal() ? ",tcpNoDelay=1" : "");
        if(fPort == 8100 && fProfilePath == null){
          mServices = new String[2];
          mServices[0] = "/usr/bin/open";
          mServices[1] = mExecFile.getPath().substring(0,mExecFile.getPath().indexOf(".app")+4);
        }else{
          if(OSVERSION.startsWith("10.4")){
            LogMgr.publishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", ILogMsg.LogType.Info);
            mServices = new String[]{"/usr/bin/open", mExecFile.getPath().substring(0,mExecFile.getPath().indexOf(".app")+4)};
            Runtime.getRuntime().exec(mServices);
            Thread.sleep(5000);
          }
          mConnectArg += "socket,host="+fHost+",port="+fPort + ";urp;";
          mServices = new String[8 + ((fProfilePath == null)?0:1) + (fHeadless ? 1 : 0)];
          int i = 0;
          mServices[i++] = mExecFile.getPath();
          if(fProfilePath != null){
            mServices[i++] = "-env:UserInstallation="+fProfilePath;
          }
          if(fHeadless) mServices[i++] = "-headless";
          mServices[i++] = "-nologo";
          mServices[i++] = "-nodefault";
          mServices[i++] = "-norestore";
          mServices[i++] = "-nocrashreport";
          mServices[i++] = "-nolockcheck";
          mServices[i++] = "-nofirststartwizard";
          mServices[i++] = mConnectArg;
        }
      }
      // lancement du processus de execution
      if(sDebug){
        for(int i=0; i<mServices.length; i++){
          System.out.println(mServices[i]);
        }
      }
      // A process from an earlier launch is destroyed before the new one starts, so the field
      // never holds more than one process.
      if(fOoProcess != null){
        fOoProcess.destroy();
      }
      fOoProcess = Runtime.getRuntime().exec(mServices);
      // Registration lets the shutdown hook kill the process on JVM exit when auto-kill is on.
      addConnectionToShutdown(this);
      // Gestion des flux de sortie et d'erreur du processus
      if(sDebug){
        pipe(fOoProcess.getInputStream(), System.out, "CO> ");
        pipe(fOoProcess.getErrorStream(), System.err, "CE> ");
      }
      fUsageCount = 0;
    }else{
      // Without launching, a missing limit becomes 1, that is two tries; Mac always uses a socket
      // here.
      if(fMaxCnxAttempts <=0) fMaxCnxAttempts = 1;
      // Parametres de connexion
      if(ISMAC || !fPipeMode){
        fConnectionParams = "socket,host="+fHost+",port="+fPort+(isLocal() ? ",tcpNoDelay=1" : "");
      }else{
        fConnectionParams = "uno:pipe,name=" + fPipeName + ";urp;StarOffice.ComponentContext";
      }
    }
  }

  /**
   * Copies each line of a process stream to the given console stream with a prefix, on its own
   * thread, until the stream ends.
   */
  protected static void pipe(final InputStream pIn, final PrintStream pOut, final String pPrefix){
    new Thread("Pipe: "+pPrefix){
      public void run(){
        BufferedReader mIn = new BufferedReader(new InputStreamReader(pIn));
        try{
          String mLine;
          while((mLine = mIn.readLine()) != null){
            pOut.println(pPrefix + mLine);
          }
        }catch(IOException e){
          e.printStackTrace(System.err);
        }
      }
    }.start();
  }

  /**
   * Called when the bridge is disposed. The references are cleared so the next accessor call
   * reconnects, while any launched process handle is kept.
   */
  public void disposing(EventObject pEvent){
    LogMgr.publishTrace("Oo server shutdown.");
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fBridgeComponent = null;
    fExternalUriReferenceTranslator = null;
  }

  @Override
  public String toString(){
    return (fPipeMode) ? ("OoConnection pipe mode : " + fPipeName) : ("OoConnection socket mode : " + fHost + ":" + fPort);
  }
  
  /**
   * Runs at JVM exit and kills only the connections flagged for auto-kill.
   */
  static class OoShutdownHook extends Thread{
    
    protected Set<OoConnection> fConnectionsToShutdown = new HashSet<OoConnection>(); 
    
    public void run(){
      // Iterates over a copy, because killConnection removes the connection from this set through
      // removeConnectionToShutdown.
      for(OoConnection mConnection : fConnectionsToShutdown.toArray(new OoConnection[fConnectionsToShutdown.size()])){
        // Each kill is wrapped so that a failure is logged and the remaining connections are still
        // handled.
        try{
          if(mConnection.isAutoKill()){
            LogMgr.publishTrace("kill Scenari OoServer : " + mConnection);
            mConnection.killConnection();
          }
        }catch(Exception e){
          LogMgr.publishException(e);
        }
      }
    }
    
  }

}
