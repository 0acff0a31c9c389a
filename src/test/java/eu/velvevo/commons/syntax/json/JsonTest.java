package eu.velvevo.commons.syntax.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.velvevo.fw.syntax.json.JsonSerializer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

  @Test
  void writtenJsonIsEscapedAndParsedBack() throws Exception {
    String vTricky = "a \"quoted\" back\\slash\nnew line\ttab\u0001ctl é";
    StringBuilder vOut = new StringBuilder();
    JsonSerializer vJson = new JsonSerializer(vOut);
    vJson.startObject();
    vJson.key("text").valString(vTricky);
    vJson.key("list").startArray().valNumber(Long.valueOf(3)).valBoolean(true).valNull().startObject().key("in").valString("x").endObject().endArray();
    vJson.key("map").val(new LinkedHashMap<String, Object>(Map.of("n", 2.5)));
    vJson.endObject();

    assertEquals(-1, vOut.indexOf("\n"), "no raw control character in the json text");
    Map<?, ?> vBack = (Map<?, ?>) new JsonParser().parseValue(vOut);
    assertEquals(vTricky, vBack.get("text"));
    assertEquals(Arrays.asList(3L, true, null, Map.of("in", "x")), vBack.get("list"));
    assertEquals(Map.of("n", 2.5), vBack.get("map"));
    assertEquals(vOut.toString(), JsonSerializer.stringify(vBack));
  }

  @Test
  void malformedJsonIsRefused() {
    assertThrows(Exception.class, () -> new JsonParser().parseValue("{\"a\":1,}"));
    assertThrows(Exception.class, () -> new JsonParser().parseValue("[\"open"));
  }
}
