/*
 * Lets an object write itself as JSON through a serializer passed in.
 */
package eu.velvevo.fw.syntax.json;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

public interface IJsonisable {

  void writeJson(IJsonSerializer pJsonAppendable) throws Exception;
}
