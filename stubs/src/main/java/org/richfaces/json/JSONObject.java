/*
 * Stand-in for RichFaces 3's org.richfaces.json.JSONObject (a JSON object written as text), which no
 * registry this project reaches serves under that name: it is the JSON library org.json's JSONObject
 * under RichFaces' package.
 */
package org.richfaces.json;

import java.util.Map;

public class JSONObject extends org.json.JSONObject {

	public JSONObject(Map<?, ?> pMap) {
		super(pMap);
	}
}
