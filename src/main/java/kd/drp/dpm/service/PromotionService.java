/*
 * Limit bill services for promotion policies: one finds which of the given policies a limit bill
 * already refers to, the other builds a saved-status limit bill per policy from its limit content.
 * The second saves each bill as soon as it is built, and an error on one policy neither stops the
 * loop nor undoes bills already saved.
 */
package kd.drp.dpm.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * 促销政策服务，由平台的 DispatchServiceHelper 调用。
 */
public class PromotionService {

	/**
	 * 已被限量规则的促销政策分录引用的政策id。
	 */
	public Set<Object> getPromotionByLimit(Object[] policyIds) {
		Set<Object> ids = new HashSet<>();
		DynamicObject[] limits = BusinessDataServiceHelper.load("dpm_promotionlimit", "policy.promotionpolicy",
				new QFilter("policy.promotionpolicy", "in", policyIds).toArray());
		// The query returns whole bills whose policy rows may name policies not asked about; only
		// ids in this set are kept, compared with equals. An empty array returns an empty set.
		Set<Object> asked = new HashSet<>(Arrays.asList(policyIds));
		for (DynamicObject limit : limits) {
			for (DynamicObject row : limit.getDynamicObjectCollection("policy")) {
				Object policyId = DynamicObjectUtils.getPkId(row, "promotionpolicy");
				if (asked.contains(policyId)) {
					ids.add(policyId);
				}
			}
		}
		return ids;
	}

	/**
	 * 按促销政策的限量内容，为每个政策生成一张保存状态的限量规则；无法生成的政策返回错误信息。
	 */
	public Set<OperateErrorInfo> CreateLimitBill(Object[] policyIds) {
		Set<OperateErrorInfo> errors = new HashSet<>();
		for (Object policyId : policyIds) {
			DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyId, "dpm_policy",
					"number,name,starttime,endtime,limitcontent");
			// A policy that fails to load gives a null id here, since getPkId returns null for a
			// null record, and ends in the error below naming the raw id.
			Object contentId = DynamicObjectUtils.getPkId(policy, "limitcontent");
			DynamicObject content = contentId == null ? null
					: BusinessDataServiceHelper.loadSingle(contentId, "dpm_limit_content",
							"entryentity.item,entryentity.unit,entryentity.attr,entryentity.limitqty");
			if (content == null) {
				OperateErrorInfo error = new OperateErrorInfo("PromotionService_001", ErrorLevel.Error, policyId);
				error.setMessage(String.format("促销政策%s没有限量内容，无法生成限量规则。", policy == null ? policyId : policy.get("number")));
				errors.add(error);
				continue;
			}
			// No check for an existing bill is made here; every id passed gets a new bill.
			DynamicObject limit = BusinessDataServiceHelper.newDynamicObject("dpm_promotionlimit");
			limit.set("number", policy.get("number"));
			limit.set("name", policy.get("name"));
			limit.set("starttime", policy.get("starttime"));
			limit.set("endtime", policy.get("endtime"));
			limit.set("isactonpolicy", true);
			// "A" is the saved status, the value the policy tests read after a save.
			limit.set("status", "A");
			limit.getDynamicObjectCollection("policy").addNew().set("promotionpolicy", policy);
			// One quantity row per content row, copying item, unit, attribute and quantity;
			// content without rows gives a bill without quantity rows.
			for (DynamicObject contentRow : content.getDynamicObjectCollection("entryentity")) {
				DynamicObject item = limit.getDynamicObjectCollection("qtylimititems").addNew();
				item.set("item", contentRow.get("item"));
				item.set("unit", contentRow.get("unit"));
				item.set("attr", contentRow.get("attr"));
				item.set("limitqty", contentRow.get("limitqty"));
			}
			SaveServiceHelper.save(new DynamicObject[] { limit });
		}
		return errors;
	}
}
