/*
 * Maps the ten retail price types between their columns: checkbox, price field, adjustment count
 * field, adjust type code and name. Every lookup is a linear scan of one table through find, and
 * getPriceMap joins stored price type records to price fields through the adjust type code.
 */
package kd.drp.dpm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 零售价格类型：复选框、价格字段、调价次数字段、调价类型（价格类型编码）、名称
 */
public class PriceTypeUtil {

	/**
	 * One row per price type, in the column order of the constants below; each column's values are
	 * unique, so a lookup by any column finds at most one row.
	 */
	private static final String[][] PRICE_TYPES = new String[][] {
			{ "rpcheckbox", "retailprice", "rpadjustnum", "1", "门店基价" },
			{ "fpcheckbox", "factoryprice", "fpadjustnum", "2", "出厂价" },
			{ "upcheckbox", "uniqueprice", "upadjustnum", "3", "统一零售价" },
			{ "mpcheckbox", "memberprice", "mpadjustnum", "4", "会员基价" },
			{ "spcheckbox", "specialprice", "spadjustnum", "5", "特价" },
			{ "p1checkbox", "price1", "p1adjustnum", "6", "价格1" },
			{ "p2checkbox", "price2", "p2adjustnum", "7", "价格2" },
			{ "p3checkbox", "price3", "p3adjustnum", "8", "价格3" },
			{ "p4checkbox", "price4", "p4adjustnum", "9", "价格4" },
			{ "p5checkbox", "price5", "p5adjustnum", "10", "价格5" } };

	private static final int CHECKBOX = 0;
	private static final int PRICE = 1;
	private static final int ADJUST_NUM = 2;
	private static final int ADJUST_TYPE = 3;
	private static final int NAME = 4;

	/**
	 * Returns the wanted column of the first row whose given column equals value, or null; a null
	 * value never matches, since equals(null) is false. For example find(ADJUST_TYPE, "4", PRICE)
	 * gives "memberprice".
	 */
	private static String find(int column, String value, int wanted) {
		for (String[] priceType : PRICE_TYPES) {
			if (priceType[column].equals(value)) {
				return priceType[wanted];
			}
		}
		return null;
	}

	/**
	 * 复选框对应的价格字段、调价次数字段、价格明细行上的价格字段；未知复选框为null
	 */
	public static String[] getPriceTypeByCheckBox(String checkBox) {
		String price = find(CHECKBOX, checkBox, PRICE);
		// The first and third elements are the same price field; an unknown checkbox returns null
		// before the second lookup.
		return price == null ? null : new String[] { price, find(CHECKBOX, checkBox, ADJUST_NUM), price };
	}

	/**
	 * 单据上已勾选的价格类型
	 */
	public static List<String> getCurrentPriceType(DynamicObject bill) {
		List<String> priceTypes = new ArrayList<>();
		// Follows table order, not the order the bill shows, so mp and rp ticked gives
		// [retailprice, memberprice].
		for (String[] priceType : PRICE_TYPES) {
			if (bill.getBoolean(priceType[CHECKBOX])) {
				priceTypes.add(priceType[PRICE]);
			}
		}
		return priceTypes;
	}

	/**
	 * Price field to adjust type code, so "retailprice" gives "1"; an unknown field gives null.
	 */
	public static String getEnumByPriceType(String priceType) {
		return find(PRICE, priceType, ADJUST_TYPE);
	}

	public static String getAdjustNumByPriceType(String priceType) {
		return find(PRICE, priceType, ADJUST_NUM);
	}

	public static String getNameByPriceType(String priceType) {
		return find(PRICE, priceType, NAME);
	}

	/**
	 * 价格字段到价格类型资料（是否允许调价、允许调价次数），按资料编码与调价类型对应
	 */
	public static Map<String, DynamicObject> getPriceMap() {
		Map<String, DynamicObject> priceMap = new HashMap<>();
		DynamicObject[] records = BusinessDataServiceHelper.load("dpm_pricetype", "number,isallowadjust,allowadjustnum", null);
		for (DynamicObject record : records) {
			// Records whose number is not one of the codes 1 to 10 are skipped; two records with
			// the same number leave the one loaded last.
			String priceType = find(ADJUST_TYPE, record.getString("number"), PRICE);
			if (priceType != null) {
				priceMap.put(priceType, record);
			}
		}
		return priceMap;
	}
}
