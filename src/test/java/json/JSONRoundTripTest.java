package json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class JSONRoundTripTest {
	@Test
	void dapMessageRoundTrip() {
		String request = "{\"seq\": 7, \"type\": \"request\", \"command\": \"setBreakpoints\", \"arguments\": {"
				+ "\"source\": {\"path\": \"C:\\\\src\\\\\"}, \"breakpoints\": [{\"line\": 12, \"condition\": \"a == \\\"x\\\"\"}],"
				+ " \"lines\": [12], \"offset\": -16, \"args\": [\"C:\\\\src\", \"say \\\"hi\\\"\"]}}";
		JSONObject message = JSONParser.parse(request);
		assertEquals(7, message.getInt("seq"));
		assertEquals("setBreakpoints", message.getString("command"));
		JSONObject arguments = message.getObject("arguments");
		assertEquals("C:\\src\\", arguments.getObject("source").getString("path"));
		assertArrayEquals(new int[] {12}, arguments.getIntsOptional("lines"));
		assertEquals(-16, arguments.getInt("offset"));
		assertEquals(List.of("C:\\src", "say \"hi\""), arguments.getArray("args"));
		JSONObject breakpoint = (JSONObject)arguments.getArray("breakpoints").get(0);
		assertEquals("a == \"x\"", breakpoint.getString("condition"));
		
		JSONObject reparsed = JSONParser.parse(message.toString());
		assertEquals(message, reparsed);
		assertEquals(arguments, reparsed.getObject("arguments"));
		
		JSONObject body = new JSONObject();
		JSONArray breakpoints = new JSONArray();
		JSONObject verified = new JSONObject();
		verified.put("verified", true);
		verified.put("line", 12);
		verified.put("message", "line\tnot\nfound");
		breakpoints.add(verified);
		body.put("breakpoints", breakpoints);
		JSONObject response = new JSONObject();
		response.put("type", "response");
		response.put("request_seq", 7);
		response.put("body", body);
		JSONObject read = JSONParser.parse(response.toString());
		assertEquals(7, read.getInt("request_seq"));
		JSONObject first = (JSONObject)read.getObject("body").getArray("breakpoints").get(0);
		assertTrue(first.getBoolean("verified"));
		assertEquals("line\tnot\nfound", first.getString("message"));
	}
	
	@Test
	void textsThatAreNoJSONNumbersAndControlCharactersAreWrittenAsStrings() {
		String[][] cases = {{"-", "\"-\""}, {"007", "\"007\""}, {"-0", "-0"}, {"-12", "-12"},
				{"a\rb\u0001", "\"a\\u000db\\u0001\""}};
		for (String[] c : cases) {
			JSONObject object = new JSONObject();
			object.put("v", c[0]);
			assertEquals("{\"v\":" + c[1] + "}", object.toString());
			assertEquals(c[0], JSONParser.parse(object.toString()).getString("v"));
		}
	}
}
