/*
 * Looks up one token row by its toker value through the Spring DAO bean and the
 * base_token.findByToker mapped statement.
 */
package com.lordevan.base.web.base;

import com.scp.dao.DaoIbatisTemplate;
import com.lordevan.base.utils.AppUtil;

/**
 * 客户端令牌查询，数据来自表base_token
 */
public class TokenUtil {

	public static Token findByToker(String toker) {
		DaoIbatisTemplate daoIbatisTemplate = (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
		return (Token) daoIbatisTemplate.getSqlMapClientTemplate().queryForObject("base_token.findByToker", toker);
	}
}
