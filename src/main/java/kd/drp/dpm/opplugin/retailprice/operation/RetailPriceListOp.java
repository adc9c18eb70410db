/*
 * After the operation transaction, applies enable/disable state and the unaudit flag to retail
 * price list bills. Enable and disable first pass through getUpdateRetailPriceList, which keeps
 * only bills whose state differs from the target and records an error for each rejected bill.
 * setRetailPriceEnable then sets enable, disabler and disabletime on the kept bills and saves
 * them. Unaudit sets isunaudit, so the next save in CommonRetailItemPriceOp appends new price
 * records instead of reusing existing ones. The save validator and field keys match those of
 * CommonRetailItemPriceOp.
 */
package kd.drp.dpm.opplugin.retailprice.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.opplugin.retailprice.validator.RetailPriceSaveValidator;

public class RetailPriceListOp extends AbstractOperationServicePlugIn {
    private static final String OP_ENABLE = "enable";
    private static final String OP_DISABLE = "disable";
    private static final String OP_SAVE = "save";
    /**
     * Operation key matched in the switch for the unaudit branch.
     */
    private static final String UNAUDIT = "bar_unaudit";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] data = e.getDataEntities();
        switch (e.getOperationKey()) {
            case OP_ENABLE:
                setRetailPriceEnable(data, true);
                break;
            case OP_DISABLE:
                setRetailPriceEnable(data, false);
                break;
            case UNAUDIT:
                setIsUnAudit(data);
                break;
            default:
        }
    }

    private void setIsUnAudit(DynamicObject[] data) {
        for (DynamicObject obj:data) {
            // Set after the unaudit has run; CommonRetailItemPriceOp clears it again on the next
            // save or submit.
            obj.set("isunaudit", true);
        }
        // This runs after the operation transaction, so the flag is written here.
        SaveServiceHelper.update(data);
    }

    /**
     * 获取可更新（生效/失效）的零售目录列表
     * 只有“未生效”才能变成“生效”；只有“生效”才能变成“未生效”
     *
     * @param data     前台选中的零售目录
     * @param isEnable true表示生效，false表示未生效
     * @return 可更新（生效/失效）的零售目录列表
     */
    private DynamicObject[] getUpdateRetailPriceList(DynamicObject[] data, boolean isEnable) {
        List<DynamicObject> enableList = new ArrayList<>(data.length);

        for (int i = 0; i < data.length; i++) {
            DynamicObject retailPrice = data[i];
            if (retailPrice == null) {
                continue;
            }

            // "A" is the enabled state and "B" the not-enabled state, matching the values written
            // in setRetailPriceEnable. Example: enabling a bill already at "A" adds an error, and
            // the bill is left out of the returned array.
            if ("A".equalsIgnoreCase(retailPrice.getString("enable")) && isEnable
                    || "B".equalsIgnoreCase(retailPrice.getString("enable")) && !isEnable) {
                // 生效的零售目录不能变成“生效”；未生效的零售目录不能变成“未生效”
                addErrorMsg(retailPrice, isEnable);
                continue;
            }

            enableList.add(retailPrice);
        }
        // The success message is shown only when no bill was rejected. Any rejection has already
        // set success to false in addErrorMsg.
        if (enableList.size() == data.length) {
            operationResult.setSuccess(true);
            operationResult.setShowMessage(true);
            operationResult.setMessage(isEnable ? "生效成功。" : "失效成功。");
        }
        return enableList.toArray(new DynamicObject[enableList.size()]);
    }

    private void addErrorMsg(DynamicObject retailPrice, boolean isEnable) {
        // The error carries the bill's primary key, so the message in the result is tied to that
        // bill.
        OperateErrorInfo errorInfo = new OperateErrorInfo("RetailPriceListOp_001", ErrorLevel.Error,
                retailPrice.getPkValue());
        String billNo = retailPrice.getString("billno");
        if (isEnable) {
            errorInfo.setMessage(String.format("%s：只有未生效的单据才允许设置为生效。", billNo));
        } else {
            errorInfo.setMessage(String.format("%s：只有生效的单据才允许设置为未生效。", billNo));
        }
        // One rejected bill marks the whole result unsuccessful, while the accepted bills are
        // still updated.
        operationResult.setSuccess(false);
        operationResult.addErrorInfo(errorInfo);
    }


    /**
     * 零售目录生效/失效
     */
    private void setRetailPriceEnable(DynamicObject[] retailPriceList, boolean isEnable) {
        // A null or empty selection returns without touching the operation result.
        if (retailPriceList == null || retailPriceList.length == 0) {
            return;
        }

        DynamicObject[] updateList = getUpdateRetailPriceList(retailPriceList, isEnable);
        if (updateList.length > 0) {
            List<Object> ids = new ArrayList<>(updateList.length);
            for (int i = 0; i < updateList.length; i++) {
                ids.add(updateList[i].getPkValue());
                updateList[i].set("enable", isEnable ? "A" : "B");
                if (isEnable) {
                    // Enabling clears the disabler (0L) and the disable time. Disabling records
                    // the login user and the server time.
                    updateList[i].set("disabler", 0L);
                    updateList[i].set("disabletime", null);
                } else {
                    updateList[i].set("disabler", CommonUtil.getLoginUser());
                    updateList[i].set("disabletime", TimeServiceHelper.now());
                }
            }
            // Only the updated bills are reported as successful.
            operationResult.setSuccessPkIds(ids);
            SaveServiceHelper.update(updateList);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存校验器
        e.addValidator(new RetailPriceSaveValidator());
    }

    /**
     * Registers the same field keys as CommonRetailItemPriceOp.addPrepareField, so both plugins
     * load the same data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 零售目录头字段
        e.getFieldKeys().add("item");
        e.getFieldKeys().add("priceunit");
        e.getFieldKeys().add("barcode");

        e.getFieldKeys().add("stocktype");
        e.getFieldKeys().add("isunaudit");
        // 第一次审核日期
        e.getFieldKeys().add("firstauditdate");

        // 是否单店调价
        e.getFieldKeys().add("userangeentity");
        // 是否单据调价
        e.getFieldKeys().add("isdistributed");
        // 第一次审核日期
        e.getFieldKeys().add("firstauditdate");

        // 分支机构单据类型,如果为该类型，需要检测调价次数
        e.getFieldKeys().add("billtype");

        // 价格明细
        e.getFieldKeys().add("pricerecord");
        e.getFieldKeys().add("highprice");
        e.getFieldKeys().add("lowprice");
        e.getFieldKeys().add("priceeffectdate");
        e.getFieldKeys().add("priceinvaliddate");
        // 零售目录行字段
        e.getFieldKeys().add("priceisinvalid");
        e.getFieldKeys().add("pricedetailentity.seq");
        // 生效
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("disabler");
        e.getFieldKeys().add("disabletime");
        // 零售目录价格明细
        e.getFieldKeys().add("isdistributed");
        // 调价次数
        e.getFieldKeys().add("rpadjustnum");
        e.getFieldKeys().add("upadjustnum");
        e.getFieldKeys().add("fpadjustnum");
        e.getFieldKeys().add("mpadjustnum");
        e.getFieldKeys().add("spadjustnum");
        e.getFieldKeys().add("hpadjustnum");
        e.getFieldKeys().add("hpadjustnum");
        e.getFieldKeys().add("lpadjustnum");
        e.getFieldKeys().add("p1adjustnum");
        e.getFieldKeys().add("p2adjustnum");
        e.getFieldKeys().add("p3adjustnum");
        e.getFieldKeys().add("p4adjustnum");
        e.getFieldKeys().add("p5adjustnum");
        // 调整价格
        e.getFieldKeys().add("price1");
        e.getFieldKeys().add("price2");
        e.getFieldKeys().add("price3");
        e.getFieldKeys().add("price4");
        e.getFieldKeys().add("price5");


        e.getFieldKeys().add("adjustpricetype");
        e.getFieldKeys().add("rpcheckbox");
        e.getFieldKeys().add("fpcheckbox");
        e.getFieldKeys().add("upcheckbox");
        e.getFieldKeys().add("mpcheckbox");
        e.getFieldKeys().add("spcheckbox");
        e.getFieldKeys().add("p1checkbox");
        e.getFieldKeys().add("p2checkbox");
        e.getFieldKeys().add("p3checkbox");
        e.getFieldKeys().add("p4checkbox");
        e.getFieldKeys().add("p5checkbox");
    }
}
