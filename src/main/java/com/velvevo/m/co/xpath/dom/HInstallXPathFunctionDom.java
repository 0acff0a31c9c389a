/*
 * Registers the package's custom XPath functions in the xsldom compiler's FunctionTable, pairing
 * each XPath name with one function instance. The registration sits in a static initializer, so it
 * runs once, when the class is first initialized. The names are in the table only after that
 * point, so this class has to be loaded and initialized before expressions using them are
 * evaluated. The calls are grouped by blank lines: general numeric and string helpers, agent
 * lookups, results, context, node ids, then file, execution and dialog-variable functions.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.compiler.FunctionTable;

public class HInstallXPathFunctionDom {

	static {
		// Each call creates a single instance for its name; what the table does with that instance
		// (sharing or copying it per expression) is decided inside FunctionTable. Registering a
		// name that is already present is left to FunctionTable as well.
		FunctionTable.installFunction("min", new ZXPathMin());
		FunctionTable.installFunction("max", new ZXPathMax());
		FunctionTable.installFunction("si", new ZXPathSi());
		FunctionTable.installFunction("offset", new ZXPathOffset());
		FunctionTable.installFunction("somme", new ZXPathSomme());
		FunctionTable.installFunction("moyenne", new ZXPathMoyenne());
		FunctionTable.installFunction("parseXml", new ZXPathParseXml());
		FunctionTable.installFunction("listXml", new ZXPathListXml());
		FunctionTable.installFunction("listXmlExpr", new ZXPathListXmlExpr());
		FunctionTable.installFunction("concatExpr", new ZXPathConcatExpr());
		FunctionTable.installFunction("testExpr", new ZXPathTestExpr());
		FunctionTable.installFunction("chaineProtegeJs", new ZXPathChaineProtegeJs());
		FunctionTable.installFunction("chaineProtegeAttHtml", new ZXPathChaineProtegeAttHtml());
		FunctionTable.installFunction("chaineProtegeUrl", new ZXPathChaineProtegeUrl());
		FunctionTable.installFunction("chaineLargeur", new ZXPathChaineLargeur());
		FunctionTable.installFunction("chaineExtrait", new ZXPathChaineExtrait());

		FunctionTable.installFunction("dialog", new ZXPathDialog());
		FunctionTable.installFunction("agent", new ZXPathAgent());
		FunctionTable.installFunction("agentById", new ZXPathAgentById());
		FunctionTable.installFunction("codeAgent", new ZXPathCodeAgent());
		FunctionTable.installFunction("actifAgent", new ZXPathActifAgent());
		FunctionTable.installFunction("srcFileAgent", new ZXPathSrcFileAgent());
		FunctionTable.installFunction("typeAgent", new ZXPathTypeAgent());
		FunctionTable.installFunction("pathAgent", new ZXPathPathAgent());
		FunctionTable.installFunction("pathDialogAgent", new ZXPathPathDialogAgent());
		// The XPath name and the class name need not match. Here intituleAgent and descriptifAgent
		// map to classes without the Agent suffix, so look up the class from this table and not
		// from the XPath name.
		FunctionTable.installFunction("intituleAgent", new ZXPathIntitule());
		FunctionTable.installFunction("descriptifAgent", new ZXPathDescriptif());
		FunctionTable.installFunction("agentsLies", new ZXPathAgentsLies());
		FunctionTable.installFunction("agentsParType", new ZXPathAgentsParType());
		FunctionTable.installFunction("agentsHier", new ZXPathAgentsHier());

		FunctionTable.installFunction("resultat", new ZXPathResultat());
		FunctionTable.installFunction("resultatDialogue", new ZXPathResultatDialogue());
		FunctionTable.installFunction("resultatAgent", new ZXPathResultatAgent());
		FunctionTable.installFunction("resultatService", new ZXPathResultatService());
		FunctionTable.installFunction("computeNode", new ZXPathComputeNode());
		FunctionTable.installFunction("computeNodeAgent", new ZXPathComputeNodeAgent());

		FunctionTable.installFunction("context", new ZXPathContext());
		
		FunctionTable.installFunction("getIdNode", new ZXPathIdNode());
		FunctionTable.installFunction("getIdFromPath", new ZXPathIdFromPath());
		
		FunctionTable.installFunction("extractFileNameFromPath", new ZXPathExtractFileNameFromPath());
		FunctionTable.installFunction("execute", new ZXPathExecute());

		FunctionTable.installFunction("getDialogVar", new ZXPathGetDialogVar());
		FunctionTable.installFunction("setDialogVar", new ZXPathSetDialogVar());
		FunctionTable.installFunction("removeDialogVar", new ZXPathRemoveDialogVar());
	}

}
