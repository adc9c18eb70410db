/*
 * Runs the save, submit, audit, enable, disable and bar_unaudit operations of dpm_retailpricelist
 * through run from DpmTestBase, then reads the stored copy back with stored to check what each one
 * wrote. Each test builds an unsaved list with list and adds price rows with detail.
 * savedBranchList gives a branch list that is already saved once, and most tests start from it.
 * The constructor saves two dpm_pricetype records, numbered 1 and 4, whose adjustment settings the
 * branch checks enforce, and it sets the current user to 7, the id later expected in moderatorid
 * and disabler.
 */
package kd.drp.dpm.opplugin.retailprice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.drp.dpm.DpmTestBase;

public class RetailPriceListTest extends DpmTestBase {
	/**
	 * Entity that every run and every stored lookup in this class goes against.
	 */
	private static final String RETAIL = "dpm_retailpricelist";

	/**
	 * Bill type saved under a fixed id; lists on it meet the price-type limits, the price records
	 * and the first-audit-date handling tested below, while lists on other are only used for the
	 * checks in saveRefusesInvalidLists.
	 */
	private final DynamicObject branch = saved("bos_billtype", "id", 920289759207803904L);
	private final DynamicObject other = saved("bos_billtype");
	private final DynamicObject item = saved("item");
	/**
	 * The row defaults in detail use the same 10 and 9, so a new row that keeps them saves, while
	 * a new row asking for 会员基价 5 is refused.
	 */
	private final DynamicObject barcode = saved("barcode", "retailprice", new BigDecimal("10"), "memberprice", new BigDecimal("9"));
	private final DynamicObject unit = saved("unit");

	public RetailPriceListTest() {
		// 门店基价 may be changed twice, 会员基价 not at all
		saved("dpm_pricetype", "number", "1", "isallowadjust", true, "allowadjustnum", 2);
		saved("dpm_pricetype", "number", "4", "isallowadjust", false);
		RequestContext.get().setCurrUserId(7L);
	}

	/**
	 * Unsaved list with bill number RP1, both price checkboxes ticked and enable B, the state that
	 * enable later turns into A; values are further name-value pairs that set is given after these
	 * defaults.
	 */
	private static DynamicObject list(DynamicObject billtype, Object... values) {
		return set(rec(RETAIL, "billno", "RP1", "billtype", billtype, "rpcheckbox", true, "mpcheckbox", true, "enable", "B"), values);
	}

	/**
	 * Adds a pricedetailentity row with prices 10 and 9, lowprice 1 and highprice 20, so low stays
	 * under high unless values changes it.
	 */
	private DynamicObject detail(DynamicObject list, Object... values) {
		return set(row(list, "pricedetailentity", "item", item, "barcode", barcode, "priceunit", unit, "retailprice",
				new BigDecimal("10"), "memberprice", new BigDecimal("9"), "lowprice", BigDecimal.ONE, "highprice",
				new BigDecimal("20")), values);
	}

	/**
	 * The assertTrue stops the test if this first save is refused, so later saves in a test always
	 * compare against prices 10 and 9.
	 */
	private DynamicObject savedBranchList() {
		DynamicObject list = list(branch);
		detail(list);
		assertTrue(run("save", RETAIL, list).isSuccess());
		return list;
	}

	private static DynamicObject firstRow(DynamicObject list) {
		return list.getDynamicObjectCollection("pricedetailentity").get(0);
	}

	/**
	 * Reads the price records from the stored copy, not from the list in memory, so the result
	 * shows what the last operation wrote.
	 */
	private static List<DynamicObject> records(DynamicObject list) {
		return firstRow(stored(list)).getDynamicObjectCollection("pricerecord");
	}

	/** Changes the first row's 门店基价 and saves. */
	private static OperationResult saveRetailPrice(DynamicObject list, String price) {
		firstRow(list).set("retailprice", new BigDecimal(price));
		return run("save", RETAIL, list);
	}

	/**
	 * The failed assertion shows all messages, so a missing message is easy to trace.
	 */
	private static void assertRefused(OperationResult result, String message) {
		assertFalse(result.isSuccess());
		assertTrue(messages(result), messages(result).contains(message));
	}

	@Test
	public void saveRefusesInvalidLists() {
		// A bill type with a different fixed id, for which a list with no store range is refused.
		DynamicObject noRange = list(saved("bos_billtype", "id", 920045548189278208L));
		detail(noRange);
		assertRefused(run("save", RETAIL, noRange), "请选择适用门店范围");
		// The expected refusal needs day(5, 0) to fall after day(1, 0), which puts the invalid
		// date before the effect date.
		DynamicObject dates = list(other, "effectdate", day(5, 0), "invaliddate", day(1, 0));
		detail(dates);
		assertRefused(run("save", RETAIL, dates), "失效日期应晚于生效日期，请重新调整。");
		DynamicObject repeated = list(other);
		detail(repeated);
		// Two identical rows share item, barcode and unit, so the message names rows 1 and 2.
		detail(repeated);
		assertRefused(run("save", RETAIL, repeated), "价格明细1, 2两行数据商品编码，条形码，计价单位相同，请重新选择");
		DynamicObject lowAboveHigh = list(other);
		detail(lowAboveHigh, "lowprice", new BigDecimal("30"));
		// One submit over two lists, one with no rows and one with lowprice 30 above highprice 20;
		// both refusals arrive in the same result, so one refused list doesn't hide the other's
		// error.
		OperationResult batch = run("submit", RETAIL, list(other), lowAboveHigh);
		assertRefused(batch, "价格明细分录数据为空，请重新填写");
		assertRefused(batch, "价格明细第1行最低价高于最高价，请重新调整。");
	}

	@Test
	public void branchSaveRefusesChangesThatThePriceTypeDoesNotAllow() {
		DynamicObject fresh = list(branch);
		// A new row asking for 会员基价 5 instead of 9 is refused, because price type 4 allows no
		// adjustment.
		detail(fresh, "memberprice", new BigDecimal("5"));
		assertRefused(run("save", RETAIL, fresh), "第1行会员基价不允许调整");

		DynamicObject list = savedBranchList();
		firstRow(list).set("memberprice", new BigDecimal("8"));
		assertRefused(run("save", RETAIL, list), "第1行会员基价不允许调整");
		firstRow(list).set("memberprice", new BigDecimal("9"));
		// rpadjustnum 2 equals allowadjustnum of price type 1, so this save, which changes no
		// price, succeeds, while the next 门店基价 change from 10 to 12 is refused and writes no
		// record.
		firstRow(list).set("rpadjustnum", 2);
		assertTrue(run("save", RETAIL, list).isSuccess());
		assertRefused(saveRetailPrice(list, "12"), "第1行门店基价已达到最大调整次数，不允许调整");
		assertTrue(records(list).isEmpty());

		// Putting 10 back leaves only the new second row to judge, so the message names row 2.
		firstRow(list).set("retailprice", new BigDecimal("10"));
		detail(list, "item", saved("item"), "memberprice", new BigDecimal("5"));
		assertRefused(run("save", RETAIL, list), "第2行会员基价不允许调整");
	}

	@Test
	public void branchSaveRecordsEachPriceChangeOnceUntilUnaudit() {
		DynamicObject list = savedBranchList();
		// Changing 10 to 12 writes one record of type 1, made by user 7.
		assertTrue(saveRetailPrice(list, "12").isSuccess());
		DynamicObject record = records(list).get(0);
		assertEquals(asList("1", new BigDecimal("10"), new BigDecimal("12"), 7L),
				asList(record.get("adjustpricetype"), record.get("beforeprice"), record.get("afterprice"), record.get("moderatorid")));
		// A second change to 13, with no unaudit in between, updates that same record: the count
		// stays 1, before stays 10 and after becomes 13.
		assertTrue(saveRetailPrice(list, "13").isSuccess());
		assertEquals(1, records(list).size());
		assertEquals(asList(new BigDecimal("10"), new BigDecimal("13")),
				asList(records(list).get(0).get("beforeprice"), records(list).get(0).get("afterprice")));
	}

	@Test
	public void distributedBranchBillRecordsNewRowsAgainstTheirPriceDetail() {
		// A distributed list: its pricedetail row at 10 and 9 matches the item and barcode of the
		// pricedetailentity row at 15, which is recorded as going from 10 to 15.
		DynamicObject list = list(branch, "isdistributed", true);
		row(list, "pricedetail", "item", item, "barcode", barcode, "retailprice", new BigDecimal("10"), "memberprice", new BigDecimal("9"));
		detail(list, "retailprice", new BigDecimal("15"));
		assertTrue(run("save", RETAIL, list).isSuccess());
		assertEquals(1, records(list).size());
		assertEquals(asList(new BigDecimal("10"), new BigDecimal("15")),
				asList(records(list).get(0).get("beforeprice"), records(list).get(0).get("afterprice")));

		// A distributed list with no rows still saves, and the firstauditdate given to it is not
		// kept.
		DynamicObject empty = list(branch, "isdistributed", true, "firstauditdate", new Date());
		assertTrue(run("save", RETAIL, empty).isSuccess());
		assertNull(stored(empty).get("firstauditdate"));
	}

	@Test
	public void branchAuditStampsFirstAuditDateAndRecountsAdjustments() {
		// Two lists are audited in one run, and only list has changed its price.
		DynamicObject first = savedBranchList();
		DynamicObject list = savedBranchList();
		saveRetailPrice(list, "12");
		// The 5 set here is not kept: after audit rpadjustnum reads 1, for the one 门店基价 change
		// from 10 to 12, and mpadjustnum reads 0.
		firstRow(list).set("rpadjustnum", 5);
		assertTrue(run("audit", RETAIL, first, list).isSuccess());
		assertNotNull(stored(list).get("firstauditdate"));
		assertEquals(asList(1, 0), asList(firstRow(stored(list)).get("rpadjustnum"), firstRow(stored(list)).get("mpadjustnum")));
	}

	@Test
	public void enableAndDisableSwitchTheListAndRefuseTheWrongState() {
		DynamicObject list = savedBranchList();
		// Enable turns B into A with disabler 0, a second enable is refused with the bill number
		// in the message, and disable goes back to B with disabler 7 and a disabletime.
		assertEquals("生效成功。", run("enable", RETAIL, list).getMessage());
		assertEquals(asList("A", 0L), asList(stored(list).get("enable"), stored(list).get("disabler")));
		assertRefused(run("enable", RETAIL, list), "RP1：只有未生效的单据才允许设置为生效。");
		assertTrue(run("disable", RETAIL, list).isSuccess());
		assertEquals(asList("B", 7L), asList(stored(list).get("enable"), stored(list).get("disabler")));
		assertNotNull(stored(list).get("disabletime"));
	}

	@Test
	public void unauditFromTheListMakesTheNextSaveStartANewRecord() {
		DynamicObject list = savedBranchList();
		saveRetailPrice(list, "12");
		// Once bar_unaudit has set isunaudit, the next change from 12 to 13 adds a second record
		// starting at 12 instead of updating the first, and that save clears the flag.
		assertTrue(run("bar_unaudit", RETAIL, list).isSuccess());
		// Reloads, so the flag and the row ids come from the stored copy.
		list = stored(list);
		assertTrue(list.getBoolean("isunaudit"));
		assertTrue(saveRetailPrice(list, "13").isSuccess());
		assertEquals(2, records(list).size());
		assertEquals(new BigDecimal("12"), records(list).get(1).get("beforeprice"));
		assertFalse(stored(list).getBoolean("isunaudit"));
	}
}
