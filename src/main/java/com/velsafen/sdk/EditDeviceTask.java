/*
 * Changes one device's settings on the server in the background. The constructor copies eight
 * values out of the map under keys obtained from AesCipher.decrypt. sendRequest turns them into a
 * query string and a nested JSON body and posts both through HttpPoster.postSignedJsonDefault.
 * onPostExecute pulls a code and a message from the reply and passes them to
 * VelsafenController.onEditDeviceResult.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class EditDeviceTask extends AsyncTask {
	 private final String key;
	 /**
	  * Filled by Boolean.parseBoolean, so a missing entry or any text other than "true" becomes
	  * false.
	  */
	 private boolean enabled,debug;
	 private String appId;
	 private String token;
	 private String deviceId;
	 private String locale;
	 private String channelId;
	 private Context context; 
	 
	 public EditDeviceTask(Context context,HashMap<String,String> params){
		 this.key = AesCipher.decrypt("");
		 this.context=context;
		 this.appId=params.get(AesCipher.decrypt(""));
		 this.enabled=Boolean.parseBoolean(params.get(AesCipher.decrypt("")));
		 this.debug=Boolean.parseBoolean(params.get(AesCipher.decrypt("")));
		 this.token=params.get(AesCipher.decrypt(""));
		 this.deviceId=params.get(AesCipher.decrypt(""));
		 this.locale=params.get(AesCipher.decrypt(""));
		 this.channelId=params.get(AesCipher.decrypt(""));
	 }

	private String sendRequest() {
		String urlA = SdkState.serverUrl+AesCipher.decrypt("");
		String urlB =AesCipher.decrypt("")+appId;
		// The flags go into the query as 1 or 0, but into the body as JSON booleans.
		urlB += AesCipher.decrypt("")+(enabled?1:0);
		urlB += AesCipher.decrypt("")+(debug?1:0);
		urlB += AesCipher.decrypt("")+token;
		urlB += AesCipher.decrypt("")+deviceId;
		urlB += AesCipher.decrypt("")+locale;
		urlB += AesCipher.decrypt("")+channelId;
		
		// full query URL is built but not used; the query travels separately to the client
		new StringBuilder(urlA).append(AesCipher.decrypt("")).append(urlB).toString();
		JSONObject jsonObject = new JSONObject();
		JSONObject requestBodyJsonObject1 = new JSONObject();
		try {
			requestBodyJsonObject1.put(AesCipher.decrypt(""), enabled);
			requestBodyJsonObject1.put(AesCipher.decrypt(""), debug);
			requestBodyJsonObject1.put(AesCipher.decrypt(""), token);
			// deviceId, appId and channelId must be decimal integers. The first one that is not
			// throws NumberFormatException, every put after it is skipped, and the body is posted
			// incomplete.
			requestBodyJsonObject1.put(AesCipher.decrypt(""), Integer.valueOf(deviceId));
			requestBodyJsonObject1.put(AesCipher.decrypt(""), locale);

			jsonObject.put(AesCipher.decrypt(""), Integer.valueOf(appId));
			jsonObject.put(AesCipher.decrypt(""), Integer.valueOf(channelId));
			// The device fields sit in a nested object under the outer body, beside the app id and
			// the channel id.
			jsonObject.put(AesCipher.decrypt(""), requestBodyJsonObject1);

		} catch (NumberFormatException e2) {
			e2.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		String jsonResponse = HttpPoster.postSignedJsonDefault(context, urlA, jsonObject, urlB);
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
        String responseCode = "";
        String responseMessage =
				"";
		JSONObject jsonObject=null;
		try {
			 jsonObject = new JSONObject(result);
			// If the reply cannot be parsed or lacks a field, whatever was not read stays empty.
			// The controller is called either way.
			responseCode = jsonObject.getString(AesCipher.decrypt(""));
			responseMessage = jsonObject.getString(AesCipher.decrypt(""));
			
		} catch (JSONException e){
			e.printStackTrace();
		}
		if(jsonObject!=null)
		jsonObject.toString();
		VelsafenController.getInstance().onEditDeviceResult(responseCode, responseMessage);
		
	}
	
	
	
}
