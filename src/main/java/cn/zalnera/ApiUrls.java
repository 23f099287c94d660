package cn.zalnera;

import helper.CommonHelper;

public class ApiUrls {
    // The system property "waiyutu.api" points the app at another server (the stand-in of stubs/).
    private static final String URL = System.getProperty("waiyutu.api", "https://www.app.example/api/v1/");

    /**
     * Pass the bare endpoint name; the base URL and the ".php" suffix are added here.
     */
    public static final String apiUrl(String api) {
        return CommonHelper.joinStrings(URL, api, ".php");
    }

    public static String inviteUrl(String nickname, String invite_code) {
        // Nickname and code go into the path exactly as given, without URL encoding.
        return "https://www.app.example/invite/" + nickname + "/" + invite_code;
    }
}
