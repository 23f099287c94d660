/*
 * Backs the upload page's API: it lists albums and their files, stores uploaded files, and deletes
 * or renames files and albums under the current user's playlist directory. It keeps the audio and
 * album tables in step and tells in-app listeners through local broadcasts. Paths have the form
 * "/album/" or "/album/file", and the album segment is turned into a rowid by PlayAlbumManager.
 * currentDir starts at the album that UploadManager held when the controller was built;
 * RequestAudioList changes it, and upload and getJsData read it. Paths built from request input
 * pass isInsideStartPath before any file is written, renamed or deleted.
 */
package com.zalnera.waiyutu.web.controller;

import android.content.Intent;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;

import common.AppConstants;
import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.web.Album;
import com.zalnera.waiyutu.web.Audio;
import com.zalnera.waiyutu.web.UploadManager;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * API.
 */
class UploadController {
    /**
     * Saves the uploaded files into the current album directory.
     *
     * @return The result will be sent to client.
     * @throws IOException may be.
     */
    String upload(MultipartFile[] files) throws IOException {
        int fileSize = files.length;
        // At the root there is no album to file into, so nothing is saved and an empty string is
        // returned.
        if(currentDir.equals("/")) return "";
        for (int i = 0; i < fileSize; i++) {
            String filename = files[i].getFilename();
            long audioSize = files[i].getSize();
            // For example, currentDir "/Songs/" and filename "a.mp3" give startPath +
            // "/Songs/a.mp3", and the suffix is ".mp3", dot included.
            String pathname = startPath + currentDir + filename;
            String suffix = filename.substring(filename.lastIndexOf("."));
            File audioFile = new File(pathname);
            // A name that resolves outside the playlist directory, such as one containing "../",
            // is skipped, and the rest of the batch continues.
            if (!isInsideStartPath(audioFile)) {
                continue;
            }
            files[i].transferTo(audioFile);

            // Removing every slash turns "/Songs/" into "Songs", the album name used to look up
            // its rowid.
            String parent_dir = currentDir.replace("/","");
            String rowid = PlayAlbumManager.getInstance().getRowId(parent_dir);
            // audio duration
            if(!StringUtils.isEmpty(suffix) && !suffix.equals(AppConstants.LRC_EXTENSION)){
                long duration = 0;
                if(audioFile.exists()){
                    // Integer division by 1000, so a value of 215500 from getAudioDuration is
                    // stored as 215; a missing file keeps 0.
                    duration = AppUtils.getAudioDuration(pathname)/1000;
                }
                HashMap query_map = new HashMap<String, String>();
                query_map.put("rowid",rowid);
                ArrayList album_list = DBSqliteManager.getCurrentSqlite(WytApplication.appContext).query(query_map, AppConstants.playAlbumTable(), "rowid", null, "");
                // The new audio row takes the album's pid; when the album row is missing or has no
                // pid, "0" is used.
                String pid = "0";
                if(album_list.size() > 0 && ((Map) album_list.get(0)).get("pid") != null){
                    pid = ((Map) album_list.get(0)).get("pid").toString();
                }
                HashMap<String, Object> record = new HashMap<>();
                record.put("pid", pid);
                record.put("parent_rowid", rowid);
                record.put("filename", filename);
                record.put("size", audioSize);
                record.put("duration", duration);
                // Seconds since the epoch.
                record.put("create_time", System.currentTimeMillis()/1000);
                DBSqliteManager.getCurrentSqlite(WytApplication.appContext).insert(record, AppConstants.playAudioTable());
            }

            // The album's audio count is refreshed and PLAYAUDIO_ADD is broadcast for every saved
            // file, including those without an audio row.
            PlayAlbumManager.getInstance().updateAudioNum(WytApplication.appContext, rowid);
            Intent intent1 = new Intent();
            intent1.setAction("com.zalnera.waiyutu.PLAYAUDIO_ADD");
            intent1.putExtra("rowid",rowid);
            LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent1);
        }
        // The success reply; files skipped as outside the start path still end with "{}".
        return "{}";
    }

    /**
     * 删除文件或文件夹
     */
    String delete(String path){
        // "/Songs/a.mp3" splits into ["", "Songs", "a.mp3"], so index 1 is the album name and
        // index 2 the file name; "/Songs/" splits into ["", "Songs"].
        String[] path_array = path.split("/");
        String rowid = PlayAlbumManager.getInstance().getRowId(path_array[1]);
        File file = new File(startPath + path);
        if(!isInsideStartPath(file)){
            // A rejected path gets the same "{}" reply as a successful delete.
            return "{}";
        }
        if(file.exists()){
            if(file.isFile()){
                // For a file, the audio row is matched by album rowid and file name. The count is
                // refreshed, and then the file is removed.
                DBSqliteManager.getCurrentSqlite(WytApplication.appContext).delete(AppConstants.playAudioTable(), " parent_rowid=? AND filename=? ", new String[]{rowid, path_array[2]});
                PlayAlbumManager.getInstance().updateAudioNum(WytApplication.appContext, rowid);
                file.delete();
                // 通知播放来源已修改
                Intent intent1 = new Intent();
                intent1.setAction("com.zalnera.waiyutu.PLAYAUDIO_DELETE");
                intent1.putExtra("rowid",rowid);
                LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent1);
            }else if(file.isDirectory()){
                // For an album directory, its audio rows and its album row are removed, then the
                // plain files inside it are deleted. File.delete on the directory itself succeeds
                // only if nothing else, such as a subdirectory, remains.
                DBSqliteManager.getCurrentSqlite(WytApplication.appContext).delete(AppConstants.playAudioTable(), " parent_rowid=? ", new String[]{rowid});
                DBSqliteManager.getCurrentSqlite(WytApplication.appContext).delete(AppConstants.playAlbumTable(), " rowid=? ", new String[]{rowid});
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if(files[i].isFile()){
                        files[i].delete();
                    }
                }
                file.delete();
                // 通知播放来源已修改
                Intent intent1 = new Intent();
                intent1.setAction("com.zalnera.waiyutu.PLAYALBUM_DELETE");
                intent1.putExtra("rowid",rowid);
                LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent1);
            }

        }
        // "{}" is also returned when the path does not exist.
        return "{}";
    }

    /**
     * 重命名文件、文件夹
     */
    String reName(String oldName, String newName){
        String oldPath = oldName;
        String[] oldname_array = oldName.split("/");
        String[] newname_array = newName.split("/");
        // Split drops trailing empty strings, so "/Songs/" gives ["", "Songs"] (length 2, an
        // album) and oldPath loses its trailing slash to become "/Songs". "/Songs/a.mp3" gives
        // length 3, a file.
        if(oldname_array.length == 2){
            oldPath = oldName.substring(0, oldName.lastIndexOf("/"));
        }
        File oldFile = new File(startPath + oldPath);
        File nameFile = new File(startPath + newName);
        // If either path resolves outside the playlist directory, an empty string is returned.
        if(!isInsideStartPath(oldFile) || !isInsideStartPath(nameFile)){
            return "";
        }
        long update_time = System.currentTimeMillis()/1000;
        // Index 1 of each split is the album name, for album and file renames alike.
        String oname = oldname_array[1];
        String name = newname_array[1];
        // The rename runs only when the target does not exist yet; otherwise, or when renameTo
        // fails, the method returns "".
        if(!nameFile.exists() && oldFile.renameTo(nameFile)){
            if (oldname_array.length == 2){
                // The album row is matched by its old name inside a double-quoted literal, with
                // embedded quotes doubled. The album list is then reloaded, and
                // PLAYALBUM_NAME_EDIT carries the new and old names.
                DBSqliteManager.getCurrentSqlite(WytApplication.appContext).updateColumn(AppConstants.playAlbumTable(), "name", name, " name=\"" + oname.replace("\"", "\"\"") +"\"", update_time);
                PlayAlbumManager.getInstance().getPlayAlbumList(WytApplication.appContext);
                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.PLAYALBUM_NAME_EDIT");
                intent.putExtra("name", name);
                intent.putExtra("oname", oname);
                intent.putExtra("flag", 1);
                LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent);
            }else if(oldname_array.length == 3){
                String audioNameVal = oldname_array[oldname_array.length-1];
                String ext = audioNameVal.substring(audioNameVal.lastIndexOf(".") + 1);
                String audioNameReal = newname_array[newname_array.length-1];

                // Renaming a lyric file also renames, for each extension in AUDIO_EXTENSIONS, the
                // audio file with the same base name, but only where that file exists and its new
                // name is free.
                if(ext.equals(AppConstants.LRC_EXTENSION)){
                    for (int i = 0; i < AppConstants.AUDIO_EXTENSIONS.length; i++){
                        String extTmp = AppConstants.AUDIO_EXTENSIONS[i];
                        audioNameReal = audioNameVal.replace(AppConstants.LRC_EXTENSION, extTmp);
                        File oldExtFile = new File(startPath + oldPath.replace(AppConstants.LRC_EXTENSION, extTmp));
                        if(oldExtFile.exists() && isInsideStartPath(oldExtFile)){
                            File newExtFile = new File(startPath + newName.replace(AppConstants.LRC_EXTENSION, extTmp));
                            if(!newExtFile.exists() && isInsideStartPath(newExtFile)){
                                oldExtFile.renameTo(newExtFile);
                            }
                        }
                    }
                }else{
                    // Renaming any other file also moves its lyric companion, built from the name
                    // up to the last EXT_SEPARATOR plus LRC_EXTENSION, when that companion exists
                    // and the new lyric name is free.
                    File oldSrtFile = new File(startPath + oldPath.substring(0, oldPath.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION);
                    if(oldSrtFile.exists() && isInsideStartPath(oldSrtFile)){
                        File newSrtFile = new File(startPath + newName.substring(0, newName.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION);
                        if(!newSrtFile.exists() && isInsideStartPath(newSrtFile)){
                            oldSrtFile.renameTo(newSrtFile);
                        }
                    }
                }

                // The audio row whose filename equals the old file name in this album is set to
                // audioNameReal, and PLAYAUDIO_NAME_EDIT is broadcast. When no rowid is found for
                // the album, nothing is updated.
                if(!StringUtils.isEmpty(audioNameReal)){
                    String parent_rowid = PlayAlbumManager.getInstance().getRowId(oldname_array[1]);
                    if(!StringUtils.isEmpty(parent_rowid)){
                        DBSqliteManager.getCurrentSqlite(WytApplication.appContext).updateColumn(AppConstants.playAudioTable(), "filename", audioNameReal, " parent_rowid='" + parent_rowid +"' AND filename=\"" + audioNameVal.replace("\"", "\"\"") +"\"", update_time);
                        // 通知播放来源已修改
                        Intent intent1 = new Intent();
                        intent1.setAction("com.zalnera.waiyutu.PLAYAUDIO_NAME_EDIT");
                        intent1.putExtra("rowid",parent_rowid);
                        intent1.putExtra("filename",audioNameReal);
                        LocalBroadcastManager.getInstance(WytApplication.appContext).sendBroadcast(intent1);
                    }
                }
            }
            // Returned after any successful rename, even when the table update was skipped.
            return "{}";
        }
        return "";
    }

    /**
     * Per-user root of all served files: USER_DATA_DIR, then the current user's id, then
     * "/playlist". It is fixed when the controller is constructed.
     */
    String startPath = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist";

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
     * then start with the base plus a separator. ".../playlist/Songs/a.mp3" passes, while
     * ".../playlistX/a" and the base itself fail, so the root path "/" never passes. An
     * IOException counts as outside.
     */
    private boolean isInsideStartPath(File file) {
        try {
            String base = new File(startPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The UploadManager album must be set before construction. Field initializers run in textual
     * order, so startPath and playAlbum are ready before currentDir reads playAlbum.name.
     */
    private PlayAlbum playAlbum = UploadManager.getInstance().getAlbum();
    /**
     * For example, album "Songs" gives "/Songs/", where uploads go until RequestAudioList changes
     * it.
     */
    private String currentDir = "/" + playAlbum.name + "/";

    /**
     * Emits a JavaScript snippet that defines _device and _initDir, with _initDir taken from
     * currentDir, for example var _initDir ="/Songs/".
     */
    String getJsData() {
        return "var _device=\"播放列表\";" +
                "var _initDir =\"" + currentDir + "\""
                ;
    }

    String RequestAudioList(String path) {
        // The requested path becomes the upload target, so the page's latest listing decides where
        // the next upload lands; listing "/" makes upload save nothing.
        currentDir = path;
        // At the root, each subdirectory of the playlist directory becomes an Album with path
        // "/name/"; plain files there are left out.
        if (path.equals("/")) {
            String realPath = startPath + path;
            ArrayList<String> list = new ArrayList<>();
            File filePath = new File(realPath);
            File[] files = filePath.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    list.add(files[i].getName());
                }
            }
            ArrayList<Album> tree = new ArrayList<>();
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    Album album = new Album();
                    album.name = list.get(i);
                    album.path = "/" + album.name + "/";
                    tree.add(album);
                }
            }
            return new Gson().toJson(tree);
        }
        String realPath = startPath + path;
        ArrayList<String> list = new ArrayList<>();
        File filePath = new File(realPath);
        if (!isInsideStartPath(filePath)) {
            // A path outside the playlist directory yields an empty JSON array.
            return new Gson().toJson(new ArrayList<Audio>());
        }
        File[] files = filePath.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Every plain file is listed, since both branches add the name (endsWith("") is true
            // for any string); subdirectories are skipped.
            if (files[i].isFile()) {
                String files_name = files[i].getName();
                if(StringUtils.isEmpty("")){
                    list.add(files_name);
                }else{
                    if(files_name.endsWith("")){
                        list.add(files_name);
                    }
                }

            }
        }
        ArrayList<Audio> tree = new ArrayList<>();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Audio mp3Audio = new Audio();
                mp3Audio.name = list.get(i);
                // "/Songs/" plus "a.mp3" gives "/Songs/a.mp3". This is both the path sent to the
                // client and, under startPath, the file read for its size.
                mp3Audio.path = path + mp3Audio.name;
                try {
                    File f = new File(startPath + mp3Audio.path);
                    long fileS = 0;
                    if (f.exists()) {
                        try (FileInputStream fis = new FileInputStream(f)) {
                            // The size comes from FileInputStream.available and is narrowed to
                            // int. A file gone since the listing is created again, empty, and
                            // keeps size 0.
                            fileS = fis.available();
                        }
                    } else {
                        f.createNewFile();
                        Log.e("获取文件大小", "文件不存在!");
                    }
                    mp3Audio.size = (int)fileS;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tree.add(mp3Audio);
            }
        }
        return new Gson().toJson(tree);
    }
}
