package kd.hr.hbss.bussiness.util;

import kd.bos.url.UrlService;

/**
 * 登录配置图片：默认图片及各预置图片组的图片地址
 */
public class HrLoginConfigUtil {

    private static final String IMAGE_PATH = "/images/pc/other/hr/login/";

    public static String getDefaultBannerPic() {
        return getPicUrl("banner_default.png");
    }

    public static String getDefaultBackgroundPic() {
        return getPicUrl("background_default.png");
    }

    /**
     * The banner of the preset picture group with that number.
     */
    public static String getBannerPic(int group) {
        return getPicUrl("banner_" + group + ".png");
    }

    /**
     * The background of the preset picture group with that number.
     */
    public static String getBackgroundPic(int group) {
        return getPicUrl("background_" + group + ".png");
    }

    private static String getPicUrl(String fileName) {
        return UrlService.getDomainContextUrl() + IMAGE_PATH + fileName;
    }
}
