/*
 * AndServer handler that calls PageController.index on its host object and returns the resulting
 * forward string to the framework inside an ObjectView.
 */
package com.zalnera.waiyutu.web.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

@SuppressWarnings({"rawtypes"})
public final class PageControllerIndexHandler extends MappingHandler {

    private Object mHost;

    public PageControllerIndexHandler(Object host, Mapping mapping, Addition addition, CrossOrigin apiAnnotation) {
        super(host, mapping, addition, apiAnnotation);
        // The host is kept so that onHandle can cast it to PageController; a host of any other
        // type would throw ClassCastException there.
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String pathVariable = request.getPath();
        HttpMethod httpMethod = request.getMethod();

        // MessageConverter.
        Object attribute = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        // The converter is taken only when the attribute exists and is a MessageConverter;
        // otherwise it stays null.
        if (attribute != null && attribute instanceof MessageConverter) {
            messageConverter = (MessageConverter) attribute;
        }

        // MultipartRequest.
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        // RequestBody.
        RequestBody requestBody = null;
        // The body is read only for methods that allow one; for GET it stays null.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }

        // PathVariable.
        getPathVariable(pathVariable);

        // Method invoke.
        String result = ((PageController) mHost).index();

        // Invoke method, response data.
        return new ObjectView(false, result);
    }
}
