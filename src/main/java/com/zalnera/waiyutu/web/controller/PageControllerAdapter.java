/*
 * Registers a single AndServer mapping: GET on "/" goes to PageControllerIndexHandler, which calls
 * PageController.index on the shared host. The map is built once in the constructor and is
 * returned unchanged on each lookup.
 */
package com.zalnera.waiyutu.web.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class PageControllerAdapter extends MappingAdapter {

    private PageController mHost = new PageController();
    private Map<Mapping, RequestHandler> mMappingMap;

    public PageControllerAdapter() {
        // A LinkedHashMap keeps the mappings in insertion order.
        mMappingMap = new LinkedHashMap<>();

        Mapping mapping = new Mapping();
        Path path = new Path();
        path.addRule("/");
        mapping.setPath(path);
        Method method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        // An empty Addition and a null CrossOrigin give the handler no extra matching rules and no
        // cross-origin settings.
        Addition addition = new Addition();
        mMappingMap.put(mapping, new PageControllerIndexHandler(mHost, mapping, addition, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected PageController getHost() {
        return mHost;
    }
}
