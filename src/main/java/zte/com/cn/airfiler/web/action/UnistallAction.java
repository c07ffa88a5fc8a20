/*
 * Starts the Android uninstall screen for the package named in Action.Parameter.packageName of
 * RequestJson. It uses an ACTION_DELETE intent with a package: URI and answers with a response
 * without payload once the screen is launched.
 */
package zte.com.cn.airfiler.web.action;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.common.Constants;

public class UnistallAction extends ActionSupport {
	private static final long serialVersionUID = -1473066280118342228L;

	@Override
	public String execute() {
		String packageName = null;
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// If parsing fails, packageName stays null, so the uninstall below is skipped.
			packageName = jsonObj.getJSONObject("Action").getJSONObject("Parameter").getString("packageName");		
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		
		// Never uninstall this app itself
		if(packageName != null&&!packageName.equals("zte.com.cn.airfiler")){
			Uri packageURI = Uri.parse("package:"+packageName);
		    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
		    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    Constants.androidContext.startActivity(uninstallIntent);	
		    formatNoPayloadResponse();
		}
		return "json";
	}

}
