package com.lordevan.base.db;

import java.util.Map;

import org.junit.Test;

import static com.lordevan.base.db.DaoUtilTest.dao;
import static com.lordevan.base.db.DaoUtilTest.one;
import static com.lordevan.base.db.DaoUtilTest.printed;
import static org.junit.Assert.*;

public class SqlObjectTest {

	@Test
	public void insertFromJsonFollowsTheTypeRulesAndRuns() {
		String code = "ins'" + DaoUtil.getPkId();
		SqlObject obj = new SqlObject("sys_user",
				"{\"id\":null,\"code\":\"" + code + "\",\"name\":null,\"age\":\"\",\"updatetime\":\"\",\"bogus\":1}", "u1");
		String sql = obj.toSql();
		assertEquals("I", obj.getOpType());
		assertFalse(sql, sql.contains("bogus"));
		assertTrue(sql, sql.contains("'" + code.replace("'", "''") + "'") && sql.contains("getid()") && sql.contains("'u1'"));

		dao().updateWithUserDefineSql(sql);
		Map row = dao().queryWithUserDefineSql4OnwRow("SELECT * FROM sys_user WHERE code = '" + code.replace("'", "''") + "'");
		assertNull(row.get("name"));
		assertNull(row.get("age"));
		assertEquals("u1", row.get("inputer"));
		assertNotNull(row.get("inputtime"));
		assertNull(row.get("updatetime"));
	}

	@Test
	public void quoteFromAnEscapeIsDoubledAndAWrongValueStopsTheSql() {
		String code = "esc" + DaoUtil.getPkId();
		dao().updateWithUserDefineSql(new SqlObject("sys_user", "{\"code\":\"" + code + "\",\"name\":\"a\\\\u0027b\"}", "").toSql());
		assertEquals("a'b", one("SELECT name AS v FROM sys_user WHERE code = '" + code + "'"));
		try {
			new SqlObject("sys_user", "{\"name\":\"x\",\"code\":{\"a\":1}}", "").toSql();
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void updateFromJsonWhenIdIsGiven() {
		long id = DaoUtil.getPkId();
		dao().updateWithUserDefineSql("INSERT INTO sys_user(id, code, age) VALUES (" + id + ", 'upd', 1)");
		SqlObject obj = new SqlObject("sys_user", "{\"id\":" + id + ",\"name\":\"it's\",\"age\":\"\"}", "u2");
		String sql = obj.toSql();
		assertEquals("U", obj.getOpType());
		assertTrue(sql, sql.startsWith("UPDATE sys_user SET") && sql.endsWith("WHERE id =" + id + ";"));

		dao().updateWithUserDefineSql(sql);
		assertEquals("upd it's u2", one("SELECT concat_ws(' ', code, name, age, inputer, updater) AS v FROM sys_user WHERE id = " + id));
	}

	@Test
	public void toSqlsBuildsOneStatementPerElement() {
		String code = "arr" + DaoUtil.getPkId();
		String sqls = new SqlObject("sys_user", "[{\"code\":\"" + code + "\"},{\"code\":\"" + code + "\"}]", "u3").toSqls();
		assertEquals(2, sqls.split("\n").length);
		dao().updateWithUserDefineSql(sqls);
		assertEquals("2", one("SELECT count(*) AS v FROM sys_user WHERE code = '" + code + "' AND inputer = 'u3'"));
	}

	@Test
	public void parseSqlQuotesStringsOnly() {
		assertEquals("INSERT INTO t (a, b)  values ('x', 1);",
				SqlUtil.parseSQL("{\"table\":\"t\",\"op_type\":\"I\",\"data\":{\"a\":\"x\",\"b\":1}}"));
		assertEquals("UPDATE t SET a='x', b='it''s' WHERE id ='5''';",
				SqlUtil.parseSQL("{\"table\":\"t\",\"op_type\":\"U\",\"data\":{\"id\":\"5'\",\"a\":\"x\",\"b\":\"it's\"}}"));
	}

	@Test
	public void sqlUtilMainPrintsItsUpdate() {
		String printed = printed(() -> SqlUtil.main(new String[0]));
		assertTrue(printed, printed.startsWith("UPDATE sys_log SET") && printed.contains("WHERE id =184465446;"));
		assertTrue(printed, printed.contains("logdesc='d''''d''d"));
	}
}
