/*
 * Provides file operations, each reached by ActionSupport through its @WebMethod urlMethod name.
 * Handlers read their arguments from the "RequestJson" parameter under Action.Parameter, call
 * FileService, and fill the inherited result as {"Action":{ActionName,Success},"Payload":…}. Copy
 * and move return a session id that the client then polls through copyprogress. The static
 * FileSystem.stopFlag is cleared when a copy or move starts and set by copycancel.
 */
package zte.com.cn.airfiler.web.action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.annotation.WebMethod;
import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.common.FileSystem;
import zte.com.cn.airfiler.domain.CopyMoveObject;
import zte.com.cn.airfiler.domain.CopyMoveSession;
import zte.com.cn.airfiler.service.FileService;

public class FileAction extends ActionSupport{
	
	private static final long serialVersionUID = 1L;
	private FileService fileService = new FileService();

	/**
	 * Runs after a handler throws; it returns null and leaves the error JSON already set by
	 * ActionSupport unchanged.
	 */
	@Override
	public String execute() {
		return null;
	}
	
	@WebMethod(urlMethod="list")
	public String list()
	{	
		//从request参数中获取
		String rootPath = getRootPath();		
		// The requested path is written to the shared Constants.current_path before listing, so it
		// changes even if the listing then fails.
		Constants.current_path = rootPath;
		try{			
			JSONObject payLoad = fileService.listFile(rootPath);
			result = new JSONObject();
			JSONObject action = new JSONObject();			
			action.put("ActionName", actionName);
			action.put("Success", true);
			result.put("Payload", payLoad);
			result.put("Action", action);			
		}catch(Exception e){
			e.printStackTrace();	
			formatErrorResponseJSON(e);
		}
		return JSON;
	}
	
	@WebMethod(urlMethod="delete")
	public String delete() {
		
		try {

			// The inner class parses "fileList" in its constructor, so a malformed request throws
			// JSONException into the catch before deleteFiles is called.
			List<String> deleteFileList = new DeleteObject().deleteFileList;
			fileService.deleteFiles(deleteFileList);
			
			formatNoPayloadResponse();			
			
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return JSON;
	}
	
	@WebMethod(urlMethod="info")
	public String info() {
		
		// On a malformed request getFilePath has already set an error result and returns null,
		// which is still passed to infoFile.
		String filePath = getFilePath();
		try {
			
			JSONObject payLoad = fileService.infoFile(filePath);
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			result.put("Payload", payLoad);
			result.put("Action", action);			
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return JSON;
	}
		
	@WebMethod(urlMethod="rename")
	public String rename() {
		
		try {
			
			RenameObject renameObject =  new RenameObject();
			fileService.renameFile(renameObject.srcPath, renameObject.destPath);
			
			formatNoPayloadResponse();
								
		} catch (Exception e) {
			formatErrorResponseJSON(e);
		}
		return JSON;
	}
	
	@WebMethod(urlMethod="newdir")
	public String makeDir() {
		
		String filePath = getFilePath();
		try {	
			
			fileService.makeDir(filePath);
			
			formatNoPayloadResponse();
						
		} catch (Exception e) {
			formatErrorResponseJSON(e);
		}
		return JSON;
	}
	
	@WebMethod(urlMethod="copy")
	public String copy() {
		// The flag is cleared at the start of each copy. copycancel sets it to true, and because
		// it is static it is shared by all requests.
		FileSystem.stopFlag=false;
		CopyMoveObject obj = getCopyMoveObj();
		if(obj!=null){
			// The returned id is sent back so the client can pass it to copyprogress, which looks
			// it up in CopyMoveSession.SessionMap.
			String sessionId = fileService.copyFile(obj);
			try {
				JSONObject payLoad = new JSONObject();
				payLoad.put("SrcPath", obj.getSrcPath());
				payLoad.put("DestPath", obj.getDestPath());
				payLoad.put("sessionId", sessionId);
				result = new JSONObject();
				JSONObject action = new JSONObject();
				action.put("ActionName", actionName);
				action.put("Success", true);
				result.put("Payload", payLoad);
				result.put("Action",action);				
			} catch (JSONException e) {
				formatErrorResponseJSON(e);
			}
		}else{
			// getCopyMoveObj has already set an error from the parse failure; this replaces it
			// with a generic request-error message.
			formatErrorResponseJSON("请求错误!");
		}
		return JSON;
	}
	
	
	@WebMethod(urlMethod="copyprogress")
	public String getCopyprogress() {
		String sessionId = getCopyMoveSessionId();
		// A null id from a failed parse, or an id no longer in the map, produces the "no data"
		// error below.
		if(sessionId!= null &&CopyMoveSession.SessionMap.containsKey(sessionId)){
			CopyMoveSession session = CopyMoveSession.SessionMap.get(sessionId);
			try {
				JSONObject payLoad = new JSONObject();
				payLoad.put("progress_a", session.getProgressA());
				payLoad.put("progress_b", session.getProgressB());
				payLoad.put("progress_titlea", session.getProgressATitle());
				payLoad.put("progress_titleb", session.getProgressBTitle());
				payLoad.put("sessionId", sessionId);
				result = new JSONObject();
				JSONObject action = new JSONObject();
				action.put("ActionName", actionName);
				action.put("Success", true);
				result.put("Payload", payLoad);
				result.put("Action", action);
				// Once the first progress value reaches 100, the entry is removed after this reply
				// is built, so the next poll with the same id gets the "no data" error.
				if(session.getProgressA()>=100){
					CopyMoveSession.SessionMap.remove(sessionId);
				}
			} catch (JSONException e) {
				formatErrorResponseJSON(e);
			}
		}else{
			formatErrorResponseJSON("没有对应数据!");
		}
		
		return JSON;
	}
	
	@WebMethod(urlMethod="copycancel")
	public String cancelCopy() {
		 
		// The request carries no session id, so setting the shared flag is not tied to any single
		// copy or move session.
		FileSystem.stopFlag = true;
		formatNoPayloadResponse();
		return JSON;
	}
	
	@WebMethod(urlMethod="move")
	public String move() {
		
		// Cleared as in copy, so a move begins with the flag unset.
		FileSystem.stopFlag = false;

		CopyMoveObject obj = getCopyMoveObj();
		if(obj!=null){
			String sessionId = fileService.moveFile(obj);
			
			try {
				JSONObject payLoad = new JSONObject();
				payLoad.put("SrcPath", obj.getSrcPath());
				payLoad.put("DestPath", obj.getDestPath());
				payLoad.put("sessionId", sessionId);
				result = new JSONObject();
				JSONObject action = new JSONObject();
				action.put("ActionName", actionName);
				action.put("Success", true);
				result.put("Payload", payLoad);
				result.put("Action", action);

				
			} catch (JSONException e) {
				formatErrorResponseJSON(e);
			}
		}else{
			formatErrorResponseJSON("请求错误!");
		}
		return JSON;
	}
	
	/**
	 * Reads DestPath, SrcPath and the SrcList array from Action.Parameter. A missing key or bad
	 * JSON sets an error result and returns null.
	 */
	private CopyMoveObject getCopyMoveObj(){
		CopyMoveObject obj = new CopyMoveObject();
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject parm = jb.getJSONObject("Action").getJSONObject("Parameter");
			obj.setDestPath(parm.getString("DestPath"));
			obj.setSrcPath(parm.getString("SrcPath"));
			JSONArray arr = parm.getJSONArray("SrcList");
			List<String> srcList = new ArrayList<String>();
			for(int i=0;i<arr.length();i++){
				srcList.add(arr.getString(i));
			}
			obj.setSrcList(srcList);
			return obj;
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return null;
	}
	
	/**
	 * Uses the same Action.Parameter path as getCopyMoveObj, and returns null after setting an
	 * error result if parsing fails; the two getters below behave the same way.
	 */
	private String getCopyMoveSessionId(){
		String sessionId = null;
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject parm = jb.getJSONObject("Action").getJSONObject("Parameter");
			sessionId = parm.getString("sessionId");
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return sessionId;
	}
	
	private String getRootPath(){
		String rootPath = null;
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject parm = jb.getJSONObject("Action").getJSONObject("Parameter");
			rootPath = parm.getString("rootPath");
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return rootPath;
	}
	
	private String getFilePath(){
		String filePath = null;
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject parm = jb.getJSONObject("Action").getJSONObject("Parameter");
			filePath = parm.getString("filePath");
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return filePath;
	}
	
	/**
	 * Parses srcPath and destPath in its constructor. Unlike the private getters, it lets
	 * JSONException escape to rename's catch. As an inner class, it reads the enclosing action's
	 * req.
	 */
	private class RenameObject {

		
		public String srcPath;
		public String destPath;
		
		public RenameObject() throws JSONException {
			String jsonStr = req.getParameter("RequestJson");
			JSONObject jb = new JSONObject(jsonStr);
			JSONObject parm = jb.getJSONObject("Action").getJSONObject("Parameter");
			srcPath = parm.getString("srcPath");
			destPath = parm.getString("destPath");
		}
	}
	
	
	
	/**
	 * Collects the "fileList" array into a list of path strings; an empty array yields an empty
	 * list.
	 */
	private class DeleteObject {
		
		public List<String> deleteFileList;

		public DeleteObject() throws JSONException {
			deleteFileList = new ArrayList<String>();
			String jsonStr = req.getParameter("RequestJson");

			JSONObject jb = new JSONObject(jsonStr);

			JSONObject parm = jb.getJSONObject("Action")
					.getJSONObject("Parameter");

			JSONArray arr = parm.getJSONArray("fileList");
			for (int i = 0; i < arr.length(); i++) {
				deleteFileList.add(arr.getString(i));
			}
		}
	}
}
