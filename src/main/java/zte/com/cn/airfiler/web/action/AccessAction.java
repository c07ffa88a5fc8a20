/*
 * Answers any GET or POST by broadcasting an Android intent that carries the caller's remote IP,
 * asking the host app to authorise it. It replies at once with an empty JSON object, and the
 * decision comes back later through GlobalListener's authorisation-result receiver.
 */
package zte.com.cn.airfiler.web.action;

import android.content.Intent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import zte.com.cn.airfiler.common.Constants;

public class AccessAction extends HttpServlet{
	
	private static final long serialVersionUID = 3058891398477154548L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String ip = req.getRemoteAddr();
		author(ip);
		resp.setContentType("text/x-json;charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		// The body is "{}" whatever the outcome of the authorisation.
		resp.getWriter().println(new JSONObject().toString());
	}
	private void author(String ip){
		Intent i = new Intent("zte.com.cn.airfiler.auth");
		i.putExtra("ip",ip);
		Constants.androidContext.sendBroadcast(i);
	}
	
}
