/*
 * Tests for the mobile guest login form `hbss_commonlogin`. `setUp` creates two enabled languages,
 * a guest entry form, and version-1 published privacy statements for both languages. It also
 * creates login config LC01, which points at the Chinese statement, a guest user type and a
 * redirect form, plus one user with a phone. Every test opens the form through `open` with the
 * config number, the user id and the form id. It then sets fields, clicks buttons and reads
 * labels, the page cache and the stored verify-code logs, SMS messages and privacy signs.
 */
package kd.hr.hbss.formplugin.web.login.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.web.util.HrUserCacheUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;

public class CommonLoginPluginTest {
    /**
     * Phone in the prefixed form the form expects. The stored user phone has no prefix, and the
     * SMS receiver shows it without the plus sign.
     */
    private static final String PHONE = "+86-13812345678";
    private static final String URL = "http://localhost:8080/ierp";
    /**
     * Tenant property that switches the user check on sending a code. `setUp` sets it to null, and
     * one test sets it to "false".
     */
    private static final String CHECK_USER_ID = "kd.hr.guest.commonlogin.checkuserid";
    private DynamicObject zh;
    private DynamicObject en;
    private DynamicObject form;
    private DynamicObject statement;

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext context = RequestContext.create();
        context.setAccountId("acct01");
        context.setGlobalSessionId("session01");
        context.setTenantId("tenant01");
        SystemPropertyUtils.setProptyByTenant(CHECK_USER_ID, "tenant01", null);
        zh = DataStore.insert("inte_enabledlang", "number", "zh_CN", "name", "简体中文");
        en = DataStore.insert("inte_enabledlang", "number", "en_US", "name", "English");
        form = DataStore.insert("bos_formmeta", "number", "hbss_guestentry");
        // The zh_CN version-1 row is kept, because the login config links to it and one test
        // disables it.
        statement = statement(zh, "1");
        statement(en, "1");
        DynamicObject app = DataStore.insert("bos_devportal_bizapp", "number", "HBSS", "bizcloud", DataStore.insert("bos_devportal_bizcloud", "number", "HR"));
        // With banner group 99 the form uses the config's own picture file. Background group 3
        // maps to the image `background_3.png`.
        DataStore.insert("hbss_loginconfig", "number", "LC01", "enable", "1", "bannergroup", "99", "bannerpic", "b.png", "backgroundgroup", "3",
                "privacystmt", statement, "usertype", DataStore.insert("hbss_usertype", "number", "guest"),
                "redirectform", DataStore.insert("bos_formmeta", "number", "redirect", "bizappid", app));
        // Its stored phone matches PHONE minus the "+86-" prefix. As the only `bos_user` row, it
        // is also what `userId` returns.
        DataStore.insert("bos_user", "number", "u1", "phone", "13812345678");
    }

    @Test
    public void openShowsPicturesAndThePrivacyStatementOfTheLoginConfig() {
        // Without a login config number the default banner is used, and the `phone` parameter is
        // copied into the phone field.
        FormShowParameter plain = new FormShowParameter();
        plain.setFormId("hbss_commonlogin");
        plain.setCustomParam("phone", PHONE);
        FormView bare = FormView.open(plain);
        assertEquals(URL + "/images/pc/other/hr/login/banner_default.png", ((Image) bare.getControl("bannerpic")).getUrl());
        assertEquals(PHONE, bare.getModel().getValue("textfield_phone"));
        FormView view = open();
        assertEquals(URL + "/attachment/downloadImage/b.png", ((Image) view.getControl("bannerpic")).getUrl());
        assertEquals(URL + "/images/pc/other/hr/login/background_3.png", ((Container) view.getControl("flexpanelap_login")).getBackgroundImg());
        // The title wraps the statement name in 《》, and the language combo lists both languages in
        // insertion order with zh_CN chosen.
        assertEquals("《Privacy zh_CN》", label(view, "privacytitle"));
        assertEquals("[zh_CN=简体中文, en_US=English]", ((ComboEdit) view.getControl("inte_syslang")).getComboItems().toString());
        assertEquals("zh_CN", view.getModel().getValue("inte_syslang"));
        assertFalse(view.isEnabled("btn_login"));
        // A sign for this user, user type, form, locale and version 1 with isagree 1 counts as
        // prior consent, so the next open enables login.
        DataStore.insert("hrcs_privacysign", "user", userId(), "usertype", view.getPageCache().get("userTypeId"), "form", form.getPkValue(),
                "locale", zh.getPkValue(), "version", "1", "isagree", "1");
        assertTrue(open().isEnabled("btn_login"));
        // Publishing version 2 makes the old sign outdated. Login is disabled again and
        // `versionUpdate` is set in the page cache.
        statement(zh, "2");
        FormView newer = open();
        assertFalse(newer.isEnabled("btn_login"));
        assertEquals("true", newer.getPageCache().get("versionUpdate"));
    }

    @Test
    public void withoutAnEnabledPublishedStatementLoginAndEveryOperationAreRefused() {
        // A disabled statement blocks the form. After the phone is filled in, clicking send or
        // privacy stores no message and shows no form, and the same error stays in the label.
        statement.set("enable", "0");
        DataStore.save("privacystatement", statement);
        FormView view = open();
        assertFalse(view.isEnabled("btn_login"));
        assertEquals("隐私服务已被禁用，请联系管理员处理", label(view, "labelap_err"));
        view.getModel().setValue("textfield_phone", PHONE);
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        view.clickItem("btn_privacy", "donothing_privacyshow");
        assertEquals(0, DataStore.query("msg_message", null, null, 0).length);
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("隐私服务已被禁用，请联系管理员处理", label(view, "labelap_err"));
    }

    @Test
    public void switchingLanguageAsksThenChangesTheSessionAndReopensTheForm() {
        FormView view = open();
        view.getModel().setValue("inte_syslang", "en_US");
        assertEquals("您已选择其他语言，切换后将会刷新页面，是否确认切换？", view.getConfirmMessage());
        // Answering No restores zh_CN. Only after Yes do the request language and the session's
        // language value change.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("zh_CN", view.getModel().getValue("inte_syslang"));
        view.getModel().setValue("inte_syslang", "en_US");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("en_US", RequestContext.get().getLang().name());
        assertEquals("en_US", SessionManager.getSessionValue("session01", "language"));
        Map<?, ?> action = (Map<?, ?>) view.getActions().get(0).getValue();
        // The reopen URL carries the guest user, a reset flag, the account, form, config, business
        // form, business user and new language, in that order.
        assertEquals(URL + "/mobile.html?userId=Guest&needReset=true&accountId=acct01&form=hbss_commonlogin&loginConfigNumber=LC01"
                + "&bizFormId=hbss_guestentry&bizUserId=" + userId() + "&language=en_US", action.get("url"));
    }

    @Test
    public void aLanguageTheStatementLacksIsRefused() {
        // Deleting the English statement leaves en_US without a statement. Picking it then gives
        // no confirmation, shows the error and keeps zh_CN.
        DataStore.delete("privacystatement", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("locale", "=", en)});
        FormView view = open();
        view.getModel().setValue("inte_syslang", "en_US");
        assertNull(view.getConfirmMessage());
        assertEquals("隐私服务已被禁用，请联系管理员处理", label(view, "labelap_err"));
        assertEquals("zh_CN", view.getModel().getValue("inte_syslang"));
    }

    @Test
    public void getCodeSavesAMaskedLogSendsAnSmsAndAllowsOneCodePerFiveMinutes() {
        FormView view = open();
        view.getModel().setValue("textfield_phone", PHONE);
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        assertEquals("验证码已发送(5分钟内有效)", label(view, "labelap_err"));
        DynamicObject log = DataStore.query("hbss_verifycodelog", null, null, 0)[0];
        // The log masks the middle four digits of the number, for example +86-138****5678. It is
        // written with enable 0, issend 1 and the business user id.
        assertEquals("+86-138****5678|0|1|" + userId(), log.getString("phone") + "|" + log.getString("enable") + "|"
                + log.getString("issend") + "|" + log.getString("businessid"));
        assertTrue(log.getString("verifycode").matches("\\d{6}"));
        DynamicObject sms = DataStore.query("msg_message", null, null, 0)[0];
        assertTrue(sms.getString("content").contains(log.getString("verifycode")));
        assertEquals("[86-13812345678]|sms", sms.getString("receiver") + "|" + sms.getString("notifytype"));
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        // A second send within five minutes only reports the time left. The pattern accepts 290 to
        // 300 seconds, which allows for the time between the two sends.
        assertTrue(label(view, "labelap_err"), label(view, "labelap_err").matches("验证码已发送\\(剩余(29\\d|300)秒失效\\)"));
        // A separate view with the same phone sees the same pending code, so only one message
        // exists in total.
        FormView other = open();
        other.getModel().setValue("textfield_phone", PHONE);
        other.clickItem("btn_sendmsg", "donothing_sendmsg");
        assertTrue(label(other, "labelap_err").startsWith("验证码已发送(剩余"));
        assertEquals(1, DataStore.query("msg_message", null, null, 0).length);
    }

    @Test
    public void phoneAndIdentityAreCheckedBeforeACodeIsSent() {
        FormView view = open();
        // The cases run in order. A null phone is empty. "13812345678" lacks the prefix, and
        // "+86-12345" is too short, so both are format errors. "+86-13912345678" is well formed
        // but matches no user, so the identity check fails.
        String[][] cases = {{null, "手机号码不能为空"}, {"13812345678", "手机号码格式错误"}, {"+86-12345", "手机号码格式错误"},
                {"+86-13912345678", "身份验证不通过，请联系管理员处理"}};
        for (String[] phoneAndMessage : cases) {
            view.getModel().setValue("textfield_phone", phoneAndMessage[0]);
            view.clickItem("btn_sendmsg", "donothing_sendmsg");
            assertEquals(phoneAndMessage[1], label(view, "labelap_err"));
        }
        // The failed check is cached as "false" under the user id joined with the phone. A later
        // login click is refused with the same message, and no code log is written.
        assertEquals("false", view.getPageCache().get(userId() + "_+86-13912345678"));
        view.clickItem("btn_login", "donothing_confirm");
        assertEquals("身份验证不通过，请联系管理员处理", label(view, "labelap_err"));
        assertEquals(0, DataStore.query("hbss_verifycodelog", null, null, 0).length);
        // Setting the property to "false" skips the user check, so the same unknown phone now gets
        // a code.
        SystemPropertyUtils.setProptyByTenant(CHECK_USER_ID, "tenant01", "false");
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        assertEquals("验证码已发送(5分钟内有效)", label(view, "labelap_err"));
    }

    @Test
    public void loginChecksTheCodeSignsThePrivacyStatementAndOpensTheGuestLogin() {
        FormView view = open();
        view.getModel().setValue("textfield_phone", PHONE);
        view.getModel().setValue("selectstatus", true);
        assertTrue(view.isEnabled("btn_login"));
        // Empty input, a code shorter than six digits, and a six-digit code before any code was
        // sent each give their own message.
        String[][] codes = {{"", "验证码不能为空"}, {"123", "验证码错误，请重新输入"}, {"123456", "请先获取验证码"}};
        for (String[] codeAndMessage : codes) {
            view.getModel().setValue("textfield_code", codeAndMessage[0]);
            view.clickItem("btn_login", "donothing_confirm");
            assertEquals(codeAndMessage[1], label(view, "labelap_err"));
        }
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        DynamicObject log = DataStore.query("hbss_verifycodelog", null, null, 0)[0];
        String code = log.getString("verifycode");
        // Picks a six-digit value that is sure to differ from the real code. It uses 111111 only
        // in the rare case the code is 000000.
        view.getModel().setValue("textfield_code", code.equals("000000") ? "111111" : "000000");
        view.clickItem("btn_login", "donothing_confirm");
        assertEquals("验证码错误，请重新输入", label(view, "labelap_err"));
        assertTrue(view.getActions().isEmpty());
        view.getModel().setValue("textfield_code", code);
        // Editing the code field clears the previous error text.
        assertEquals("", label(view, "labelap_err"));
        view.clickItem("btn_login", "donothing_confirm");
        String uri = (String) view.getActions().get(0).getValue();
        // A successful login produces a relative URI with the guest user, a six-character random
        // tag, the entry form, the config and the business user.
        assertTrue(uri, uri.matches("hr/auth/login.do\\?userId=Guest&randomTag=\\w{6}&form=hbss_guestentry&loginConfigNumber=LC01&bizUserId=" + userId()));
        // The tag after `randomTag=` is the cache key suffix. The cached value starts with the
        // phone, the masked phone and the code, joined by underscores.
        assertTrue(HrUserCacheUtil.get("acct01", "auth_" + uri.split("randomTag=")[1].substring(0, 6)).startsWith(PHONE + "_+86-138****5678_" + code));
        // Login marks the code log as used (enable 1) and records a version-1 privacy sign, so a
        // fresh open already has login enabled.
        assertEquals("1", DataStore.query("hbss_verifycodelog", null, null, 0)[0].getString("enable"));
        assertEquals("1", DataStore.query("hrcs_privacysign", null, null, 0)[0].getString("version"));
        assertTrue(open().isEnabled("btn_login"));
    }

    @Test
    public void anExpiredCodeIsRefused() {
        FormView view = open();
        view.getModel().setValue("textfield_phone", PHONE);
        view.clickItem("btn_sendmsg", "donothing_sendmsg");
        DynamicObject log = DataStore.query("hbss_verifycodelog", null, null, 0)[0];
        // Moving the creation time six minutes back puts the code past its five-minute life. A new
        // view then refuses it without producing any action.
        log.set("createtime", new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        DataStore.save("hbss_verifycodelog", log);
        FormView later = open();
        later.getModel().setValue("textfield_phone", PHONE);
        later.getModel().setValue("textfield_code", log.getString("verifycode"));
        later.clickItem("btn_login", "donothing_confirm");
        assertEquals("验证码已过期，请重新获取", label(later, "labelap_err"));
        assertTrue(later.getActions().isEmpty());
    }

    @Test
    public void privacyShowOpensTheStatementFloatingAndTheTickEnablesLogin() {
        FormView view = open();
        view.getModel().setValue("textfield_phone", PHONE);
        // With the phone filled in, the agreement tick alone decides whether login is enabled.
        view.getModel().setValue("selectstatus", true);
        assertTrue(view.isEnabled("btn_login"));
        view.getModel().setValue("selectstatus", false);
        assertFalse(view.isEnabled("btn_login"));
        view.clickItem("btn_privacy", "donothing_privacyshow");
        FormShowParameter shown = view.getShownForms().get(0);
        // The statement opens floating with its id and the phone. Its agree flag, under the key
        // "<statement id>_isUserAgree", is still false.
        assertEquals("hbss_privacy|" + ShowType.Floating + "|" + statement.getPkValue() + "|false|" + PHONE, shown.getFormId() + "|"
                + shown.getOpenStyle().getShowType() + "|" + shown.getCustomParam("privacyId") + "|"
                + shown.getCustomParam(statement.getPkValue() + "_isUserAgree") + "|" + shown.getCustomParam("phone"));
        assertEquals("LC01", shown.getCustomParam("loginConfigNumber"));
    }

    private DynamicObject statement(DynamicObject locale, String version) {
        // Inserts a published (status C), enabled statement for the guest entry form. The name
        // "Privacy <locale number>" is what the title shows, for example 《Privacy zh_CN》.
        return DataStore.insert("privacystatement", "name", "Privacy " + locale.getString("number"), "form", form, "locale", locale,
                "version", version, "status", "C", "enable", "1");
    }

    private String userId() {
        return DataStore.query("bos_user", null, null, 1)[0].getString("id");
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_commonlogin");
        parameter.setCustomParam("loginConfigNumber", "LC01");
        parameter.setCustomParam("bizUserId", userId());
        parameter.setCustomParam("bizFormId", "hbss_guestentry");
        return FormView.open(parameter);
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }
}
