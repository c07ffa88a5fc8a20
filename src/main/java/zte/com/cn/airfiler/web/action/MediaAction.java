/*
 * Serves JSON listings of music, images, videos and APK files from MediaService, plus a request
 * that records which music file to play. Each listing method builds result from two parts. Action
 * carries the action name and Success true. Payload holds fileList, an array with one entry per
 * MediaObject. Each method then returns json. Only the image listing is paged, using the page
 * number and size read from RequestJson. A JSONException switches result to
 * formatErrorResponseJSON.
 */
package zte.com.cn.airfiler.web.action;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.annotation.WebMethod;
import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.domain.MediaObject;
import zte.com.cn.airfiler.domain.Page;
import zte.com.cn.airfiler.service.MediaService;

public class MediaAction extends ActionSupport {

	private static final long serialVersionUID = -2995668673818596198L;

	/**
	 * One service instance per action object, shared by all the listing methods.
	 */
	private MediaService service = new MediaService();

	@Override
	public String execute() {
		return null;
	}

	/**
	 * Every entry reports isDir false. Size, Duration and Artist come from the media's extra
	 * fields, and getString throws if any of them is absent, which sends the whole list down the
	 * error path.
	 */
	@WebMethod(urlMethod = "musiclist")
	public String listMusic() {
		try {
			JSONObject payload = new JSONObject();
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			
			JSONArray arr = new JSONArray();
			List<MediaObject> mediaList = service.queryMusicList();
			JSONObject temp;
			for (MediaObject media : mediaList) {
				temp = new JSONObject();
				temp.put("isDir", false);
				temp.put("fileName", media.getFileName());
				temp.put("filePath", media.getFilePath());
				temp.put("size", media.getExtField().getString("Size"));
				temp.put("Duration", media.getExtField().getString("Duration"));
				temp.put("Artist", media.getExtField().getString("Artist"));
				arr.put(temp);
			}
			payload.put("fileList", arr);
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}
		return "json";
	}

	@WebMethod(urlMethod = "imagelist")
	public String listImage() {
		// The page is read before the try block, so a request missing pageNum or pageSize still
		// lists, using whatever values the Page holds.
		Page<MediaObject> page = getReqPageObject();
		try {
			JSONObject payload = new JSONObject();
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			JSONArray arr = new JSONArray();

			for (MediaObject media : service.queryImageList(page)) {
				JSONObject temp = new JSONObject();
				temp.put("isDir", false);
				temp.put("fileName", media.getFileName());
				temp.put("filePath", media.getFilePath());
				temp.put("thumbnail", media.getThumbnail());
				temp.put("width",media.getImageWidth());
				temp.put("height",media.getImageHeight());
				arr.put(temp);
			}
			payload.put("fileList", arr);
			// The paging fields are read from page after queryImageList has received it, so the
			// client sees the page values as the service left them.
			payload.put("pageNum", page.getPageNum());
			payload.put("totlePages", page.getTotlePageNums());
			payload.put("totleSize", page.getTotleSize());
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}
		return "json";
	}

	@WebMethod(urlMethod = "videolist")
	public String ListVideo() {
		try {
			JSONObject payload = new JSONObject();
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			
			JSONArray arr = new JSONArray();
			List<MediaObject> mediaList = service.queryVideoList();
			JSONObject temp;
			for (MediaObject media : mediaList) {
				temp = new JSONObject();
				temp.put("isDir", false);
				temp.put("fileName", media.getFileName());
				temp.put("filePath", media.getFilePath());
				temp.put("thumbnail", media.getThumbnail());
				arr.put(temp);
			}
			payload.put("fileList", arr);
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}
		return "json";
	}

	/**
	 * This listing matches the video one, with the package name added so a client can later ask
	 * UnistallAction to remove the app by that name.
	 */
	@WebMethod(urlMethod = "apklist")
	public String ListApk() {
		try {
			JSONObject payload = new JSONObject();
			result = new JSONObject();
			JSONObject action = new JSONObject();
			action.put("ActionName", actionName);
			action.put("Success", true);
			
			JSONArray arr = new JSONArray();
			List<MediaObject> mediaList = service.queryApkList();
			JSONObject temp;
			for (MediaObject media : mediaList) {
				temp = new JSONObject();
				temp.put("isDir", false);
				temp.put("fileName", media.getFileName());
				temp.put("filePath", media.getFilePath());
				temp.put("thumbnail", media.getThumbnail());
				temp.put("packageName", media.getPackageName());
				arr.put(temp);
			}
			payload.put("fileList", arr);
			result.put("Payload", payload);
			result.put("Action", action);
		} catch (JSONException e) {
			e.printStackTrace();
			formatErrorResponseJSON(e);
		}
		return "json";
	}
	@WebMethod(urlMethod = "playmusic")
	public String setMusicPlay() {
		// The path is Action.Parameter.path from RequestJson; if parsing fails or the path is
		// missing, current_music is set to an empty string rather than left at its old value.
		String jsonStr = req.getParameter("RequestJson");
		String micPath = "";
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			micPath = jsonObj.getJSONObject("Action").getJSONObject("Parameter").getString("path");	
			formatNoPayloadResponse();							
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
			micPath = "";
		}
		Constants.current_music = micPath;
		return "json";
	}

	/**
	 * Builds the Page for listImage from Action.Parameter.pageNum and pageSize. On a parse error
	 * it records an error response and returns the page with only the fields set before the
	 * failure.
	 */
	private Page<MediaObject> getReqPageObject() {
		Page<MediaObject> page = new Page<MediaObject>();
		String jsonStr = req.getParameter("RequestJson");
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONObject parm = jsonObj.getJSONObject("Action").getJSONObject("Parameter");
			page.setPageNum(parm.getInt("pageNum"));
			page.setPageSize(parm.getInt("pageSize"));
		} catch (JSONException e) {
			formatErrorResponseJSON(e);
		}
		return page;
	}

}
