/*
 * Handles POST /upload by collecting every multipart file part named files[] into an array. It
 * passes the array to the shared controller's upload method and returns the resulting string as
 * the response body. A request that is not multipart, or that has no files[] parts, is rejected
 * with ParamMissingException before the controller is called.
 */
package com.zalnera.waiyutu.web.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.ParamMissingException;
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
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.List;

public final class UploadControllerUploadHandler extends MappingHandler {

    /**
     * Cast to UploadController at the call; the adapter passes its shared instance.
     */
    private Object mHost;

    public UploadControllerUploadHandler(Object host, Mapping mapping, Addition addition, CrossOrigin origin) {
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
        // multipartRequest is non-null only for multipart requests, and file parts are looked up
        // only through it.
        if (request instanceof MultipartRequest) multipartRequest = (MultipartRequest) request;
        Object requestBody = null;
        if (method.allowBody()) requestBody = request.getBody();
        getPathVariable(requestPath);
        Object multipartFile0 = null;
        // The name includes the brackets, so parts must be sent under exactly files[]; parts sent
        // as files are not matched.
        if (multipartRequest != null) multipartFile0 = multipartRequest.getFiles("files[]");
        // A null list (non-multipart request or no such field) and an empty list are both treated
        // as missing.
        if (multipartFile0 == null || ((List) multipartFile0).isEmpty()) throw new ParamMissingException("files[]");
        // The array is sized from the list; for example three files[] parts give an array of
        // length 3, which toArray fills in list order.
        MultipartFile []parameter0 = new MultipartFile[((List) multipartFile0).size()];
        if (parameter0.length > 0) ((List) multipartFile0).toArray(parameter0);

        // The controller receives every uploaded part at once, not one call per file.
        final String result = ((UploadController) mHost).upload(parameter0);
        return new ObjectView(true, result);
    }

}
