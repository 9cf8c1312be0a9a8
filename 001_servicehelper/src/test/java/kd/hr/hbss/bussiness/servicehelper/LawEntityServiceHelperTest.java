/*
 * Tests LawEntityServiceHelper against the in-memory DataStore, which is cleared and given a fresh
 * request context and one organization row before each test. Each test calls the helper's static
 * methods to create or change legal entities and to link other records to them. It then reads rows
 * back from hbss_lawentity, hbss_signcompany and hbss_lawentityuse to check the stored fields. The
 * fails helper checks the exact message of each expected KDBizException. dto and change build
 * request objects tied to the setUp organization, and assocOrg writes the assocorg app parameter
 * for an org.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.basedata.LawEntityChangeDto;
import kd.hr.hbp.common.model.basedata.LawEntityDto;

public class LawEntityServiceHelperTest {
    private DynamicObject org;

    @Before
    public void setUp() {
        // Clearing first makes row counts such as rows(...).length start from zero. The org row
        // supplies the credit code, firm name and address that createLawEntity copies onto new
        // entities.
        DataStore.clear();
        RequestContext.create();
        org = DataStore.insert("bos_org", "number", "HR01", "uniformsocialcreditcode", "91310000MA1K00001X", "ffirmname", "Example Co.",
                "frepresentative", "Zhang San", "faddress", "Shanghai");
    }

    @Test
    public void queryAssocOrgReadsTheParameterOfTheContextOrgOrElseTheHrRootOrg() {
        // With no app_param row the answer is true, and the false row written for org turns it
        // false. Once the context org is a child branch with no row of its own, the answer is true
        // again, so the branch does not inherit its parent's value.
        assertTrue(LawEntityServiceHelper.queryAssocOrg());
        assocOrg(org.getPkValue(), false);
        assertFalse(LawEntityServiceHelper.queryAssocOrg());
        DynamicObject branch = DataStore.insert("bos_org", "number", "HR0101", "parent", org);
        RequestContext.get().setOrgId((Long) branch.getPkValue());
        assertTrue(LawEntityServiceHelper.queryAssocOrg());
    }

    @Test
    public void createLawEntitySavesTheEntityAndItsSignCompany() {
        // Entity type "1" with sync on stores status "C" and enable "1", copies firm name and
        // address from org, sets createorg to org, and adds one sign company pointing back with
        // the same number and credit code.
        LawEntityServiceHelper.createLawEntity(dto("LE001", "1", true));
        DynamicObject law = law("LE001");
        assertEquals("C|1|Example Co.|Shanghai", law.getString("status") + "|" + law.getString("enable") + "|"
                + law.getString("firmname") + "|" + law.getString("address"));
        assertEquals(org.getPkValue(), law.getDynamicObject("createorg").getPkValue());
        DynamicObject sign = rows("hbss_signcompany")[0];
        assertEquals(law.getPkValue(), sign.getDynamicObject("lawentity").getPkValue());
        assertEquals("LE001|91310000MA1K00001X|C|1", sign.getString("number") + "|" + sign.getString("unifiedcode") + "|"
                + sign.getString("status") + "|" + sign.getString("enable"));
    }

    @Test
    public void changeLawEntityWritesTheChangeAndChangesOrCancelsTheSignCompany() {
        LawEntityServiceHelper.createLawEntity(dto("LE001", "1", true));
        // The change copies the stored propctl and renames the entity. The first call yields type
        // ",1,", oprsts "1" and a sign company with changetype "2". After cancellation the entity
        // has type ",3," and oprsts "2", and the one sign company row has changetype "1" and
        // ischangecon true.
        LawEntityChangeDto change = change(law("LE001"), "Renamed", "1");
        change.setSyncAddSignCompany(true);
        LawEntityServiceHelper.changeLawEntity(change);
        assertEquals("Renamed|,1,|1|C", law("LE001").getString("name") + "|" + law("LE001").getString("type") + "|"
                + law("LE001").getString("oprsts") + "|" + law("LE001").getString("status"));
        assertEquals("Renamed|2", rows("hbss_signcompany")[0].getString("name") + "|" + rows("hbss_signcompany")[0].getString("changetype"));
        change.setCancellation(true);
        LawEntityServiceHelper.changeLawEntity(change);
        assertEquals(",3,|2", law("LE001").getString("type") + "|" + law("LE001").getString("oprsts"));
        assertEquals(1, rows("hbss_signcompany").length);
        assertEquals("1|true", rows("hbss_signcompany")[0].getString("changetype") + "|" + rows("hbss_signcompany")[0].getString("ischangecon"));
        // Once the entity is cancelled, every further change is refused with this message.
        fails("经营状态为已注销无法变更。", () -> LawEntityServiceHelper.changeLawEntity(change));
    }

    @Test
    public void changeTypeListsTheChangedFieldsInTheOrderOneFourFiveTwo() {
        // Changing entity type "3" to "1" while widening propctl to "1,2" lists the change codes
        // as ",1,4,5,2,". Firmname keeps the org's value. Repeating the identical change finds
        // nothing different, so type becomes empty.
        LawEntityServiceHelper.createLawEntity(dto("LE001", "3", false));
        LawEntityChangeDto change = change(law("LE001"), "Law", "1");
        change.setPropCtl("1,2");
        LawEntityServiceHelper.changeLawEntity(change);
        assertEquals(",1,4,5,2,", law("LE001").getString("type"));
        assertEquals("Example Co.", law("LE001").getString("firmname"));
        LawEntityServiceHelper.changeLawEntity(change);
        assertEquals("", law("LE001").getString("type"));
    }

    @Test
    public void syncAddSignCompanyCreatesOrChangesTheReferencingSignCompany() {
        // With sync off no sign company exists. The first call creates one with status "C". The
        // second call gets an entity renamed only in memory and updates that same row to
        // changetype "2" instead of adding one.
        LawEntityServiceHelper.createLawEntity(dto("LE001", "1", false));
        assertEquals(0, rows("hbss_signcompany").length);
        DynamicObject created = LawEntityServiceHelper.syncAddSignCompany(law("LE001"));
        assertEquals("C", rows("hbss_signcompany")[0].getString("status"));
        DynamicObject law = law("LE001");
        law.set("name", "Renamed");
        LawEntityServiceHelper.syncAddSignCompany(law);
        DynamicObject[] signs = rows("hbss_signcompany");
        assertEquals(1, signs.length);
        assertEquals(created.getPkValue(), signs[0].getPkValue());
        assertEquals("Renamed|2|C", signs[0].getString("name") + "|" + signs[0].getString("changetype") + "|" + signs[0].getString("status"));
    }

    @Test
    public void relLawEntityKeepsTheUseRowsAndTheFlagInStep() {
        LawEntityServiceHelper.createLawEntity(dto("LE001", "1", false));
        LawEntityServiceHelper.createLawEntity(dto("LE002", "3", false));
        DynamicObject tax = DataStore.insert("hbss_taxunit", "number", "T1", "lawentity", law("LE001"));
        // Auditing the tax unit sets the taxunit flag on LE001 and writes one hbss_lawentityuse
        // row pointing at it.
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "audit", new DynamicObject[]{tax});
        assertTrue(law("LE001").getBoolean("taxunit"));
        assertEquals(law("LE001").getPkValue(), rows("hbss_lawentityuse")[0].get("rellawentityid"));
        tax.set("lawentity", law("LE002"));
        // The save call comes before DataStore.save, so the stored row still points at LE001 while
        // the tax unit in hand points at LE002. This lets the helper move the flag and the use row
        // from the old entity to the new one.
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "save", new DynamicObject[]{tax});
        DataStore.save("hbss_taxunit", tax);
        assertFalse(law("LE001").getBoolean("taxunit"));
        assertTrue(law("LE002").getBoolean("taxunit"));
        assertEquals(law("LE002").getPkValue(), rows("hbss_lawentityuse")[0].get("rellawentityid"));
        // Deleting removes the use row and clears the flag of the entity it pointed at.
        LawEntityServiceHelper.relLawEntity("hbss_taxunit", "delete", new DynamicObject[]{tax});
        assertEquals(0, rows("hbss_lawentityuse").length);
        assertFalse(law("LE002").getBoolean("taxunit"));
    }

    @Test
    public void savingAMovedLinkClearsTheOldFlagOnlyWhenNoOtherRowUsesIt() {
        LawEntityServiceHelper.createLawEntity(dto("LE001", "1", false));
        LawEntityServiceHelper.createLawEntity(dto("LE002", "3", false));
        DynamicObject first = DataStore.insert("sitbs_welfarepayer", "lawentity", law("LE001"));
        DynamicObject second = DataStore.insert("sitbs_welfarepayer", "lawentity", law("LE001"));
        // Both payers point at LE001. Moving the first keeps LE001's flag because the second still
        // uses it. Only after the second is unlinked does LE001 lose the flag.
        LawEntityServiceHelper.relLawEntity("sitbs_welfarepayer", "audit", new DynamicObject[]{first, second});
        first.set("lawentity", law("LE002"));
        LawEntityServiceHelper.relLawEntity("sitbs_welfarepayer", "save", new DynamicObject[]{first});
        assertTrue(law("LE001").getBoolean("welfarepayer"));
        assertTrue(law("LE002").getBoolean("welfarepayer"));
        second.set("lawentity", null);
        LawEntityServiceHelper.relLawEntity("sitbs_welfarepayer", "save", new DynamicObject[]{second});
        assertFalse(law("LE001").getBoolean("welfarepayer"));
        // An empty entity name and an empty record array are rejected before any row is touched.
        fails("实体编码不能为空", () -> LawEntityServiceHelper.relLawEntity("", "audit", new DynamicObject[]{first}));
        fails("操作记录不能为空", () -> LawEntityServiceHelper.relLawEntity("hbss_taxunit", "audit", new DynamicObject[0]));
    }

    @Test
    public void createAndChangeRejectWrongParameters() {
        // The checks fire in order: entity type "9", a "9" inside propctl, then type "3" with sync
        // on. A missing admin org is rejected while assocorg is true by default.
        fails("实体类型参数错误", () -> LawEntityServiceHelper.createLawEntity(dto("LE001", "9", false)));
        LawEntityDto wrongPropCtl = dto("LE001", "1", false);
        wrongPropCtl.setPropCtl("1,9");
        fails("属性控制参数错误", () -> LawEntityServiceHelper.createLawEntity(wrongPropCtl));
        fails("外部服务机构不能同步新增聘用单位", () -> LawEntityServiceHelper.createLawEntity(dto("LE001", "3", true)));
        LawEntityDto noOrg = dto("LE001", "1", false);
        noOrg.setAdminOrg(null);
        fails("关联法人参数错误", () -> LawEntityServiceHelper.createLawEntity(noOrg));
        // With assocorg false for org, a missing admin org is allowed, but the credit code,
        // company name and legal representative must then come from the request. They are demanded
        // one at a time, and no entity row is written until all three are present.
        assocOrg(org.getPkValue(), false);
        fails("请填写“统一社会信用代码”", () -> LawEntityServiceHelper.createLawEntity(noOrg));
        noOrg.setUSCID("91310000MA1K00002X");
        fails("请填写“公司名称”", () -> LawEntityServiceHelper.createLawEntity(noOrg));
        noOrg.setCompanyName("Other Co.");
        fails("请填写“法定代表人”", () -> LawEntityServiceHelper.createLawEntity(noOrg));
        assertEquals(0, rows("hbss_lawentity").length);
        noOrg.setLegalRepresentative("Li Si");
        LawEntityServiceHelper.createLawEntity(noOrg);
        assertEquals("Other Co.", law("LE001").getString("firmname"));
        LawEntityChangeDto change = change(law("LE001"), "Renamed", "1");
        change.setChangeDesc("");
        // An empty change description is rejected first. An id that matches no stored entity is
        // rejected next.
        fails("请填写“变更说明”", () -> LawEntityServiceHelper.changeLawEntity(change));
        change.setLawEntityId(1L);
        fails("法律实体主键错误", () -> LawEntityServiceHelper.changeLawEntity(change));
    }

    private void assocOrg(Object orgId, boolean value) {
        // The appid is passed as it stands. The row sets the named parameter for one org.
        DataStore.insert("app_param", "appid", "XYRL3+A8Z+Z", "org", orgId, "name", "assocorg", "value", value);
    }

    private LawEntityDto dto(String number, String entityType, boolean sync) {
        // Every dto uses propctl "1" and the setUp org as admin org, so tests only vary number,
        // entity type and sync.
        LawEntityDto dto = new LawEntityDto();
        dto.setNumber(number);
        dto.setName("Law");
        dto.setEntityType(entityType);
        dto.setPropCtl("1");
        dto.setAdminOrg((Long) org.getPkValue());
        dto.setSyncAddSignCompany(sync);
        return dto;
    }

    private LawEntityChangeDto change(DynamicObject law, String name, String entityType) {
        // Copying the stored propctl keeps that field unchanged, so only name and entity type can
        // differ from the stored entity.
        LawEntityChangeDto change = new LawEntityChangeDto();
        change.setLawEntityId((Long) law.getPkValue());
        change.setName(name);
        change.setEntityType(entityType);
        change.setPropCtl(law.getString("propctl"));
        change.setAdminOrg((Long) org.getPkValue());
        change.setChangeDesc("change");
        return change;
    }

    private static DynamicObject law(String number) {
        // Takes the first stored entity with that number; with none the array is empty and
        // indexing it throws.
        return DataStore.query("hbss_lawentity", new QFilter[]{new QFilter("number", "=", number)}, null, 1)[0];
    }

    private static DynamicObject[] rows(String entityName) {
        return DataStore.query(entityName, null, "id", 0);
    }

    private static void fails(String message, Runnable call) {
        // fail throws AssertionError, which is not a KDBizException, so a call that does not throw
        // makes the test fail. Any other exception type also escapes and fails the test.
        try {
            call.run();
            fail("expected: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
