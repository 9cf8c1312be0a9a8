/*
 * Checks imported capacity item rows after the standard import checks and adjusts the row data
 * before saving. The first pass over the rows collects the rank scheme ids and group ids. Each set
 * is then loaded in one cached query. The second pass compares each row's typed type with the type
 * of its group. For type "1" rows, the imported level names must match the scheme's entry names
 * exactly, and the level rows are then reordered to follow the scheme. For other types, the rank
 * data is removed. Each failure is written to the import log, and that row is not checked any
 * further.
 */
package kd.hr.hbss.formplugin.web.capacity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * @description 能力维度项导入校验器
 */
public class CapacityItemImportValidator extends AbstractValidateHandler {
    /**
     * Returning AFTER puts this handler in the AFTER group of the import validation order.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Rows without an hbss_capacityitem object are skipped in both passes. Each failed check
     * writes one row log covering the row's start and end index and then moves to the next row, so
     * a row gets at most one error from this method.
     */
    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 获取能力维度项的实体类型
        MainEntityType capItemEntityType = MetadataServiceHelper.getDataEntityType("hbss_capacityitem");
        // 获取能力维度项的描述方式属性
        ComboProp typeComboProp = (ComboProp) capItemEntityType.getProperties().get("type");
        // 描述方式的名称值和属性值Map
        Map<String, String> nameValMap = typeComboProp.getComboItems().stream().collect(Collectors.toMap(vmi -> vmi.getName().getLocaleValue(), vmi -> vmi.getValue(), (v1, v2) -> v2));
        // The request language name is the key used to read each level name out of the
        // multilingual grouprankname object below.
        String currLangName = RequestContext.get().getLang().name();
        // 获取所有的能力等级方案和所属维度id
        Set<Long> rankSchemeIds = new HashSet<>(list.size());
        // Ids are gathered up front so that groups and schemes are loaded with one cached query
        // each rather than one per row. Missing objects and null ids are never added.
        Set<Long> groupIds = new HashSet<>(list.size());
        for (ImportBillData importBillData : list) {
            JSONObject data = importBillData.getData().getJSONObject("hbss_capacityitem");
            if (data == null) {
                continue;
            }
            JSONObject capRankScheme = data.getJSONObject("caprankscheme");
            if (capRankScheme != null) {
                Long rankSchemeId = capRankScheme.getLong("id");
                Optional.ofNullable(rankSchemeId).ifPresent(rankSchemeIds::add);
            }
            JSONObject group = data.getJSONObject("group");
            if (group != null) {
                Long groupId = group.getLong("id");
                Optional.ofNullable(groupId).ifPresent(groupIds::add);
            }
        }
        // 加载所有的能力维度
        Map<Object, DynamicObject> capacityGroupMap = new HashMap<>(16);
        // When no ids were collected, the query is skipped and the map stays empty.
        if (!groupIds.isEmpty()) {
            capacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,type", new QFilter[]{
                    new QFilter("id", "in", groupIds)
            });
        }
        // 加载所有的能力等级方案
        Map<Object, DynamicObject> rankSchemeMap = new HashMap<>(16);
        if (!rankSchemeIds.isEmpty()) {
            // Only the scheme's entry numbers and names are loaded, which is all the level name
            // check below reads.
            rankSchemeMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityrankscheme", "id,entryentity.entrynumber,entryentity.entryname", new QFilter[]{
                    new QFilter("id", "in", rankSchemeIds)
            });
        }
        for (ImportBillData importBillData : list) {
            JSONObject data = importBillData.getData().getJSONObject("hbss_capacityitem");
            if (data == null) {
                continue;
            }
            String typeName = data.getString("type");
            JSONObject group = data.getJSONObject("group");
            // 描述方式和维度都录入才校验
            if (HRStringUtils.isBlank(typeName) || group == null || group.getLong("id") == null) {
                // Rows without a type, a group or a group id pass through unchecked and unchanged.
                continue;
            }
            // 获取录入的描述方式的值
            String typeVal = nameValMap.get(typeName);
            DynamicObject groupDynObj = capacityGroupMap.get(group.getLong("id"));
            // A group id missing from the loaded map gives an empty string as the group type.
            String groupType = Optional.ofNullable(groupDynObj).map(dyObj -> dyObj.getString("type")).orElse("");
            // 如果录入的描述方式值与“所属维度”的属性值不一致，不允许导入
            if (!HRStringUtils.equals(typeVal, groupType)) {
                // The typed type is a combo display name in the current locale. It is turned into
                // its stored value through nameValMap and then compared with the group's type
                // field. For example, a name that maps to "1" passes only when the group's type is
                // "1".
                String errorMsg = ResManager.loadKDString("描述方式与“所属维度”的属性值不一致，请校验值是否填写正确。", "CapacityItemImportValidator_1", "hrmp-hbss-formplugin");
                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                continue;
            }
            // 描述方式填写的是“等级描述”
            if ("1".equals(typeVal)) {
                JSONObject capRankScheme = data.getJSONObject("caprankscheme");
                // 等级方案为空不允许导入
                if (capRankScheme == null) {
                    String errorMsg = ResManager.loadKDString("描述方式为“等级描述”，请填写能力等级方案。", "CapacityItemImportValidator_0", "hrmp-hbss-formplugin");
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                // 等级方案id为空时不再校验
                if (capRankScheme.getLong("id") == null) {
                    // A scheme object with no id skips all the level checks below and the
                    // nagbehavior step, and its rows are left as imported.
                    continue;
                }
                // 获取等级名称分录
                JSONArray leftEntryEntity = data.getJSONArray("leftentryentity");
                if (leftEntryEntity == null || leftEntryEntity.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("描述方式为“等级描述”，请填写等级名称。", "CapacityItemImportValidator_3", "hrmp-hbss-formplugin");
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                Long capRankSchemeId = capRankScheme.getLong("id");
                // The scheme is looked up by the same id that was collected in the first pass.
                DynamicObject capRankSchemeDynObj = rankSchemeMap.get(capRankSchemeId);
                // 获取当前能力等级方案的等级分录的等级名称Set集合
                Set<String> entryNameSet = capRankSchemeDynObj.getDynamicObjectCollection("entryentity").stream().map(entryRow -> entryRow.getString("entryname")).collect(Collectors.toSet());
                // copy一份集合，用于下方的对比删除。
                Set<String> entryNameRemoveSet = new HashSet<>(entryNameSet);
                // 当前导入的等级名称是否都在等级方案上
                boolean groupRankNameAllMatch = true;
                // 校验等级名称是否都在当前能力等级方案上面
                for (Object leftEntryRow : leftEntryEntity) {
                    // A row without a grouprankname object counts as an empty name.
                    JSONObject groupRankNameObj = ((JSONObject) leftEntryRow).getJSONObject("grouprankname");
                    String groupRankName = Optional.ofNullable(groupRankNameObj).map(jsonObject -> jsonObject.getString(currLangName)).orElse("");
                    // 对比删除
                    entryNameRemoveSet.remove(groupRankName);
                    // Every imported name is removed from the copy and also tested against the
                    // full set, so two outcomes are tracked: scheme names never supplied stay in
                    // the copy, and supplied names that are not in the scheme clear the flag. For
                    // example, scheme {A,B,C} and import [A,B,X] leave {C} and set the flag to
                    // false. The missing-name error is then reported, because it is checked first.
                    if (! entryNameSet.contains(groupRankName)) {
                        groupRankNameAllMatch = false;
                    }
                }
                // 如果等级方案的等级分录名称还有剩余未导入，也不允许导入
                if (! entryNameRemoveSet.isEmpty()) {
                    // The leftover names are joined with "、" and no trailing separator, so {C,D}
                    // becomes C、D. HashSet iteration means the order of the names in the message
                    // is not fixed.
                    StringBuilder nameBuilder = new StringBuilder();
                    int index = 0;
                    for (String name : entryNameRemoveSet) {
                        nameBuilder.append(name);
                        if (index != entryNameRemoveSet.size() - 1) {
                            nameBuilder.append("、");
                        }
                        index++;
                    }
                    // The joined names fill the {0} placeholder of the localized message.
                    String errorMsg = ResManager.loadKDString("等级填写不完整，当前等级方案需完成{0}的定义。", "CapacityItemImportValidator_4", "hrmp-hbss-formplugin", nameBuilder.toString());
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                // 如果有等级名称不是等级方案上已有的，不允许导入
                if (! groupRankNameAllMatch) {
                    String errorMsg = ResManager.loadKDString("等级名称需为等级方案内已有的值，请校验值是否填写正确。", "CapacityItemImportValidator_2", "hrmp-hbss-formplugin");
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                // 等级名称分录去重
                Map<String, Object> nameRowMap = leftEntryEntity.stream().collect(Collectors.toMap(leftEntryRow -> ((JSONObject) leftEntryRow).getJSONObject("grouprankname").getString(currLangName), Function.identity(), (v1, v2) -> v2));
                // Once both checks pass, rows with a repeated name are collapsed, keeping the last
                // row for each name. For example, [A1,B,A2] keeps A2 and B, so the next map can be
                // built without a merge function.
                leftEntryEntity = new JSONArray(new ArrayList<>(nameRowMap.values()));
                // 对录入的等级名称分录的名称，与对应的分录关联
                Map<String, Object> rankNameMap = leftEntryEntity.stream().collect(Collectors.toMap(leftEntryRow -> ((JSONObject) leftEntryRow).getJSONObject("grouprankname").getString(currLangName), Function.identity()));
                // 获取当前能力等级方案的等级分录
                DynamicObjectCollection entryEntity = capRankSchemeDynObj.getDynamicObjectCollection("entryentity");
                // The new array walks the scheme's entries in their stored order and picks the
                // imported row with the same name. Since every scheme name was supplied, each
                // lookup finds a row, and the saved level rows follow the scheme's order.
                JSONArray leftEntryRows = new JSONArray();
                for (DynamicObject entryRow : entryEntity) {
                    // 获取等级方案的等级分录的等级名称值
                    String entryName = entryRow.getString("entryname");
                    // 与导入的等级名称分录的等级名称对比，获取对应的等级名称分录，并添加进新集合
                    leftEntryRows.add(rankNameMap.get(entryName));
                }
                // 用与等级方案分录顺序一致的等级名称分录替换导入的分录集合
                data.put("leftentryentity", leftEntryRows);
            // 描述方式不是等级描述，去除等级相关的录入数据
            } else {
                // For every other type, any scheme and level rows are dropped so they are not
                // imported with the item.
                data.remove("caprankscheme");
                data.remove("leftentryentity");
            }
            // 填写了否定行为时，打开否定行为开关
            JSONObject nagbehavior = data.getJSONObject("nagbehavior");
            // This runs for every row that reaches this point in either branch. Rows that stopped
            // earlier keep their isnagbehavior value as imported.
            if (nagbehavior != null) {
                data.put("isnagbehavior", true);
            }
        }
    }
}
