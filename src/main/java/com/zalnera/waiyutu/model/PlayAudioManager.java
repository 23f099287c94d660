/*
 * Downloads a playlist's audio and lyric files into a per-user directory, records each finished
 * audio file in the local play-audio table, and uploads or edits audio entries on the server.
 * AddDwonloadLine keeps one pending list per playlist id in the shared map and hands it to
 * startDownload. startDownload drops audio whose aid is already stored, builds one task per audio
 * file and one per lyric file, and runs them together under a single listener. That listener
 * counts both completions and errors; when the count reaches the task total, it updates the album
 * row, broadcasts the new total and removes the playlist id from the map. Every path is checked to
 * resolve inside the playlist directory before it is written or uploaded.
 */
package com.zalnera.waiyutu.model;

import cn.zalnera.AppConfig2;
import cn.zalnera.ApiUrls;
import cn.zalnera.JSONResult;

import android.content.Context;
import android.content.Intent;


import common.AppConstants;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import util.StringUtils;

import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.OKHttpClientFactory;

public class PlayAudioManager {
	/**
	 * Created lazily by getInstance and dropped by close, so the next getInstance builds a new
	 * instance with the then-current user's startPath.
	 */
	private static PlayAudioManager playAudioManager;
	/**
	 * Pending download lists keyed by playlist id; an entry leaves when its last task ends, or at
	 * once when nothing needs downloading.
	 */
	private Map<String, List<PlayAudio>> list = new HashMap<>();

	/**
	 * Fixed at construction from the current user's id; all download, backup and lyric paths are
	 * built under it and checked by isInsidePlaylistDir.
	 */
	private String startPath = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/";
	/**
	 * Overwritten by each BackupAudioFile and EditAudio call.
	 */
	private RequestBody requestBody;
	private Request request;

	/**
	 * Values accepted as editType by EditAudio.
	 */
	public static int EDIT_AUDIO_FILENAME = 0;
	public static int EDIT_AUDIO_LRCFILE = 1;

	/**
	 * The first call creates the instance; later calls return it until close() clears it.
	 */
	public static PlayAudioManager getInstance() {
		if(playAudioManager == null){
			playAudioManager = new PlayAudioManager();
		}

		return playAudioManager;
	}
	/**
	 * 下载播放列表的音频文件
	 * @param pid
	 */
	public void AddDwonloadLine(final Context context, List<PlayAudio> downloadList, String pid){
		// A non-empty list is stored only when pid has no entry yet, so a repeat call while an
		// entry exists restarts the stored list, not the new one; a null or empty list just reruns
		// whatever is stored.
		if(downloadList != null && downloadList.size() > 0){
			if(list != null && list.size() > 0){
				if(list.get(pid) == null){
					list.put(pid, downloadList);
				}
			}else{
				if(list == null){
					list = new HashMap<String, List<PlayAudio>>();
				}
				list.put(pid, downloadList);
			}
		}
		
		// Without a stored list for pid nothing happens, and no broadcast is sent.
		if(list.get(pid) != null){
			final List<PlayAudio> taskList = list.get(pid);
			startDownload(taskList, context, pid);
		}
	}
	
	private void startDownload(final List<PlayAudio> taskList, final Context context, String pid){
		if(taskList != null && taskList.size() > 0){
			// Keeps only items whose aid has no row in the play-audio table, e.g. three items with
			// one already stored leave two to download.
			final List<PlayAudio> diffList = new ArrayList<PlayAudio>();
			for(int j = 0; j< taskList.size(); j++){
				final PlayAudio item = taskList.get(j);
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("aid", item.aid);
				ArrayList<Map<String, Object>> list = DBSqliteManager.getCurrentSqlite(context).query(param, AppConstants.playAudioTable(), "aid", null, null);
				if(list.size() <= 0){
					diffList.add(item);
				}
			}
			if(diffList.size() > 0){
				final List<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();
				for(int i = 0; i < diffList.size(); i ++){
					PlayAudio item = diffList.get(i);
					String taskUrl = item.file;
					// Built from the item's dir and filename; the item is skipped when its
					// canonical path falls outside startPath, e.g. a filename whose ".." segments
					// climb out.
					String filePath = startPath + item.dir + "/";
					String audiofilePath = filePath + item.filename;
					if (!isInsidePlaylistDir(new File(audiofilePath))) {
						continue;
					}
					File saveDir = new File(filePath);
					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}
					
					
					// The PlayAudio is the tag so the listener can read its metadata; an audio
					// task and its lyric task share the same tag.
					BaseDownloadTask task = FileDownloader.getImpl().create(taskUrl).setTag(item);
					task.setPath(audiofilePath);
					tasks.add(task);
					
					// The lyric path keeps the audio filename up to its last EXT_SEPARATOR and
					// adds LRC_EXTENSION, saved beside the audio file.
					if(!StringUtils.isEmpty(item.lrc_file)){
						String lrcUrl = item.lrc_file;
						int pos = item.filename.lastIndexOf(AppConstants.EXT_SEPARATOR);
						String lrcfilePath = filePath + item.filename.substring(0, pos) + AppConstants.LRC_EXTENSION;
						
						if (isInsidePlaylistDir(new File(lrcfilePath))) {
							BaseDownloadTask task1 = FileDownloader.getImpl().create(lrcUrl).setTag(item);
							task1.setPath(lrcfilePath);
							tasks.add(task1);
						}
					}
				}
				// If every path was rejected, no queue starts, no broadcast is sent, and pid stays
				// in the map.
				if(tasks.size() > 0){
					// One-element array, so the anonymous listener can count finished tasks,
					// audio and lyric alike, failed ones included.
					final int[] downloaded = {0};
					FileDownloadListener downloadListener = new FileDownloadListener() {
						@Override
						protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

						}

						@Override
						protected void progress(BaseDownloadTask baseDownloadTask, int i, int i1) {
						}

						@Override
						protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

						}

						@Override
						protected void completed(BaseDownloadTask baseDownloadTask) {
							// Counting first makes the progress broadcast include this task.
							PlayAudio item = (PlayAudio)baseDownloadTask.getTag();
							countFinished(item);
							
							String path = baseDownloadTask.getPath();
							// The extension is taken from the last "." of the saved path, so lyric
							// tasks are recognized by LRC_EXTENSION and only audio tasks insert a
							// row.
							String extention = path.substring(path.lastIndexOf("."));
							
							// Looked up on each callback, so every inserted row carries the
							// album's current rowid, or "0" when no album row exists.
							item.parent_rowid = albumRowid(item.pid);
							
							if(!extention.equals(AppConstants.LRC_EXTENSION)){
								Map<String, Object> param = new HashMap<>();
								param.put("aid", item.aid);
								param.put("pid", item.pid);
								param.put("parent_rowid", item.parent_rowid);
								param.put("filename", item.filename);
								param.put("size", item.size);
								param.put("duration", item.duration);
								
								DBSqliteManager.getCurrentSqlite(context).insert(param, AppConstants.playAudioTable());
							}
							// Both completed and error end here, so the album update runs after
							// the last task either way.
							updateAlbumWhenAllFinished(item);
						}

						@Override
						protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
							PlayAudio item = (PlayAudio)baseDownloadTask.getTag();
							// A failed task still counts as finished, so the album update is not
							// held up by it.
							countFinished(item);
							item.parent_rowid = albumRowid(item.pid);
							updateAlbumWhenAllFinished(item);
						}

						/** Counts one more finished task and broadcasts the progress. */
						private void countFinished(PlayAudio item) {
							downloaded[0]++;
							int total = tasks.size();
							// send broadcast
							Intent intent = new Intent("com.zalnera.waiyutu.PLAYALBUM_DOWNLOAD_PROGRESS");
							intent.putExtra("pid", item.pid);
							intent.putExtra("total", total);
							intent.putExtra("cnt", downloaded[0]);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}

						// Returns the rowid of the first album row with this pid as text, or "0"
						// when there is none or its rowid is null.
						private String albumRowid(String pid) {
							Map<String, Object> albumParam = new HashMap<String, Object>();
							albumParam.put("pid", pid);
							ArrayList<Map<String, Object>> albumList = DBSqliteManager.getCurrentSqlite(context).query(albumParam, AppConstants.playAlbumTable(), "pid", null, " LIMIT 1");
							return (albumList.size() > 0 && albumList.get(0).get("rowid") != null) ? albumList.get(0).get("rowid").toString() : "0"; 
						}

						private void updateAlbumWhenAllFinished(PlayAudio item) {
							// while all files downloaded, update album table
							if(downloaded[0] == tasks.size()){
								Map<String, Object> except = new HashMap<>();
								except.put("pid", item.pid);
								ArrayList<Map<String, Object>> itemList = DBSqliteManager.getCurrentSqlite(context).query(except, AppConstants.playAudioTable(), "pid", null, null);
								int total_cnt = 0;
								if(itemList.size() > 0){
									// The total is every stored row for this pid, not only the
									// files this run downloaded.
									total_cnt = itemList.size();
								}
								
								Map<String, Object> param = new HashMap<>();
								param.put("pid", item.pid);
								param.put("update_time", System.currentTimeMillis() / 1000L);
								param.put("total", total_cnt);
								DBSqliteManager.getCurrentSqlite(context).update(param, AppConstants.playAlbumTable(), "pid");

								Intent tintent = new Intent();
								tintent.setAction("com.zalnera.waiyutu.PLAYALBUM_TOTAL_EDIT");
								tintent.putExtra("rowid", item.parent_rowid);
								tintent.putExtra("num", total_cnt);
								LocalBroadcastManager.getInstance(context).sendBroadcast(tintent);

								// Freeing the entry lets the next AddDwonloadLine for this pid
								// store a new list.
								list.remove(item.pid);
							}
						}

						@Override
						protected void warn(BaseDownloadTask baseDownloadTask) {

						}
					};


					// downloadTogether runs all tasks in parallel under one listener; progress
					// callbacks are turned off because the listener ignores them.
					FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
					queueSet.disableCallbackProgressTimes();
					queueSet.ignoreEachTaskInternalProgress();
					queueSet.downloadTogether(tasks);
					queueSet.start();
				}
			}else{// no file need download, just send the handle broadcast
				if(!StringUtils.isEmpty(pid)){
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("pid", pid);
					param.put("update_time", System.currentTimeMillis() / 1000L);
					DBSqliteManager.getCurrentSqlite(context).update(param, AppConstants.playAlbumTable(), "pid");

					Intent tintent = new Intent();
					tintent.setAction("com.zalnera.waiyutu.PLAYALBUM_DOWNLOAD_PROGRESS");
					tintent.putExtra("pid", pid);
					tintent.putExtra("total", 1);
					tintent.putExtra("cnt", 1);
					LocalBroadcastManager.getInstance(context).sendBroadcast(tintent);
				}
				// Runs even when pid is empty, so the map entry never lingers.
				list.remove(pid);
			}
		}
	}

	/**
	 * backup audio-files to server
	 * @param item
	 */
	public void BackupAudioFile(final Context context, final PlayAudio item){
		// Only for a logged-in user; sends the metadata plus the audio and lyric files that exist
		// inside the playlist directory.
		if(User.getCurrentUser() != null && User.getCurrentUser().logined()){
			MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			formBuilder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
			formBuilder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());
			formBuilder.addFormDataPart("pid", item.pid);
			formBuilder.addFormDataPart("aid", item.aid);
			formBuilder.addFormDataPart("filename", item.filename);
			formBuilder.addFormDataPart("duration", "" + item.duration);
			
			String filePath = startPath + item.dir + "/";
			
			String audiofilePath = filePath + item.filename;
			File audioFile = new File(audiofilePath);
			if(isInsidePlaylistDir(audioFile) && audioFile.exists()){
				formBuilder.addFormDataPart("file", audioFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, audioFile));
			}
			
			int pos = item.filename.lastIndexOf(AppConstants.EXT_SEPARATOR);
			String lrcfilePath = filePath + item.filename.substring(0, pos) + AppConstants.LRC_EXTENSION;
			File lrcFile = new File(lrcfilePath);
			if(isInsidePlaylistDir(lrcFile) && lrcFile.exists()){
				formBuilder.addFormDataPart("lrc", lrcFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, lrcFile));
			}

			requestBody = formBuilder.build();
			request = new Request.Builder().post(requestBody).url(ApiUrls.apiUrl("playaudio_edit")).build();
		    // On code 0 with data, the local row matched by item.rowid gets the server's aid and
		    // update_time before the broadcast goes out and the album's count is edited.
		    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
				@Override
				public void onReqSuccess(String t) {
					if(!StringUtils.isEmpty(t)){
						JSONResult<PlayAudio> result = new Gson().fromJson(t, new TypeToken<JSONResult<PlayAudio>>(){}.getType());
						if(result != null && result.code == 0 && result.data != null){
							PlayAudio audio = result.data;
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("aid", audio.aid);
							param.put("update_time", audio.update_time);

							param.put("rowid", item.rowid);
							DBSqliteManager.getCurrentSqlite(context).update(param, AppConstants.playAudioTable(), "rowid");

							Intent intent = new Intent();
							intent.setAction("com.zalnera.waiyutu.PLAYAUDIO_BACKUP");
							intent.putExtra("rowid", item.rowid);
							intent.putExtra("aid", audio.aid);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

							PlayAlbumManager.getInstance().editNoBackupCnt(context, item.parent_rowid);
						}
					}
				}

				@Override
				public void onReqFailed(String errorMsg) {

				}
			}));
		}
	}
	
	/**
	 * edit audio parameters to server
	 * @param item
	 * @param editType 0: edit filename, 1: edit lrc_file
	 */
	
	public void EditAudio(final PlayAudio item, int editType){
		// Only for a logged-in user; editType 0 sends the filename, 1 sends the lyric file when
		// present, and any other value sends just the ids. The response is ignored.
		if(User.getCurrentUser() != null && User.getCurrentUser().logined()){
			MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			formBuilder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
			formBuilder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());
			formBuilder.addFormDataPart("pid", item.pid);
			formBuilder.addFormDataPart("aid", item.aid);
			if(editType == EDIT_AUDIO_FILENAME){
				formBuilder.addFormDataPart("filename", item.filename);
			}else if(editType == EDIT_AUDIO_LRCFILE){
				int pos = item.filename.lastIndexOf(AppConstants.EXT_SEPARATOR);
				// A filename without EXT_SEPARATOR has no lyric path, so no lyric part is sent.
				if(pos >= 0){
					File lrcFile = new File(startPath + item.dir + "/" + item.filename.substring(0, pos) + AppConstants.LRC_EXTENSION);
					if(isInsidePlaylistDir(lrcFile) && lrcFile.exists()){
						formBuilder.addFormDataPart("lrc", lrcFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, lrcFile));
					}
				}
			}

			requestBody = formBuilder.build();
			request = new Request.Builder().post(requestBody).url(ApiUrls.apiUrl("playaudio_edit")).build();
			OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
				@Override
				public void onReqSuccess(String t) {
				}

				@Override
				public void onReqFailed(String errorMsg) {

				}
			}));
		}
	}

	/**
	 * pauseAll pauses every FileDownloader task in the process, not only this manager's.
	 */
	public void closeDownload() {
		FileDownloader.getImpl().pauseAll();
	}

	/**
	 * Both paths are canonicalized so ".." segments resolve before comparing; the trailing
	 * separator makes startPath itself and siblings fail, e.g. "/x/playlist2/a" does not start
	 * with "/x/playlist/". An IOException counts as outside.
	 */
	private boolean isInsidePlaylistDir(File file) {
		try {
			String base = new File(startPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Pauses downloads, forgets pending lists and drops the singleton, so the next getInstance
	 * uses the current user's directory.
	 */
	public void close() {
		closeDownload();
		if (list != null) {
			list.clear();
		}
		if (playAudioManager != null) {
			playAudioManager = null;
		}
	}
}
