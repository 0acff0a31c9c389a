package eu.velvevo.wsp.xpath;

import eu.velvevo.xml.xpath.compiler.FunctionTable;

/**
 * Registers the workspace XPath functions when this class is initialised. The names given here are
 * the ones usable in expressions.
 */
public class InitXPathFunctions {
	
	static {
		FunctionTable.installFunction("search", Search.class);
		FunctionTable.installFunction("searchCount", SearchCount.class);
		FunctionTable.installFunction("searchAgents", SearchAgents.class);
		FunctionTable.installFunction("itemNetAgents", ItemNetAgents.class);
		FunctionTable.installFunction("mountRemoteScar", MountRemoteScar.class);
		FunctionTable.installFunction("callDynGen", CallDynGen.class);
		FunctionTable.installFunction("wspExtPointValue", WspExtPointValue.class);
		FunctionTable.installFunction("itemCreateCtId", ItemCreateCtId.class);
	}
	
}
