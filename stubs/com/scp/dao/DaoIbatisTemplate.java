/*
 * Stand-in for the com.scp library, which no registry serves: only the members
 * that this project calls, handing the SQL to Spring's JdbcTemplate.
 */
package com.scp.dao;

import com.scp.exception.MoreThanOneRowException;
import com.scp.exception.NoRowException;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class DaoIbatisTemplate extends SqlMapClientDaoSupport {

	private JdbcTemplate jdbc;

	@Override
	protected void initDao() {
		jdbc = new JdbcTemplate(getDataSource());
	}

	/** the rows, each a Map of column to value */
	public List queryWithUserDefineSql(String sql) {
		return jdbc.queryForList(sql);
	}

	/** the one row; NoRowException for none, MoreThanOneRowException for more */
	public Map queryWithUserDefineSql4OnwRow(String sql) {
		List<Map<String, Object>> rows = jdbc.queryForList(sql);
		if (rows.isEmpty()) {
			throw new NoRowException();
		}
		if (rows.size() > 1) {
			throw new MoreThanOneRowException();
		}
		return rows.get(0);
	}

	/** runs the statements, several of them in one string where so given */
	public void updateWithUserDefineSql(String sql) {
		jdbc.execute(sql);
	}
}
