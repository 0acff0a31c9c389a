package eu.velvevo.fw.syntax.json;

/**
 * Lets an object write its own JSON in place of the default handling in val().
 */
public interface IJsonisable {

  void writeJson(JsonSerializer pJsonAppendable) throws Exception;
}
