/*
 * Creates and changes legal-entity records and keeps the records that depend on them in step.
 * createLawEntity and changeLawEntity first validate a DTO. They then fill a dynamic object and
 * save it through the "save" or "editsave" operation, raising KDBizException with the first
 * validation message when the operation fails. Afterwards each can create or update a matching
 * sign-company record through syncAddSignCompany. relLawEntity is given an entity name, an
 * operation key and the affected records. It keeps the hbss_lawentityuse link rows and the
 * matching boolean flag on hbss_lawentity consistent with those records. Status and enable are
 * written straight to stored rows by modifyDyoStatus, separately from the operations.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.model.basedata.LawEntityChangeDto;
import kd.hr.hbp.common.model.basedata.LawEntityDto;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds only static methods and constants, so it keeps no state between calls apart from the
 * logger; each call builds its own HRBaseServiceHelper instances.
 */
public class LawEntityServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(LawEntityServiceHelper.class);
    private static final String LAWENTITY = "lawentity";
    public static final String HBSS_LAWENTITY = "hbss_lawentity";
    public static final String HBSS_LAWENTITYCHG = "hbss_lawentitychg";
    public static final String HBSS_LAWENTITYUSE = "hbss_lawentityuse";
    private static final String HBSS_ENTERPRISE = "hbss_enterprise";
    private static final String HBSS_SIGNCOMPANY = "hbss_signcompany";
    private static final String HBSS_TAXUNIT = "hbss_taxunit";
    private static final String SITBS_WELFAREPAYER = "sitbs_welfarepayer";
    private static final String HSBS_PAYSUBJECT = "hsbs_paysubject";
    private static final String ENTERPRISE = "enterprise";
    private static final String SIGNCOMPANY = "signcompany";
    private static final String TAXUNIT = "taxunit";
    private static final String WELFAREPAYER = "welfarepayer";
    private static final String PAYSUBJECT = "paysubject";
    private static final String OPITEMID = "opitemid";
    private static final String RELLAWENTITYID = "rellawentityid";
    /**
     * Results of buildRelLawFlag; updateRelLawEntity picks its branch from them and chkUpdRelParam
     * checks the ids each one needs.
     */
    private static final int REL_FLAG_ADD = 0;
    private static final int REL_FLAG_CANCEL = 1;
    private static final int REL_FLAG_MODIFY = 2;
    private static final boolean REL_STATUS_0 = false;
    private static final boolean REL_STATUS_1 = true;

    /**
     * Reads the "assocorg" application parameter for the current org from the parameter cache and
     * defaults to true when the parameter has no value. checkSignCompInfo uses the result to
     * decide whether a related admin org is mandatory.
     */
    public static boolean queryAssocOrg() {
        // A request-context org id of 0 falls back to the HR root org id; initEmpLawEntityInfo
        // uses the same rule.
        long orgId = (RequestContext.get().getOrgId() == 0) ? OrgServiceUtil.getHRRootOrgId() : RequestContext.get().getOrgId();
        AppParam appParam = new AppParam("XYRL3+A8Z+Z", orgId);
        Object sysParamAssocOrg = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "assocorg");
        boolean assocorg = true;
        if (!Objects.isNull(sysParamAssocOrg)) {
            assocorg = (Boolean) sysParamAssocOrg;
        }
        return assocorg;
    }

    /**
     * Creates or updates the sign company linked to a legal entity and returns that object. If no
     * hbss_signcompanych row references the entity, a new hbss_signcompany is built and saved.
     * Otherwise the existing change row is either marked as a cancellation or refreshed from the
     * entity's fields, then saved with "editsave". Callers pass either the saved base entity or
     * the change-view object.
     */
    public static DynamicObject syncAddSignCompany(DynamicObject lawEntityDyo) {
        HRBaseServiceHelper signChService = new HRBaseServiceHelper("hbss_signcompanych");
        DynamicObject signCompanyDyo = signChService.loadDynamicObject(new QFilter[]{new QFilter("lawentity", "=", lawEntityDyo.getPkValue())});
        // No change-view row for this legal entity means no sign company exists yet, so a new one
        // is created instead of edited.
        if (signCompanyDyo == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_signcompany");
            signCompanyDyo = serviceHelper.generateEmptyDynamicObject();
            genNewSignCompanyDyo(lawEntityDyo, signCompanyDyo);
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hbss_signcompany", new DynamicObject[]{signCompanyDyo}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("同步新增聘用单位失败：%1$s", "LawEntityServiceHelper_0", "hrmp-hbss-business", new Object[0]), operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            // Runs only after a successful save, reloading the stored row by the id set in
            // genNewSignCompanyDyo and writing status "C" and enable "1" to it.
            modifyDyoStatus(serviceHelper, signCompanyDyo.getPkValue(), "C", "1");
        }
        else {
            // The stored change row is moved to status "A" before the edit; it is put back to "C"
            // only after editsave succeeds, because a failure throws first.
            modifyDyoStatus(signChService, signCompanyDyo.getPkValue(), "A", "1");
            String oprsts = lawEntityDyo.getString("oprsts");
            // oprsts "2" is what genLawEntityChgDyoByDto writes for a cancellation. In that case
            // the sign company gets a cancellation change type and its copied fields are left
            // untouched.
            if ("2".equals(oprsts)) {
                signCompanyDestroy(signCompanyDyo);
            }
            else {
                modifySignCompany(lawEntityDyo, signCompanyDyo);
                setSignCompanyCh(signCompanyDyo);
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("editsave", "hbss_signcompanych", new DynamicObject[]{signCompanyDyo}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("同步变更聘用单位失败：%1$s", "LawEntityServiceHelper_7", "hrmp-hbss-business", new Object[0]), operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            modifyDyoStatus(signChService, signCompanyDyo.getPkValue(), "C", "1");
        }
        return signCompanyDyo;
    }

    /**
     * Marks a sign-company change row as change type "2", stamps the modifier fields and sets a
     * localized change reason. Only the update path of syncAddSignCompany calls it.
     */
    private static void setSignCompanyCh(DynamicObject signCompanyChDyo) {
        signCompanyChDyo.set("changetype", "2");
        HRBaseUtils.setModifyField(signCompanyChDyo);
        signCompanyChDyo.set("changereason", ResManager.loadKDString("法律实体变更", "LawEntityServiceHelper_6", "hrmp-hbss-business", new Object[0]));
    }

    /**
     * Marks a sign-company change row as change type "1" with ischangecon set to true, stamps the
     * modifier fields and sets a localized reason. syncAddSignCompany calls it when the legal
     * entity's oprsts is "2".
     */
    private static void signCompanyDestroy(DynamicObject signCompanyChDyo) {
        signCompanyChDyo.set("changetype", "1");
        signCompanyChDyo.set("ischangecon", true);
        HRBaseUtils.setModifyField(signCompanyChDyo);
        signCompanyChDyo.set("changereason", ResManager.loadKDString("法律实体注销", "LawEntityServiceHelper_17", "hrmp-hbss-business", new Object[0]));
    }

    /**
     * Reloads the stored row by primary key and writes the given status and enable with updateOne,
     * outside any operation. A missing row is silently skipped, so an unknown key produces neither
     * an error nor a write.
     */
    private static void modifyDyoStatus(HRBaseServiceHelper serviceHelper, Object dyoPk, String status, String enable) {
        DynamicObject dynamicObject = serviceHelper.queryOne(dyoPk);
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("status", status);
        dynamicObject.set("enable", enable);
        serviceHelper.updateOne(dynamicObject);
    }

    /**
     * Copies the legal entity's display and contact fields onto a sign company, renaming some of
     * them on the way: uniformsocialcreditcode becomes unifiedcode and phone becomes
     * contactnumber. It serves both new and existing sign companies.
     */
    private static void modifySignCompany(DynamicObject lawEntityDyo, DynamicObject signCompanyDyo) {
        HRBaseUtils.setModifyField(signCompanyDyo);
        signCompanyDyo.set("number", lawEntityDyo.get("number"));
        signCompanyDyo.set("name", lawEntityDyo.get("name"));
        // Only entity type "1" sets reorg to the legal entity; any other type leaves reorg as it
        // already was.
        if ("1".equals(lawEntityDyo.getString("entitytype"))) {
            signCompanyDyo.set("reorg", lawEntityDyo);
        }
        signCompanyDyo.set("representative", lawEntityDyo.get("representative"));
        signCompanyDyo.set("unifiedcode", lawEntityDyo.get("uniformsocialcreditcode"));
        signCompanyDyo.set("address", lawEntityDyo.get("address"));
        signCompanyDyo.set("contactnumber", lawEntityDyo.get("phone"));
    }

    /**
     * Fills a fresh sign company from the legal entity. Its createorg, org and useorg all take the
     * entity's createorg, and it links back through the lawentity field. Its id is pre-generated,
     * so the object has a primary key before the save in syncAddSignCompany.
     */
    private static void genNewSignCompanyDyo(DynamicObject lawEntityDyo, DynamicObject signCompanyDyo) {
        modifySignCompany(lawEntityDyo, signCompanyDyo);
        DynamicObject createOrg = lawEntityDyo.getDynamicObject("createorg");
        signCompanyDyo.set("createorg", createOrg);
        signCompanyDyo.set("org", createOrg);
        signCompanyDyo.set("useorg", createOrg);
        signCompanyDyo.set("ctrlstrategy", "5");
        signCompanyDyo.set("lawentity", lawEntityDyo);
        HRBaseUtils.setCreateField(signCompanyDyo);
        // Generating the id here lets syncAddSignCompany call modifyDyoStatus with
        // signCompanyDyo.getPkValue() right after saving.
        long signCompanyPk = ORM.create().genLongId("hbss_signcompany");
        signCompanyDyo.set("status", "C");
        signCompanyDyo.set("enable", "1");
        signCompanyDyo.set("id", signCompanyPk);
    }

    /**
     * Validates the DTO, builds a new hbss_lawentity object with a pre-generated id and the
     * context org, and saves it. It then sets the stored status to "C" and enable to "1". Only
     * when the DTO asks for it does it also create a sign company.
     */
    public static void createLawEntity(final LawEntityDto addLawEntityParam) {
        LOGGER.info("lawEntity-service-createLawEntity, param:{}", addLawEntityParam.getNumber());
        // Both checks run before any object is built, so a rejected DTO causes no database write.
        checkCreateLawEntityParam(addLawEntityParam);
        checkSignCompInfo(addLawEntityParam);
        HRBaseServiceHelper lawHelper = new HRBaseServiceHelper("hbss_lawentity");
        final DynamicObject lawEntityDyo = lawHelper.generateEmptyDynamicObject();
        initEmpLawEntityInfo(lawEntityDyo);
        genLawEntityDyoByDto(addLawEntityParam, lawEntityDyo);
        // The logged key is the one generated in initEmpLawEntityInfo, so it is known before the
        // save.
        LOGGER.info("lawEntity-service-createLawEntity, save LawEntityPk:{}", lawEntityDyo.getPkValue());
        OperationResult saveOpRst = OperationServiceHelper.executeOperate("save", "hbss_lawentity", new DynamicObject[]{lawEntityDyo}, OperateOption.create());
        if (!saveOpRst.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("新增法律实体失败：%1$s", "LawEntityServiceHelper_14", "hrmp-hbss-business", new Object[0]), saveOpRst.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
        }
        // Reached only after a successful save; status and enable are then written directly on the
        // stored row.
        modifyDyoStatus(lawHelper, lawEntityDyo.getPkValue(), "C", "1");
        if (addLawEntityParam.isSyncAddSignCompany()) {
            syncAddSignCompany(lawEntityDyo);
        }
    }

    /**
     * Applies a change or a cancellation to an existing legal entity. It loads the change view
     * (hbss_lawentitychg) and the base record (hbss_lawentity) by the same id. The change object
     * is filled from the DTO and compared with the base record to get the change-type code. The
     * change is then saved with "editsave". LawEntityChangeDto is passed to
     * checkCreateLawEntityParam, so it is a subtype of LawEntityDto.
     */
    public static void changeLawEntity(final LawEntityChangeDto lawEntityChangeParam) {
        LOGGER.info("lawEntity-service-changeLawEntity, param:id:{},number:{}", lawEntityChangeParam.getLawEntityId(), lawEntityChangeParam.getNumber());
        checkCreateLawEntityParam(lawEntityChangeParam);
        checkChangeParam(lawEntityChangeParam);
        HRBaseServiceHelper lawChgHelper = new HRBaseServiceHelper("hbss_lawentitychg");
        HRBaseServiceHelper lawHelper = new HRBaseServiceHelper("hbss_lawentity");
        // Both loads use the DTO's id, which checkChangeParam has already confirmed exists and is
        // not cancelled.
        DynamicObject lawEntityChgDyo = lawChgHelper.loadSingle(lawEntityChangeParam.getLawEntityId());
        DynamicObject dbLawEntityDyo = lawHelper.loadSingle(lawEntityChangeParam.getLawEntityId());
        genLawEntityChgDyoByDto(lawEntityChangeParam, lawEntityChgDyo, dbLawEntityDyo);
        // Runs after genLawEntityChgDyoByDto, so the comparison sees the DTO's values on the
        // change object against the stored values.
        String changeType = getChangeType(dbLawEntityDyo, lawEntityChgDyo, lawEntityChangeParam.isCancellation());
        LOGGER.info("lawEntity-service-changeLawEntity, changeType:{}", changeType);
        lawEntityChgDyo.set("type", changeType);
        // The base record is held at status "A" while editsave runs. It is put back to "C" before
        // the result is checked, so the base record ends at "C" whether the edit succeeds or
        // fails.
        modifyDyoStatus(lawHelper, lawEntityChangeParam.getLawEntityId(), "A", "1");
        LOGGER.info("lawEntity-service-changeLawEntity, editsave:{}", lawEntityChgDyo.getPkValue());
        OperationResult editOpRst = OperationServiceHelper.executeOperate("editsave", "hbss_lawentitychg", new DynamicObject[] { lawEntityChgDyo }, OperateOption.create());
        modifyDyoStatus(lawHelper, lawEntityChangeParam.getLawEntityId(), "C", "1");
        if (!editOpRst.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("变更法律实体失败：%1$s", "LawEntityServiceHelper_18", "hrmp-hbss-business", new Object[0]), editOpRst.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
        }
        if (lawEntityChangeParam.isSyncAddSignCompany()) {
            // The sync receives the change-view object, so the sign company takes the changed
            // values, and its oprsts decides between update and cancellation.
            syncAddSignCompany(lawEntityChgDyo);
        }
    }

    /**
     * Builds the value stored in "type". A cancellation yields ",3," with a leading and a trailing
     * comma. Otherwise the codes are joined in the fixed order 1, 4, 5, 2 in the same form.
     * For example, a name change plus an address change gives ",1,2,", and an entity type change
     * plus an address change gives ",4,2,". With no differences the result is "". The number field
     * is never compared.
     */
    private static String getChangeType(final DynamicObject dbLawEntityDyo, final DynamicObject lawEntityChgDyo, final boolean isCancellation) {
        String mulType = "";
        if (isCancellation) {
            mulType = ",3,";
        }
        else {
            final List<String> typeList = new ArrayList<String>(10);
            // A difference in either name or firmname adds code "1" only once; the comparisons go
            // through HRStringUtils.equals.
            if (!HRStringUtils.equals(dbLawEntityDyo.getString("name"), lawEntityChgDyo.getString("name")) || !HRStringUtils.equals(dbLawEntityDyo.getString("firmname"), lawEntityChgDyo.getString("firmname"))) {
                typeList.add("1");
            }
            if (!HRStringUtils.equals(dbLawEntityDyo.getString("entitytype"), lawEntityChgDyo.getString("entitytype"))) {
                typeList.add("4");
            }
            if (!HRStringUtils.equals(dbLawEntityDyo.getString("propctl"), lawEntityChgDyo.getString("propctl"))) {
                typeList.add("5");
            }
            if (!HRStringUtils.equals(dbLawEntityDyo.getString("address"), lawEntityChgDyo.getString("address"))) {
                typeList.add("2");
            }
            if (typeList.size() > 0) {
                mulType = "," + String.join(",", typeList) + ",";
            }
        }
        return mulType;
    }

    /**
     * Prepares an empty legal entity before the DTO is applied: a newly generated id plus the
     * current org as createorg, org and useorg, with ctrlstrategy "5".
     */
    private static void initEmpLawEntityInfo(DynamicObject lawEntityDyo) {
        long pk = ORM.create().genLongId("hbss_lawentity");
        lawEntityDyo.set("id", pk);
        HRBaseServiceHelper bosOrgService = new HRBaseServiceHelper("bos_org");
        // Same fallback as queryAssocOrg: a context org id of 0 uses the HR root org.
        long orgId = (RequestContext.get().getOrgId() == 0) ? OrgServiceUtil.getHRRootOrgId() : RequestContext.get().getOrgId();
        DynamicObject curBosOrg = bosOrgService.queryOne(orgId);
        lawEntityDyo.set("createorg", curBosOrg);
        lawEntityDyo.set("org", curBosOrg);
        lawEntityDyo.set("useorg", curBosOrg);
        lawEntityDyo.set("ctrlstrategy", "5");
    }

    /**
     * Copies the DTO onto the change object and returns that same object. oprsts becomes "2" for a
     * cancellation and "1" otherwise. The org and control-strategy fields are copied from the
     * stored record, so a change cannot move the entity to another org.
     */
    private static DynamicObject genLawEntityChgDyoByDto(final LawEntityChangeDto param, final DynamicObject lawChgDyo, final DynamicObject lawOldDyo) {
        lawChgDyo.set("name", param.getName());
        lawChgDyo.set("desc", param.getChangeDesc());
        lawChgDyo.set("entitytype", param.getEntityType());
        lawChgDyo.set("propctl", param.getPropCtl());
        if (param.isCancellation()) {
            lawChgDyo.set("oprsts", "2");
        }
        else {
            lawChgDyo.set("oprsts", "1");
        }
        lawChgDyo.set("description", param.getDescription());
        lawChgDyo.set("createorg", lawOldDyo.get("createorg"));
        lawChgDyo.set("org", lawOldDyo.get("org"));
        lawChgDyo.set("useorg", lawOldDyo.get("useorg"));
        lawChgDyo.set("ctrlstrategy", lawOldDyo.get("ctrlstrategy"));
        // A new entity type of "3" clears every company detail field, so getChangeType compares
        // null against the stored firmname and address.
        if (StringUtils.equals("3", param.getEntityType())) {
            lawChgDyo.set("adminorg", null);
            lawChgDyo.set("uniformsocialcreditcode", null);
            lawChgDyo.set("firmname", null);
            lawChgDyo.set("representative", null);
            lawChgDyo.set("establishmentdate", null);
            lawChgDyo.set("startdate", null);
            lawChgDyo.set("enddate", null);
            lawChgDyo.set("phone", null);
            lawChgDyo.set("address", null);
        }
        else if (StringUtils.equals("3", lawOldDyo.getString("entitytype"))) {
            lawChgDyo.set("syncaddsigncomp", param.isSyncAddSignCompany());
            checkSignCompInfo(param);
            writeLawOrgInfo(param, lawChgDyo);
        }
        return lawChgDyo;
    }

    /**
     * Fills company details either from the related admin org in bos_org or from the DTO. The
     * admin org is used only when its id is non-null, non-zero and found. Otherwise every field
     * comes from the DTO, and adminorg itself is left unset.
     */
    private static void writeLawOrgInfo(final LawEntityDto param, final DynamicObject lawChgDyo) {
        final HRBaseServiceHelper bosOrgService = new HRBaseServiceHelper("bos_org");
        final Long adminOrgId = param.getAdminOrg();
        DynamicObject adminOrg = null;
        if (adminOrgId != null && adminOrgId != 0L) {
            adminOrg = bosOrgService.queryOne(adminOrgId);
        }
        if (adminOrg != null) {
            lawChgDyo.set("adminorg", adminOrg);
            lawChgDyo.set("uniformsocialcreditcode", adminOrg.get("uniformsocialcreditcode"));
            lawChgDyo.set("firmname", adminOrg.get("ffirmname"));
            lawChgDyo.set("representative", adminOrg.get("frepresentative"));
            lawChgDyo.set("establishmentdate", adminOrg.get("establishmentdate"));
            // The admin-org path has no separate business start date, so establishmentdate fills
            // both establishmentdate and startdate, and businessterm becomes the end date.
            lawChgDyo.set("startdate", adminOrg.get("establishmentdate"));
            lawChgDyo.set("enddate", adminOrg.get("businessterm"));
            lawChgDyo.set("phone", adminOrg.get("phone"));
            lawChgDyo.set("address", adminOrg.getString("faddress"));
        }
        else {
            lawChgDyo.set("representative", param.getLegalRepresentative());
            lawChgDyo.set("uniformsocialcreditcode", param.getUSCID());
            lawChgDyo.set("address", param.getAddress());
            lawChgDyo.set("phone", param.getPhone());
            lawChgDyo.set("firmname", param.getCompanyName());
            lawChgDyo.set("establishmentdate", param.getEstablishmentDate());
            lawChgDyo.set("startdate", param.getBusinessStartDate());
            lawChgDyo.set("enddate", param.getBusinessEndDate());
        }
    }

    /**
     * Copies the DTO onto a new legal entity with oprsts "1" and returns that same object. Entity
     * type "3" gets no sync flag and no company details, matching checkSignCompInfo, which rejects
     * syncing for type "3".
     */
    private static DynamicObject genLawEntityDyoByDto(final LawEntityDto addLawEntityParam, final DynamicObject lawEntityDyo) {
        lawEntityDyo.set("number", addLawEntityParam.getNumber());
        lawEntityDyo.set("name", addLawEntityParam.getName());
        lawEntityDyo.set("entitytype", addLawEntityParam.getEntityType());
        lawEntityDyo.set("propctl", addLawEntityParam.getPropCtl());
        lawEntityDyo.set("oprsts", "1");
        lawEntityDyo.set("description", addLawEntityParam.getDescription());
        if (!StringUtils.equals("3", addLawEntityParam.getEntityType())) {
            lawEntityDyo.set("syncaddsigncomp", addLawEntityParam.isSyncAddSignCompany());
            writeLawOrgInfo(addLawEntityParam, lawEntityDyo);
        }
        return lawEntityDyo;
    }

    /**
     * Rejects a change unless the id is non-null, non-zero and names an existing legal entity
     * whose oprsts is not "2", and unless a change description is given. The cancelled-state check
     * throws before the missing-record check is reached.
     */
    private static void checkChangeParam(final LawEntityChangeDto param) {
        final Long lawEntityId = param.getLawEntityId();
        boolean errorLawEntity = true;
        if (lawEntityId != null && lawEntityId != 0L) {
            final HRBaseServiceHelper lawEntityService = new HRBaseServiceHelper("hbss_lawentity");
            // Only oprsts is selected, because that is the only field the check reads.
            final DynamicObject lawEntity = lawEntityService.queryOriginalOne("oprsts", new QFilter[] { new QFilter("id", "=", lawEntityId) });
            errorLawEntity = (lawEntity == null);
            if (lawEntity != null) {
                final String oprsts = lawEntity.getString("oprsts");
                if ("2".equals(oprsts)) {
                    throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("经营状态为已注销无法变更。", "LawEntityServiceHelper_23", "hrmp-hbss-business", new Object[0]) });
                }
            }
        }
        if (errorLawEntity) {
            throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("法律实体主键错误", "LawEntityServiceHelper_15", "hrmp-hbss-business", new Object[0]) });
        }
        final String changeDesc = param.getChangeDesc();
        if (HRStringUtils.isEmpty(changeDesc)) {
            throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("请填写“变更说明”", "LawEntityServiceHelper_16", "hrmp-hbss-business", new Object[0]) });
        }
    }

    /**
     * Checks the DTO's codes against the combo items declared on hbss_lawentity's metadata.
     * entitytype must match an item, and each comma-separated part of propctl must match an item
     * of the multi-select property. An empty propctl is allowed; for example, "1,2" is split into
     * "1" and "2", and each part is looked up on its own.
     */
    private static void checkCreateLawEntityParam(final LawEntityDto param) {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hbss_lawentity");
        final ComboProp entityTypeProp = (ComboProp)dataEntityType.getProperty("entitytype");
        final String itemByName = entityTypeProp.getItemByName(param.getEntityType());
        if (HRStringUtils.isEmpty(itemByName)) {
            throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("实体类型参数错误", "LawEntityServiceHelper_8", "hrmp-hbss-business", new Object[0]) });
        }
        final String propCtls = param.getPropCtl();
        if (HRStringUtils.isNotEmpty(propCtls)) {
            final MulComboProp propCtrlProp = (MulComboProp)dataEntityType.getProperty("propctl");
            for (final String proCtrl : propCtls.split(",")) {
                final String propItem = propCtrlProp.getItemByName(proCtrl);
                if (HRStringUtils.isEmpty(propItem)) {
                    throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("属性控制参数错误", "LawEntityServiceHelper_9", "hrmp-hbss-business", new Object[0]) });
                }
            }
        }
    }

    /**
     * Validates the company information needed for a sign company. For entity type "3" it only
     * forbids the sync flag. For other types the result depends on the assocorg parameter.
     * Example: with assocorg false, no admin org and sync false, the method still requires the
     * DTO's credit code, company name and legal representative.
     */
    private static void checkSignCompInfo(final LawEntityDto param) {
        final boolean syncAddSignComp = param.isSyncAddSignCompany();
        final String entityType = param.getEntityType();
        final boolean assocorg = queryAssocOrg();
        boolean needCheck = false;
        if (StringUtils.equals("3", entityType)) {
            if (syncAddSignComp) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("外部服务机构不能同步新增聘用单位", "LawEntityServiceHelper_22", "hrmp-hbss-business", new Object[0]) });
            }
        }
        else {
            needCheck = true;
        }
        if (!needCheck) {
            return;
        }
        DynamicObject adminOrg = null;
        final Long adminOrgPk = param.getAdminOrg();
        if (adminOrgPk != null && adminOrgPk != 0L) {
            final HRBaseServiceHelper bosOrgService = new HRBaseServiceHelper("bos_org");
            // Loads only the three fields checked below, keyed by the DTO's admin org id.
            adminOrg = bosOrgService.queryOriginalOne("uniformsocialcreditcode,ffirmname,frepresentative", adminOrgPk);
        }
        // When assocorg is true, a missing or unknown admin org is an error whatever the sync flag
        // is.
        if (assocorg && adminOrg == null) {
            throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("关联法人参数错误", "LawEntityServiceHelper_10", "hrmp-hbss-business", new Object[0]) });
        }
        // With assocorg true and no sync requested, the admin org only has to exist; its company
        // fields are not checked.
        if (assocorg && !syncAddSignComp) {
            return;
        }
        // A found admin org is checked in place of the DTO fields, because writeLawOrgInfo copies
        // its values instead of the DTO's.
        if (adminOrg != null) {
            if (HRStringUtils.isEmpty(adminOrg.getString("uniformsocialcreditcode"))) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("关联法人“统一社会信用代码”为空", "LawEntityServiceHelper_19", "hrmp-hbss-business", new Object[0]) });
            }
            if (HRStringUtils.isEmpty(adminOrg.getString("ffirmname"))) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("关联法人“公司名称”为空", "LawEntityServiceHelper_20", "hrmp-hbss-business", new Object[0]) });
            }
            if (HRStringUtils.isEmpty(adminOrg.getString("frepresentative"))) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("关联法人“法定代表人”为空", "LawEntityServiceHelper_21", "hrmp-hbss-business", new Object[0]) });
            }
        }
        else {
            if (HRStringUtils.isEmpty(param.getUSCID())) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("请填写“统一社会信用代码”", "LawEntityServiceHelper_11", "hrmp-hbss-business", new Object[0]) });
            }
            if (HRStringUtils.isEmpty(param.getCompanyName())) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("请填写“公司名称”", "LawEntityServiceHelper_12", "hrmp-hbss-business", new Object[0]) });
            }
            if (HRStringUtils.isEmpty(param.getLegalRepresentative())) {
                throw new KDBizException(BosErrorCode.paramError, new Object[] { ResManager.loadKDString("请填写“法定代表人”", "LawEntityServiceHelper_13", "hrmp-hbss-business", new Object[0]) });
            }
        }
    }

    /**
     * Entry point for operations on records that reference a legal entity through their lawentity
     * field. entityName is the referencing entity, and each record's primary key serves as
     * opitemid in the link rows. "delete" and "unaudit" remove links in one batch, "save"
     * reconciles each record's old and new link, and "audit" adds links. Any other key only runs
     * the common checks.
     */
    public static void relLawEntity(final String entityName, final String opKey, final DynamicObject[] dataEntities) {
        chkCommonParam(entityName, dataEntities);
        final HRBaseServiceHelper lawHelper = new HRBaseServiceHelper("hbss_lawentity");
        final HRBaseServiceHelper lawUseHelper = new HRBaseServiceHelper("hbss_lawentityuse");
        if ("delete".equals(opKey) || "unaudit".equals(opKey)) {
            final Long[] opItemsIds = buildOpItemsIds(dataEntities);
            deleteRelLawEntity(lawHelper, lawUseHelper, entityName, opItemsIds);
        }
        else if ("save".equals(opKey)) {
            for (int i = 0; i < dataEntities.length; ++i) {
                updateRelLawEntity(lawHelper, lawUseHelper, entityName, dataEntities[i]);
            }
        }
        else if ("audit".equals(opKey)) {
            for (int i = 0; i < dataEntities.length; ++i) {
                addRelLawEntity(lawHelper, lawUseHelper, entityName, dataEntities[i]);
            }
        }
    }

    /**
     * For a record whose lawentity is set with a non-zero id, this sets the flag for entityName to
     * true if it is not already. It then saves a new link row, and it does so on every call, even
     * if one already exists for the record.
     */
    private static void addRelLawEntity(final HRBaseServiceHelper lawHelper, final HRBaseServiceHelper lawUseHelper, final String entityName, final DynamicObject dataEntity) {
        final DynamicObject newLawEntity = (DynamicObject)dataEntity.get("lawentity");
        if (!Objects.isNull(newLawEntity)) {
            final Long lawId = (Long)newLawEntity.getPkValue();
            if (!Objects.isNull(lawId) && lawId != 0L) {
                final boolean existsLawRecord = lawHelper.isExists(buildFilters(lawId, entityName, true));
                if (!existsLawRecord) {
                    lawHelper.saveOne(buildLawByRelStatus(lawHelper, lawId, entityName, true));
                }
                lawUseHelper.saveOne(buildNewLawUse(lawUseHelper, entityName, (Long)dataEntity.getPkValue(), lawId));
            }
        }
    }

    /**
     * Compares the record's in-memory lawentity with the value stored for the same id and applies
     * the difference. Example: new 5 and old 0 gives ADD, new 0 and old 5 gives CANCEL, new 5 and
     * old 7 gives MODIFY. Equal ids, including both 0, return at once without writing.
     */
    private static void updateRelLawEntity(final HRBaseServiceHelper lawHelper, final HRBaseServiceHelper lawUseHelper, final String entityName, final DynamicObject dataEntity) {
        final Long newLawId = buildNewLawId(dataEntity);
        final Long oldLawId = buildOldLawId(entityName, (Long)dataEntity.getPkValue());
        if (newLawId.equals(oldLawId)) {
            return;
        }
        final int relLawFlag = buildRelLawFlag(newLawId, oldLawId);
        chkUpdRelParam(relLawFlag, newLawId, oldLawId);
        final Long opItemId = (Long)dataEntity.getPkValue();
        if (relLawFlag == REL_FLAG_ADD) {
            lawHelper.saveOne(buildLawByRelStatus(lawHelper, newLawId, entityName, true));
            lawUseHelper.saveOne(buildNewLawUse(lawUseHelper, entityName, opItemId, newLawId));
        }
        else if (relLawFlag == REL_FLAG_CANCEL) {
            // The record's link row is deleted first, so the existence check below only counts
            // other records still linked to the old entity.
            lawUseHelper.deleteByFilter(new QFilter[] { new QFilter("number", "=", entityName), new QFilter("opitemid", "=", opItemId) });
            final boolean exists = lawUseHelper.isExists(new QFilter[] { new QFilter("number", "=", entityName), new QFilter("rellawentityid", "=", oldLawId) });
            if (!exists) {
                lawHelper.saveOne(buildLawByRelStatus(lawHelper, oldLawId, entityName, false));
            }
        }
        else if (relLawFlag == REL_FLAG_MODIFY) {
            // Moves the existing link row to the new id; if no row exists, nothing is created
            // here, and only the flags below are adjusted.
            final DynamicObject lawEntityUse = lawUseHelper.queryOne("rellawentityid", new QFilter[] { new QFilter("number", "=", entityName), new QFilter("opitemid", "=", opItemId) });
            if (!Objects.isNull(lawEntityUse)) {
                lawEntityUse.set("rellawentityid", newLawId);
                lawUseHelper.saveOne(lawEntityUse);
            }
            final boolean existsLawUseRecord = lawUseHelper.isExists(new QFilter[] { new QFilter("rellawentityid", "=", oldLawId), new QFilter("number", "=", entityName) });
            if (!existsLawUseRecord) {
                lawHelper.saveOne(buildLawByRelStatus(lawHelper, oldLawId, entityName, false));
            }
            // The new entity's flag is set only if it is not already true, which avoids rewriting
            // an entity that other records already mark.
            final boolean existsLawRecord = lawHelper.isExists(buildFilters(newLawId, entityName, true));
            if (!existsLawRecord) {
                lawHelper.saveOne(buildLawByRelStatus(lawHelper, newLawId, entityName, true));
            }
        }
    }

    /**
     * Removes the link rows of all given records and then clears the flag on each legal entity
     * that no longer has a link for entityName. The linked ids are read before the delete, because
     * afterwards they could no longer be found.
     */
    private static void deleteRelLawEntity(final HRBaseServiceHelper lawHelper, final HRBaseServiceHelper lawUseHelper, final String entityName, final Long[] opItemsIds) {
        final DynamicObject[] lawIds = lawUseHelper.query("rellawentityid", new QFilter[] { new QFilter("number", "=", entityName), new QFilter("opitemid", "in", opItemsIds) });
        lawUseHelper.deleteByFilter(new QFilter[] { new QFilter("number", "=", entityName), new QFilter("opitemid", "in", opItemsIds) });
        // If two records pointed to the same legal entity, its id appears twice. The second pass
        // finds the flag already false, and isExists stops a second save.
        for (int i = 0; i < lawIds.length; ++i) {
            final Long lawId = (Long)lawIds[i].get("rellawentityid");
            final boolean existsLawUseRecord = lawUseHelper.isExists(new QFilter[] { new QFilter("number", "=", entityName), new QFilter("rellawentityid", "=", lawId) });
            if (!existsLawUseRecord) {
                final boolean existsLawRecord = lawHelper.isExists(buildFilters(lawId, entityName, true));
                if (existsLawRecord) {
                    final DynamicObject lawEntity = buildLawByRelStatus(lawHelper, lawId, entityName, false);
                    lawHelper.saveOne(lawEntity);
                }
            }
        }
    }

    /**
     * Collects the records' primary keys in input order for the "in" filter; an empty array cannot
     * reach here because chkCommonParam rejects it.
     */
    private static Long[] buildOpItemsIds(final DynamicObject[] dataEntities) {
        final Long[] opItemIds = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; ++i) {
            opItemIds[i] = (Long)dataEntities[i].getPkValue();
        }
        return opItemIds;
    }

    /**
     * Returns 0L when the record has no lawentity, so "no link" and a zero id are handled alike.
     */
    private static Long buildNewLawId(final DynamicObject dataEntity) {
        final DynamicObject newLawEntity = (DynamicObject)dataEntity.get("lawentity");
        if (!Objects.isNull(newLawEntity)) {
            return (Long)newLawEntity.getPkValue();
        }
        return 0L;
    }

    /**
     * Reads the lawentity value currently stored for the record, for comparison with the in-memory
     * value. A null or zero id, a missing record or an empty field all return 0L.
     */
    private static Long buildOldLawId(final String currEntityName, final Long currOpItemId) {
        final HRBaseServiceHelper currEntityHelper = new HRBaseServiceHelper(currEntityName);
        if (!Objects.isNull(currOpItemId) && currOpItemId != 0L) {
            final DynamicObject currEntity = currEntityHelper.queryOne("lawentity", currOpItemId);
            if (!Objects.isNull(currEntity)) {
                final DynamicObject oldLawEntity = (DynamicObject)currEntity.get("lawentity");
                if (!Objects.isNull(oldLawEntity)) {
                    return (Long)oldLawEntity.getPkValue();
                }
            }
        }
        return 0L;
    }

    /**
     * Builds a link row with its own generated id. The number field holds the referencing entity
     * name, and together with opitemid it is what the lookups and deletes filter on.
     */
    private static DynamicObject buildNewLawUse(final HRBaseServiceHelper lawUseHelper, final String entityName, final Long opItemId, final Long newLawId) {
        final DynamicObject lawEntityUse = lawUseHelper.generateEmptyDynamicObject();
        lawEntityUse.set("id", ORM.create().genLongId(lawUseHelper.getEntityName()));
        lawEntityUse.set("number", entityName);
        lawEntityUse.set("opitemid", opItemId);
        lawEntityUse.set("rellawentityid", newLawId);
        return lawEntityUse;
    }

    /**
     * Treats null and 0 alike. An old id of 0 gives ADD whatever the new id is, so both-zero also
     * maps to ADD; updateRelLawEntity returns before this when both are 0L.
     */
    private static int buildRelLawFlag(final Long newLawId, final Long oldLawId) {
        if (Objects.isNull(newLawId) || newLawId == 0L) {
            if (Objects.isNull(oldLawId) || oldLawId == 0L) {
                return REL_FLAG_ADD;
            }
            return REL_FLAG_CANCEL;
        }
        else {
            if (Objects.isNull(oldLawId) || oldLawId == 0L) {
                return REL_FLAG_ADD;
            }
            return REL_FLAG_MODIFY;
        }
    }

    /**
     * Applies to every opKey, so even unrecognised keys fail on an empty entity name or an empty
     * record array.
     */
    private static void chkCommonParam(final String entityName, final DynamicObject[] dataEntities) {
        if (HRStringUtils.isEmpty(entityName)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "LawEntityServiceHelper_1", "hrmp-hbss-business", new Object[0]));
        }
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            throw new KDBizException(ResManager.loadKDString("操作记录不能为空", "LawEntityServiceHelper_2", "hrmp-hbss-business", new Object[0]));
        }
    }

    /**
     * Checks that the ids each flag relies on are non-null and non-zero. ADD needs the new id,
     * CANCEL needs the old id and MODIFY needs both.
     */
    private static void chkUpdRelParam(final int relLawFlag, final Long newLawId, final Long oldLawId) {
        if (relLawFlag == REL_FLAG_ADD) {
            if (Objects.isNull(newLawId) || newLawId == 0L) {
                throw new KDBizException(ResManager.loadKDString("添加关联法律实体时，新关联法律实体ID不能为空或0L", "LawEntityServiceHelper_3", "hrmp-hbss-business", new Object[0]));
            }
        }
        else if (relLawFlag == REL_FLAG_CANCEL) {
            if (Objects.isNull(oldLawId) || oldLawId == 0L) {
                throw new KDBizException(ResManager.loadKDString("取消关联法律实体时，原关联法律实体ID不能为空或0L", "LawEntityServiceHelper_4", "hrmp-hbss-business", new Object[0]));
            }
        }
        else if (relLawFlag == REL_FLAG_MODIFY && (Objects.isNull(newLawId) || newLawId == 0L || Objects.isNull(oldLawId) || oldLawId == 0L)) {
            throw new KDBizException(ResManager.loadKDString("修改关联法律实体时，新关联法律实体ID和原关联法律实体ID都不能为空或0L", "LawEntityServiceHelper_5", "hrmp-hbss-business", new Object[0]));
        }
    }

    /**
     * Loads the legal entity by id and sets the flag field named after entityName (for example
     * signcompany for "hbss_signcompany") to relStatus. An unrecognised name returns the loaded
     * entity unchanged, and callers save it as it is.
     */
    private static DynamicObject buildLawByRelStatus(final HRBaseServiceHelper helper, final Long pkId, final String entityName, final boolean relStatus) {
        final DynamicObject law = helper.queryOne(pkId);
        if (entityName.equals("hbss_enterprise")) {
            law.set("enterprise", relStatus);
        }
        else if (entityName.equals("hbss_signcompany")) {
            law.set("signcompany", relStatus);
        }
        else if (entityName.equals("hbss_taxunit")) {
            law.set("taxunit", relStatus);
        }
        else if (entityName.equals("sitbs_welfarepayer")) {
            law.set("welfarepayer", relStatus);
        }
        else if (entityName.equals("hsbs_paysubject")) {
            law.set("paysubject", relStatus);
        }
        return law;
    }

    /**
     * Builds filters matching the legal entity by id together with the given value of the flag for
     * entityName. Callers use them with isExists to see whether that flag is already set. An
     * unrecognised name gets an empty filter array.
     */
    private static QFilter[] buildFilters(final Long pkId, final String entityName, final boolean relStatus) {
        if (entityName.equals("hbss_enterprise")) {
            return new QFilter[] { new QFilter("id", "=", pkId), new QFilter("enterprise", "=", relStatus) };
        }
        if (entityName.equals("hbss_signcompany")) {
            return new QFilter[] { new QFilter("id", "=", pkId), new QFilter("signcompany", "=", relStatus) };
        }
        if (entityName.equals("hbss_taxunit")) {
            return new QFilter[] { new QFilter("id", "=", pkId), new QFilter("taxunit", "=", relStatus) };
        }
        if (entityName.equals("sitbs_welfarepayer")) {
            return new QFilter[] { new QFilter("id", "=", pkId), new QFilter("welfarepayer", "=", relStatus) };
        }
        if (entityName.equals("hsbs_paysubject")) {
            return new QFilter[] { new QFilter("id", "=", pkId), new QFilter("paysubject", "=", relStatus) };
        }
        return new QFilter[0];
    }
}
