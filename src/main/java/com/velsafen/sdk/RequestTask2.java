package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestTask2 extends AsyncTask {
	 private final String key;
	 private boolean enabled,debug;
	 private String appId;
	 private String token;
	 private String deviceId;
	 private String locale;
	 private String channelId;
	 private Context context; 
	 
	 public RequestTask2(Context context,HashMap<String,String> params){
		 this.key = RequestStrings.decrypt("");
		 this.context=context;
		 this.appId=params.get(RequestStrings.decrypt(""));
		 this.enabled=Boolean.parseBoolean(params.get(RequestStrings.decrypt("")));
		 this.debug=Boolean.parseBoolean(params.get(RequestStrings.decrypt("")));
		 this.token=params.get(RequestStrings.decrypt(""));
		 this.deviceId=params.get(RequestStrings.decrypt(""));
		 this.locale=params.get(RequestStrings.decrypt(""));
		 this.channelId=params.get(RequestStrings.decrypt(""));
	 }

	private String sendRequest() {
		String urlA = Constants.serverUrl+RequestStrings.decrypt("");
		String urlB =RequestStrings.decrypt("")+appId;
		urlB += RequestStrings.decrypt("")+(enabled?1:0);
		urlB += RequestStrings.decrypt("")+(debug?1:0);
		urlB += RequestStrings.decrypt("")+token;
		urlB += RequestStrings.decrypt("")+deviceId;
		urlB += RequestStrings.decrypt("")+locale;
		urlB += RequestStrings.decrypt("")+channelId;
		
		// full query URL is built but not used; the query travels separately to the client
		new StringBuilder(urlA).append(RequestStrings.decrypt("")).append(urlB).toString();
		JSONObject jsonObject = new JSONObject();
		JSONObject requestBodyJsonObject1 = new JSONObject();
		try {
			requestBodyJsonObject1.put(RequestStrings.decrypt(""), enabled);
			requestBodyJsonObject1.put(RequestStrings.decrypt(""), debug);
			requestBodyJsonObject1.put(RequestStrings.decrypt(""), token);
			requestBodyJsonObject1.put(RequestStrings.decrypt(""), Integer.valueOf(deviceId));
			requestBodyJsonObject1.put(RequestStrings.decrypt(""), locale);

			jsonObject.put(RequestStrings.decrypt(""), Integer.valueOf(appId));
			jsonObject.put(RequestStrings.decrypt(""), Integer.valueOf(channelId));
			jsonObject.put(RequestStrings.decrypt(""), requestBodyJsonObject1);

		} catch (NumberFormatException e2) {
			e2.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		String jsonResponse = ApiClient.postSignedJsonDefault(context, urlA, jsonObject, urlB);
		return jsonResponse;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest();
	}

	@Override
	protected void onPostExecute(Object result2) {
		String result = (String)result2;
        super.onPostExecute(result);
        String consentUrl = "";
        String entityUrl =
				"";
		JSONObject jsonObject=null;
		try {
			 jsonObject = new JSONObject(result);
			consentUrl = jsonObject.getString(ConstantStrings.decrypt(""));
			entityUrl = jsonObject.getString(ConstantStrings.decrypt(""));
			
		} catch (JSONException e){
			e.printStackTrace();
		}
		if(jsonObject!=null)
		jsonObject.toString();
		VelsafenController.getInstance().handleUrls(consentUrl, entityUrl);
		
	}
	
	
	
}
