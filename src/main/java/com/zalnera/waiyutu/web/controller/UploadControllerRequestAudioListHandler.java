/*
 * Handles GET /list. It takes the path value from the query string only, rejects a null or empty
 * value, and passes the value to the shared controller's RequestAudioList method. The controller's
 * string is returned as the response body, and the route declares a JSON UTF-8 produce type.
 */
package com.zalnera.waiyutu.web.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

public final class UploadControllerRequestAudioListHandler extends MappingHandler {

    /**
     * Cast to UploadController when called; every handler built by the adapter shares this object.
     */
    private Object mHost;

    public UploadControllerRequestAudioListHandler(Object host, Mapping mapping, Addition addition, CrossOrigin origin) {
        super(host, mapping, addition, origin);
        this.mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String requestPath = request.getPath();
        HttpMethod method = request.getMethod();
        MessageConverter messageConverter = null;
        Object converterAttribute = request.getAttribute("http.message.converter");
        if (converterAttribute instanceof MessageConverter) messageConverter = (MessageConverter) converterAttribute;
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) multipartRequest = (MultipartRequest) request;
        Object requestBody = null;
        // GET allows no body, so requestBody remains null on this route.
        if (method.allowBody()) requestBody = request.getBody();
        getPathVariable(requestPath);

        // getQuery reads only the URL query string, so a path sent as a form field is not found
        // here; for example, GET /list?path=music yields "music".
        String queryString0 = request.getQuery("path");
        // An absent path or an empty one such as ?path= throws ParamMissingException naming path.
        if (TextUtils.isEmpty(queryString0)) throw new ParamMissingException("path");
        String parameter0;
        try {
            // Any failure in this conversion is reported as ParamValidateException instead of
            // being thrown directly.
            parameter0 = String.valueOf(queryString0);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }

        final String result = ((UploadController) mHost).RequestAudioList(parameter0);
        // Passing true makes the returned string the response body, which the mapping declares as
        // JSON.
        return new ObjectView(true, result);
    }

}
