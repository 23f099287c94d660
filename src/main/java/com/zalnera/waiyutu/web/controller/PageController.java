/*
 * Root page handler whose result forwards the request to /index.html.
 */
package com.zalnera.waiyutu.web.controller;

public class PageController {

    public String index() {
        return "forward:/index.html";
    }
}
