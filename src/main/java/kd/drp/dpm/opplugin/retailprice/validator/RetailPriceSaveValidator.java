/*
 * Validates retail price list bills on the save and submit operations, adding error messages per
 * entity rather than throwing. validate runs checkUseRange and then checkItemPrice; checkItemPrice
 * hands each bill to checkItemPriceEntity, which then calls checkPriceChangedCounts.
 * Non-distributed bills get header and row checks: detail rows present, unique
 * item/barcode/price-unit keys, row dates ordered and inside the header's range, and low price not
 * above high price. For one bill type, edited rows are compared with the stored rows to enforce
 * each price type's adjust permission and count, and new rows are compared with the barcode's
 * price.
 */
package kd.drp.dpm.opplugin.retailprice.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.util.PriceTypeUtil;

/**
 * <p>零售基价服务端保存校验器</p>
 */
public class RetailPriceSaveValidator extends AbstractValidator {

	private static final String OP_SAVE = "save";
	private static final String OP_SUBMIT = "submit"; 
	
	/**价目表价格明细查询字段*/	 
	 private static final String SELECTED_ROW = "id, "
        		+ "pricedetailentity.id, pricedetailentity.retailprice, pricedetailentity.rpadjustnum, pricedetailentity.uniqueprice, "
        		+ "pricedetailentity.upadjustnum, pricedetailentity.factoryprice, pricedetailentity.fpadjustnum, "
        		+ "pricedetailentity.memberprice, pricedetailentity.mpadjustnum, pricedetailentity.specialprice, pricedetailentity.spadjustnum, "
        		+ "pricedetailentity.price1, pricedetailentity.price2, pricedetailentity.price3, pricedetailentity.price4, pricedetailentity.price5, "
        		+ "pricedetailentity.p1adjustnum, pricedetailentity.p2adjustnum, pricedetailentity.p3adjustnum, pricedetailentity.p4adjustnum, "
        		+ "pricedetailentity.p5adjustnum";
	 
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// A null or empty batch has nothing to validate.
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}

		String key = this.getOperateKey();
		// Only save and submit trigger checks; any other operate key passes with no errors.
		switch (key) {
		case OP_SAVE:
		case OP_SUBMIT:
			// Both checks run on every entity, so a use-range error does not stop the price
			// checks.
			checkUseRange(dataEntities);
			checkItemPrice(dataEntities);
			break;
		}
	}

	
	/**
	 * 校验门店零售基价分销适用范围
	 * */
	private void checkUseRange(ExtendedDataEntity[] dataEntities){
		DynamicObject obj = null;
		DynamicObjectCollection useRanges = null;
		for(ExtendedDataEntity dataEntity:dataEntities){
			obj = dataEntity.getDataEntity();
			// Only bills of this specific bill type id must have at least one use-range row;
			// billtype is read without a null check.
			if("920045548189278208".equals(obj.getDynamicObject("billtype").getPkValue().toString())){
				useRanges = obj.getDynamicObjectCollection("userangeentity");	
				if(useRanges.size()==0){
					this.addErrorMessage(dataEntity, "请选择适用门店范围");
					continue;
				}
			}
			
		}
	}	
	
	/**
	 * 校验价格明细数据, 不允许为空, 不允许有重复的数据
	 * */
	private void checkItemPrice(ExtendedDataEntity[] dataEntities){
		for(ExtendedDataEntity dataEntity:dataEntities){
			DynamicObject currentObj = dataEntity.getDataEntity();
			Boolean isdistributed = currentObj.getBoolean("isdistributed");
			//非分发的价目表
			if(!isdistributed){
				DynamicObjectCollection itemPriceList=currentObj.getDynamicObjectCollection("pricedetailentity");	
				// An empty detail list adds an error and skips the remaining checks for this bill;
				// distributed bills skip this test and go straight to checkItemPriceEntity.
				if(itemPriceList.size()==0){
					this.addErrorMessage(dataEntity, "价格明细分录数据为空，请重新填写");
					continue;
				}
			}
			checkItemPriceEntity(dataEntity);
		}
	}
	
	/**
	 * 校验价格明细分录
	 * */
	private void checkItemPriceEntity(ExtendedDataEntity dataEntity){
		DynamicObject currentObj = dataEntity.getDataEntity();
		boolean isDistributed = currentObj.getBoolean("isdistributed");
		//非分发的价目表
		if(!isDistributed){
			//生效日期
			Date effectDate = currentObj.getDate("effectdate");
			//失效日期
			Date invalidDate = currentObj.getDate("invaliddate");
			// If either header date is null, the comparison is skipped. Equal dates fail because
			// compareTo <= 0. This early return also skips checkPriceChangedCounts.
			if(effectDate != null && invalidDate != null) {
				//失效日期应晚于生效日期
				if(invalidDate.compareTo(effectDate) <= 0) {
					this.addErrorMessage(dataEntity, "失效日期应晚于生效日期，请重新调整。");
					return;
				}
			}
			
			DynamicObjectCollection itemPriceList=currentObj.getDynamicObjectCollection("pricedetailentity");	
			DynamicObject itemPrice = null;
			//用来存放商品编码、条形码和计价单位数据的相同数据
			Map<String, Integer> map = new HashMap<>();
			StringBuilder sb = null;
			for(int i=0;i<itemPriceList.size();i++){
				itemPrice=itemPriceList.get(i);
				//行号
				int seq = itemPrice.getInt("seq");
				sb = new StringBuilder();
				// The key joins the item pk, the barcode pk and the price unit pk, or 0 when there
				// is no unit. For example, item 101, barcode 202 and no unit give "1012020". Item
				// and barcode are read without null checks.
				sb.append(itemPrice.getDynamicObject("item").getPkValue());
				sb.append(itemPrice.getDynamicObject("barcode").getPkValue());
				sb.append(itemPrice.getDynamicObject("priceunit") == null ? 0 : itemPrice.getDynamicObject("priceunit").getPkValue());
				// A duplicate reports the seq of the first row with that key and the current seq,
				// then keeps checking. A third matching row again cites the first row.
				if(map.containsKey(sb.toString())) {
					this.addErrorMessage(dataEntity, "价格明细" + map.get(sb.toString()) + ", " + seq + "两行数据商品编码，条形码，计价单位相同，请重新选择");
				} else {
					map.put(sb.toString(), seq);
				}
				//校验失效日期和生效日期
				Date priceInvalidDate = itemPrice.getDate("priceinvaliddate");
				Date priceEffectDate = itemPrice.getDate("priceeffectdate");
				// Each row date and price check returns on its first failure, so later rows and
				// checkPriceChangedCounts are not checked for this bill.
				if(priceInvalidDate != null && priceEffectDate != null) {
					if(priceInvalidDate.compareTo(priceEffectDate) <= 0) {
						this.addErrorMessage(dataEntity, String.format("价格明细第%d行失效日期应晚于生效日期，请重新调整。", seq));
						return;
					}
				}
				//校验明细中的生效日期是否在价目表的生效日期之前
				if(effectDate != null && priceEffectDate != null) {
					// A row effective date equal to the header effective date passes; only a
					// strictly earlier one fails.
					if(priceEffectDate.compareTo(effectDate) < 0) {
						this.addErrorMessage(dataEntity, String.format("价格明细第%d行生效日期应晚于价目表生效日期，请重新调整。", seq));
						return;
					}
				}
				//校验明细的失效日期是否在价目表的失效日期之后
				if(invalidDate != null && priceInvalidDate != null) {
					if(invalidDate.compareTo(priceInvalidDate) < 0) {
						this.addErrorMessage(dataEntity, String.format("价格明细第%d行失效日期应早于价目表失效日期，请重新调整。", seq));
						return;
					}
				}
				//最低价不能高于最高价
				if(itemPrice.getBigDecimal("lowprice").compareTo(itemPrice.getBigDecimal("highprice")) > 0) {
					this.addErrorMessage(dataEntity, String.format("价格明细第%d行最低价高于最高价，请重新调整。", seq));
					return;
				}
			}
		}
		// This runs for distributed bills and for non-distributed bills that passed every row
		// check; duplicate-key errors do not block it.
		checkPriceChangedCounts(dataEntity);
	}
    
    /**
     * <p>校验价格调整情况</p>
     * @param data
     */
    private void checkPriceChangedCounts(ExtendedDataEntity data) {
    	DynamicObject dataEntity = data.getDataEntity();
    	List<String> currentPriceType = PriceTypeUtil.getCurrentPriceType(dataEntity);
    	DynamicObject baseDatas = null, billtype = (DynamicObject)dataEntity.get("billtype");
    	//仅指定单据类型做校验
    	if(!"920289759207803904".equals(billtype.getPkValue().toString())) {
    		return;
    	}
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("pricedetailentity");
        if(col.size()==0){
        	return;
        }
        // Reloads the stored rows by the bill's pk. A bill not yet saved has no stored rows, so
        // each of its rows is treated as new.
        QFilter filter = new QFilter("id", "=", dataEntity.getPkValue());
        DynamicObjectCollection priceDetails = queryPriceDetails(filter);
        Map<Object, DynamicObject> detailMap = new HashMap<>(16);
        Map<String, DynamicObject> priceMap = PriceTypeUtil.getPriceMap();
        // 修改行明细逐个校验
        if(priceDetails != null) {
        	for(DynamicObject detail : priceDetails) {
        		// Rows with entry id 0 are skipped. Map keys are the stored detail row ids, which
        		// are matched against each page row's pk.
        		if(detail.getLong("pricedetailentity.id") != 0){
        			detailMap.put(detail.get("pricedetailentity.id"), detail);
        		}
        	}
        	for (int i = 0; i < col.size(); i++) {
        		// 已有行与数据库数据比较, 新增行与条码价格比较
        		baseDatas = detailMap.get(col.get(i).getPkValue());
        		if (baseDatas != null) {
        			for (String priceType : currentPriceType) {
        				checkPriceChanged(priceType, priceMap.get(priceType), i, col.get(i), baseDatas, data);
        			}
        		}
        		else{
        			for (String priceType : currentPriceType) {
        				checkPriceBeforeSave(col.get(i), i, data, priceType, priceMap.get(priceType));
        			}
        		}
        	}
        }
	}

	private DynamicObjectCollection queryPriceDetails(QFilter qFilter) {
		return QueryServiceHelper.query("dpm_retailpricelist", SELECTED_ROW, new QFilter[] {qFilter});
	}
	
	/**
	 * <p>校验价格的允许调整情况, 以及允许调整次数 <br />
	 * @param priceType 价格类型
	 * @param priceTypeObj 价格类型的基础资料
	 * @param i 行索引
	 * @param viewData 页面数据
	 * @param databaseData 数据库中的价格明细数据
	 * @param data 页面数据(用于添加错误信息)
	 */
    private void checkPriceChanged(String priceType, DynamicObject priceTypeObj, int i, DynamicObject viewData, DynamicObject databaseData, ExtendedDataEntity data) {
    	BigDecimal viewPrice = viewData.getBigDecimal(priceType);
    	// 名称.字段
    	BigDecimal basedataPrice = databaseData.getBigDecimal("pricedetailentity." +priceType);
    	// 价格未调整, 跳过校验
    	if (viewPrice.compareTo(basedataPrice) == 0) { 
    		return;
    	}
		// 允许调整 校验调整次数
		if (!priceTypeObj.getBoolean("isallowadjust")) {
			this.addErrorMessage(data, "第" + (i + 1) + "行" + PriceTypeUtil.getNameByPriceType(priceType) + "不允许调整");
			return;
		}
		int allowAdjustNum = priceTypeObj.getInt("allowadjustnum"); // 允许调整的次数
		int adjustedNum = databaseData.getInt("pricedetailentity." + PriceTypeUtil.getAdjustNumByPriceType(priceType)); // 已经调整的次数
		// For example, with allowadjustnum 3, a stored count of 3 fails and 2 passes. The count
		// itself is not changed here.
		if (adjustedNum >= allowAdjustNum) {
			this.addErrorMessage(data, "第" + (i + 1) + "行" + PriceTypeUtil.getNameByPriceType(priceType) + "已达到最大调整次数，不允许调整");
			return;
		}
	}
	
	/**
	 * <p>校验新增的行, 价格与条码价格不同且不允许调整时报错</p>
	 * @param viewData
	 * @param i
	 * @param data
	 * @param priceType
	 * @param priceTypeObj
	 */
	private void checkPriceBeforeSave(DynamicObject viewData, int i, ExtendedDataEntity data, String priceType, DynamicObject priceTypeObj) {
		DynamicObject barcode = null;
		BigDecimal barcodePrice = null, viewPrice = null;
		DynamicObject parent = (DynamicObject)viewData.getParent();
		// 不是门店基价和会员基价的跳过
		if(!"retailprice".equals(priceType) && !"memberprice".equals(priceType)) {
			return;
		}
		// 自动获取的跳过
		boolean isDistributed = parent.getBoolean("isdistributed");
		if(isDistributed) {
			return;
		}
		// 获取条码最新的价格与页面输入的进行比较, 不同则不允许调整
		barcode = viewData.getDynamicObject("barcode");
		if(barcode == null) {
			return;
		}
		barcodePrice = barcode.getBigDecimal(priceType);
		viewPrice = viewData.getBigDecimal(priceType);
		// An entered price equal to the barcode's price passes. A different price passes only if
		// the price type allows adjustment; new rows get no adjust-count check.
		if(barcodePrice.compareTo(viewPrice) == 0) {
			return;
		}
		// 不允许调整时报错
		if (!priceTypeObj.getBoolean("isallowadjust")) {
			this.addErrorMessage(data, "第" + (i + 1) + "行" + PriceTypeUtil.getNameByPriceType(priceType) + "不允许调整");
			return;
		}
	}
}
