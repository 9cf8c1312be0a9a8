/*
 * Runs a mobile guest login page on which a person proves a phone number with an SMS verification
 * code and agrees to a privacy statement before being sent to an HR login endpoint. beforeBindData
 * reads the form's custom parameters and an enabled login configuration to set the pictures and
 * remember the business app. It then asks the hrcs privacy service whether the login button may
 * start enabled. beforeDoOperation checks the phone, the user and phone pairing and the typed
 * code, and signs the statement; afterDoOperation then sends the SMS, or marks the code used and
 * opens the login URL. The page cache is the state shared between events: the code and send time
 * per phone, the privacy ids and version, the business app id and the result of each user and
 * phone check.
 */
package kd.hr.hbss.formplugin.web.login.mobile;

import java.io.File;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.util.HrLoginConfigUtil;
import kd.hr.hbss.formplugin.web.login.util.HrPhoneUtil;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Fields hold only constants, so every value that has to survive from one event to the next goes
 * through the page cache, the model fields or the form show parameters.
 */
public class CommonLoginPlugin extends AbstractMobFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(CommonLoginPlugin.class);
    /**
     * Resource project passed to every ResManager call; the resource key is SIMPLE_CLASSNAME plus
     * a suffix such as "_12".
     */
    public static final String HRMP_HBSS_FORMPLUGIN = "hrmp-hbss-formplugin";
    /**
     * Taken from getClass() at run time, so a subclass would look up resource keys under its own
     * simple name instead of CommonLoginPlugin.
     */
    private final String SIMPLE_CLASSNAME = this.getClass().getSimpleName();

    /**
     * Operation keys that both beforeDoOperation and afterDoOperation switch on.
     */
    private static final String DONOTHING_SENDMSG = "donothing_sendmsg";
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    private static final String TEXTFIELD_PHONE = "textfield_phone";
    private static final String TEXTFIELD_CODE = "textfield_code";
    private static final String LABELAP_ERR = "labelap_err";
    /**
     * Values for the purpose field of the verify-code log; saveMessage only ever writes the SMS
     * value.
     */
    private static final String PURPOSE_TYPE_SMS = "0";
    private static final String PURPOSE_TYPE_EMAIL = "1";
    /**
     * Values for the log's issend field; a record is saved as failed first and updated once the
     * send result is known.
     */
    private static final String SENDFLAG_FAIL = "0";
    private static final String SENDFLAG_SUCCESS = "1";
    /**
     * Values for the log's enable field, where "0" means not yet used. ENABLE_USED is also
     * compared with the privacy statement's enable field and the isAgree value from the privacy
     * service.
     */
    private static final String ENABLE_UNUSED = "0";
    private static final String ENABLE_USED = "1";
    /**
     * Code lifetime of 300 seconds, used both as the resend throttle and as the expiry limit.
     */
    private static final int VERIFYCODE_VALID_SECONDS = 5 * 60;
    private static final String ENTITY_HBSS_VERIFYCODELOG = "hbss_verifycodelog";

    // 自定义
    private static final String RADIO_CUSTOM = "99";
    /**
     * Used when generating a code and when checking the typed length, so the two always agree.
     */
    private static final int VERIFYCODE_LENGTH = 6;
    /**
     * Id of this form, used as the confirm callback id and as the form opened again after a
     * language switch.
     */
    private static String FORM_HBSS_COMMONLOGIN = "hbss_commonlogin";

    /**
     * One shared generator for verification codes and for the random login tag.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Prefills phone and code from custom parameters, so values handed to the privacy form can be
     * shown again, and applies the default pictures before any early return.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object phone = formShowParameter.getCustomParam("phone");
        getModel().setValue(TEXTFIELD_PHONE, phone);
        Object verifyCode = formShowParameter.getCustomParam("verifyCode");
        getModel().setValue(TEXTFIELD_CODE, verifyCode);
        initDefaultPic();
        // 根据登录配置,初始化界面
        String loginConfigNumber = (String) formShowParameter.getCustomParam("loginConfigNumber");
        // Without a config number the page keeps its default pictures and no privacy data is
        // cached.
        if (HRStringUtils.isEmpty(loginConfigNumber)) {
            return;
        }
        // Read now because the privacy sign-history lookup is made for this business user.
        String bizUserId = (String) formShowParameter.getCustomParam("bizUserId");
        // 根据编号查询对应登录配置
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hbss_loginconfig",
                "bannergroup,bannerpic,backgroundgroup,backgroundpic,client,"
                        + "privacystmt.id,privacystmt.name,privacystmt.form,privacystmt.locale,privacystmt.status,privacystmt.enable,"
                        + "usertype.id,"
                        + "redirectform.bizappid.id",
                new QFilter[] {new QFilter("number", "=", loginConfigNumber), new QFilter("enable", "=", '1')});

        // Only the first enabled configuration with that number is used; when none exists the page
        // keeps its defaults.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Custom pictures are stored as attachment names and are appended to the domain URL plus
        // attachment/downloadImage, joined with File.separator.
        DynamicObject loginConfigDynamicObject = dynamicObjects[0];

        // 根据图片集合,初始化广告banner
        String downloadImageUrl = UrlService.getDomainContextUrl() + File.separator + "attachment" + File.separator
                + "downloadImage" + File.separator;

        String bannerGroup = loginConfigDynamicObject.getString("bannergroup");
        // bannerpic
        String bannerPic;
        // When the group equals RADIO_CUSTOM the configured picture is used. Any other group is
        // parsed as an int and mapped to a preset by HrLoginConfigUtil, so group "2" gives
        // getBannerPic(2), while a non-numeric group throws NumberFormatException.
        if (bannerGroup.equals(RADIO_CUSTOM)) {
            bannerPic = downloadImageUrl + loginConfigDynamicObject.getString("bannerpic");
        } else {
            bannerPic = HrLoginConfigUtil.getBannerPic(Integer.parseInt(bannerGroup));
        }
        Image bannerImage = (Image)this.getControl("bannerpic");
        bannerImage.setUrl(bannerPic);

        String backgroundGroup = loginConfigDynamicObject.getString("backgroundgroup");
        // backgroundpic
        String backgroundPic;
        // Same choice as for the banner: the custom picture for RADIO_CUSTOM, otherwise a preset
        // looked up by the parsed group number.
        if (backgroundGroup.equals(RADIO_CUSTOM)) {
            backgroundPic = downloadImageUrl + loginConfigDynamicObject.getString("backgroundpic");
        } else {
            backgroundPic = HrLoginConfigUtil.getBackgroundPic(Integer.parseInt(backgroundGroup));
        }

        Container flexPanel = (Container)this.getView().getControl("flexpanelap_login");
        flexPanel.setBackgroundImg(backgroundPic);

        // 业务应用
        String bizAppId = loginConfigDynamicObject.getString("redirectform.bizappid.id");
        // checkUseridAndPhone reads this id to pick the cloud and app whose IHrBizLoginService
        // checks the user and phone.
        getPageCache().put("bizAppId", bizAppId);

        // Runs last, because it needs the loaded configuration and may disable the login button
        // that the steps above leave untouched.
        initPrivacyStatement(bizUserId, loginConfigDynamicObject);
    }

    /**
     * Finds the latest published statement for the configured statement's form in the request
     * language and caches its id and version. It fills the language list, then sets selectstatus
     * and the login button either from a value handed back in the custom parameters or from the
     * user's sign history.
     */
    private void initPrivacyStatement(String userId, DynamicObject loginConfigDynamicObject) {
        initLangComboEdit();
        // 用户类型id
        long userTypeId = loginConfigDynamicObject.getLong("usertype.id");
        // Cached as text because signPrivacy parses it back when signing.
        getPageCache().put("userTypeId", String.valueOf(userTypeId));
        long currPrivacyId = loginConfigDynamicObject.getLong("privacystmt.id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("privacystatement");
        // 查询出当前签署的version
        DynamicObject[] currResults =
            serviceHelper.query("id,form,locale,version", new QFilter[] {new QFilter("id", "=", currPrivacyId)},
                "version desc");
        // The configured statement; its version is compared with the newest one to detect a
        // version update.
        DynamicObject currPrivacyDynamicObject = currResults[0];
        String currVersion = currPrivacyDynamicObject.getString("version");
        // Maps the request language to an enabled-language id. A language missing from the enabled
        // list gives an empty string, which parseLong rejects with NumberFormatException.
        long localeId = Long.parseLong(getLocaleidByLangnumber(RequestContext.get().getLang().toString()));
        String businessFormId = currPrivacyDynamicObject.getString("form.id");
        // The form id is cached so that a later language change can look for the same statement in
        // the new locale.
        getPageCache().put("businessFormId", businessFormId);

        // Published rows (status "C") for the same form and locale, newest version first, so row 0
        // is the version the user must agree to.
        DynamicObject[] maxVersionResults = serviceHelper.query("id,version,content,name,form,locale,enable",
                new QFilter[] {new QFilter("form.id", "=", businessFormId), new QFilter("locale.id", "=", localeId),
                        new QFilter("status", "=", "C")},
                "version desc");
        if (maxVersionResults == null || maxVersionResults.length == 0) {
            // While this flag is set, beforeDoOperation cancels every operation and shows the
            // disabled message.
            getPageCache().put("privacyDisable", "true");
            getView().setEnable(false, new String[] {"btn_login"});
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("隐私服务已被禁用，请联系管理员处理", SIMPLE_CLASSNAME + "_12",
                HRMP_HBSS_FORMPLUGIN, new Object[0]));
            return;
        }
        DynamicObject maxVersionDynamicObject = maxVersionResults[0];
        String enable = maxVersionDynamicObject.getString("enable");
        // A newest version that exists but is not enabled locks the page the same way as a missing
        // one.
        if (!enable.equals(ENABLE_USED)) {
            getPageCache().put("privacyDisable", "true");
            getView().setEnable(false, new String[] {"btn_login"});
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("隐私服务已被禁用，请联系管理员处理", SIMPLE_CLASSNAME + "_12",
                HRMP_HBSS_FORMPLUGIN, new Object[0]));
            return;
        }
        String maxVersion = maxVersionDynamicObject.getString("version");
        getPageCache().put("maxVersion", maxVersion);
        // versionUpdate is forwarded to hbss_privacy so that form knows the configured version is
        // no longer the newest.
        if (!currVersion.equals(maxVersion)) {
            getPageCache().put("versionUpdate", "true");
        }
        // Called only after maxVersion is known, because the language list shows just the locales
        // published for that version.
        updateLangComboEdit(currPrivacyDynamicObject, maxVersion);
        // 默认取当前版本的第一条语言信息
        long maxPrivacyStatementId = maxVersionDynamicObject.getLong("id");
        getPageCache().put("maxPrivacyStatementId", String.valueOf(maxPrivacyStatementId));
        String privacyTitle = maxVersionDynamicObject.getString("name");
        // The title is wrapped in 《 》 as the clickable statement name.
        setLabelValue("privacytitle", "《" + privacyTitle + "》");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Reads "<id>_isUserAgree", for example "1001_isUserAgree", the same key this class sets
        // when it opens hbss_privacy. When present, that choice overrides the sign history and
        // skips the remote call.
        if (formShowParameter.getCustomParam(maxPrivacyStatementId + "_isUserAgree") != null) {
            boolean isUserAgree = (boolean)formShowParameter.getCustomParam(maxPrivacyStatementId + "_isUserAgree");
            getModel().setValue("selectstatus", isUserAgree);
            getView().setEnable(isUserAgree, new String[] {"btn_login"});
            return;
        }
        // 查询用户签署过的隐私声明版本
        Map<String, Object> signHistoryMap = new HashMap<>();
        // The history request names the user and user type and maps the form id to a set holding
        // only the newest statement's locale id; system is false.
        signHistoryMap.put("user", userId);
        signHistoryMap.put("userType", userTypeId);
        Map<String, Set<Long>> form2langidsMap = new HashMap<>();
        Set<Long> langidSet = new HashSet<>();
        langidSet.add(maxVersionDynamicObject.getLong("locale.id"));
        form2langidsMap.put(maxVersionDynamicObject.getString("form.id"), langidSet);
        signHistoryMap.put("group", form2langidsMap);
        signHistoryMap.put("system", false);
        // Remote call to IHRCSPrivacyService.getNewVersionPrivacy in hrmp/hrcs. Its map carries
        // responseCode and, on success, a data list of version and isAgree entries.
        Map<String, Object> newVersionPrivacyMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrcs", "IHRCSPrivacyService", "getNewVersionPrivacy", new Object[] {signHistoryMap});
        String responseCode = newVersionPrivacyMap.get("responseCode").toString();
        // Any code other than "200" is logged and leaves the box unchecked, so the user has to
        // tick it by hand.
        if (!responseCode.equals("200")) {
            LOGGER.info("getNewVersionPrivacyError,response:{}", newVersionPrivacyMap);
            getModel().setValue("selectstatus", false);
            getView().setEnable(false, new String[] {"btn_login"});
            return;
        }
        // 查询当前的签署状态
        // 默认未点击
        getModel().setValue("selectstatus", false);
        getView().setEnable(false, new String[] {"btn_login"});
        List<Map<String, Object>> dataMapList = (List<Map<String, Object>>)newVersionPrivacyMap.get("data");
        // No history entries means the user never agreed, so the box stays unchecked.
        if (CollectionUtils.isEmpty(dataMapList)) {
            getModel().setValue("selectstatus", false);
            getView().setEnable(false, new String[] {"btn_login"});
            return;
        }
        // An entry counts only if its version equals maxVersion and its isAgree is "1". With
        // entries for versions "2" and "3", both agreed, and maxVersion "3", the second matches.
        // An agreement to an older version alone leaves the box unchecked.
        boolean isSignedMaxVersion = false;
        // 如果data不为空,判断当前是否点击
        for (Map<String, Object> tempMap : dataMapList) {
            String signedVersion = tempMap.get("version").toString();
            if (!signedVersion.equals(maxVersion)) {
                continue;
            }
            if (!tempMap.containsKey("isAgree")) {
                continue;
            }
            String isAgree = tempMap.get("isAgree").toString();
            if (isAgree.equals(ENABLE_USED)) {
                isSignedMaxVersion = true;
                break;
            }
        }
        // 如果版本内的当前语言已签,直接设置状态为true
        if (isSignedMaxVersion) {
            getModel().setValue("selectstatus", true);
            getView().setEnable(true, new String[] {"btn_login"});
        }
        return;
    }

    /**
     * Shown first; beforeBindData replaces both pictures when a login configuration is found.
     */
    private void initDefaultPic() {
        String defaultBannerPic = HrLoginConfigUtil.getDefaultBannerPic();
        Image bannerImage = (Image)this.getControl("bannerpic");
        bannerImage.setUrl(defaultBannerPic);

        String defaultBackgroundPic = HrLoginConfigUtil.getDefaultBackgroundPic();
        Container flexPanel = (Container)this.getView().getControl("flexpanelap_login");
        flexPanel.setBackgroundImg(defaultBackgroundPic);
    }

    private void initLangComboEdit() {
        // 清空combo edit
        ComboEdit sysLangEdit = (ComboEdit)this.getControl("inte_syslang");
        // Clearing the list first means a page without a usable statement offers no language to
        // choose.
        sysLangEdit.setComboItems(null);
    }

    /**
     * Fills the language list with the locales in which the newest version is published and
     * enabled, keeping only locales the platform has enabled. Each item's value is the language
     * number and its caption is the language name, and the current language is selected
     * afterwards.
     */
    private void updateLangComboEdit(DynamicObject currPrivacyDynamicObject, String maxVersion) {
        // 根据版本和表单查询隐私声明语言
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("privacystatement");
        DynamicObject[] allPrivacyDynamicObjects = serviceHelper.query("id,version,content,name,form,locale,enable",
            new QFilter[] {new QFilter("form.id", "=", currPrivacyDynamicObject.getString("form.id")),
                    new QFilter("version", "=", maxVersion), new QFilter("enable", "=", "1"),
                    new QFilter("status", "=", "C")},
            "version desc");
        // 设置语言下拉选项
        ComboEdit sysLangEdit = (ComboEdit)this.getControl("inte_syslang");
        List<ComboItem> comboItemList = new ArrayList<ComboItem>(allPrivacyDynamicObjects.length);
        // 现有语言列表
        List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
        // Enabled languages are keyed by id; if two share an id, the merge keeps the first one.
        Map<String, EnabledLang> enabledLangMap = enabledLangList.stream()
            .collect(Collectors.toMap(it -> it.getId(), item -> item, (oldValue, newValue) -> {
                return oldValue;
            }));
        // Statements whose locale is not among the enabled languages add no item.
        for (DynamicObject tempObject : allPrivacyDynamicObjects) {
            EnabledLang enabledLang = enabledLangMap.get(tempObject.getString("locale.id"));
            if (enabledLang != null) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(enabledLang.getNumber());
                comboItem.setCaption(new LocaleString(enabledLang.getName()));
                comboItemList.add(comboItem);
            }
        }
        sysLangEdit.setComboItems(comboItemList);
        // 显示当前语言
        showCurrentLang();
    }

    /**
     * Linear scan matching the language number, such as the value of Lang.toString(). When several
     * entries share a number the last one wins, and the result is an empty string when none
     * matches; every entry is logged.
     */
    private String getLocaleidByLangnumber(String langCode) {
        // 现有语言列表
        List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
        LOGGER.info("Got enable lang list: {} and langCode: {}.", enabledLangList, langCode);
        String localeid = "";
        for (EnabledLang enabledLang : enabledLangList) {
            LOGGER.info("Enabled lang id: {} code: {} number: {} name: {}.", enabledLang.getId(),
                enabledLang.getLangCode(), enabledLang.getNumber(), enabledLang.getName());
            if (enabledLang.getNumber().equals(langCode)) {
                localeid = enabledLang.getId();
            }
        }
        return localeid;
    }

    /**
     * Puts the request language back into the combo, for example after a rejected selection or a
     * "No" answer. The value is set between beginInit and endInit and then pushed to the client
     * with updateView.
     */
    private void showCurrentLang() {
        this.getModel().beginInit();
        this.getModel().setValue("inte_syslang", RequestContext.get().getLang().name());
        this.getView().updateView("inte_syslang");
        this.getModel().endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field's key; fields not listed are ignored.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            // 切换当前语言
            case "inte_syslang":
                // An empty choice only shows a tip, and choosing the language already in use does
                // nothing.
                final String sysLang = (String)this.getModel().getValue("inte_syslang");
                LOGGER.info("Got current lang: {} and sysLang: {}.", RequestContext.get().getLang().name(), sysLang);
                if (HRStringUtils.isEmpty(sysLang)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一种语言", SIMPLE_CLASSNAME + "_10", HRMP_HBSS_FORMPLUGIN));
                    return;
                }
                if (HRStringUtils.equals(sysLang, RequestContext.get().getLang().name())) {
                    return;
                }
                // 切换前提示确认
                String businessFormId = getPageCache().get("businessFormId");
                String maxVersion = getPageCache().get("maxVersion");
                long localeId = Long.parseLong(getLocaleidByLangnumber(sysLang));
                // 如果所选语言内容在当前版本不存在,不允许切换
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("privacystatement");
                DynamicObject[] privacyDynamicObjects = serviceHelper.query("id",
                    new QFilter[] {new QFilter("form.id", "=", businessFormId), new QFilter("version", "=", maxVersion),
                            new QFilter("locale.id", "=", localeId), new QFilter("enable", "=", "1"),
                            new QFilter("status", "=", "C")},
                    "version desc");
                // A language without a published, enabled statement of the newest version is
                // refused, and the combo is reset to the current language.
                if (privacyDynamicObjects == null || privacyDynamicObjects.length == 0) {
                    setLabelValue(LABELAP_ERR, ResManager.loadKDString("隐私服务已被禁用，请联系管理员处理",
                        SIMPLE_CLASSNAME + "_12", HRMP_HBSS_FORMPLUGIN, new Object[0]));
                    showCurrentLang();
                    return;
                }
                // The answer arrives in confirmCallBack; the new language is applied only after
                // the user says Yes.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(FORM_HBSS_COMMONLOGIN, this);
                getView().showConfirm(ResManager.loadKDString("您已选择其他语言，切换后将会刷新页面，是否确认切换？",
                    SIMPLE_CLASSNAME + "_11", HRMP_HBSS_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                    callBackListener);
                break;
            case "selectstatus":
                // Ticking or unticking the agreement box directly enables or disables the login
                // button.
                boolean flag = (boolean)this.getModel().getValue("selectstatus");
                getView().setEnable(flag, new String[] {"btn_login"});
                break;
            case TEXTFIELD_CODE:
                // The code field is checked as the user types, before any confirm operation.
                realValidPhoneCode();
                break;
            default:
                // DO NOTHING
                break;
        }
    }

    /**
     * On Yes, the language still held in inte_syslang is applied and the page reloads; any other
     * answer restores the current language in the combo.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            String sysLang = (String)this.getModel().getValue("inte_syslang");
            switchLanguage(sysLang);
        } else {
            showCurrentLang();
        }
    }

    /**
     * Only updates the error label and cancels nothing. "12345" shows the error and "123456"
     * clears it; comparing the code with the sent one happens in validPhoneCode.
     */
    private void realValidPhoneCode() {

        String code = (String)this.getModel().getValue(TEXTFIELD_CODE);
        if (HRStringUtils.isEmpty(code)) {
            setLabelValue(LABELAP_ERR,
                ResManager.loadKDString("验证码不能为空", SIMPLE_CLASSNAME + "_2", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            return;
        }
        if (code.length() != VERIFYCODE_LENGTH) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码错误，请重新输入", SIMPLE_CLASSNAME + "_5",
                HRMP_HBSS_FORMPLUGIN, new Object[0]));
        } else {
            setLabelValue(LABELAP_ERR, "");
        }

    }

    /**
     * Returns true only when the chosen language differs from the request language and appears,
     * ignoring case, in the data center's language list. In that case the session and request
     * language are changed and the client reopens this form.
     */
    private boolean switchLanguage(String sysLang) {
        boolean needChange = false;

        if (!HRStringUtils.equals(sysLang, RequestContext.get().getLang().name())) {
            LOGGER.info("before switchLanguage:" + RequestContext.get().getLang().name());
            // A language missing from the data center list leaves needChange false, and nothing is
            // changed.
            for (Language langObj : getSysLanguageList()) {
                if (sysLang.equalsIgnoreCase(langObj.getNumber())) {
                    needChange = true;
                    break;
                }
            }

            if (needChange) {
                // 更新用户当前登录Form的语言缓存
                SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "language", sysLang);
                // 更新请求上下文缓存
                RequestContext.get().setLang(Lang.from(sysLang));
                LOGGER.info("after switchLanguage:" + RequestContext.get().getLang().name());
                // 刷新之前自定义参数集合显示
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                String accountId = RequestContext.get().getAccountId();
                String loginConfigNumber = (String)formShowParameter.getCustomParam("loginConfigNumber");
                String bizFormId = (String)formShowParameter.getCustomParam("bizFormId");
                String bizUserId = (String)formShowParameter.getCustomParam("bizUserId");
                String bizCustomParam = (String)formShowParameter.getCustomParam("bizCustomParam");
                // The same custom parameters are passed on, so the reloaded page finds the same
                // configuration and user. The result looks like
                // <domain>/mobile.html?userId=Guest&needReset=true&accountId=A&form=hbss_commonlogin&loginConfigNumber=N&bizFormId=F&bizUserId=U&language=L.
                String queryParam = "&loginConfigNumber=" + loginConfigNumber + "&bizFormId=" + bizFormId + "&bizUserId="
                    + bizUserId;
                if (HRStringUtils.isNotEmpty(bizCustomParam)) {
                    queryParam += "&bizCustomParam=" + bizCustomParam;
                }
                String url = getFormUrlByGuest(accountId, FORM_HBSS_COMMONLOGIN) + queryParam + "&language="
                    + RequestContext.get().getLang().toString();
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                Map<String, String> urlMap = new HashMap<>(2);
                urlMap.put("url", url);
                urlMap.put("openStyle", "0");
                // openStyle "0" is handed to the client's openUrl action together with the URL.
                proxy.addAction("openUrl", urlMap);
            }
            LOGGER.info("sysLang:" + sysLang + ", needChange:" + needChange);
            return needChange;
        }

        return needChange;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // Set by initPrivacyStatement when no usable statement exists; every operation is then
        // cancelled.
        String privacyEnable = getPageCache().get("privacyDisable");

        if (HRStringUtils.isNotEmpty(privacyEnable)) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("隐私服务已被禁用，请联系管理员处理",
                SIMPLE_CLASSNAME + "_12", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        // Runs before any check, dropping an expired cached code so that sendMessage and
        // validPhoneCode fall back to the verify-code log.
        updateCacheCodeAndTime();

        String formOp = ((FormOperate)e.getSource()).getOperateKey();
        switch (formOp) {
            // 获取验证码
            case DONOTHING_SENDMSG:
                // 合法性校验
                if (isValidPhone(e)) {
                    // The user and phone check runs only for a well-formed phone; each check
                    // writes the error label and cancels on failure.
                    checkUseridAndPhone(e);
                }
                break;
            case DONOTHING_CONFIRM:
                // Short-circuit order: phone format, then user and phone pairing, then the code,
                // and only a still-uncancelled confirm signs the statement. Signing therefore
                // happens before afterDoOperation starts the login.
                if (isValidPhone(e) && checkUseridAndPhone(e)) {
                    validPhoneCode(e);
                    if (!e.isCancel()) {
                        // 调用隐私接口进行签署
                        if (!signPrivacy(e)) {
                            // A failed signature blocks the confirm even though the code was
                            // correct.
                            setLabelValue(LABELAP_ERR, ResManager.loadKDString("隐私声明签署失败，请稍后重试",
                                SIMPLE_CLASSNAME + "_15", HRMP_HBSS_FORMPLUGIN, new Object[0]));
                            e.setCancel(true);
                        }
                    }
                } else {
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Languages of the current data center, resolved from the request's account id and tenant id.
     */
    private List<Language> getSysLanguageList() {
        // 获取当前数据中心的所有语言列表
        String tenantId = RequestContext.get().getTenantId();
        Account currentCenter =
            AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), tenantId);
        return LanguageService.getAllLanguage(currentCenter);
    }

    /**
     * 验证验证码是否合法
     */
    private void validPhoneCode(BeforeDoOperationEventArgs e) {
        // Checks in order: presence, length, that a code exists in the cache or the log, expiry,
        // then equality with the sent code. A cached entry takes priority over the log record.
        String code = (String)this.getModel().getValue(TEXTFIELD_CODE);
        if (HRStringUtils.isEmpty(code)) {
            setLabelValue(LABELAP_ERR,
                ResManager.loadKDString("验证码不能为空", SIMPLE_CLASSNAME + "_2", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        if (code.length() != VERIFYCODE_LENGTH) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码错误，请重新输入",
                SIMPLE_CLASSNAME + "_5", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        String codeAndTime = getCacheCodeAndTime();
        DynamicObject dynamicObject = getVerifyCodeMessage();
        // Neither a cached entry for this phone nor an unused, successfully sent log record means
        // no code was ever requested.
        if (HRStringUtils.isEmpty(codeAndTime) && dynamicObject == null) {
            setLabelValue(LABELAP_ERR,
                ResManager.loadKDString("请先获取验证码", SIMPLE_CLASSNAME + "_3", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        if (HRStringUtils.isNotEmpty(codeAndTime)) {
            // The cache value is "code_millis", so element 1 is the send time. A code sent 120 s
            // ago leaves 180 s and passes, while one sent 301 s ago gives -1 and is expired.
            long time = Long.parseLong(codeAndTime.split("_")[1]);
            // 有效时间判断
            if (!isLessThanMin(time)) {
                setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码已过期，请重新获取",
                    SIMPLE_CLASSNAME + "_4", HRMP_HBSS_FORMPLUGIN, new Object[0]));
                e.setCancel(true);
                return;
            }
        } else if (dynamicObject != null) {
            // The log's creation time is parsed with the pattern shown. A parse failure is logged
            // and skips the expiry check, but the code is still compared.
            String createtime = dynamicObject.getString("createtime");
            String format = "yyyy-MM-dd HH:mm:ss";
            Date createDate = null;
            try {
                createDate = HRDateTimeUtils.parseDate(createtime, format);
            } catch (ParseException ex) {
                LOGGER.error("datetime convert error", ex);
            }
            if (createDate != null) {
                long dateTime = createDate.getTime();
                // 有效时间判断
                if (!isLessThanMin(dateTime)) {
                    setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码已过期，请重新获取",
                        SIMPLE_CLASSNAME + "_4", HRMP_HBSS_FORMPLUGIN, new Object[0]));
                    if (e != null) {
                        e.setCancel(true);
                    }
                    return;
                }
            }
        }
        // Compares the typed code with the cached code, or with the log's code when nothing is
        // cached.
        String myCode = getVerifyCode(codeAndTime, dynamicObject);
        if (!HRStringUtils.equals(code, myCode)) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码错误，请重新输入",
                SIMPLE_CLASSNAME + "_5", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
    }

    /**
     * Returns the part before "_" of the cache value, else the log record's code, else an empty
     * string. An empty string can never match here because a six-character code was already
     * required.
     */
    private String getVerifyCode(String codeAndTime, DynamicObject dynamicObject) {
        if (HRStringUtils.isNotEmpty(codeAndTime)) {
            return codeAndTime.split("_")[0];
        } else {
            if (dynamicObject != null) {
                return dynamicObject.getString("verifyCode");
            }
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs the work that follows an operation beforeDoOperation allowed.
        String formOp = ((FormOperate)e.getSource()).getOperateKey();
        switch (formOp) {
            // 获取验证码
            case DONOTHING_SENDMSG:
                sendMessage();
                break;
            case DONOTHING_CONFIRM:
                // 更新验证码为已验证状态
                updateMessageStatus();
                // 登录HR用户
                hrUserLogin();
                break;
            case "donothing_privacyshow":
                // Opens hbss_privacy as a floating form with this form's custom parameters plus
                // the statement id, the checkbox state, the phone and the code. The values typed
                // so far can then be restored if that form reopens this one.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hbss_privacy");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // 参数自定义
                FormShowParameter oldFormShowParameter = getView().getFormShowParameter();
                formShowParameter.setCustomParams(oldFormShowParameter.getCustomParams());
                // 自定义参数:隐私id,是否选择同意
                long privacyId = Long.parseLong(getPageCache().get("maxPrivacyStatementId"));
                formShowParameter.setCustomParam("privacyId", privacyId);
                boolean selectFlag = (boolean)this.getModel().getValue("selectstatus");
                // Stored under "<id>_isUserAgree", the key that initPrivacyStatement checks before
                // asking the sign history.
                formShowParameter.setCustomParam(privacyId + "_isUserAgree", selectFlag);
                formShowParameter.setCustomParam("privacyId", privacyId);
                formShowParameter.setCustomParam("phone", this.getModel().getValue("textfield_phone"));
                formShowParameter.setCustomParam("verifyCode", this.getModel().getValue("textfield_code"));
                // 是否已更新过版本
                if (getPageCache().get("versionUpdate") != null) {
                    formShowParameter.setCustomParam("versionUpdate", "true");
                }
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and skips the check unless it is enabled. Results are cached per
     * "<userId>_<phone>", so the remote service is asked once per pair on this page, and a cached
     * "false" keeps failing without a new call.
     */
    private boolean checkUseridAndPhone(BeforeDoOperationEventArgs e) {
        boolean isCheckUserId = true;
        // Tenant property kd.hr.guest.commonlogin.checkuserid. When it is empty the check stays
        // on; otherwise Boolean.parseBoolean decides, so only "true" in any case keeps it on, and
        // "no" or "0" turn it off.
        String checkUserId =
            SystemPropertyUtils.getProptyByTenant("kd.hr.guest.commonlogin.checkuserid", RequestContext.get().getTenantId());
        if (HRStringUtils.isNotEmpty(checkUserId)) {
            isCheckUserId = Boolean.parseBoolean(checkUserId);
        }
        if (!isCheckUserId) {
            return true;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String userId = (String) formShowParameter.getCustomParam("bizUserId");
        String phone = (String) this.getModel().getValue(TEXTFIELD_PHONE);
        String isValid = getPageCache().get(userId + "_" + phone);
        if (HRStringUtils.isNotEmpty(isValid)) {
            boolean canSendMsg = Boolean.parseBoolean(isValid);
            if (!canSendMsg) {
                setLabelValue(LABELAP_ERR,
                    ResManager.loadKDString("身份验证不通过，请联系管理员处理", SIMPLE_CLASSNAME + "_8",
                        HRMP_HBSS_FORMPLUGIN, new Object[0]));
                e.setCancel(true);
            }
            return canSendMsg;
        }
        String bizAppId = getPageCache().get("bizAppId");
        DynamicObject bizAppObject = getBizAppObject(bizAppId);
        // The cloud number and app number are lowercased and used as the service location for
        // IHrBizLoginService.checkUserIdAndPhone.
        String cloudId = bizAppObject.getString("bizcloud.number").toLowerCase();
        String appId = bizAppObject.getString("number").toLowerCase();
        boolean flag = (boolean) DispatchServiceHelper.invokeBizService(cloudId, appId, "IHrBizLoginService",
                "checkUserIdAndPhone", new Object[] {userId, phone});
        getPageCache().put(userId + "_" + phone, String.valueOf(flag));
        if (!flag) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("身份验证不通过，请联系管理员处理",
                    SIMPLE_CLASSNAME + "_8", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
        }
        return  flag;
    }

    /**
     * Returns the first bos_devportal_bizapp row for the id; an empty result throws
     * ArrayIndexOutOfBoundsException.
     */
    private DynamicObject getBizAppObject(String bizAppId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject[] bizAppObjects =
                serviceHelper.query("number,bizcloud.id,bizcloud.number", new QFilter[] {new QFilter("id", "=", bizAppId)});
        return bizAppObjects[0];
    }

    /**
     * Signs the cached newest statement for the business user and user type, with system false and
     * the current time. Only responseCode "200" counts as success; "500" logs errMessage, and any
     * other code returns false without a log.
     */
    private boolean signPrivacy(BeforeDoOperationEventArgs e) {
        boolean isSignedSuccess = false;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String userId = (String)formShowParameter.getCustomParam("bizUserId");
        long userTypeId = Long.parseLong(getPageCache().get("userTypeId"));
        long privacyId = Long.parseLong(getPageCache().get("maxPrivacyStatementId"));
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("id", privacyId);
        signMap.put("system", false);
        signMap.put("user", userId);
        signMap.put("userType", userTypeId);
        signMap.put("modifyTime", new Date());

        List<Map<String, Object>> signMapList = Collections.singletonList(signMap);
        Map<String, Object> signResultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSPrivacyService", "signPrivacy", new Object[] {signMapList});
        if (signResultMap.get("responseCode").toString().equals("500")) {
            LOGGER.error("signPrivacyError,errMessage:{}", signResultMap.get("errMessage").toString());
        } else if (signResultMap.get("responseCode").toString().equals("200")) {
            isSignedSuccess = true;
        }
        return isSignedSuccess;
    }

    private boolean hrUserLogin() {
        String phone = (String)getModel().getValue("textfield_phone");
        String hidePhone = hidePhone(phone);
        String code = (String)getModel().getValue("textfield_code");
        // authInfo has the form "phone_maskedPhone_code_millis" and is stored under "auth_" plus a
        // random tag. Only that tag travels in the URL, so the login endpoint finds the phone and
        // code through the cache.
        String authInfo = phone + "_" + hidePhone + "_" + code + "_" + System.currentTimeMillis();
        // Six characters drawn with the shared SecureRandom, with letters and digits enabled and
        // no explicit character set.
        String randomTag = RandomStringUtils.random(6, 0, 0, true, true, null, SECURE_RANDOM);
        String accountId = RequestContext.get().getAccountId();
        HrUserCacheUtil.set(accountId, "auth_" + randomTag, authInfo);
        // 获取对应form信息
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = (String)formShowParameter.getCustomParam("bizFormId");
        String loginConfigNumber = (String)formShowParameter.getCustomParam("loginConfigNumber");
        String bizUserId = (String)formShowParameter.getCustomParam("bizUserId");
        // 前端页面通过登录接口登录HR用户
        String uri = "hr/auth/login.do?userId=Guest" + "&randomTag=" + randomTag + "&form=" + formId
            + "&loginConfigNumber=" + loginConfigNumber + "&bizUserId=" + bizUserId;
        String bizCustomParam = (String) formShowParameter.getCustomParam("bizCustomParam");
        if (HRStringUtils.isNotEmpty(bizCustomParam)) {
            uri += "&bizCustomParam=" + bizCustomParam;
        }
        // Returns true once the openUrl action is queued and false if getting the proxy or adding
        // the action throws, logging only the masked phone.
        try {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("openUrl", uri);
            return true;
        } catch (Exception exception) {
            LOGGER.error("hrUserLoginError,hidePhone={}", hidePhone, exception);
            return false;
        }
    }

    /**
     * Throttles resends: while a cached code or the latest sent, unused log record is younger than
     * 300 s, the user only sees the remaining seconds. Otherwise a new code is cached, logged,
     * sent and its log record updated.
     */
    private void sendMessage() {
        // 验证码缓存
        String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
        // 获取最近五分钟内是否有验证码
        String codeAndTime = getCacheCodeAndTime();
        if (HRStringUtils.isNotEmpty(codeAndTime)) {
            long dateTime = Long.parseLong(codeAndTime.split("_")[1]);
            if (isLessThanMin(dateTime)) {
                lessThanMinTip(dateTime);
                return;
            }
        } else {
            // Without a cache entry, for example after a page reload, the log record enforces the
            // same 300-second wait.
            DynamicObject dynamicObject = getVerifyCodeMessage();
            if (dynamicObject != null) {
                String createtime = dynamicObject.getString("createtime");
                String format = "yyyy-MM-dd HH:mm:ss";
                Date createDate = null;
                try {
                    createDate = HRDateTimeUtils.parseDate(createtime, format);
                } catch (ParseException e) {
                    LOGGER.error("datetime convert error", e);
                }
                if (createDate != null) {
                    long dateTime = createDate.getTime();
                    if (isLessThanMin(dateTime)) {
                        lessThanMinTip(dateTime);
                        return;
                    }
                }
            }

        }

        // 6位随机数
        String verifyCode = getVerifyCode();
        // 保存或更新验证码
        getPageCache().put(phone, verifyCode + "_" + System.currentTimeMillis());
        // 发送短信
        String message = getVerificationCodeMessage(verifyCode);
        // The log record is saved as failed and unused before sending, so its primary key can be
        // given to the message as bizDataId.
        DynamicObject verifyCodeItem = saveMessage(phone, verifyCode, message, SENDFLAG_FAIL, ENABLE_UNUSED);
        String sendFlag = invokeMsgService(phone, message, verifyCodeItem);
        // 更新消息列表状态
        updateMessageFlag((Long)verifyCodeItem.getPkValue(), sendFlag);
        if (SENDFLAG_FAIL.equals(sendFlag)) {
            // Removing the cache entry after a failed send lets the user request a new code at
            // once instead of waiting out 300 s.
            getPageCache().remove(phone);
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("验证码发送失败，请重新获取", SIMPLE_CLASSNAME + "_16",
                HRMP_HBSS_FORMPLUGIN, new Object[0]));
            return;
        }
        // 清空错误信息,提示验证码已发送
        String msg = String.format(ResManager.loadKDString("验证码已发送(5分钟内有效)", SIMPLE_CLASSNAME + "_1",
            HRMP_HBSS_FORMPLUGIN, new Object[0]));
        setLabelValue(LABELAP_ERR, msg);
    }

    private String getVerificationCodeMessage(String code) {
        // Fills the code into the localized SMS text through its %s placeholder.
        return String.format(
            ResManager.loadKDString("验证码：%s(5分钟内有效)，为保障信息安全，请勿告诉他人。", SIMPLE_CLASSNAME + "_13",
                HRMP_HBSS_FORMPLUGIN, new Object[0]),
            code);
    }

    /**
     * Builds the guest URL of a mobile form, for example
     * <domain>/mobile.html?userId=Guest&needReset=true&accountId=A&form=F; callers append more
     * parameters starting with "&".
     */
    private String getFormUrlByGuest(String accountId, String formId) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(domainContextUrl).append("/mobile.html?userId=Guest&needReset=true").append("&accountId=")
                .append(accountId).append("&form=").append(formId);
        return sb.toString();
    }

    /**
     * Saves a verify-code log record right away so its primary key is available. The phone is
     * stored masked, so every lookup has to mask the typed phone the same way before filtering.
     */
    private DynamicObject saveMessage(String phone, String verifyCode, String message, String sendFlag, String enable) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_HBSS_VERIFYCODELOG);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String bizUserId = (String)formShowParameter.getCustomParam("bizUserId");
        dynamicObject.set("businessid", bizUserId);
        // 手机号脱敏
        dynamicObject.set("phone", hidePhone(phone));
        dynamicObject.set("verifyCode", verifyCode);
        dynamicObject.set("message", message);
        dynamicObject.set("issend", sendFlag);
        dynamicObject.set("purpose", PURPOSE_TYPE_SMS);
        dynamicObject.set("enable", enable);
        dynamicObject.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        return dynamicObject;
    }

    private void updateMessageFlag(Long pkId, String sendFlag) {
        // Reloads the record by primary key and updates only its issend field.
        DynamicObject item = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_HBSS_VERIFYCODELOG);
        item.set("issend", sendFlag);
        SaveServiceHelper.update(item);
    }

    /**
     * 隐去手机号码中间四位
     */
    private String hidePhone(String phone) {
        // Expects "<prefix>-<number>", such as "+86-13800000000": the prefix is kept and the
        // second part is masked by HrPhoneUtil.hide. Text after a second dash is dropped, and a
        // value without a dash throws ArrayIndexOutOfBoundsException.
        return phone.split("-")[0] + "-" + HrPhoneUtil.hide(phone.split("-")[1]);
    }

    /**
     * Returns SENDFLAG_SUCCESS only if the message center call returns without an exception; any
     * exception is logged and gives SENDFLAG_FAIL.
     */
    private String invokeMsgService(String phone, String content, DynamicObject verifyCodeItem) {
        String sendFlag = SENDFLAG_FAIL;
        try {
            // The phone is passed on without its "+" characters, so "+86-138..." is sent as
            // "86-138...".
            phone = phone.replace("+", "");
            String hrUserLoginMessageTplNumber = "hr_user_login_verify_code";
            String notifyType = MessageChannels.SMS.getNumber();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("msg_template");
            // Uses the channel of the msg_template numbered hr_user_login_verify_code when that
            // template exists, and plain SMS otherwise.
            DynamicObject item = serviceHelper.queryOriginalOne("msgchannel",
                new QFilter("number", "=", hrUserLoginMessageTplNumber));
            if (null != item) {
                notifyType = item.getString("msgchannel");
            }
            MessageInfo message = new MessageInfo();
            message.setMessageTitle(ResManager.getLocaleString("外部用户登录验证",
                SIMPLE_CLASSNAME + "_14", HRMP_HBSS_FORMPLUGIN));
            message.setType("message");
            message.setContent(content);
            message.setSendTime(new Date(System.currentTimeMillis()));
            message.setNotifyType(notifyType);
            message.setTemplateNumber(hrUserLoginMessageTplNumber);
            message.setEntityNumber(ENTITY_HBSS_VERIFYCODELOG);
            // Links the message to its verify-code log record through the entity number and the
            // record's primary key.
            message.setBizDataId((Long)verifyCodeItem.getPkValue());
            message.addParam("phone", Collections.singletonList(phone));

            MessageCenterServiceHelper.sendMessage(message);
            sendFlag = SENDFLAG_SUCCESS;
        } catch (Exception ex) {
            LOGGER.error("invokeMsgServiceError:{}", ex.getMessage());
        }
        return sendFlag;

    }

    /**
     * Marks one unused log record matching the masked phone, the typed code and the business user
     * as used. Sorting by createtime ascending with a limit of 1 picks the oldest match.
     */
    private void updateMessageStatus() {
        String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
        // 手机号脱敏
        phone = hidePhone(phone);
        String code = (String)getModel().getValue(TEXTFIELD_CODE);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("phone", "=", phone));
        filters.add(new QFilter("verifycode", "=", code));
        filters.add(new QFilter("enable", "=", ENABLE_UNUSED));
        addBizUserFilter(filters);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_HBSS_VERIFYCODELOG, "enable",
            filters.toArray(new QFilter[0]),
            "createtime", 1);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            dynamicObjects[0].set("enable", ENABLE_USED);
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    private void clearInput() {
        getModel().setValue(TEXTFIELD_PHONE, "");
        getModel().setValue(TEXTFIELD_CODE, "");
        setLabelValue(LABELAP_ERR, "");
    }

    /**
     * 处理验证码有效期内再次点击
     */
    private void lessThanMinTip(long dateTime) {
        // Shows how long the current code stays valid: a code sent 100 s ago shows 200 seconds.
        int second = getBetweenSecond(dateTime);
        String msg = String.format(
            ResManager.loadKDString("验证码已发送(剩余%d秒失效)", SIMPLE_CLASSNAME + "_0", HRMP_HBSS_FORMPLUGIN, new Object[0]),
            second);
        setLabelValue(LABELAP_ERR, msg);
    }

    /**
     * Returns the newest record (createtime descending, limit 1) for the masked phone that is
     * unused and was sent successfully, or null when there is none.
     */
    private DynamicObject getVerifyCodeMessage() {
        String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
        // 手机号脱敏
        phone = hidePhone(phone);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("phone", "=", phone));
        filters.add(new QFilter("enable", "=", ENABLE_UNUSED));
        filters.add(new QFilter("issend", "=", SENDFLAG_SUCCESS));
        addBizUserFilter(filters);
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(ENTITY_HBSS_VERIFYCODELOG,
            "verifyCode,message,status,createtime", filters.toArray(new QFilter[0]),
            "createtime desc", 1);
        return dobjs.length > 0 ? dobjs[0] : null;
    }

    /**
     * When there is no bizUserId, no user filter is added, so records of any business user with
     * the same masked phone match.
     */
    private void addBizUserFilter(List<QFilter> filters) {
        String bizUserId = (String)getView().getFormShowParameter().getCustomParam("bizUserId");
        if (HRStringUtils.isNotEmpty(bizUserId)) {
            filters.add(new QFilter("businessid", "=", bizUserId));
        }
    }

    /**
     * Drops the cache entry for the typed phone once its remaining seconds reach 0 or below; fresh
     * entries are left untouched.
     */
    private void updateCacheCodeAndTime() {
        // 验证码缓存
        String codeAndTime = getCacheCodeAndTime();
        if (HRStringUtils.isNotEmpty(codeAndTime)) {
            long dateTime = Long.parseLong(codeAndTime.split("_")[1]);
            int second = getBetweenSecond(dateTime);
            if (second <= 0) {
                String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
                // 清除缓存
                getPageCache().remove(phone);
            }
        }
    }

    /**
     * True when the remaining seconds lie in 0..300. A code sent 10 s ago gives 290 and is true; a
     * negative value means it has expired.
     */
    private boolean isLessThanMin(long time) {
        long betweenSecond = getBetweenSecond(time);
        if (betweenSecond >= 0 && betweenSecond <= VERIFYCODE_VALID_SECONDS) {
            return true;
        }
        return false;
    }

    /**
     * 获取验证码剩余有效秒数
     */
    private int getBetweenSecond(long time) {
        // Remaining seconds are 300 minus the whole elapsed seconds, with integer division
        // truncating: 61.9 s elapsed counts as 61 and leaves 239.
        long currentTime = System.currentTimeMillis();
        int betweenSecond = (int)((currentTime - time) / 1000);
        int second = VERIFYCODE_VALID_SECONDS - betweenSecond;
        return second;
    }

    /**
     * 获取验证码+插入时间
     */
    private String getCacheCodeAndTime() {
        // Keyed by the raw phone text, not the masked form, and holding "code_millis"; changing
        // the phone field therefore reads a different entry.
        String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
        return getPageCache().get(phone);
    }

    /**
     * 判断手机号是否合法
     */
    private boolean isValidPhone(BeforeDoOperationEventArgs e) {
        // 判断是否为空
        String phone = (String)getModel().getValue(TEXTFIELD_PHONE);
        // An empty phone cancels the operation before the format service is called.
        if (HRStringUtils.isEmpty(phone)) {
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("手机号码不能为空",
                SIMPLE_CLASSNAME + "_6", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return false;
        }

        // The single number is verified by the i18n service, and every result must report success.
        // On failure the service messages are joined for the log only, while the user sees a fixed
        // format error.
        List<TelephoneVerifyResult> results = I18nServiceHelper.batchVerifyTelephoneNumber(Collections.singletonList(phone));
        boolean success = results.stream().allMatch(TelephoneVerifyResult::isVerifySuccess);
        if (!success) {
            String errorInfos = (String) results.stream().map(TelephoneVerifyResult::getVerifyResult).filter(Objects::nonNull)
                .map(it -> it.getOrDefault("message", "")).reduce((acc, item) -> acc + "" + item).orElse("");
            LOGGER.info("Verify phone failed: {}.", errorInfos);
            setLabelValue(LABELAP_ERR, ResManager.loadKDString("手机号码格式错误",
                    SIMPLE_CLASSNAME + "_7", HRMP_HBSS_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return false;
        }
        return true;
    }

    private void setLabelValue(String key, String value) {
        // The control under the key is assumed to be a Label.
        Label label = (Label)this.getView().getControl(key);
        label.setText(value);
    }

    private String getVerifyCode() {
        // Six characters taken only from the digits 0-9 using the shared SecureRandom; the result
        // is a string, so leading zeros are kept, as in "004512".
        return RandomStringUtils.random(VERIFYCODE_LENGTH, 0, 0, false, false, "0123456789".toCharArray(), SECURE_RANDOM);
    }

}
