/*
 * Rebuilds the dpm_policyvaliddays table for today. The whole table is emptied, then the enabled
 * policies (status D) that start by the end of today are queried. For each one whose schedule
 * covers today, one row with today's date is saved, using the same rule as
 * PromotionPolicyEnablePlugin.
 */
package kd.drp.dpm.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 刷新促销政策有效日期
 */
public class PromotionValidDaysRefreshPlugin extends MdrBaseOperationServicePlugIn {

	/**
	 * Fixed when the plugin instance is created, then used in both the starttime bound and every
	 * new row's date.
	 */
	private String datestr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		int dayofmonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		DeleteServiceHelper.delete("dpm_policyvaliddays", null);// 先清空数据
		QFilter filter = new QFilter("policystatus", "=", "D");
		// starttime is compared with the string "yyyy-MM-dd 23:59:59" for today, so a policy
		// starting at any time today is included.
		filter.and(new QFilter("starttime", "<=", datestr + " 23:59:59"));
		DynamicObjectCollection policycol = QueryServiceHelper.query("dpm_policy",
				"id,scheduletype,schedulevalues",
				new QFilter[] { filter });

		ArrayList<DynamicObject> policydayslist = new ArrayList<>();
		for (DynamicObject policy : policycol) {
			String type = policy.getString("scheduletype");
			// An empty or "day" type means every day. "week" and "month" need today's DAY_OF_WEEK
			// or DAY_OF_MONTH in the comma list.
			if (type != null && !type.trim().isEmpty() && !"day".equals(type)) {
				String values = policy.getString("schedulevalues");
				if ("week".equals(type) && isInValues(values, dayofweek)
						|| "month".equals(type) && isInValues(values, dayofmonth)) {
					putIntoList(policydayslist, policy);
				}
			} else {
				putIntoList(policydayslist, policy);
			}
		}
		// The table is emptied again right before the save, so after it only the rows built in
		// this pass remain.
		DeleteServiceHelper.delete("dpm_policyvaliddays", null);
		DynamicObject[] arr = policydayslist.toArray(new DynamicObject[policydayslist.size()]);
		SaveServiceHelper.save(arr);
	}
	
	private void putIntoList(List<DynamicObject> list, DynamicObject policy) {
		DynamicObject policyvalidday = BusinessDataServiceHelper.newDynamicObject("dpm_policyvaliddays");
		policyvalidday.set("policy", policy.get("id"));
		policyvalidday.set("date", datestr);
		list.add(policyvalidday);
	}

	/**
	 * A null or empty list returns false, otherwise each comma-separated piece is parsed as an int
	 * and compared. For example, "1,7" with DAY_OF_WEEK 7 (Saturday) gives true.
	 */
	private boolean isInValues(String values, int value) {
		boolean flag = false;
		if (values == null || values.isEmpty()) {
			return flag;
		}
		String[] arr = values.split(",");
		for (int i = 0; i < arr.length; i++) {
			if (value == Integer.parseInt(arr[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}
