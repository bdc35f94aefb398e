package com.lordevan.example;

import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.web.GridView;

import javax.servlet.annotation.WebServlet;

/**
 * 示例：sys_user的表格，sql来自iBatis（sqlmap/userGrid.xml）
 */
@WebServlet("/userGrid")
@ManagedBean(name = "userGrid", tableName = "sys_user", isUseIbatis = true)
public class UserIbatisGridView extends GridView {
}
