/*
 * Runs each promotion policy operation against the store and checks the status it leaves (A saved,
 * B submitted, C audited, D enabled, E disabled or ended), the schedule values, the limit bills
 * made on audit, and the valid-day records that enable, disable, refresh and the scheduled status
 * task keep. Policies are built unsaved and most operations run on them directly.
 */
package kd.drp.dpm.opplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.DpmTestBase;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class PromotionPolicyTest extends DpmTestBase {
	private static final String POLICY = "dpm_policy";
	private static final String LIMIT = "dpm_promotionlimit";

	/**
	 * One entry row with the given result expression, an end thirty days out, then the extra
	 * name-value pairs set on the head; a null resultexp gives a row with no content.
	 */
	private static DynamicObject policy(String number, Date start, String resultexp, Object... values) {
		DynamicObject policy = rec(POLICY, "number", number, "starttime", start, "endtime", day(30, 0));
		row(policy, "entryentity", "resultexp", resultexp);
		for (int i = 0; i < values.length; i += 2) {
			policy.set((String) values[i], values[i + 1]);
		}
		return policy;
	}

	private static String status(DynamicObject policy) {
		// Reads the stored policy, so it throws NullPointerException when the policy was never
		// stored.
		return stored(policy).getString("policystatus");
	}

	private static List<Object> validDayPolicies() {
		// The policy ids of all valid-day records, in store order.
		return MemoryStore.find("dpm_policyvaliddays", null).stream().map(day -> day.get("policy")).collect(Collectors.toList());
	}

	@Test
	public void saveAndSubmitSetStatusAndScheduleValues() {
		// week1 is true and week3 is the string "1"; both count as ticked, giving schedule values
		// "1,3".
		DynamicObject policy = policy("P1", day(0, 0), "1001", "scheduletype", "week", "week1", true, "week3", "1");
		assertTrue(run("save", POLICY, policy).isSuccess());
		assertEquals("A", status(policy));
		assertEquals("1,3", stored(policy).get("schedulevalues"));
		assertTrue(run("submit", POLICY, policy).isSuccess());
		assertEquals("B", status(policy));
	}

	@Test
	public void contentCheckRefusesAPolicyUnlessFromTheListPage() {
		// No result expression, so the content check refuses, and the refused save stores nothing.
		DynamicObject policy = policy("P2", day(0, 0), null, "scheduletype", "week", "week2", true);
		OperationResult result = run("save", POLICY, policy);
		assertFalse(result.isSuccess());
		assertEquals("请至少维护一个促销内容。", result.getMessage());
		assertTrue(MemoryStore.find(POLICY, null).isEmpty());

		OperateOption listPage = OperateOption.create();
		// With the list page variable set the same policy saves, and schedulevalues stays null
		// although week2 is ticked.
		listPage.setVariableValue(MdrBaseOperationServicePlugIn.LIST_PAGE_VARIABLE, "true");
		assertTrue(OperationServiceHelper.executeOperate("save", POLICY, new DynamicObject[] { policy }, listPage).isSuccess());
		assertEquals("A", status(policy));
		assertNull(stored(policy).get("schedulevalues"));
	}

	@Test
	public void unsubmitAndUnauditReturnToSaved() {
		DynamicObject policy = policy("P3", day(0, 0), "1");
		// Return values are not checked, only the statuses left. Audit straight from saved gives
		// C, and unaudit goes back to A rather than B.
		run("submit", POLICY, policy);
		run("unsubmit", POLICY, policy);
		assertEquals("A", status(policy));
		run("audit", POLICY, policy);
		assertEquals("C", status(policy));
		run("unaudit", POLICY, policy);
		assertEquals("A", status(policy));
	}

	@Test
	public void auditCreatesALimitBillOnlyForLimitedPoliciesWithoutOne() {
		DynamicObject item = saved("item", "name", "商品A");
		DynamicObject content = rec("dpm_limit_content", "islimit", true);
		row(content, "entryentity", "item", item, "unit", saved("unit"), "limitqty", new BigDecimal("5"));
		SaveServiceHelper.save(content);
		// fresh has limited content and no bill, billed already has a bill referring to it, and
		// plain has no limit content.
		DynamicObject fresh = policy("P4", day(0, 0), "1", "name", "新政策", "limitcontent", content);
		DynamicObject billed = policy("P5", day(0, 0), "1", "limitcontent", content);
		DynamicObject plain = policy("P6", day(0, 0), "1");
		SaveServiceHelper.save(billed);
		DynamicObject existing = rec(LIMIT);
		row(existing, "policy", "promotionpolicy", billed);
		SaveServiceHelper.save(existing);

		// plain's missing content does not fail the batch; it is audited like the others.
		assertTrue(run("audit", POLICY, fresh, billed, plain).isSuccess());
		assertEquals("C", status(plain));
		List<DynamicObject> bills = MemoryStore.find(LIMIT, null);
		// The existing bill plus one new bill for fresh; billed gets none.
		assertEquals(2, bills.size());
		// The new bill is second because the existing one was saved first.
		DynamicObject bill = bills.get(1);
		assertEquals(asList("P4", "新政策", fresh.get("starttime"), fresh.get("endtime"), "A", true),
				asList(bill.get("number"), bill.get("name"), bill.get("starttime"), bill.get("endtime"), bill.get("status"),
						bill.get("isactonpolicy")));
		assertEquals(fresh.getPkValue(), bill.getDynamicObjectCollection("policy").get(0).getDynamicObject("promotionpolicy").getPkValue());
		DynamicObject qty = bill.getDynamicObjectCollection("qtylimititems").get(0);
		assertEquals(item, qty.get("item"));
		assertEquals(new BigDecimal("5"), qty.get("limitqty"));
	}

	@Test
	public void enableWritesTodaysValidDayForPoliciesScheduledToday() {
		Calendar today = Calendar.getInstance();
		int weekday = today.get(Calendar.DAY_OF_WEEK);
		int monthday = today.get(Calendar.DAY_OF_MONTH);
		DynamicObject daily = policy("E1", day(0, 0), "1");
		// DAY_OF_WEEK runs from 1 for Sunday to 7; weekday % 7 + 1 is the next day, so 7 gives 1.
		DynamicObject week = policy("E2", day(0, 0), "1", "scheduletype", "week", "week" + weekday, true);
		DynamicObject otherWeek = policy("E3", day(0, 0), "1", "scheduletype", "week", "week" + (weekday % 7 + 1), true);
		DynamicObject month = policy("E4", day(0, 0), "1", "scheduletype", "month", "day" + monthday, true);
		// monthday % 31 + 1 is another day of the month, so 31 gives 1 and 15 gives 16.
		DynamicObject otherMonth = policy("E5", day(0, 0), "1", "scheduletype", "month", "day" + (monthday % 31 + 1), true);
		// the cut-off is the end of today, also after noon
		DynamicObject tomorrow = policy("E6", day(1, 8), "1");
		for (DynamicObject policy : asList(daily, week, otherWeek, month, otherMonth, tomorrow)) {
			run("save", POLICY, policy);
		}
		assertTrue(run("enable", POLICY, daily, week, otherWeek, month, otherMonth, tomorrow).isSuccess());
		// tomorrow is enabled, status D, but gets no valid day because it starts after today.
		assertEquals("D", status(tomorrow));
		// Only the policies scheduled for today get a record, in batch order; daily has no
		// schedule type.
		assertEquals(asList(daily.getPkValue(), week.getPkValue(), month.getPkValue()), validDayPolicies());
		// The date is stored as text in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				MemoryStore.find("dpm_policyvaliddays", null).get(0).get("date"));
	}

	@Test
	public void disableRemovesOnlyItsOwnValidDays() {
		DynamicObject disabled = policy("D1", day(0, 0), "1");
		DynamicObject kept = policy("D2", day(0, 0), "1");
		// Enabled straight from unsaved; each gets a valid day for today.
		run("enable", POLICY, disabled, kept);
		assertTrue(run("disable", POLICY, disabled).isSuccess());
		assertEquals("E", status(disabled));
		// Only the disabled policy's record is removed.
		assertEquals(singletonList(kept.getPkValue()), validDayPolicies());
	}

	@Test
	public void deleteRemovesTheUnitsContent() {
		DynamicObject condition = saved("dpm_condition_content");
		DynamicObject result = saved("dpm_result_content");
		DynamicObject other = saved("dpm_result_content");
		// The result expression holds the result record's id as a string and the condition
		// expression the condition's; other is referred to nowhere.
		DynamicObject policy = policy("X1", day(0, 0), result.getPkValue().toString());
		policy.getDynamicObjectCollection("entryentity").get(0).set("conditionexp", condition.getPkValue().toString());
		run("save", POLICY, policy);
		assertTrue(run("delete", POLICY, policy).isSuccess());
		assertNull(stored(policy));
		assertNull(stored(condition));
		assertNull(stored(result));
		// Content the policy does not name is kept.
		assertNotNull(stored(other));
	}

	@Test
	public void refreshRebuildsTheValidDaysOfEnabledPolicies() {
		DynamicObject enabled = policy("R1", day(0, 0), "1");
		DynamicObject later = policy("R2", day(1, 8), "1");
		DynamicObject draft = policy("R3", day(0, 0), "1");
		// later starts tomorrow, so it is enabled without a valid day.
		run("enable", POLICY, enabled, later);
		run("save", POLICY, draft);
		// A stale valid-day record for a policy that is only saved; the refresh removes it.
		saved("dpm_policyvaliddays", "policy", draft.getPkValue(), "date", "2020-01-01");
		// Runs with no records passed.
		assertTrue(run("refresh", "dpm_policyvaliddays").isSuccess());
		assertEquals(singletonList(enabled.getPkValue()), validDayPolicies());
	}

	@Test
	public void statusRefreshEndsExpiredEnabledPolicies() {
		// expired ended yesterday; running ends thirty days out.
		DynamicObject expired = policy("S1", day(-10, 0), "1", "endtime", day(-1, 0));
		DynamicObject running = policy("S2", day(-10, 0), "1");
		run("enable", POLICY, expired, running);
		// The scheduled task is called directly with an empty parameter map.
		new PromotionPolicyStatusRefresh().execute(RequestContext.get(), new HashMap<>());
		assertEquals("E", status(expired));
		assertEquals("D", status(running));
	}

	@Test
	public void doPromotionRunsTheBasePluginOnly() {
		DynamicObject order = rec("dpm_promotionorder", "billno", "PO1");
		// The order is not saved beforehand; the dopromotion run stores it with its billno.
		assertTrue(run("dopromotion", "dpm_promotionorder", order).isSuccess());
		assertEquals("PO1", stored(order).get("billno"));
	}
}
