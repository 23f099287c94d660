/*
 * Registers five HTTP routes and gives each its own handler object, all of which call methods on
 * one shared UploadController. The constructor builds each Mapping from path rules, one allowed
 * HTTP method and, except for the script-data route, a JSON UTF-8 produce type. It then stores
 * each mapping with its handler in an insertion-ordered map. The framework reads that map through
 * getMappingMap and the controller through getHost. Because every handler receives the same mHost
 * reference, any state kept inside UploadController is shared by all five routes.
 */
package com.zalnera.waiyutu.web.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UploadControllerAdapter extends MappingAdapter {

    /**
     * Created once in the constructor and passed to every handler, so all routes act on this same
     * controller instance.
     */
    private UploadController mHost;
    /**
     * A LinkedHashMap keeps the routes in the order they are put below, so iterating it yields
     * getData, list, move, delete, upload.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    public UploadControllerAdapter() {
        mHost = new UploadController();
        mMappingMap = new LinkedHashMap<>();

        // GET route for script data; unlike the other four it sets no produce Mime, so its mapping
        // carries no content-type rule.
        Mapping mappingGetJsData = new Mapping();
        Path pathGetJsData = new Path();
        // Both the bare and trailing-slash forms are added so that /js/getData and /js/getData/
        // reach the same handler; every route below does the same.
        pathGetJsData.addRule("/js/getData");
        pathGetJsData.addRule("/js/getData/");
        mappingGetJsData.setPath(pathGetJsData);
        Method methodGetJsData = new Method();
        methodGetJsData.addRule("GET");
        mappingGetJsData.setMethod(methodGetJsData);
        Addition additionGetJsData = new Addition();
        // The Addition is empty and the CrossOrigin argument is null, so this route has no extra
        // mapping options and no cross-origin configuration.
        mMappingMap.put(mappingGetJsData, new UploadControllerGetJsDataHandler(mHost, mappingGetJsData, additionGetJsData, null));

        Mapping mappingRequestAudioList = new Mapping();
        Path pathRequestAudioList = new Path();
        // GET route whose handler requires a path query value and returns the controller's list
        // result as JSON.
        pathRequestAudioList.addRule("/list");
        pathRequestAudioList.addRule("/list/");
        mappingRequestAudioList.setPath(pathRequestAudioList);
        Method methodRequestAudioList = new Method();
        methodRequestAudioList.addRule("GET");
        mappingRequestAudioList.setMethod(methodRequestAudioList);
        Mime produceRequestAudioList = new Mime();
        produceRequestAudioList.addRule("application/json;charset=UTF-8");
        mappingRequestAudioList.setProduce(produceRequestAudioList);
        Addition additionRequestAudioList = new Addition();
        mMappingMap.put(mappingRequestAudioList, new UploadControllerRequestAudioListHandler(mHost, mappingRequestAudioList, additionRequestAudioList, null));

        Mapping mappingReName = new Mapping();
        Path pathReName = new Path();
        // The rename route is served under /move; the slash forms are listed in reverse order
        // here, but both forms still match.
        pathReName.addRule("/move/");
        pathReName.addRule("/move");
        mappingReName.setPath(pathReName);
        Method methodReName = new Method();
        // Only POST matches this mapping, so the handler can read oldPath and newPath from form
        // parameters as well as from the query.
        methodReName.addRule("POST");
        mappingReName.setMethod(methodReName);
        Mime produceReName = new Mime();
        produceReName.addRule("application/json;charset=UTF-8");
        mappingReName.setProduce(produceReName);
        Addition additionReName = new Addition();
        mMappingMap.put(mappingReName, new UploadControllerReNameHandler(mHost, mappingReName, additionReName, null));

        Mapping mappingDelete = new Mapping();
        Path pathDelete = new Path();
        // POST-only delete route; its handler requires a non-empty path parameter.
        pathDelete.addRule("/delete");
        pathDelete.addRule("/delete/");
        mappingDelete.setPath(pathDelete);
        Method methodDelete = new Method();
        methodDelete.addRule("POST");
        mappingDelete.setMethod(methodDelete);
        Mime produceDelete = new Mime();
        produceDelete.addRule("application/json;charset=UTF-8");
        mappingDelete.setProduce(produceDelete);
        Addition additionDelete = new Addition();
        mMappingMap.put(mappingDelete, new UploadControllerDeleteHandler(mHost, mappingDelete, additionDelete, null));

        Mapping mappingUpload = new Mapping();
        Path pathUpload = new Path();
        // POST-only upload route; its handler takes the files from multipart parts named files[].
        pathUpload.addRule("/upload");
        pathUpload.addRule("/upload/");
        mappingUpload.setPath(pathUpload);
        Method methodUpload = new Method();
        methodUpload.addRule("POST");
        mappingUpload.setMethod(methodUpload);
        Mime produceUpload = new Mime();
        produceUpload.addRule("application/json;charset=UTF-8");
        mappingUpload.setProduce(produceUpload);
        Addition additionUpload = new Addition();
        mMappingMap.put(mappingUpload, new UploadControllerUploadHandler(mHost, mappingUpload, additionUpload, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected UploadController getHost() {
        return mHost;
    }

}
