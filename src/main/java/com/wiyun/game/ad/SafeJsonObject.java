/*
 * A JSONObject whose typed getters return a default instead of throwing JSONException. The
 * defaults are null for get, getString and the array/object getters, 0 for numbers, and false for
 * booleans. A missing key is caught by the has check, and a value of the wrong type is caught by
 * the catch.
 */
package com.wiyun.game.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SafeJsonObject extends JSONObject {
	public SafeJsonObject() {
	}

	public SafeJsonObject(JSONTokener x) throws JSONException {
		super(x);
	}

	@Override
	public final Object get(String name) {
		Object ret = null;
		try {
			ret = super.get(name);
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final boolean getBoolean(String name) {
		boolean ret = false;
		try {
			ret = super.has(name) ? super.getBoolean(name) : false;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final double getDouble(String name) {
		double ret = 0;
		try {
			ret = super.has(name) ? super.getDouble(name) : 0;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final int getInt(String name) {
		int ret = 0;
		try {
			ret = super.has(name) ? super.getInt(name) : 0;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final JSONArray getJSONArray(String name) {
		JSONArray ret = null;
		try {
			ret = super.has(name) ? super.getJSONArray(name) : null;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final JSONObject getJSONObject(String name) {
		JSONObject ret = null;
		try {
			ret = super.has(name) ? super.getJSONObject(name) : null;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final long getLong(String name) {
		long ret = 0;
		try {
			ret = super.has(name) ? super.getLong(name) : 0;
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public final String getString(String name) {
		String ret = null;
		try {
			ret = super.has(name) ? super.getString(name) : null;
		} catch (JSONException e) {
		}
		return ret;
	}
}
