/*
 * When promotion policies are deleted, the condition and result expressions of each policy entry
 * are handed to PromotionDataServiceHelper.deleteUnitContent once the operation's transaction
 * ends. The two expression fields are requested in onPreparePropertys so that they are loaded for
 * that loop.
 */
package kd.drp.dpm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.drp.dpm.common.PromotionDataServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class PromotionPolicyDeletePlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.conditionexp");
        e.getFieldKeys().add("entryentity.resultexp");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        super.endOperationTransaction(e);
        for(DynamicObject policy:e.getDataEntities()){
            for(DynamicObject unit:policy.getDynamicObjectCollection("entryentity")){
                PromotionDataServiceHelper
                        .deleteUnitContent(unit.getString("conditionexp"), unit.getString("resultexp"));
            }
        }
    }
}
