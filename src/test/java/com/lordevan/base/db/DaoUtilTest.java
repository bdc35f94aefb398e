/*
 * Database tests for DaoUtil and PgUtil, run through the Spring DAO bean, together with the shared
 * helpers dao, one, json and printed that other test classes import. The JSON wrappers answer
 * success with the data held as a string, or a failure whose message is NoRow, MoreThanOneRow or
 * NoData, while the raw variants return the JSON itself. The insert-or-update script from
 * getTblIns2UpgSql is checked to restore a row both after the row was changed and after it was
 * deleted.
 */
package com.lordevan.base.db;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scp.dao.DaoIbatisTemplate;
import com.scp.util.StrUtils;
import com.lordevan.base.utils.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class DaoUtilTest {

	public static DaoIbatisTemplate dao() {
		return (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
	}

	public static String one(String sql) {
		// Runs a one-row query and returns its column v as text, so callers alias their result AS
		// v; no row or several rows throw, and a null value gives an empty string.
		return StrUtils.getMapVal(dao().queryWithUserDefineSql4OnwRow(sql), "v");
	}

	public static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	/** what the run prints on System.out */
	public static String printed(Runnable run) {
		// Keeps the real stream so the finally block can restore it even when the run throws;
		// otherwise all later output would go into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		// Decodes the captured bytes with the platform charset, the same one the PrintStream used
		// to encode them.
		return buf.toString();
	}

	@Test
	public void queryForJsonsWrapsOneRowAndNamesNoneOrMany() {
		JsonObject one = json(DaoUtil.queryForJsons("SELECT 1 AS a, 'x' AS b"));
		assertTrue(one.get("success").getAsBoolean());
		// The data field is itself a JSON string, so it is parsed a second time before comparing.
		assertEquals(json("{\"a\":1,\"b\":\"x\"}"), json(one.get("data").getAsString()));
		assertEquals("NoRow", json(DaoUtil.queryForJsons("SELECT 1 AS a WHERE false")).get("message").getAsString());
		assertEquals("MoreThanOneRow", json(DaoUtil.queryForJsons("SELECT 1 AS a UNION ALL SELECT 2")).get("message").getAsString());

		JsonObject rows = json(DaoUtil.queryForJsonArrays("SELECT 1 AS a UNION ALL SELECT 2"));
		assertTrue(rows.get("success").getAsBoolean());
		assertEquals("[{\"a\":1},{\"a\":2}]", rows.get("data").getAsString());
		assertEquals("NoData", json(DaoUtil.queryForJsonArrays("SELECT 1 AS a WHERE false")).get("message").getAsString());
	}

	@Test
	public void queryForJsonAndArrayGiveRawJson() {
		assertEquals("{\"a\":1}", DaoUtil.queryForJson("SELECT 1 AS a"));
		assertEquals("NoRow", json(DaoUtil.queryForJson("SELECT 1 AS a WHERE false")).get("message").getAsString());
		assertEquals("[{\"a\":1},{\"a\":2}]", DaoUtil.queryForJsonArray("SELECT 1 AS a UNION ALL SELECT 2"));
		assertEquals("[]", DaoUtil.queryForJsonArray("SELECT 1 AS a WHERE false"));
	}

	@Test
	public void pkIdsRise() {
		Long a = DaoUtil.getPkId(), b = DaoUtil.getPkId();
		// Ids from each sequence grow from one call to the next; the test does not fix the step.
		assertTrue(a > 0 && b > a);
		Long c = DaoUtil.getPkIdTmp(), d = DaoUtil.getPkIdTmp();
		assertTrue(c > 0 && d > c);
	}

	@Test
	public void ins2UpgScriptPutsRowBack() {
		long id = DaoUtil.getPkId();
		// The name holds a quote, so the script must escape it for O'Hara to come back intact.
		dao().updateWithUserDefineSql("INSERT INTO sys_user(id, code, name, age) VALUES (" + id + ", 'i2u', 'O''Hara', 3)");
		String script = DaoUtil.getTblIns2UpgSql("sys_user", " WHERE id = " + id);
		assertTrue(script, script.startsWith("INSERT INTO sys_user"));

		dao().updateWithUserDefineSql("UPDATE sys_user SET name = 'changed', age = NULL WHERE id = " + id);
		// Run against the existing but changed row, the script must update it back to its old
		// values.
		dao().updateWithUserDefineSql(script);
		assertEquals("O'Hara 3", one("SELECT name || ' ' || age AS v FROM sys_user WHERE id = " + id));

		dao().updateWithUserDefineSql("DELETE FROM sys_user WHERE id = " + id);
		// Run after the row is deleted, the script must insert it again.
		dao().updateWithUserDefineSql(script);
		assertEquals("O'Hara 3", one("SELECT name || ' ' || age AS v FROM sys_user WHERE id = " + id));
	}

	@Test
	public void sqlFromIbatisIsTheStatementText() {
		String sql = DaoUtil.getSqlFromIbatis("userGrid.grid.page");
		assertTrue(sql, sql.contains("FROM sys_user j WHERE $qry$") && sql.contains("LIMIT $limit$ OFFSET $offset$"));
	}

	@Test
	public void pgUtilKnowsTheColumns() {
		Table table = PgUtil.getTable("sys_user");
		assertEquals("int8", table.getColumn("id").getType());
		assertEquals("varchar", table.getColumn("code").getType());
		assertTrue(table.existColumn("updatetime"));
		assertFalse(table.existColumn("nothing"));
		PgUtil.main(new String[0]);
	}
}
