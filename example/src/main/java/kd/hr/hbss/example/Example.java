/*
 * The Example class runs four demos in a fixed order on one request context: the law entity
 * helper, the capacity dimension and item lists, the import validator and the mobile login. The
 * store is never cleared between them, so rows pile up. For example, the validator's groups G1 and
 * G2 are added next to the dimensions left over by the list demo. Each demo inserts its own data,
 * drives a helper or form, and prints results through the small helpers at the end.
 */
package kd.hr.hbss.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.basedata.LawEntityChangeDto;
import kd.hr.hbp.common.model.basedata.LawEntityDto;
import kd.hr.hbss.bussiness.servicehelper.LawEntityServiceHelper;
import kd.hr.hbss.formplugin.web.capacity.CapacityItemImportValidator;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;

/**
 * Does the platform's part: puts a little platform data in the stand-in store, calls the law entity
 * helper, opens the capacity lists and the mobile login form as a user would, runs the import
 * validator, and prints what came back.
 */
public class Example {
    public static void main(String[] args) {
        // User 10 is the one later named in the permission and data rule rows. The account, tenant
        // and session ids are read by the login form.
        RequestContext context = RequestContext.create();
        context.setCurrUserId(10L);
        context.setAccountId("acct01");
        context.setTenantId("tenant01");
        context.setGlobalSessionId("session01");
        lawEntity();
        capacityLists();
        importValidator();
        mobileLogin();
    }

    private static void lawEntity() {
        System.out.println("== LawEntityServiceHelper");
        // The organisation carries the firm details that `createLawEntity` copies. The `app_param`
        // row flags it as an associated org for `queryAssocOrg`.
        DynamicObject org = DataStore.insert("bos_org", "number", "HR01", "name", "HR root org", "uniformsocialcreditcode", "91310000MA1K00001X",
                "ffirmname", "Example Co., Ltd.", "frepresentative", "Zhang San", "faddress", "Shanghai", "phone", "021-12345678");
        DataStore.insert("app_param", "appid", "XYRL3+A8Z+Z", "org", org.getPkValue(), "name", "assocorg", "value", true);
        System.out.println("queryAssocOrg: " + LawEntityServiceHelper.queryAssocOrg());
        LawEntityDto dto = new LawEntityDto();
        dto.setNumber("LE001");
        dto.setName("Example law entity");
        dto.setEntityType("1");
        dto.setPropCtl("1,2");
        dto.setAdminOrg((Long) org.getPkValue());
        // Asks for a sign company to be created alongside the law entity, and the `show` on
        // `hbss_signcompany` prints it.
        dto.setSyncAddSignCompany(true);
        LawEntityServiceHelper.createLawEntity(dto);
        // Only one law entity exists at this point, so the first row is LE001.
        DynamicObject law = DataStore.query("hbss_lawentity", null, null, 1)[0];
        show("created", "hbss_lawentity", "number,name,entitytype,firmname,status,enable");
        show("created", "hbss_signcompany", "number,name,unifiedcode,lawentity.id,status");
        LawEntityChangeDto change = new LawEntityChangeDto();
        change.setLawEntityId((Long) law.getPkValue());
        change.setName("Renamed law entity");
        change.setEntityType("1");
        change.setPropCtl("1,2");
        change.setChangeDesc("rename");
        change.setSyncAddSignCompany(true);
        LawEntityServiceHelper.changeLawEntity(change);
        show("changed", "hbss_lawentity", "name,type,oprsts,status");
        show("sign company changed", "hbss_signcompany", "name,changetype,changereason");
        // The same change object is reused, so the new name, type and description are sent again
        // along with the cancellation flag.
        change.setCancellation(true);
        LawEntityServiceHelper.changeLawEntity(change);
        show("cancelled", "hbss_lawentity", "name,type,oprsts");
        show("sign company cancelled", "hbss_signcompany", "changetype,ischangecon,changereason");
        // LE002 has entity type 3 and no admin org or sign company option. It serves only as the
        // second target for the tax unit link.
        LawEntityDto other = new LawEntityDto();
        other.setNumber("LE002");
        other.setName("External service organisation");
        other.setEntityType("3");
        LawEntityServiceHelper.createLawEntity(other);
        // Queried by number, because two law entity rows now exist.
        DynamicObject otherLaw = DataStore.query("hbss_lawentity", new QFilter[]{new QFilter("number", "=", "LE002")}, null, 1)[0];
        DynamicObject taxUnit = DataStore.insert("hbss_taxunit", "number", "TAX01", "lawentity", law);
        // Each tax unit operation (audit, save, delete) is passed to the helper with the affected
        // rows, and the law entity's `taxunit` field is printed after each one.
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "audit", new DynamicObject[]{taxUnit});
        show("audit", "hbss_lawentity", "number,taxunit");
        taxUnit.set("lawentity", otherLaw);
        // The helper runs on the tax unit after its link was moved to LE002 but before that change
        // is saved.
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "save", new DynamicObject[]{taxUnit});
        DataStore.save("hbss_taxunit", taxUnit);
        show("save moving the link", "hbss_lawentity", "number,taxunit");
        show("save moving the link", "hbss_lawentityuse", "number,opitemid,rellawentityid");
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "delete", new DynamicObject[]{taxUnit});
        show("delete", "hbss_lawentity", "number,taxunit");
    }

    private static void capacityLists() {
        System.out.println("== CapacityDimListPlugin");
        // The tree has two roots: General (type 1), holding Communication and Leadership with Team
        // under it, and Professional (type 2).
        DynamicObject general = dim("D01", "General", null, "1");
        DynamicObject lead = dim("D0102", "Leadership", general, "1");
        dim("D0101", "Communication", general, "1");
        DynamicObject team = dim("D010201", "Team building", lead, "1");
        dim("D02", "Professional", null, "2");
        DataStore.insert("hbss_capacityitem", "number", "I01", "name", "Listening", "group", general, "datastatus", "1", "iscurrentversion", "1");
        DataStore.insert("hbss_capacityitem", "number", "I02", "name", "Coaching", "group", team, "datastatus", "1", "iscurrentversion", "1");
        // A second, non-current version of I02 lets the history F7 show something the plain list
        // hides.
        DataStore.insert("hbss_capacityitem", "number", "I02", "name", "Coaching (old)", "group", team, "datastatus", "-1", "iscurrentversion", "0");
        // The `focusDimNodeId` parameter starts the tree focused on General.
        ListView dims = (ListView) open("hbss_capacitygroup_list", "focusDimNodeId", general.getString("id"));
        System.out.println("tree: " + dims.getTreeModel().getRoot() + ", focus " + name(dims.getTreeModel().getCurrentNodeId()));
        System.out.println("expand General: " + dims.expandNode(general.getString("id")) + ", btnnew visible " + dims.isVisible("btnnew"));
        System.out.println("rows: " + rows(dims));
        dims.getModel().setValue("iscontainlower", true);
        System.out.println("rows with lower levels: " + rows(dims));
        dims.clickItem("tblnew", null);
        System.out.println("tblnew without permission: " + dims.getNotifications());
        // With this permission row for user 10, the second `tblnew` click opens a form instead of
        // only notifying.
        DataStore.insert("perm_permission", "user", 10L, "app", "tdcs", "entity", "hbss_capacitygroup", "permitem", "47156aff000000ac");
        dims.clickItem("tblnew", null);
        System.out.println("tblnew shows " + dims.getShownForms().get(0).getFormId() + " " + dims.getShownForms().get(0).getCustomParams());
        // Inserting the new dimension and then closing the shown form with its id under
        // `handleDimNodeId` stands for saving in the add form. The tree is rebuilt and the new
        // focus printed.
        DynamicObject added = dim("D0103", "Innovation", general, "1");
        dims.closeShownForm(new HashMap<>(Map.of("handleDimNodeId", added.getPkValue())));
        System.out.println("closed: tree " + dims.getTreeModel().getRoot() + ", focus " + name(dims.getTreeModel().getCurrentNodeId()));
        // The number hyperlink opens the clicked row. Its show parameter is cast to read the
        // primary key.
        dims.clickHyperLink("number", lead.getPkValue());
        System.out.println("number link shows pk " + ((kd.bos.base.BaseShowParameter) dims.getShownForms().get(1)).getPkId());
        dims.selectRows(lead.getPkValue());
        dims.clickItem("tbldisable", "disable");
        System.out.println("confirm: " + dims.getConfirmMessage());
        dims.answerConfirm(MessageBoxResult.Yes);
        System.out.println("disabled: " + enables() + " " + dims.getNotifications());
        dims.focusNode(general.getString("id"));
        dims.selectRows(lead.getPkValue(), team.getPkValue());
        dims.clickItem("tblenable", "enable");
        // Prints the option variables the enable operation was given: the selected row ids and
        // whether every row on the page was selected.
        System.out.println("enable option: " + dims.getLastOperate().getOption().getVariableValue("selectAllCurrPageRowIds")
                + ", all rows of page " + dims.getLastOperate().getOption().getVariableValue("isSelectAllCurrPageRow") + "; " + enables());

        System.out.println("== CapacityItemListPlugin");
        ListView items = (ListView) open("hbss_capacityitem_list", null, null);
        items.focusNode(lead.getString("id"));
        System.out.println("items of Leadership: " + rows(items));
        items.getModel().setValue("iscontainlower", true);
        System.out.println("items of Leadership with lower levels: " + rows(items));
        items.focusNode(general.getString("id"));
        // General is enabled with status C, so `new` caches its id. `name` turns that id back into
        // "General".
        items.invokeOperation("new");
        System.out.println("new remembers dimension " + name(items.getPageCache().get("selectDimNodeId")));
        // The data rule needs an app row numbered tdcs, which this demo inserts here.
        DynamicObject tdcs = DataStore.insert("bos_devportal_bizapp", "number", "tdcs");
        DataStore.insert("hrcs_datarule", "user", 10L, "app", tdcs.getString("id"), "entity", "hbss_capacityitem", "permitem", "47150e89000000ac",
                "property", "number", "cp", "=", "value", "I02");
        ListView history = (ListView) open("hbss_capacityitem_f7", "showHisItemKey", "showHisItemValue");
        history.getModel().setValue("iscontainlower", true);
        history.focusNode(general.getString("id"));
        System.out.println("history values in F7: " + rows(history) + ", filters " + history.getFilters());
        ListView versions = (ListView) open("hbss_capacityitem_list", "option", "showhisversion");
        System.out.println("history-version columns: " + versions.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList()));

        dims.focusNode(general.getString("id"));
        dims.selectRows(general.getPkValue());
        // General still has items linked, so the delete is refused, and the last notification is
        // printed.
        dims.clickItem("tbldel", "delete");
        System.out.println("with linked items: " + dims.getNotifications().get(dims.getNotifications().size() - 1));
        // The second delete attempt follows the removal of the items, so its result can be set
        // against the refused first one.
        DataStore.delete("hbss_capacityitem", new QFilter[0]);
        dims.clickItem("tbldel", "delete");
        System.out.println("confirm: " + dims.getConfirmMessage());
        dims.answerConfirm(MessageBoxResult.Yes);
        // The remaining dimensions are printed ordered by number, together with the focus id left
        // after the delete.
        System.out.println("deleted: left " + Arrays.stream(DataStore.query("hbss_capacitygroup", null, "number", 0))
                .map(d -> d.getString("name")).collect(Collectors.toList()) + ", focus " + dims.getTreeModel().getCurrentNodeId());
    }

    private static void importValidator() {
        System.out.println("== CapacityItemImportValidator");
        // One group of type 1 and one of type 2. The rows below pair the two type texts with each
        // group to cover matching and mismatched cases.
        DynamicObject rankGroup = dim("G1", "Rank group", null, "1");
        DynamicObject textGroup = dim("G2", "Behaviour group", null, "2");
        DynamicObject scheme = DataStore.insert("hbss_capacityrankscheme", "number", "RS01");
        for (String[] rank : new String[][]{{"1", "Junior"}, {"2", "Middle"}, {"3", "Senior"}}) {
            DynamicObject entry = new DynamicObject("hbss_capacityrankscheme.entryentity");
            entry.set("entrynumber", rank[0]);
            entry.set("entryname", rank[1]);
            scheme.getDynamicObjectCollection("entryentity").add(entry);
        }
        DataStore.save("hbss_capacityrankscheme", scheme);
        // Template for the scheme reference. For example, `String.format(ranks, rank("Junior"))`
        // gives {"id":<scheme id>},"leftentryentity":[{"grouprankname":{"zh_CN":"Junior"}}].
        // Inside `bill` this becomes `caprankscheme`, with `leftentryentity` as a sibling key of
        // `hbss_capacityitem`.
        String ranks = "{\"id\":" + scheme.getPkValue() + "},\"leftentryentity\":[%s]";
        // Row 1 lists all three ranks out of order. Row 2 has no ranks at all. Row 3 leaves out
        // Senior. Row 4 uses the type-2 group and adds a `nagbehavior` reference after the list.
        java.util.List<ImportBillData> bills = Arrays.asList(
                bill(1, "等级描述", rankGroup, String.format(ranks, rank("Senior") + "," + rank("Junior") + "," + rank("Middle"))),
                bill(2, "行为描述", rankGroup, null),
                bill(3, "等级描述", rankGroup, String.format(ranks, rank("Junior") + "," + rank("Middle"))),
                bill(4, "行为描述", textGroup, String.format(ranks, rank("Junior")) + ",\"nagbehavior\":{\"id\":1}"));
        ImportLog log = new ImportLog();
        // The validator writes its findings into the log, which is printed row by row. Each bill's
        // item data is then printed as it stands after validation.
        new CapacityItemImportValidator().validate(bills, log);
        log.getRowLogs().forEach(line -> System.out.println("log " + line));
        bills.forEach(b -> System.out.println("row " + b.getStartIndex() + ": " + b.getData().getJSONObject("hbss_capacityitem")));
    }

    private static void mobileLogin() {
        System.out.println("== CommonLoginPlugin");
        DynamicObject zh = DataStore.insert("inte_enabledlang", "number", "zh_CN", "name", "简体中文", "langcode", "zh-CN");
        DynamicObject en = DataStore.insert("inte_enabledlang", "number", "en_US", "name", "English", "langcode", "en");
        // The form meta object is built with id `hbss_guestentry` but never stored. It only serves
        // as the `form` value of both statements.
        DynamicObject form = new DynamicObject("bos_formmeta");
        form.set("id", "hbss_guestentry");
        DynamicObject statement = DataStore.insert("privacystatement", "name", "隐私声明", "form", form, "locale", zh, "version", "1", "status", "C", "enable", "1");
        DataStore.insert("privacystatement", "name", "Privacy statement", "form", form, "locale", en, "version", "1", "status", "C", "enable", "1");
        DynamicObject cloud = DataStore.insert("bos_devportal_bizcloud", "number", "HR");
        DynamicObject app = DataStore.insert("bos_devportal_bizapp", "number", "HBSS", "bizcloud", cloud);
        DynamicObject redirect = DataStore.insert("bos_formmeta", "number", "hbss_guestentry", "bizappid", app);
        DynamicObject userType = DataStore.insert("hbss_usertype", "number", "guest");
        // Banner group 2 and background group 99 with its own picture file give the opposite mix
        // to the unit tests.
        DataStore.insert("hbss_loginconfig", "number", "LC01", "enable", "1", "bannergroup", "2", "backgroundgroup", "99", "backgroundpic",
                "bg/login.png", "privacystmt", statement, "usertype", userType, "redirectform", redirect);
        // Saved with a fixed id so that the `bizUserId` parameter "2001" points to this user.
        DataStore.save("bos_user", user(2001L, "13812345678"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_commonlogin");
        parameter.setCustomParam("loginConfigNumber", "LC01");
        parameter.setCustomParam("bizUserId", "2001");
        parameter.setCustomParam("bizFormId", "hbss_guestentry");
        FormView login = FormView.open(parameter);
        System.out.println("banner " + ((Image) login.getControl("bannerpic")).getUrl() + ", title " + label(login, "privacytitle")
                + ", languages " + ((ComboEdit) login.getControl("inte_syslang")).getComboItems() + ", login enabled " + login.isEnabled("btn_login"));
        login.getModel().setValue("textfield_phone", "+86-13812345678");
        login.clickItem("btn_sendmsg", "donothing_sendmsg");
        // Takes the most recently sent message.
        DynamicObject sms = DataStore.query("msg_message", null, "sendtime desc", 1)[0];
        // Keeps the first run of six digits in the text. For example, "Code 482913, valid for 5
        // minutes" gives "482913".
        String code = sms.getString("content").replaceAll("\\D*(\\d{6}).*", "$1");
        System.out.println("" + label(login, "labelap_err") + "; SMS to " + sms.getString("receiver") + ": " + sms.getString("content"));
        show("code log", "hbss_verifycodelog", "phone,verifycode,issend,enable");
        // A second send within five minutes only reports the time left and sends nothing new.
        login.clickItem("btn_sendmsg", "donothing_sendmsg");
        System.out.println("again: " + label(login, "labelap_err"));
        login.getModel().setValue("textfield_code", "000000");
        login.clickItem("btn_login", "donothing_confirm");
        System.out.println("wrong code: " + label(login, "labelap_err"));
        login.getModel().setValue("textfield_code", code);
        // Ticking agreement with a phone filled in is what enables the login button.
        login.getModel().setValue("selectstatus", true);
        System.out.println("ticked: login enabled " + login.isEnabled("btn_login"));
        login.clickItem("btn_login", "donothing_confirm");
        System.out.println("logged in: " + login.getActions());
        show("code log", "hbss_verifycodelog", "phone,enable");
        login.clickItem("btn_privacy", "donothing_privacyshow");
        System.out.println("shows " + login.getShownForms().get(0).getFormId() + " " + login.getShownForms().get(0).getOpenStyle().getShowType());
        login.getModel().setValue("inte_syslang", "en_US");
        System.out.println("confirm: " + login.getConfirmMessage());
        login.answerConfirm(MessageBoxResult.Yes);
        // Index 1 is used because the successful login already stored the first action.
        System.out.println("language " + RequestContext.get().getLang() + ", reopens " + login.getActions().get(1).getValue());
    }

    /**
     * Returns the base view type, and callers that open list forms cast it to `ListView`.
     */
    private static FormView open(String formId, String paramName, Object paramValue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(paramName, paramValue);
        return FormView.open(parameter);
    }

    private static DynamicObject dim(String number, String name, DynamicObject parent, String type) {
        // Every dimension is created enabled and published (status C); only the type varies.
        return DataStore.insert("hbss_capacitygroup", "number", number, "name", name, "parentdim", parent, "type", type, "enable", "1", "status", "C");
    }

    private static DynamicObject user(long id, String phone) {
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", id);
        user.set("phone", phone);
        return user;
    }

    private static ImportBillData bill(int row, String type, DynamicObject group, String ranks) {
        // Builds the import JSON around the item's type and group. The scheme part is omitted when
        // `ranks` is null, and the same row number is used as both start and end index.
        String data = "{\"hbss_capacityitem\":{\"type\":\"" + type + "\",\"group\":{\"id\":" + group.getPkValue() + "}"
                + (ranks == null ? "" : ",\"caprankscheme\":" + ranks) + "}}";
        return new ImportBillData(JSON.parseObject(data), "Sheet1", row, row);
    }

    private static String rank(String name) {
        // A rank is matched by its zh_CN name only.
        return "{\"grouprankname\":{\"zh_CN\":\"" + name + "\"}}";
    }

    private static String name(Object dimId) {
        DynamicObject[] dims = DataStore.query("hbss_capacitygroup", new QFilter[]{new QFilter("id", "=", dimId)}, null, 1);
        // Falls back to the raw id when no dimension matches, for example the root id "-1" or a
        // null focus.
        return dims.length == 0 ? String.valueOf(dimId) : dims[0].getString("name");
    }

    private static String rows(ListView view) {
        return Arrays.stream(view.getRows()).map(row -> row.getString("name")).collect(Collectors.toList()).toString();
    }

    private static String enables() {
        // Name=enable pairs ordered by number, so successive prints can be compared line by line.
        return Arrays.stream(DataStore.query("hbss_capacitygroup", null, "number", 0))
                .map(d -> d.getString("name") + "=" + d.getString("enable")).collect(Collectors.joining(", "));
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private static void show(String step, String entityName, String fields) {
        // Prints each row of the entity ordered by id, one line per row, with the listed fields as
        // field=value pairs.
        for (DynamicObject row : DataStore.query(entityName, null, "id", 0)) {
            System.out.println(step + " " + entityName + ": " + Arrays.stream(fields.split(","))
                    .map(field -> field + "=" + row.getString(field)).collect(Collectors.joining(", ")));
        }
    }
}
