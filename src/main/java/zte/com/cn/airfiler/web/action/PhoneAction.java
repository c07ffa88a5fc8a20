/*
 * Reports device state as JSON. storage gives the root path clients should browse. getinfo gives a
 * summary of phone and SD card space, model, OS version, battery level and Wi-Fi strength,
 * gathered from MobileInfoService and Constants. Both methods put the data under Payload with an
 * Action block carrying the action name and Success true, and return json.
 */
package zte.com.cn.airfiler.web.action;

import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.annotation.WebMethod;
import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.service.MobileInfoService;

public class PhoneAction extends ActionSupport {
	private static final long serialVersionUID = -8069038209693610181L;

	@Override
	public String execute() {
		return null;
	}

	@WebMethod(urlMethod = "storage")
	public String getPhoneStorageInfo() {
		// The SD card path is used when it is set; otherwise the phone's internal path is the
		// root.
		String rootPath = Constants.StoragePath;
		if(Constants.StoragePath == null) {
			rootPath = Constants.PhonePath;
		}
		JSONObject payload = new JSONObject();
		try {
			payload.put("RootPath", rootPath);
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}
		return "json";

	}
	
	@WebMethod(urlMethod = "getinfo")
	public String getPhoneInfo() {
		
		MobileInfoService service = new MobileInfoService();
		result = new JSONObject();
		JSONObject phoneObj = new JSONObject();
		JSONObject sdObj = new JSONObject();
		JSONObject modelObj = new JSONObject();
		JSONObject batteryObj = new JSONObject();
		JSONObject wifiObj = new JSONObject();
		JSONObject payload = new JSONObject();

		try {
			phoneObj.put("Path", Constants.PhonePath);
			phoneObj.put("Exists", true);
			// DESC joins the service's available and total space into a display line for the
			// phone; Use and VSize carry the service's percentage and available-size values.
			phoneObj.put("DESC", "手机:" + service.getPhoneAvailable() + "可用,共" + service.getPhoneTotal());
			phoneObj.put("Use", service.getPhonePercent());
			phoneObj.put("VSize", service.getPhoneAvailableSize());

			if (Constants.StoragePath != null){
				sdObj.put("Path", Constants.StoragePath);
				sdObj.put("Exists", true);
				sdObj.put("DESC", "SD卡:" + service.getSdcardAvailable() + "可用,共" + service.getSdcardTotal());
				sdObj.put("Use", service.getSdcardPercent());
				sdObj.put("VSize", service.getSdcardAvailableSize());
			} else {
				// Without an SD card the entry is still present, with an empty path, Exists false
				// and zero sizes, so clients always find the same keys.
				sdObj.put("Path", "");
				sdObj.put("Exists", false);
				sdObj.put("DESC", "SD卡:空");
				sdObj.put("Use", 0);
				sdObj.put("VSize", 0);
			}

			modelObj.put("Model", service.getModel());
			modelObj.put("OS", service.getVersion());
			
			batteryObj.put("Leftover", Constants.batteryLevel);
			
			// Connected is always written as true; only Strength comes from the service.
			wifiObj.put("Connected", true);
			wifiObj.put("Strength", service.getWifi());

			payload.put("Battery", batteryObj);
			payload.put("Wifi", wifiObj);
			payload.put("PhoneStorage", phoneObj);
			payload.put("SDCardStorage", sdObj);
			payload.put("Model", modelObj);
			
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (Exception e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}

		return "json";
	}

}
