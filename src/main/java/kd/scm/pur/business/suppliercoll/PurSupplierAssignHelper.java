/*
 * Keeps supplier collaboration records in pur_suppliercollinfo in step with the issuppcolla flag
 * on bd_supplier. updateSupplierColl takes a map from supplier id to an enable flag. It updates
 * existing records, syncs the supplier flags, creates records through insertSupplierColl only for
 * enabled suppliers that have none, and deletes the records switched off. insertSupplierColl and
 * insertSupplierCollByEvent both build new records with assmablePurSupplierCollInfo and save them
 * with savePurSupplierCollInfo, which throws when the save fails. Where the request context
 * throws, the user id falls back to 1.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

final class PurSupplierAssignHelper {
    private static final Log log = LogFactory.getLog(PurSupplierAssignHelper.class);

    /**
     * @param supplierUpdateInfoMap 供应商更新信息
     * @param customParamMap        其他参数设置
     * @return 更新结果
     */
    Map<Long, Boolean> updateSupplierColl(Map<Long, Boolean> supplierUpdateInfoMap,
                                          Map<String, String> customParamMap) {

        // The class has no fields, so this fresh instance behaves the same as the current one and
        // only serves to call insertSupplierColl.
        PurSupplierAssignHelper purSupplierAssignHelper = new PurSupplierAssignHelper();

        // A null or empty map reaches the else branch and throws a KDException.
        if (supplierUpdateInfoMap != null && !supplierUpdateInfoMap.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},customParamMap:{}",
                        SerializationUtils.toJsonString(supplierUpdateInfoMap),
                        SerializationUtils.toJsonString(customParamMap));
            }

            // 所有供应商集合
            Set<Long> allSupplierIds = new HashSet<>(supplierUpdateInfoMap.keySet());

            // Result keys are pur_suppliercollinfo primary keys, not supplier ids. Existing
            // records add their own pk, and inserted ones add the pk returned by the save.
            Map<Long, Boolean> resultMap = new HashMap<>(64);

            // 以供应商Id为条件，查询供应商协同信息
            QFilter qFilter = new QFilter("supplier.id", "in", allSupplierIds);
            // 主组织Id
            String mainOrgId = customParamMap.get("mainOrgId");
            // customParamMap is dereferenced just above, so it must not be null. mainOrgId is
            // optional, but when present it must parse as a long. It narrows the records to that
            // use organization.
            if (mainOrgId != null) {
                qFilter.and(new QFilter("useorg.id", "=", Long.parseLong(mainOrgId)));
            }

            DynamicObject[] supplierColls =
                    BusinessDataServiceHelper.load("pur_suppliercollinfo",
                            "id,supplier,issuppliercoll,modifytime,modifier,enabletime,disabletime", new QFilter[]{qFilter});

            // 查询供应商，用于同步供应商协同标识
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier",
                    "id,issuppcolla,modifier,modifytime", new QFilter[]{new QFilter("id", "in", allSupplierIds)});

            // Repeats getCurrentUserId: the id stays 1 when RequestContext throws a
            // RuntimeException, and the warning is logged only when info logging is enabled.
            Long currentUserId = 1L;
            try {
                currentUserId = RequestContext.get().getCurrUserId();
            } catch (RuntimeException runtimeException) {
                if (log.isInfoEnabled()) {
                    log.warn(runtimeException);
                }
            }

            // 需要添加的供应商集合
            Collection<Long> insertSupplierIds = new HashSet<>(1024);
            // 当查询供应商协同关系为空时，说明是首次分配，所有供应商都需要添加
            if (supplierColls.length == 0) {
                // With no records, updateSupplierIds stays empty, so the later set-difference step
                // adds the same ids again; the HashSet keeps each one once.
                insertSupplierIds.addAll(allSupplierIds);
            }

            // 需要更新的关系数据
            Collection<DynamicObject> updateDataColl = new ArrayList<>(1024);

            // 需要更新的供应商Id
            Set<Long> updateSupplierIds = new HashSet<>(16);

            // 需要删除的供应商协同Id
            Set<Long> disabledSupplierCollIds = new HashSet<>(16);

            // 处理已存在的供应商协同关系
            for (DynamicObject supplier : supplierColls) {
                Date now = TimeServiceHelper.now();
                // 获取供应商ID
                Long supplierId = supplier.getLong("supplier.id");
                // 添加到更新供应商集合中
                updateSupplierIds.add(supplierId);
                // 获取当前供应商更新信息
                boolean isSupplierColl = supplierUpdateInfoMap.get(supplierId);
                // A true flag stamps enabletime. A false flag stamps disabletime and queues the
                // record's pk for deletion, which runs only after the record has been saved with
                // that time.
                if (isSupplierColl) {
                    supplier.set("enabletime", now);
                } else {
                    // 获取供应商协同关系Id
                    Object pkValue = supplier.getPkValue();
                    // 添加到删除集合中
                    disabledSupplierCollIds.add((Long) pkValue);
                    supplier.set("disabletime", now);
                }

                // 修改供应商协同关系
                supplier.set("issuppliercoll", isSupplierColl);
                supplier.set("modifytime", now);
                supplier.set("modifier", currentUserId);
                // 添加到更新供应商集合中
                updateDataColl.add(supplier);
                // supplier here is the collaboration record, so the key is its pk, paired with the
                // new flag.
                resultMap.put((Long) supplier.getPkValue(), isSupplierColl);
            }

            // Every loaded bd_supplier row takes its flag straight from the map. This includes
            // suppliers with no collaboration record yet, whether they are enabled or disabled.
            for (DynamicObject supplier : suppliers) {
                Date now = TimeServiceHelper.now();
                Long supplierId = supplier.getLong("id");
                supplier.set("issuppcolla", supplierUpdateInfoMap.get(supplierId));
                supplier.set("modifytime", now);
                supplier.set("modifier", currentUserId);
            }

            // 处理剩下不存在的供应商协同关系
            if (allSupplierIds.size() > updateSupplierIds.size()) {
                // 从所有供应商Id集合中去除已更新的供应商集合
                allSupplierIds.removeAll(updateSupplierIds);
                // 剩下的集合都是需要添加的供应商Id
                insertSupplierIds.addAll(allSupplierIds);

            }

            // 修改已存在的供应商协同关系的供应商
            if (!updateDataColl.isEmpty()) {
                // Writes the changed collaboration records before any insert. If
                // insertSupplierColl later throws, these updates have already been stored.
                SRMStoreDataTraceHelper.updateStoreData(updateDataColl.toArray(new DynamicObject[0]));
            }

            // 添加不存在的供应商协同关系的供应商
            insertSupplierIds.removeIf(supplierId -> !supplierUpdateInfoMap.get(supplierId));
            if (!insertSupplierIds.isEmpty()) {
                // insertSupplierColl reloads bd_supplier and sets issuppcolla true for these ids.
                // The write at the next step stores the same true value from the earlier load.
                resultMap.putAll(purSupplierAssignHelper.insertSupplierColl(insertSupplierIds, customParamMap));
            }
            // 更新供应商协同标识
            if (suppliers.length > 0) {
                SRMStoreDataTraceHelper.updateStoreData(suppliers);
            }

            // 删除内容为否的供应商协同关系
            if (!disabledSupplierCollIds.isEmpty()) {
                // The delete runs last, with ishasright set true and isStrict set false, on the
                // records that were just saved as disabled.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationServiceHelper.executeOperate("delete", "pur_suppliercollinfo",
                        disabledSupplierCollIds.toArray(), option);
            }
            return resultMap;
        } else {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。", "PurSupplierAssignHelper_0",
                            "scm-pur-business", new Object[0])));
        }

    }

    /**
     * @param supplierIds     供应商更新信息
     * @param customParamMap  其他参数设置
     * @return 新增结果
     */
    public Map<Long, Boolean> insertSupplierCollByEvent(Collection<Long> supplierIds,
                                                        Map<String, String> customParamMap) {
        // Unlike insertSupplierColl, this method loads only suppliers whose issuppcolla is already
        // "1" and does not change their flag. Ids that fail this filter are skipped without error.
        if (supplierIds != null &&  !supplierIds.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                    SerializationUtils.toJsonString(supplierIds), SerializationUtils.toJsonString(customParamMap));
            }
            QFilter qFilter = new QFilter("id", "in", supplierIds);
            // 只处理已开启供应商协同标识的供应商
            qFilter.and("issuppcolla", "=", "1");

            // 以供应商Id为条件，查询供应商信息
            DynamicObject[] supplierDataColl = BusinessDataServiceHelper.load("bd_supplier",
                    "id,number,name,createorg,useorg,issuppcolla", new QFilter[]{qFilter});

            Map<Long, Boolean> resultMap = new HashMap<>(64);

            Long currentUserId = getCurrentUserId();
            // customParamMap must not be null. A missing process source gives a null processsource
            // on each new record.
            String processSource = customParamMap.get(PurSupplierCollInitiateHelper.PROCESSSOURCE);

            // 保存供应商协同数据
            Collection<DynamicObject> saveDataColl = new ArrayList<>(1024);
            // The callee assigns a new object to its own parameter, so this variable stays null.
            // Each record reaches the save only through saveDataColl.
            DynamicObject supplierCollData = null;

            // 处理剩下不存在的供应商协同关系
            for (DynamicObject supplier : supplierDataColl) {
                // 装配要保存的数据
                assmablePurSupplierCollInfo(saveDataColl, supplierCollData, currentUserId, processSource, supplier);
            }
            // When no supplier passed the filter, nothing is saved and an empty map is returned.
            savePurSupplierCollInfo(resultMap, saveDataColl);
            return resultMap;
        }
        else {
            throw new KDException(new ErrorCode("",
                ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。", "PurSupplierAssignHelper_0",
                    "scm-pur-business", new Object[0])));
        }
    }

    /**
     * 装配供应商协同主数据
     * 
     * @param saveDataColl
     * @param supplierCollData
     * @param currentUserId
     * @param processSource
     * @param supplier
     */
    private void assmablePurSupplierCollInfo(Collection<DynamicObject> saveDataColl, DynamicObject supplierCollData,
        Long currentUserId, String processSource, DynamicObject supplier) {

        // The new record always has issuppliercoll true and copies the supplier's number and name.
        // The creator, modifier and their times come from the current user and now.
        Long supplierId = supplier.getLong("id");

        Date now = TimeServiceHelper.now();
        supplierCollData = BusinessDataServiceHelper.newDynamicObject("pur_suppliercollinfo");

        supplierCollData.set("number", supplier.getString("number"));
        supplierCollData.set("name", supplier.getString("name"));
        supplierCollData.set("supplier", supplierId);

        DynamicObject createorg = supplier.getDynamicObject("createorg");
        // Organizations are set only when createorg exists. useorg falls back to createorg, so a
        // supplier with createorg 100 and no useorg gets useorg 100. A supplier without createorg
        // gets neither.
        if (createorg != null) {
            supplierCollData.set("createorg", createorg.getLong("id"));
            DynamicObject useorg = supplier.getDynamicObject("useorg");
            if (useorg != null) {
                supplierCollData.set("useorg", useorg.getLong("id"));
            }
            else {
                supplierCollData.set("useorg", createorg.getLong("id"));
            }
        }
        supplierCollData.set("issuppliercoll", Boolean.TRUE);
        supplierCollData.set("processsource", processSource);
        supplierCollData.set("enabletime", now);
        supplierCollData.set("creator", currentUserId);
        supplierCollData.set("createtime", now);
        supplierCollData.set("modifytime", now);
        supplierCollData.set("modifier", currentUserId);

        // Records are only collected here. Saving happens once for the whole batch in
        // savePurSupplierCollInfo.
        saveDataColl.add(supplierCollData);
    }

    /**
     * 保存供应商协同信息
     * @param resultMap
     * @param saveDataColl
     */
    private void savePurSupplierCollInfo(Map<Long, Boolean> resultMap, Collection<DynamicObject> saveDataColl) {
        // An empty collection makes no save call and leaves resultMap unchanged.
        if (!saveDataColl.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            OperationResult operationResult = SaveServiceHelper.saveOperate("save",
                "pur_suppliercollinfo", saveDataColl.toArray(new DynamicObject[0]), operateOption);
            // 添加成功的批量放入结果Map中
            if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                // Each saved pk is parsed from its string form to a Long and marked true.
                for (Object object : operationResult.getSuccessPkIds()) {
                    resultMap.put(Long.parseLong(object.toString()), Boolean.TRUE);
                }

            } else {
                // A failed save, or one that reports success with no saved pks, ends here. The
                // error and validation messages are joined without a separator, and a success with
                // no messages throws an empty message.
                StringBuilder message = new StringBuilder();
                for (IOperateInfo row : operationResult.getAllErrorOrValidateInfo()) {
                    message.append(row.getMessage());
                }
                throw new KDBizException(new ErrorCode("", message.toString()));
            }
        }
    }

    /**
     * @param supplierIds    供应商Id集合
     * @param customParamMap 其他参数设置
     * @return 更新结果
     */
    public Map<Long, Boolean> insertSupplierColl(Collection<Long> supplierIds,
                                                 Map<String, String> customParamMap) {
        // A null or empty collection throws a KDException. Otherwise every listed supplier is
        // loaded, whatever its current flag.
        if (supplierIds != null && !supplierIds.isEmpty()) {
            if (log.isInfoEnabled()) {
                log.info("PurSupplierAssignHelper#query#supplierUpdateInfoMap:{},supplierIds:{}",
                        SerializationUtils.toJsonString(supplierIds), SerializationUtils.toJsonString(customParamMap));
            }

            // 以供应商Id为条件，查询供应商信息
            DynamicObject[] supplierDataColl = BusinessDataServiceHelper.load("bd_supplier"
                    , "id,number,name,createorg,useorg,issuppcolla", new QFilter[]{new QFilter("id", "in", supplierIds)});

            Map<Long, Boolean> resultMap = new HashMap<>(64);

            Long currentUserId = getCurrentUserId();
            // customParamMap must not be null here, because it is read without a check.
            String processSource = customParamMap.get(PurSupplierCollInitiateHelper.PROCESSSOURCE);

            // 保存供应商协同数据
            Collection<DynamicObject> saveDataColl = new ArrayList<>(1024);
            // The loop sets issuppcolla true on each supplier. Those flags are written before the
            // records are saved, so a save that throws comes after the flags are already stored.
            DynamicObject supplierCollData = null;

            // 处理剩下不存在的供应商协同关系
            for (DynamicObject supplier : supplierDataColl) {
                // 装配要保存的数据
                assmablePurSupplierCollInfo(saveDataColl, supplierCollData, currentUserId, processSource, supplier);
                // 设置供应商协同标识
                supplier.set("issuppcolla", true);
            }
            // 更新供应商协同标识
            SRMStoreDataTraceHelper.updateStoreData(supplierDataColl);
            // 保存供应商协同信息
            savePurSupplierCollInfo(resultMap, saveDataColl);
            // Keys are the pks of the saved collaboration records, each mapped to true.
            return resultMap;
        } else {
            throw new KDException(new ErrorCode("",
                    ResManager.loadKDString("参数:supplierUpdateInfoMap不允许为空，请检查入参。", "PurSupplierAssignHelper_0",
                            "scm-pur-business", new Object[0])));
        }

    }

    /**
     * 获取当前用户id
     */
    private Long getCurrentUserId() {
        // Falls back to 1 when RequestContext.get() or getCurrUserId throws a RuntimeException.
        // The warning is logged only when info logging is enabled.
        Long currentUserId = 1L;
        try {
            currentUserId = RequestContext.get().getCurrUserId();
        } catch (RuntimeException runtimeException) {
            if (log.isInfoEnabled()) {
                log.warn(runtimeException);
            }
        }
        return currentUserId;
    }
}
