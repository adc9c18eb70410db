/*
 * On enable, today's valid-day rows are created for the policies that are active today. A policy
 * qualifies when its starttime is no later than the end of today and its schedule covers today: an
 * empty or "day" schedule type covers every day, while "week" and "month" require today's number
 * in schedulevalues. PromotionValidDaysRefreshPlugin applies the same rule. The enabled policies
 * are saved first, then the new rows.
 */
package kd.drp.dpm.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class PromotionPolicyEnablePlugin extends PromotionPolicyOPPlugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("starttime");
		e.getFieldKeys().add("scheduletype");
		e.getFieldKeys().add("schedulevalues");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		Calendar c = Calendar.getInstance();
		// The week runs from Sunday = 1 to Saturday = 7.
		int dayofmonth = c.get(Calendar.DAY_OF_MONTH);
		int dayofweek = c.get(Calendar.DAY_OF_WEEK);
		// The end of today, the cutoff that a policy's starttime must not pass.
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		DynamicObject[] objs = e.getDataEntities();
		ArrayList<DynamicObject> policydayslist = new ArrayList<>();
		for (DynamicObject policy : objs) {
			// For example, a starttime of tomorrow 08:00 is after today's 23:59:59, so that policy
			// gets no row now.
			if (!policy.getDate("starttime").after(c.getTime())) {
				String type = policy.getString("scheduletype");
				if (type != null && !type.trim().isEmpty() && !"day".equals(type)) {
					String values = policy.getString("schedulevalues");
					// && binds tighter than ||, so each schedule type is checked only against its
					// own day number. For example, type "week" with values "2,4" on a Monday,
					// where DAY_OF_WEEK is 2, gets a row.
					if ("week".equals(type) && isInValues(values, dayofweek)
							|| "month".equals(type) && isInValues(values, dayofmonth)) {
						putIntoList(policydayslist, policy);
					}
				} else {
					putIntoList(policydayslist, policy);
				}
			}
		}
		DynamicObject[] arr = policydayslist.toArray(new DynamicObject[policydayslist.size()]);
		// The policies carrying the status set by the base class are saved before their valid-day
		// rows.
		SaveServiceHelper.save(objs);
		SaveServiceHelper.save(arr);
	}

	private void putIntoList(List<DynamicObject> list, DynamicObject policy) {
		// The date is stored as a yyyy-MM-dd string of the current time, formatted anew on each
		// call.
		String datestr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		DynamicObject policyvalidday = BusinessDataServiceHelper.newDynamicObject("dpm_policyvaliddays");
		policyvalidday.set("policy", policy.get("id"));
		policyvalidday.set("date", datestr);
		list.add(policyvalidday);
	}

	/**
	 * Splits the comma list and parses each piece as an int. An empty or null list gives false,
	 * and a piece that is not a plain integer makes Integer.parseInt throw. For example, "1,15,31"
	 * with value 15 returns true.
	 */
	private boolean isInValues(String values, int value) {
		boolean flag = false;
		if (!StringUtils.isEmpty(values)) {
			String[] arr = values.split(",");
			for (int i = 0; i < arr.length; i++) {
				if (value == Integer.parseInt(arr[i])) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
}
