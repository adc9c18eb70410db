/*
 * Checks the limit bill operations: submit refuses bad dates, empty or repeated items and overlaps
 * with a submitted bill on the same policy; enable refuses overlaps with enabled bills and with
 * earlier bills of the same batch; unaudit is refused once a quantity was used; audit copies
 * quantities into the policies' limited content. Each test gets new policies, item and unit from
 * the field initializers, which run after the base constructor clears the store.
 */
package kd.drp.dpm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.DpmTestBase;

public class PromotionLimitTest extends DpmTestBase {
	private static final String LIMIT = "dpm_promotionlimit";

	/**
	 * Saved per instance, so every test has its own stored policies and ids.
	 */
	private final DynamicObject policyA = saved("dpm_policy", "number", "PA", "name", "政策A");
	private final DynamicObject policyB = saved("dpm_policy", "number", "PB", "name", "政策B");
	private final DynamicObject itemA = saved("item", "name", "商品A");
	private final DynamicObject unit = saved("unit");

	/** An enabled limit bill on one policy, with one row of quantity 7 per item given. */
	private DynamicObject limit(String number, Date start, Date end, String status, DynamicObject policy, DynamicObject... items) {
		// Bills made here are not saved; a test saves one when an operation must find it as an
		// existing bill.
		DynamicObject bill = rec(LIMIT, "number", number, "name", "限量" + number, "starttime", start, "endtime", end,
				"status", status, "isactonpolicy", true, "enable", "1");
		row(bill, "policy", "promotionpolicy", policy);
		for (DynamicObject item : items) {
			row(bill, "qtylimititems", "item", item, "unit", unit, "limitqty", new BigDecimal("7"));
		}
		return bill;
	}

	private static void assertRefused(OperationResult result, String message) {
		assertFalse(result.isSuccess());
		assertTrue(messages(result), messages(result).contains(message));
	}

	@Test
	public void submitRefusesAnEnabledBillOverlappingASubmittedOne() {
		// L1 is submitted (status B) for days 0 to 10 and L2 covers days 5 to 20 on the same
		// policy, so the message names the policy and L1, each as number.name.
		SaveServiceHelper.save(limit("L1", day(0, 0), day(10, 0), "B", policyA, itemA));
		DynamicObject overlapping = limit("L2", day(5, 0), day(20, 0), null, policyA, itemA);
		assertRefused(run("submit", LIMIT, overlapping), "PA.政策A已关联限量规则L1.限量L1，请勿重复。");
		// L3 starts on day 11, after L1 ends, so nothing overlaps.
		assertTrue(run("submit", LIMIT, limit("L3", day(11, 0), day(20, 0), null, policyA, itemA)).isSuccess());
	}

	@Test
	public void submitChecksDatesAndItems() {
		// B1 starts on day 5 and ends on day 1.
		assertRefused(run("submit", LIMIT, limit("B1", day(5, 0), day(1, 0), null, policyA, itemA)), "开始时间大于结束时间");
		assertRefused(run("submit", LIMIT, limit("B2", day(0, 0), day(1, 0), null, policyA)), "限量内容不能为空");
		// B3 lists itemA twice with the same unit and no attribute.
		assertRefused(run("submit", LIMIT, limit("B3", day(0, 0), day(1, 0), null, policyA, itemA, itemA)), "限量内容商品商品A出现重复");
		// The same item twice is accepted when each row has its own attribute record, so the
		// repeat check includes the attribute.
		DynamicObject twoAttributes = limit("B4", day(0, 0), day(1, 0), null, policyA, itemA, itemA);
		twoAttributes.getDynamicObjectCollection("qtylimititems").get(0).set("attr", saved("attr"));
		twoAttributes.getDynamicObjectCollection("qtylimititems").get(1).set("attr", saved("attr"));
		assertTrue(run("submit", LIMIT, twoAttributes).isSuccess());
	}

	@Test
	public void enableRefusesConflictsWithEnabledBillsAndWithinTheBatch() {
		// N1 is stored enabled and audited; N2 lies inside its days on the same policy and is
		// stored disabled.
		SaveServiceHelper.save(limit("N1", day(0, 0), day(10, 0), "C", policyA, itemA));
		DynamicObject second = limit("N2", day(5, 0), day(8, 0), "C", policyA, itemA);
		second.set("enable", "0");
		SaveServiceHelper.save(second);
		assertRefused(run("enable", LIMIT, second), "PA.政策A已关联限量规则N1.限量N1，无法启用。");

		// N3 and N4 are both stored disabled, so the only conflict is inside the batch: N3 comes
		// first and is enabled, and N4, overlapping it on policyB, is refused with exactly one
		// error naming N3.
		DynamicObject first = limit("N3", day(0, 0), day(10, 0), "C", policyB, itemA);
		DynamicObject sameBatch = limit("N4", day(0, 0), day(10, 0), "B", policyB, itemA);
		first.set("enable", "0");
		sameBatch.set("enable", "0");
		SaveServiceHelper.save(first, sameBatch);
		OperationResult result = run("enable", LIMIT, first, sameBatch);
		assertRefused(result, "PB.政策B已关联限量规则N3.限量N3，无法启用。");
		assertEquals(1, result.getAllErrorInfo().size());
	}

	@Test
	public void unauditIsRefusedOnceAnItemWasUsed() {
		// The bill is not saved; unaudit is refused from the row's used quantity alone.
		DynamicObject used = limit("U1", day(0, 0), day(1, 0), "C", policyA, itemA);
		used.getDynamicObjectCollection("qtylimititems").get(0).set("usedbaseqty", BigDecimal.ONE);
		assertRefused(run("unaudit", LIMIT, used), "已有商品使用了限量规则，不可反审核!");
		assertTrue(run("unaudit", LIMIT, limit("U2", day(0, 0), day(1, 0), "C", policyA, itemA)).isSuccess());
	}

	@Test
	public void auditCopiesLimitQuantitiesIntoMatchingRowsOfLimitedContent() {
		DynamicObject itemB = saved("item", "name", "商品B");
		// Three content rows: itemA with an attribute, itemA without one, and itemB. The bill's
		// one row is itemA without attribute at quantity 7.
		DynamicObject content = rec("dpm_limit_content", "islimit", true);
		row(content, "entryentity", "item", itemA, "unit", unit, "attr", saved("attr"));
		row(content, "entryentity", "item", itemA, "unit", unit);
		row(content, "entryentity", "item", itemB, "unit", unit);
		// Content with islimit false is left at zero though its row matches the bill's item and
		// unit.
		DynamicObject notLimited = rec("dpm_limit_content", "islimit", false);
		row(notLimited, "entryentity", "item", itemA, "unit", unit);
		SaveServiceHelper.save(content, notLimited);
		policyA.set("limitcontent", content);
		policyB.set("limitcontent", notLimited);
		// The bill names both policies, policyA with limited content and policyB with content that
		// is not limited.
		DynamicObject bill = limit("A1", day(0, 0), day(1, 0), "B", policyA, itemA);
		row(bill, "policy", "promotionpolicy", policyB);

		assertTrue(run("audit", LIMIT, bill).isSuccess());
		String[] quantities = stored(content).getDynamicObjectCollection("entryentity").stream()
				.map(row -> row.getBigDecimal("limitqty").toString()).toArray(String[]::new);
		// Only the middle row matches item, unit and the missing attribute, so it gets 7; the
		// other two read 0.
		assertEquals("[0, 7, 0]", java.util.Arrays.toString(quantities));
		assertEquals(BigDecimal.ZERO, stored(notLimited).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("limitqty"));
	}
}
