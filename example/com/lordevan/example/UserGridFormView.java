package com.lordevan.example;

import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.web.GridFormView;

import javax.servlet.annotation.WebServlet;

/**
 * 示例：sys_user的表格与表单（表自身的sql）
 */
@WebServlet("/user")
@ManagedBean(name = "user", tableName = "sys_user")
public class UserGridFormView extends GridFormView {
}
