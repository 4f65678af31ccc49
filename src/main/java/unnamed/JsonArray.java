/*
 * Wraps an org.json array so each element can be read by index as a JsonObject.
 */
package unnamed;

import org.json.JSONArray;

public final class JsonArray {
	private JSONArray json;

	JsonArray(JSONArray json) {
		this.json = json;
	}

	public final int length() {
		return json.length();
	}

	public final JsonObject getObject(int index) {
		return new JsonObject(json.getJSONObject(index));
	}
}
