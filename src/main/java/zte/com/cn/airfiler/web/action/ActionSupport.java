/*
 * Routes each request to a no-argument method of the subclass, chosen by the "Method" request
 * attribute through a name map cached in Constants.URLMAP. The method fills the shared result JSON
 * and returns JSON or STREAM. For JSON, doAfter writes result as the body. The request, response
 * and result are instance fields, so doPost is synchronized to keep concurrent requests on the one
 * servlet instance from overwriting each other's state.
 */
package zte.com.cn.airfiler.web.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.annotation.WebMethod;
import zte.com.cn.airfiler.common.Constants;

public abstract class ActionSupport extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	protected HttpServletRequest req;
	protected HttpServletResponse resp;
	protected String actionName = "";
	
	//所有的action都要返回的对象
	protected JSONObject parm = null;
	protected JSONObject result = new JSONObject();
	protected static final String JSON = "json";
	protected static final String STREAM = "stream";//打流，如音频，图片，书籍等
	
	
	public ActionSupport() {

		super();
	}

	/**
	 * Called only after a routed method has thrown, once the error JSON has already been placed in
	 * result.
	 */
	public abstract String execute();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doPost(req, resp);
	}
	
	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.req = req;
		this.resp = resp;
		String methodKey = (String) req.getAttribute("Method");
		actionName = (String) req.getAttribute("ActionName");
		String methodName = Constants.URLMAP.get(this.getClass().getName()+"."+methodKey);
		
		// On a cache miss every declared method is registered. An annotated method goes under its
		// urlMethod key and any other under its own name, so "…FileAction.newdir" maps to
		// "makeDir" and "…FileAction.list" maps to "list".
		if(methodName == null){
			//找不到，就取
			Method[] ms = this.getClass().getDeclaredMethods();
			for (Method method : ms) {
				if(method.isAnnotationPresent(WebMethod.class)){
					WebMethod webMethod = method.getAnnotation(WebMethod.class);
					Constants.URLMAP.put(this.getClass().getName()+"."+webMethod.urlMethod(), method.getName());
					if(webMethod.urlMethod().equals(methodName)){
						methodName = method.getName();
					}
				}else{
					Constants.URLMAP.put(this.getClass().getName()+"."+method.getName(), method.getName());
				}
			}
		}
		// The lookup is repeated against the freshly filled map. A key that is still unknown
		// leaves methodName null, and getDeclaredMethod then throws NullPointerException into the
		// catch.
		methodName = Constants.URLMAP.get(this.getClass().getName()+"."+methodKey);
		Method m;
		String result = JSON;
		try {
			m = this.getClass().getDeclaredMethod(methodName);
			result = (String)m.invoke(this);
		}catch (Exception e) {
			// Reflection wraps a method's own exception in InvocationTargetException, so its cause
			// carries the message sent to the client.
			formatErrorResponseJSON(e.getCause() == null ? e : e.getCause());
			execute();
		}
		if(result.equals(JSON)){
			doAfter(resp);
		}

	}

	private void doAfter(HttpServletResponse resp){
		resp.setContentType("text/x-json;charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter writer;
		try {
			writer = resp.getWriter();
			writer.write(result.toString());
			resp.getWriter().close();
		} catch (IOException e) {}

	}
	
	/**
	 *  格式化排好json结构的字符串，其中"Success"的值为boolean型true, Payload为空对象
	 */
	public void formatNoPayloadResponse() {

		result = new JSONObject();
		JSONObject action = new JSONObject();
		JSONObject payLoad = new JSONObject();
		try {
			action.put("ActionName", actionName);
			action.put("Success", true);
			result.put("Payload", payLoad);
			result.put("Action", action);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 *  格式化排好json结构的字符串，其中"Success"的值为boolean型false
	 * @param errorMsg 错误内容
	 */
	public void formatErrorResponseJSON(String errorMsg) {
		
		result = new JSONObject();
		JSONObject action = new JSONObject();
		JSONObject payLoad = new JSONObject();
		try {
			action.put("ActionName", actionName);
			action.put("Success", false);
			payLoad.put("ErrorMsg", errorMsg);
			result.put("Payload", payLoad);
			result.put("Action", action);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Builds the same shape as the String overload but uses the throwable's message. If that
	 * message is null, org.json's put drops the key, so ErrorMsg is left out.
	 */
	public void formatErrorResponseJSON(Throwable err) {
		
		result = new JSONObject();
		JSONObject action = new JSONObject();
		JSONObject payLoad = new JSONObject();
		try {
			action.put("ActionName", actionName);
			action.put("Success", false);
			payLoad.put("ErrorMsg", err.getMessage());
			result.put("Payload", payLoad);
			result.put("Action", action);
		} catch (JSONException e) {
			
		}
	}
	
}
