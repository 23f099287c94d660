/*
 * Holds app-wide settings in one shared instance that getAppConfig creates on first use. fillData
 * copies a second AppConfig's values into that instance, after which the getters and setters read
 * and change them.
 */
package com.zalnera.waiyutu.model;

import java.util.List;
import java.util.Map;

public class AppConfig {

    /**
     * Only getAppConfig assigns this; an AppConfig made with new elsewhere is a separate object.
     */
    private static AppConfig mAppConfig;

    private List<Languages> languages;
    private String apiversion;
    private int ex_vip;
    private int ex_course;
    private double vip_price;
    private Map<String, Integer> gem_prices;
    private int post_first;
    private Map<String, Integer> ex_products;
    private int share_card;
    public int agreement_version;

    /**
     * Returns the same object on every call, so settings filled in once are visible wherever this
     * is called.
     */
    public static AppConfig getAppConfig() {
        if (mAppConfig == null) {
            mAppConfig = new AppConfig();
        }
        return mAppConfig;
    }

    /**
     * Merges rather than replaces: a null languages list or apiversion in the source keeps the
     * current value, while every other field is overwritten, so a source whose gem_prices is null
     * clears the current map. Lists and maps are taken by reference, not copied.
     */
    public void fillData(AppConfig appConfig) {
        if (appConfig.languages != null) {
            languages = appConfig.languages;
        }
        if (appConfig.apiversion != null) {
            apiversion = appConfig.apiversion;
        }
        ex_vip = appConfig.ex_vip;
        ex_course = appConfig.ex_course;
        vip_price = appConfig.vip_price;
        post_first = appConfig.post_first;
        ex_products = appConfig.ex_products;
        gem_prices = appConfig.gem_prices;
        share_card = appConfig.share_card;
        agreement_version = appConfig.agreement_version;
    }

    public String getApiversion() {
        return apiversion;
    }

    public int getEx_course() {
        return ex_course;
    }

    public Map<String, Integer> getEx_products() {
        return ex_products;
    }

    public int getEx_vip() {
        return ex_vip;
    }

    public Map<String, Integer> getGem_prices() {
        return gem_prices;
    }

    public List<Languages> getLanguages() {
        return languages;
    }

    public int getPost_first() {
        return post_first;
    }

    public int getShare_card() {
        return share_card;
    }

    public double getVip_price() {
        return vip_price;
    }

    public void setApiversion(String apiversion) {
        this.apiversion = apiversion;
    }

    public void setEx_course(int ex_course) {
        this.ex_course = ex_course;
    }

    public void setEx_products(Map<String, Integer> ex_products) {
        this.ex_products = ex_products;
    }

    public void setEx_vip(int ex_vip) {
        this.ex_vip = ex_vip;
    }

    public void setGem_prices(Map<String, Integer> gem_prices) {
        this.gem_prices = gem_prices;
    }

    public void setLanguages(List<Languages> languages) {
        this.languages = languages;
    }

    public void setPost_first(int post_first) {
        this.post_first = post_first;
    }

    public void setShare_card(int share_card) {
        this.share_card = share_card;
    }

    public void setVip_price(double vip_price) {
        this.vip_price = vip_price;
    }
}
