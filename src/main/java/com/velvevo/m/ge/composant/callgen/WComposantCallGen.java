/*
 * Runtime call-gen component. wInit takes five data items from its HComposantTypeCallGen: base
 * path, publication path, generator class, destination path and properties. It binds each one to
 * this component with the XPath context through wSetComposant and stores the result. The getters
 * expose these values, and hNewAgent builds an HAgentCallGen around this component. Every field
 * holds IAgentData.NULL until wInit assigns it.
 */
package com.velvevo.m.ge.composant.callgen;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.callgen.HAgentCallGen;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

public class WComposantCallGen extends WComposant {


    /**
     * Donnée contenant le chemin vers le dossier contenant les bases des fichiers.
     */
    protected IAgentData fBsPath = IAgentData.NULL;
    /**
     * Donnée contenant le chemin vers le dossier de publication des fichiers.
     */
    protected IAgentData fPubPath = IAgentData.NULL;

    /**
     * Donnée contenant le chemin de destination.
     */
    protected IAgentData fDestPath = IAgentData.NULL;

    /**
     * Donnée contenant la classe du générateur de publication de l'action
     */ protected IAgentData fClassGen = IAgentData.NULL;

    /**
     * Donnée contenant les propriétés de l'agent d'appel de générateurs
     */
    protected IAgentData fProperties = IAgentData.NULL;

    public WComposantCallGen() {
    }

    /**
     * Before wInit runs, this and the other getters return IAgentData.NULL.
     */
    public IAgentData hGetBsPath() {
        return fBsPath;
    }

    public IAgentData hGetPubPath() {
        return fPubPath;
    }

    public IAgentData hGetDestPath() {
        return fDestPath;
    }

    public IAgentData hGetClassGenerator() {
        return fClassGen;
    }

    public IAgentData hGetProperties() {
        return fProperties;
    }

    /**
     * Each call builds a new agent that shares this component and is tied to the given instance.
     */
    public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
        return new HAgentCallGen(this, pInstance);
    }

    /**
     * The items are bound in a fixed order: bsPath, pubPath, classGen, destPath, properties. The
     * first failure stops the sequence, so the later fields keep their earlier values, which is
     * IAgentData.NULL on a first call. The error is rethrown with a message that names the failing
     * item.
     */
    protected void wInit(XPathContext pXPathContext) throws Exception {
        try {
            // The cast requires fComposantType to be an HComposantTypeCallGen. If it is not, the
            // ClassCastException is caught and reported as a bsPath failure.
            fBsPath= ((HComposantTypeCallGen)fComposantType).hGetBsPath().wSetComposant(this, pXPathContext);
        }
        catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de 'bsPath'.");
        }
        try {
            fPubPath= ((HComposantTypeCallGen)fComposantType).hGetPubPath().wSetComposant(this, pXPathContext);
        }
        catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de 'pubPath'.");
        }
        try {
            fClassGen= ((HComposantTypeCallGen)fComposantType).hGetClassGenerator().wSetComposant(this, pXPathContext);
        }
        catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de 'classGen'.");
        }
        try {
            fDestPath= ((HComposantTypeCallGen)fComposantType).hGetDestPath().wSetComposant(this, pXPathContext);
        }
        catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de 'destPath'.");
        }
        try {
            fProperties= ((HComposantTypeCallGen)fComposantType).hGetProperties().wSetComposant(this, pXPathContext);
        }
        catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de 'properties'.");
        }
    }

}
