/*
 * Wraps an org.json object, parsed from text or handed in, and reads ints, strings and nested
 * arrays by key, returning arrays wrapped as JsonArray.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonObject {
	private JSONObject json;

	public JsonObject(String text) {
		json = new JSONObject(text);
	}

	JsonObject(JSONObject json) {
		this.json = json;
	}

	public final int getInt(String key) {
		return json.getInt(key);
	}

	public final String getString(String key) {
		return json.getString(key);
	}

	public final JsonArray getArray(String key) {
		return new JsonArray(json.getJSONArray(key));
	}
}
