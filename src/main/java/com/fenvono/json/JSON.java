package com.fenvono.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
	
	private JSONObject jObject;
	
	public interface JCallback
	{
		public void onSuccess(JSON js);
		public void onError(String error);
	}
	
	public interface JSONCallback
	{
		public void onSuccess(String js);
		public void onError(String error);
	}
	
	public interface JArrCallback
	{
		public void onSuccess(JSONArray array);
		public void onError(String error);
	}
	
	public interface JObjCallback
	{
		public void onSuccess(JSONObject object);
		public void onError(String error);
	}
	
	//create empty JSON
	public JSON()
	{
		
	}
	
	//create JSON object without callback
	public JSON(String result)
	{
		try {
			jObject = new JSONObject(result);
		} catch (JSONException e) {
			jObject = null;
		}
	}
	
	//create JSON object with callback
	public JSON(String result, JCallback call)
	{
		try {
			jObject = new JSONObject(result);
			if (call != null)
				call.onSuccess(this);
		} catch (JSONException e) {
			jObject = null;
			if (call != null)
				call.onError(e.getMessage());
		}
	}
	
	//this function allows to set up jObject manually
	public void setJObject(JSONObject jObject)
	{
		this.jObject = jObject;
	}
	
	//this function initiates JSONObject child and returns string from it with callback
	public void getString(String key, JSONCallback call)
	{
		if (jObject == null)
		{
			if (call != null)
				call.onError("jObject is null");
			return;
		}
		
		try
		{
			String string = jObject.getString(key);
			if (call != null)
				call.onSuccess(string);
		} catch (JSONException e)
		{
			if (call != null)
				call.onError("" + e.getMessage());
		}
	}
	
	//this function initiates JSONObject child and returns string from it
	public String getString(String key)
	{
		String string = "";
		if (jObject != null)
			try {
				string = jObject.getString(key);
			} catch (JSONException e) {
			}
		
		return string;
	}
	
	//this function initiates JSONObject child and returns int from it
	public int getInt(String key)
	{
		int returns = 0;
		if (jObject != null)
			try {
				String tmp = jObject.getString(key);
				if (tmp != null)
					returns = Integer.parseInt(tmp);
			} catch (JSONException | NumberFormatException e) {
			}
		return returns;
	}
	
	//this function initiates JSONObject child and returns long from it
	public long getLong(String key)
	{
		long returns = 0;
		if (jObject != null)
			try {
				String tmp = jObject.getString(key);
				if (tmp != null)
					returns = Long.parseLong(tmp);
			} catch (JSONException | NumberFormatException e) {
			}
		return returns;
	}
	
	//this function initiates JSONArray child and returns it with callback
	public void getArray(String key, JArrCallback call)
	{
		if (jObject == null)
		{
			if (call != null)
				call.onError("jObject is null");
			return;
		}

		try
		{
			JSONArray array = jObject.getJSONArray(key);
			if (call != null)
				call.onSuccess(array);
		} catch (JSONException e)
		{
			if (call != null)
				call.onError(e.getMessage());
		}
	}
	
	//this returns JSONObject that is set up with this object
	public JSONObject getJObject()
	{
		return jObject;
	}
	
	//this function returns JSONObject from JSONArray
	public static void getJObjectFromArray(JSONArray jArray, int i, JObjCallback jcall)
	{
		try {
			JSONObject jObject = jArray.getJSONObject(i);
			if (jcall != null)
				jcall.onSuccess(jObject);
		} catch (JSONException e) {
			if (jcall != null)
				jcall.onError(e.getMessage());
		}
	}

}
