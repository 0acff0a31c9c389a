/*
 * Registers eight XPath extension functions, each by its call name, in the shared FunctionTable
 * once when the class is first initialized, so that expressions compiled afterwards can call these
 * names.
 */
package eu.velvevo.wsp.xpath;

import com.velvevo.xsldom.xpath.compiler.FunctionTable;

public class InitXPathFunctions {
	
	static {
		FunctionTable.installFunction("search", new Search());
		FunctionTable.installFunction("searchCount", new SearchCount());
		FunctionTable.installFunction("searchAgents", new SearchAgents());
		FunctionTable.installFunction("itemNetAgents", new ItemNetAgents());
		FunctionTable.installFunction("mountRemoteScar", new MountRemoteScar());
		FunctionTable.installFunction("callDynGen", new CallDynGen());
		FunctionTable.installFunction("wspExtPointValue", new WspExtPointValue());
		FunctionTable.installFunction("itemCreateCtId", new ItemCreateCtId());
	}
	
}
