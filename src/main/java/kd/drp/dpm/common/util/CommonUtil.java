/*
 * Helpers shared by the price code: the current user id, which checkboxes a bill has ticked, and
 * where a matching row sits in a price detail collection.
 */
package kd.drp.dpm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.drp.mdr.common.util.DynamicObjectUtils;

public class CommonUtil {

	/**
	 * 当前登录用户id
	 */
	public static Long getLoginUser() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 已勾选的复选框字段名
	 */
	public static List<String> checkBox(DynamicObject bill, String[] names) {
		// Keeps the order of names given, so {"rpcheckbox", "mpcheckbox"} with both ticked returns
		// those two in that order.
		List<String> checked = new ArrayList<>();
		for (String name : names) {
			if (bill.getBoolean(name)) {
				checked.add(name);
			}
		}
		return checked;
	}

	/**
	 * 第一条商品和条形码相同（flag为true时计价单位也相同）的价格明细行的索引，没有时为-1
	 */
	public static int isInPriceDetailList(DynamicObject row, DynamicObjectCollection pricedetail, boolean flag) {
		for (int i = 0; i < pricedetail.size(); i++) {
			DynamicObject detail = pricedetail.get(i);
			// Stops at the first match, so later duplicates are never reported. With flag false
			// the unit is ignored, so a row differing only in unit still matches.
			if (isSame(row, detail, "item") && isSame(row, detail, "barcode")
					&& (!flag || isSame(row, detail, "priceunit"))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSame(DynamicObject left, DynamicObject right, String key) {
		// Compares ids through getPkId; two missing references are equal, so rows without a
		// barcode match each other.
		return Objects.equals(DynamicObjectUtils.getPkId(left, key), DynamicObjectUtils.getPkId(right, key));
	}
}
