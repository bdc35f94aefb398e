/*
 * Drives servlets through BaseServlet's service method with mock requests, then checks their JSON
 * answers and the rows they leave in the database. The call helper builds each request from a
 * query string, an optional JSON body, an Authorization header and a session, and binds it to the
 * thread while the servlet runs. A token for user 42, tester, is inserted once per class, and
 * saved and unique create rows with fresh codes. ProbeServlet exercises dispatch, hooks,
 * session-saved fields and token lookup, while the example views cover paging, filters, soft
 * delete, grid settings and form save.
 */
package com.lordevan.base.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.annotation.BeforeRender;
import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.annotation.SaveState;
import com.lordevan.base.db.DaoUtil;
import com.lordevan.base.web.designer.DesignerView;
import com.lordevan.example.UserFormView;
import com.lordevan.example.UserGridFormView;
import com.lordevan.example.UserIbatisGridView;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static com.lordevan.base.db.DaoUtilTest.dao;
import static com.lordevan.base.db.DaoUtilTest.json;
import static com.lordevan.base.db.DaoUtilTest.one;
import static org.junit.Assert.*;

/**
 * Each request goes through BaseServlet's dispatch, with the request attributes set as
 * RequestContextListener sets them.
 */
public class ServletTest {

	/**
	 * Sent as the Authorization header or as the token parameter; the row inserted below maps it
	 * to user 42 with code tester.
	 */
	static final String TOKEN = "servlet-test-token";

	@BeforeClass
	public static void token() {
		// ON CONFLICT lets the class run again against a database that already holds the token.
		dao().updateWithUserDefineSql("INSERT INTO base_token(userid, usercode, toker) VALUES (42, 'tester', '"
				+ TOKEN + "') ON CONFLICT (toker) DO NOTHING");
	}

	static String call(BaseServlet servlet, String query, String body, String token, HttpSession session) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/");
		req.setQueryString(query);
		// Parameters are decoded by hand because setting the query string adds none to the mock
		// request. The split limit of 2 keeps any later = inside the value, and a pair without =
		// gets an empty value; for example method=user&token=abc gives method user and token abc.
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			req.addParameter(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
		}
		if (body != null) {
			req.setContentType("application/json");
			req.setContent(body.getBytes("utf-8"));
		}
		if (token != null) {
			req.addHeader("Authorization", token);
		}
		if (session != null) {
			req.setSession(session);
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		// Binds the request to the thread as RequestContextListener would, and the finally block
		// unbinds it so no later test sees a stale request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
		try {
			servlet.service(req, res);
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		return res.getContentAsString();
	}

	static String call(BaseServlet servlet, String query, String body, String token) throws Exception {
		return call(servlet, query, body, token, null);
	}

	static JsonElement parse(String text) {
		return new JsonParser().parse(text);
	}

	/** inserts a sys_user row through the example's save and returns its id */
	static long saved(BaseServlet servlet, String code, String name) throws Exception {
		String answer = call(servlet, "method=save", "{\"code\":\"" + code + "\",\"name\":\"" + name + "\"}", TOKEN);
		assertTrue(answer, json(answer).get("success").getAsBoolean());
		// The answer does not carry the new id, so it is read back as the largest id for that
		// code, which relies on ids rising.
		return Long.parseLong(one("SELECT max(id) AS v FROM sys_user WHERE code = '" + code + "'"));
	}

	static String unique(String prefix) {
		// Appends a fresh id so that each run uses new codes and names.
		return prefix + DaoUtil.getPkId();
	}

	/**
	 * Named probe, which prefixes its session keys, as probe.visits below shows.
	 */
	@ManagedBean(name = "probe")
	public static class ProbeServlet extends BaseServlet {
		/**
		 * Saved to the session after an action and restored from it before the next call in that
		 * session.
		 */
		@SaveState
		public String visits;

		/**
		 * Not saved anywhere; a new ProbeServlet starts with it empty, so the hook's mark appears
		 * once.
		 */
		public String trace = "";

		@BeforeRender
		public void before() {
			trace += "before;";
		}

		@Action
		public String count() {
			// Appends a 1 on each call, so the count reads as the length of the string: 1, then
			// 11, then 111.
			visits = visits == null ? "1" : visits + "1";
			return visits;
		}

		/**
		 * Dispatched as method=fail, while method=boom finds no action, so the action name takes
		 * the place of the Java name.
		 */
		@Action(method = "fail")
		public String boom() {
			throw new IllegalStateException("boom");
		}

		@Action
		public void traced(HttpServletResponse res) throws IOException {
			res.getWriter().write(trace + "action");
		}

		@Action
		public BaseView user(HttpServletRequest req) {
			// Puts the userid and the usercode from the request's token into the message of a
			// common status view.
			return BaseView.setCommonStatusAndMsg(getUserId() + "/" + getToken().getUserCode());
		}

		@Action
		public String userid() {
			return getUserId();
		}
	}

	@Test
	public void dispatchFindsActionsByNameOrMethodAndAnswersTheRest() throws Exception {
		// An unknown method answers success false with No method!, and an exception thrown inside
		// an action becomes a generic server error message.
		assertEquals("{\"success\":false,\"message\":\"No method!\"}", call(new ComboBoxCommon(), "method=nothing", null, null));
		assertEquals("{\"success\":false,\"message\":\"No method!\"}", call(new ProbeServlet(), "method=boom", null, null));
		assertEquals("ERROR Server error!", json(call(new ProbeServlet(), "method=fail", null, null)).get("message").getAsString());
		assertEquals("1", call(new ProbeServlet(), "method=count", null, null));
		BaseView raw = new BaseView();
		raw.setJson("[1]");
		assertEquals("[1]", raw.getRet());
	}

	@Test
	public void beforeRenderRunsFirst() throws Exception {
		ProbeServlet probe = new ProbeServlet();
		// The hook ran on the same instance before the action wrote its output.
		assertEquals("before;action", call(probe, "method=traced", null, null));
	}

	@Test
	public void saveStateFieldsLiveInTheSession() throws Exception {
		ProbeServlet probe = new ProbeServlet();
		HttpSession session = new MockHttpServletRequest().getSession();
		// The same servlet instance is called several times: the value comes from the session and
		// not from the field, so a new session starts again at 1.
		assertEquals("1", call(probe, "method=count", null, null, session));
		assertEquals("11", call(probe, "method=count", null, null, session));
		assertEquals("11", session.getAttribute("probe.visits"));
		assertEquals("1", call(probe, "method=count", null, null, new MockHttpServletRequest().getSession()));
	}

	@Test
	public void tokenGivesTheUser() throws Exception {
		// The token works from the header or from the token parameter; with no token, or an
		// unknown one, the call fails as a server error even when a userid is given.
		assertEquals("42/tester", json(call(new ProbeServlet(), "method=user", null, TOKEN)).get("message").getAsString());
		assertEquals("42/tester", json(call(new ProbeServlet(), "method=user&token=" + TOKEN, null, null)).get("message").getAsString());
		assertEquals("ERROR Server error!", json(call(new ProbeServlet(), "method=user", null, null)).get("message").getAsString());
		assertEquals("ERROR Server error!", json(call(new ProbeServlet(), "method=userid&userid=7", null, "unknown")).get("message").getAsString());
	}

	@Test
	public void comboPagesMatchingRows() throws Exception {
		String code = unique("combo");
		UserGridFormView user = new UserGridFormView();
		for (int i = 0; i < 3; i++) {
			saved(user, code + i, "n" + i);
		}
		// Page 2 with size 2 over 3 matches on the code prefix holds only the third row, while
		// total counts all 3; the test reads the name under the key namee.
		JsonObject page = json(call(new ComboBoxCommon(), "method=common&t=sys_user&c1=code&c2=name&c3=name&q=" + code + "&p=2&s=2", null, null));
		assertEquals(3, page.get("total").getAsInt());
		JsonObject row = page.getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals(1, page.getAsJsonArray("results").size());
		// the query has no ORDER BY: the row may be any of the three
		assertEquals(row.get("code").getAsString(), code + row.get("namee").getAsString().substring(1));
	}

	@Test
	public void designerQueryListGivesRows() throws Exception {
		// The sql in the body runs as given, and each row comes back as a JSON object.
		String answer = call(new DesignerView(), "method=queryList", "{\"sql\":\"SELECT 1 AS a UNION ALL SELECT 2\"}", null);
		assertEquals(parse("[{\"a\":1},{\"a\":2}]"), parse(answer));
	}

	/**
	 * Collects the name field of each element in a JSON array answer.
	 */
	static Set<String> columnNames(String answer) {
		Set<String> names = new HashSet<String>();
		for (JsonElement c : parse(answer).getAsJsonArray()) {
			names.add(c.getAsJsonObject().get("name").getAsString());
		}
		return names;
	}

	@Test
	public void designerColumnInfoLeavesOutItsColumns() throws Exception {
		String db = call(new DesignerView(), "method=getDBColumInfo", "{\"sql\":\"select * from sys_user where 1=1\"}", null);
		// For sys_user only id, code, name and age come back, so columns such as inputer and
		// updatetime are left out; the test takes element 0 to be id.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("id", "code", "name", "age")), columnNames(db));
		JsonObject id = parse(db).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("bigint", id.get("type").getAsString());
		assertEquals("getid()", id.get("default").getAsString());

		// The query variant keeps inputer and updatetime but leaves out isdelete.
		String query = call(new DesignerView(), "method=getQueryColumInfo", "{\"sql\":\"SELECT * FROM sys_user WHERE 1=1\"}", null);
		Set<String> names = columnNames(query);
		assertTrue(names.toString(), names.contains("inputer") && names.contains("updatetime"));
		assertFalse(names.contains("isdelete"));
	}

	@Test
	public void gridQueryListPagesFiltersAndLeavesOutDeleted() throws Exception {
		String name = unique("grid$");
		UserGridFormView user = new UserGridFormView();
		long first = saved(user, "g1", name);
		saved(user, "g2", name);
		saved(user, "g3", name);
		// Marking the first row deleted leaves two visible matches.
		dao().updateWithUserDefineSql("UPDATE sys_user SET isdelete = TRUE WHERE id = " + first);
		String qry = "qry=" + URLEncoder.encode("{\"name\":\"" + name + "\"}", "utf-8");

		for (BaseServlet grid : new BaseServlet[] { user, new UserIbatisGridView() }) {
			// Page 2 with limit 1 gives the second of the two rows; the same request must work
			// both on the view using the table's own SQL and on the view using iBatis SQL.
			JsonObject page = json(call(grid, "method=queryList&page=2&limit=1&" + qry, null, null));
			assertEquals(0, page.get("code").getAsInt());
			assertEquals(2, page.get("count").getAsInt());
			JsonArray data = page.getAsJsonArray("data");
			assertEquals(1, data.size());
			assertEquals(name, data.get(0).getAsJsonObject().get("name").getAsString());
		}
		String exact = "qry=" + URLEncoder.encode("{\"name$\":\"" + name + "\"}", "utf-8");
		assertEquals(2, json(call(user, "method=queryList&page=1&limit=5&" + exact, null, null)).get("count").getAsInt());
		// The offset is (page - 1) times limit, so page 3 with 10 rows gives 20.
		assertEquals("20", new GridDataProvider("3", "10") {
			public String getElements() { return null; }
			public String getTotalCount() { return null; }
		}.offset);
	}

	@Test
	public void gridDelsMarksRowsDeleted() throws Exception {
		String name = unique("dels");
		UserGridFormView user = new UserGridFormView();
		long a = saved(user, "d1", name), b = saved(user, "d2", name);
		// Ids are sent comma separated; dels marks the rows with isdelete, and the count below
		// checks this.
		assertTrue(json(call(user, "method=dels&ids=" + a + "," + b, null, null)).get("success").getAsBoolean());
		assertEquals("2", one("SELECT count(*) AS v FROM sys_user WHERE isdelete AND name = '" + name + "'"));
	}

	@Test
	public void gridUserDefIsSavedReadAndCleared() throws Exception {
		UserGridFormView user = new UserGridFormView();
		String gridid = unique("gridid");
		// Grid settings are stored per token user, here 42, and per grid id; the second save
		// replaces the first, so a single row holds pagesize 30 and coldef [1,2].
		assertTrue(json(call(user, "method=saveGridUserDef&pagesize=20&gridid=" + gridid, "{\"coldef\":\"first\"}", TOKEN)).get("success").getAsBoolean());
		call(user, "method=saveGridUserDef&pagesize=30&gridid=" + gridid, "{\"coldef\":\"[1,2]\"}", TOKEN);
		JsonObject def = json(json(call(user, "method=getGridUserDef&gridid=" + gridid, null, TOKEN)).get("data").getAsString());
		assertEquals("[1,2]", def.get("coldef").getAsString());
		assertEquals(30, def.get("pagesize").getAsInt());
		assertEquals("1", one("SELECT count(*) AS v FROM sys_griddef WHERE userid = 42 AND gridid = '" + gridid + "'"));

		assertTrue(json(call(user, "method=clearGridUserDef&gridid=" + gridid, null, TOKEN)).get("success").getAsBoolean());
		assertEquals("NoRow", json(call(user, "method=getGridUserDef&gridid=" + gridid, null, TOKEN)).get("message").getAsString());
	}

	@Test
	public void gridFormSaveUpdateFindAndDel() throws Exception {
		UserGridFormView user = new UserGridFormView();
		String code = unique("form");
		long id = saved(user, code, "first");
		// A save without an id inserts the row, stamping inputer from the token and setting
		// inputtime, while updater stays empty.
		assertEquals("tester", one("SELECT inputer AS v FROM sys_user WHERE id = " + id));
		assertEquals("1", one("SELECT count(*) AS v FROM sys_user WHERE inputtime IS NOT NULL AND updater IS NULL AND id = " + id));

		// With an id, save updates the row and stamps updater from the token.
		call(user, "method=save", "{\"id\":" + id + ",\"name\":\"second\"}", TOKEN);
		JsonObject found = json(json(call(user, "method=find&id=" + id, null, null)).get("data").getAsString());
		assertEquals("second", found.get("name").getAsString());
		assertEquals("tester", found.get("updater").getAsString());

		// Saving needs a token: without one the answer fails with the message token is null.
		JsonObject noToken = json(call(user, "method=save", "{\"code\":\"x\"}", null));
		assertFalse(noToken.get("success").getAsBoolean());
		assertEquals("token is null", noToken.get("message").getAsString());

		// del answers OK, and the row no longer appears in queryList.
		assertEquals("OK", json(call(user, "method=del&id=" + id, null, null)).get("message").getAsString());
		assertEquals("0", json(call(user, "method=queryList&page=1&limit=5&qry="
				+ URLEncoder.encode("{\"code\":\"" + code + "\"}", "utf-8"), null, null)).get("count").getAsString());
	}

	@Test
	public void formViewSaveFindAndDel() throws Exception {
		UserFormView form = new UserFormView();
		String code = unique("fv");
		long id = saved(form, code, "first");
		call(form, "method=save", "{\"id\":" + id + ",\"name\":\"second\"}", TOKEN);
		// Unlike the grid view, find here answers with the row object directly instead of wrapping
		// it in data.
		JsonObject found = json(call(form, "method=find&id=" + id, null, null));
		assertEquals("second", found.get("name").getAsString());
		assertEquals("tester", found.get("inputer").getAsString());

		JsonObject deleted = json(call(form, "method=del&id=" + id, null, null));
		assertTrue(deleted.get("success").getAsBoolean());
		assertEquals("OK", deleted.get("message").getAsString());
		// Delete is soft: the row stays in the table with isdelete true.
		assertEquals("true", one("SELECT isdelete AS v FROM sys_user WHERE id = " + id));
	}
}
