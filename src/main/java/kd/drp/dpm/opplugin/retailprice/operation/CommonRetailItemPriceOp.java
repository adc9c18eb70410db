/*
 * Operation plugin for retail price list bills that keeps, for each price type, adjustment records
 * and adjustment counts on every price detail row. onPreparePropertys loads the fields the later
 * steps read, and onAddValidators registers the save validator. beginOperationTransaction then
 * handles each bill according to the operation key. On save or submit, a bill whose billtype
 * matches a fixed id and that has detail rows is compared with its stored copy from
 * dpm_retailpricelist, and each changed price adds or refreshes a pricerecord row through
 * checkPriceChanged, setPriceRecord and setNewPriceAdjustRecord. On audit, the same bills get
 * their first audit date stamped and every adjust-count field recomputed from the records, and are
 * then written back.
 */
package kd.drp.dpm.opplugin.retailprice.operation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.common.util.PriceTypeUtil;
import kd.drp.dpm.opplugin.retailprice.validator.RetailPriceSaveValidator;

public class CommonRetailItemPriceOp extends AbstractOperationServicePlugIn {

    /**
     * Checkbox field keys on the bill header. CommonUtil.checkBox narrows them to the selected
     * ones, and PriceTypeUtil.getPriceTypeByCheckBox maps each selected key to an array of price
     * field names.
     */
    private static final String[] PRICE_TYPE_CHECKS = new String[]{"rpcheckbox", "fpcheckbox", "upcheckbox"
            , "mpcheckbox", "spcheckbox", "p1checkbox", "p2checkbox", "p3checkbox", "p4checkbox"
            , "p5checkbox"};
    /**
     * Columns read from the stored bill: each detail row's id, every price field and its matching
     * adjust-count field. checkPriceChanged reads the stored price and the historical count from
     * these as "pricedetailentity.<field>".
     */
    private static final String SELECTED_ROW = "id, pricedetailentity.id, pricedetailentity.retailprice"
            + ", pricedetailentity.rpadjustnum, pricedetailentity.uniqueprice, pricedetailentity.upadjustnum"
            + ", pricedetailentity.factoryprice, pricedetailentity.fpadjustnum, pricedetailentity.memberprice"
            + ", pricedetailentity.mpadjustnum, pricedetailentity.specialprice, pricedetailentity.spadjustnum"
            + ", pricedetailentity.price1, pricedetailentity.price2, pricedetailentity.price3, pricedetailentity.price4"
            + ", pricedetailentity.price5, pricedetailentity.p1adjustnum, pricedetailentity.p2adjustnum"
            + ", pricedetailentity.p3adjustnum, pricedetailentity.p4adjustnum, pricedetailentity.p5adjustnum";
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    private static final String OP_AUDIT = "audit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the entities passed to the transaction events would lack fields read
        // later, such as billtype, pricerecord and the adjust counts.
        addPrepareField(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存校验器
        e.addValidator(new RetailPriceSaveValidator());
    }

    /**
     * 事务开始时
     *
     * @param e the event fired before begin operation transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Each data entity of the batch is handled in turn.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only bills whose billtype primary key equals this fixed id get the count check on
            // save/submit and the count recomputation on audit. Other bills skip both.
            boolean isBranch = "920289759207803904".equals(dataEntity.getDynamicObject("billtype").getPkValue().toString());
            switch (operationKey) {
                case OP_SAVE:
                case OP_SUBMIT:
                    // A bill with no detail rows has its first audit date cleared, so the next
                    // audit stamps a new one.
                    if (dataEntity.getDynamicObjectCollection("pricedetailentity").size() == 0) {
                        // 时间设置为空
                        dataEntity.set("firstauditdate", null);
                    } else {
                        if (isBranch) {
                            checkPriceChangedCounts(dataEntity);
                        }
                    }
                    // This is cleared after checkPriceChangedCounts has run. A save right after an
                    // unaudit therefore still appends fresh records, while later saves reuse the
                    // last record of each type.
                    dataEntity.set("isunaudit", false);
                    break;
                case OP_AUDIT:
                    if (isBranch) {
                        setPriceTypeAdjustedNum(dataEntity);
                        // Writes the recomputed counts and first audit date inside the operation
                        // transaction.
                        SaveServiceHelper.update(dataEntity);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * For each price type currently selected on the bill, counts the pricerecord rows of that type
     * on every detail row and stores the count in that type's adjust-count field. Example: a row
     * with three records of one type and one of another gets 3 and 1 in the two fields. The first
     * audit date is set to now only when the bill has rows and no date yet; an existing date is
     * kept.
     */
    private void setPriceTypeAdjustedNum(DynamicObject dataEntity) {
        List<DynamicObject> priceTypeRecord = null;
        DynamicObjectCollection detailEntry = null;
        DynamicObjectCollection recordEntry = null;
        List<String> currentPriceTypes = null;
        if (dataEntity.getDynamicObjectCollection("pricedetailentity").size() != 0 && dataEntity.getDate("firstauditdate") == null) {
            dataEntity.set("firstauditdate", new Date());
        }
        detailEntry = dataEntity.getDynamicObjectCollection("pricedetailentity");
        currentPriceTypes = PriceTypeUtil.getCurrentPriceType(dataEntity);
        for (String priceType : currentPriceTypes) {
            // 遍历商品明细
            for (DynamicObject detail : detailEntry) {
                recordEntry = detail.getDynamicObjectCollection("pricerecord");
                // 查询调价类型一致的调价记录
                priceTypeRecord = recordEntry.stream().filter(e -> e.get("adjustpricetype").equals(PriceTypeUtil.getEnumByPriceType(priceType)))
                        .collect(Collectors.toList());
                // The count overwrites the field rather than adding to it, so auditing again gives
                // the same numbers.
                detail.set(PriceTypeUtil.getAdjustNumByPriceType(priceType), priceTypeRecord.size());
            }
        }
    }

    /**
     * 在更改调价单时，需要检测调价次数是否大于所允许的次数
     *
     * @param dataEntity 修改后的单据数据
     */
    private void checkPriceChangedCounts(DynamicObject dataEntity) {
        // The prices compared against come from a query, not from the entity. They are therefore
        // the last saved values, not the values being submitted.
        List<DynamicObject> baseDatas = null;
        // 视图上的数据
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("pricedetailentity");
        // 数据库上的数据
        QFilter filter = new QFilter("id", "=", dataEntity.getPkValue());
        // Holds one flattened row per stored detail row, matched below by pricedetailentity.id.
        DynamicObjectCollection priceDetails = queryPriceDetails(filter);
        // 是否为单据调价
        boolean isdistributed = dataEntity.getBoolean("isdistributed");
        // Price type definitions keyed by price field name. checkPriceChanged reads isallowadjust
        // and allowadjustnum from these.
        Map<String, DynamicObject> priceMap = PriceTypeUtil.getPriceMap();

        // 单据调价
        if (isdistributed) {
            if (col.size() == 0) {
                return;
            }
            // 循环视图上的数据
            for (int i = 0; i < col.size(); i++) {
                DynamicObject tempDetail = col.get(i);
                // 按分录id匹配数据库上的数据
                baseDatas = priceDetails.stream().filter(e -> e.get("pricedetailentity.id")
                        .equals(tempDetail.getPkValue())).collect(Collectors.toList());
                // 表上不存在 添加数据
                if (baseDatas.size() == 0) {
                    // 查找对应的价格明细行
                    int index = CommonUtil.isInPriceDetailList(col.get(i), dataEntity
                            .getDynamicObjectCollection("pricedetail"), false);
                    // A detail row not yet stored is matched to its pricedetail row. Its old price
                    // is read from that row using priceTypes[2].
                    DynamicObject entry = dataEntity.getDynamicObjectCollection("pricedetail").get(index);
                    // 检测所选中的价格类型
                    List<String> list = CommonUtil.checkBox(dataEntity, PRICE_TYPE_CHECKS);
                    for (String checkBox : list) {
                        String[] priceTypes = PriceTypeUtil.getPriceTypeByCheckBox(checkBox);
                        // The new-row path reads index 0 for the current price and index 2 for the
                        // old one, so shorter arrays are skipped.
                        if (priceTypes == null || priceTypes.length <= 2) {
                            continue;
                        }
                        // 该价格类型无修改价格
                        if (col.get(i).getBigDecimal(priceTypes[0]).compareTo(entry.getBigDecimal(priceTypes[2])) == 0) {
                            continue;
                        }
                        // Passing true makes setNewPriceAdjustRecord take the before price from
                        // the pricedetail row. Rows added this way get a record without the
                        // allowed-count check.
                        setPriceRecord(dataEntity, col.get(i), entry, priceTypes[0], priceTypes[2], true);
                    }
                }
                // 表上存在数据
                else {
                    // 检测所选中的价格类型
                    List<String> list = CommonUtil.checkBox(dataEntity, PRICE_TYPE_CHECKS);
                    for (String checkBox : list) {
                        String[] priceTypes = PriceTypeUtil.getPriceTypeByCheckBox(checkBox);
                        if (priceTypes == null || priceTypes.length <= 0 || baseDatas == null || baseDatas.size() <= 0) {
                            continue;
                        }
                        // The first stored match supplies both the old price and the historical
                        // count.
                        checkPriceChanged(priceTypes[0], priceMap.get(priceTypes[0]), col.get(i), baseDatas.get(0), dataEntity, false);
                    }
                }
            }
        } else {
            // 已有第一次审核时间则不检测
            if (dataEntity.getDate("firstauditdate") != null) {
                // For bills not priced per bill, checking stops once the bill has been audited for
                // the first time.
                return;
            }

            // 获取所选中的价格类型
            List<String> currentPriceType = PriceTypeUtil.getCurrentPriceType(dataEntity);
            // 遍历视图上的数据
            for (int i = 0; i < col.size(); i++) {
                DynamicObject tempDetail = col.get(i);
                baseDatas = priceDetails.stream().filter(e -> e.get("pricedetailentity.id")
                        .equals(tempDetail.getPkValue())).collect(Collectors.toList());
                // 数据库上存在数据
                if (baseDatas.size() > 0) {
                    // Rows with no stored match are new and get no record in this branch.
                    for (String priceType : currentPriceType) {
                        checkPriceChanged(priceType, priceMap.get(priceType), col.get(i), baseDatas.get(0), dataEntity, false);
                    }
                }
            }
            // Resets the flag here as well, after the records for this pass are written.
            dataEntity.set("isunaudit", false);
        }
    }

    /**
     * Adds or refreshes a record only when the price differs from the stored one, the price type
     * allows adjustment, and the stored count is below the limit. Example: with allowadjustnum 2,
     * a stored count of 1 leads to a record, while a stored count of 2 writes none. isInTable is
     * passed on to decide where the before price is read.
     */
    private void checkPriceChanged(String priceType, DynamicObject priceTypeObj, DynamicObject viewData,
                                   DynamicObject databaseData, DynamicObject dataEntity, Boolean isInTable) {
        BigDecimal viewPrice = viewData.getBigDecimal(priceType);
        BigDecimal basedataPrice = databaseData.getBigDecimal("pricedetailentity." + priceType);
        int allowAdjustNum = 0, adjustedNum = 0;
        // 该价格类型无修改价格
        if (viewPrice.compareTo(basedataPrice) == 0) {
            return;
        }
        // 是否允许调价
        if (priceTypeObj.getBoolean("isallowadjust")) {
            // 允许调价次数
            allowAdjustNum = priceTypeObj.getInt("allowadjustnum");
            // 历史调价次数
            adjustedNum = databaseData.getInt("pricedetailentity." + PriceTypeUtil.getAdjustNumByPriceType(priceType));
            // The count comes from the stored row, so several saves before an audit all compare
            // against the same count until audit recomputes it.
            if (adjustedNum < allowAdjustNum) {
                // 增加调价记录
                setPriceRecord(dataEntity, viewData, databaseData, priceType, null, isInTable);
            }
        }
    }

    /**
     * If the bill is not flagged as unaudited and the row already has records, the last record of
     * the same type is updated in place and keeps its original before price. Otherwise a new
     * record is appended. Example: saving 10→12 creates a record with before 10. Saving 12→15
     * before audit then changes that record's after price to 15 while before stays 10.
     */
    private void setPriceRecord(DynamicObject data, DynamicObject viewData, DynamicObject databaseData, String priceType, String priceOldType,
                                Boolean isInTable) {
        // 判断价格明细中的价格记录是否已存在本次增量变更的价格类型，如果有，则变更时间
        DynamicObjectCollection records = viewData.getDynamicObjectCollection("pricerecord");
        DynamicObject dynamicObject = null;
        // 未反审核且已有调价记录
        if (!data.getBoolean("isunaudit") && !records.isEmpty()) {
            // 沿用同类型的最后一条调价记录，没有则新增
            List<DynamicObject> collect = records.stream().filter(e -> e.get("adjustpricetype").equals(PriceTypeUtil
                    .getEnumByPriceType(priceType))).collect(Collectors.toList());
            if (collect.size() == 0) {
                dynamicObject = setNewPriceAdjustRecord(viewData, databaseData, priceType, priceOldType, isInTable);
            } else {
                dynamicObject = collect.get(collect.size() - 1);
            }
        }
        else {
            // 增加调价记录
            dynamicObject = setNewPriceAdjustRecord(viewData, databaseData, priceType, priceOldType, isInTable);
        }
        // The after price, time and moderator are set on both new and reused records.
        dynamicObject.set("afterprice", viewData.getBigDecimal(priceType));
        dynamicObject.set("adjusttime", new Date());
        dynamicObject.set("moderatorid", CommonUtil.getLoginUser());
    }

    /**
     * Appends a record to the row's pricerecord collection. It copies item, barcode and price unit
     * and sets the type enum, while setPriceRecord fills in the after price.
     */
    private DynamicObject setNewPriceAdjustRecord(DynamicObject viewData, DynamicObject databaseData,
                                                  String priceType, String priceOldType, Boolean isInTable) {
        DynamicObject dynamicObject = viewData.getDynamicObjectCollection("pricerecord").addNew();
        String entryPrice = "pricedetailentity." + priceType;
        dynamicObject.set("itemid", viewData.getDynamicObject("item"));
        dynamicObject.set("barcodeid", viewData.getDynamicObject("barcode"));
        dynamicObject.set("priceunitid", viewData.getDynamicObject("priceunit"));
        // 价格类型枚举
        dynamicObject.set("adjustpricetype", PriceTypeUtil.getEnumByPriceType(priceType));
        // 变更前的原始价格
        if (isInTable) {
            // For new rows, databaseData is the pricedetail row and priceOldType is a plain field
            // name. Otherwise it is the queried flattened row, read with the prefixed key.
            dynamicObject.set("beforeprice", databaseData.getBigDecimal(priceOldType));
        } else {
            dynamicObject.set("beforeprice", databaseData.getBigDecimal(entryPrice));
        }
        return dynamicObject;
    }

    /**
     * Queries dpm_retailpricelist with the given filter and returns the flattened rows selected by
     * SELECTED_ROW.
     */
    private DynamicObjectCollection queryPriceDetails(QFilter qFilter) {
        DynamicObjectCollection priceDetails = QueryServiceHelper.query("dpm_retailpricelist",
                SELECTED_ROW,
                new QFilter[]{qFilter});
        return priceDetails;
    }

    /**
     * Registers header, detail and record field keys, including the checkbox and adjust-count keys
     * that PriceTypeUtil and CommonUtil read.
     */
    private void addPrepareField(PreparePropertysEventArgs e) {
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
