/*
 * On the audit operation, each promotion-limit record's per-item limit quantities are copied into
 * the limit content of every policy it references, and each content that was updated is saved.
 * onPreparePropertys loads the fields that beginOperationTransaction reads, and onAddValidators
 * attaches PromotionLimitValidator. Every other operation key passes through only the base class
 * and the validator.
 */
package kd.drp.dpm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.opplugin.promotionlimit.validator.PromotionLimitValidator;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class PromotionLimitSavePlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        // Only the fields listed here are loaded into the data entities, and
        // beginOperationTransaction reads policy, promotionpolicy, qtylimititems and the item,
        // unit, attr and limitqty fields of each row.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qtylimititems");
        fieldKeys.add("isactonpolicy");
        fieldKeys.add("policy");
        fieldKeys.add("starttime");
        fieldKeys.add("endtime");
        fieldKeys.add("customerrangeid");
        fieldKeys.add("usedbaseqty");
        fieldKeys.add("promotionpolicy");

        fieldKeys.add("item");
        fieldKeys.add("attr");
        fieldKeys.add("owner");
        fieldKeys.add("enable");
        fieldKeys.add("item");
        fieldKeys.add("unit");
        fieldKeys.add("limitqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new PromotionLimitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);

        final DynamicObject[] promotionLimitObjs = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The copy to limit content runs only on audit.
        if ("audit".equals(operationKey)) {
            for (DynamicObject promotionLimitObj : promotionLimitObjs) {
                DynamicObjectCollection promotionPolicyEntry = promotionLimitObj.getDynamicObjectCollection("policy");
                // This list is per promotion-limit record and is saved once, after all of that
                // record's policies have been handled.
                List<DynamicObject> limitContentObjs = new ArrayList<>();
                for (DynamicObject promotionPolicyEntryObj : promotionPolicyEntry) {
                    DynamicObject promotionPolicyObj = promotionPolicyEntryObj.getDynamicObject("promotionpolicy");
                    Object limitContentId = DynamicObjectUtils.getPkId(promotionPolicyObj, "limitcontent");
                    // A policy with no limit content is skipped, so nothing is loaded or saved for
                    // it.
                    if(limitContentId == null){
                        continue;
                    }
                    DynamicObject limitContentObj = BusinessDataServiceHelper.loadSingle(limitContentId,"dpm_limit_content",
                            "islimit,entryentity,entryentity.item,entryentity.unit,entryentity.limitqty,entryentity.attr");
                    // A content whose islimit flag is false is neither changed nor added to the
                    // save list.
                    if(limitContentObj.getBoolean("islimit")){
                        DynamicObjectCollection itemEntry = limitContentObj.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection limitItemEntry = promotionLimitObj.getDynamicObjectCollection("qtylimititems");
                        for (DynamicObject itemLimitObj : limitItemEntry) {
                            Object itemId = DynamicObjectUtils.getPkId(itemLimitObj, "item");
                            Object unitId = DynamicObjectUtils.getPkId(itemLimitObj, "unit");
                            BigDecimal limitQty = itemLimitObj.getBigDecimal("limitqty");
                            Object attrId = DynamicObjectUtils.getPkId(itemLimitObj, "attr");
                            // A content row matches only when item, unit and attr primary keys are
                            // all equal, and Objects.equals lets two null attrs match. For
                            // example, a limit row for item A in unit Box with no attr updates the
                            // first content row for A, Box and no attr.
                            Optional<DynamicObject> itemEntryOptional = itemEntry.stream().filter(obj ->
                                    Objects.equals(DynamicObjectUtils.getPkId(obj, "item"), itemId) &&
                                            Objects.equals(DynamicObjectUtils.getPkId(obj, "unit"), unitId) &&
                                            Objects.equals(DynamicObjectUtils.getPkId(obj, "attr"), attrId)).findFirst();
                            // A limit row with no matching content row is ignored, so no new
                            // content row is ever created.
                            if(itemEntryOptional.isPresent()){
                                itemEntryOptional.get().set("limitqty",limitQty);
                            }
                        }
                        limitContentObjs.add(limitContentObj);
                    }
                }
                // Called once per record, even when the array is empty.
                SaveServiceHelper.save(limitContentObjs.toArray(new DynamicObject[limitContentObjs.size()]));
            }
        }
    }

}
