package com.lordevan.example;

import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.web.FormView;

import javax.servlet.annotation.WebServlet;

/**
 * 示例：sys_user的表单
 */
@WebServlet("/userForm")
@ManagedBean(name = "userForm", tableName = "sys_user")
public class UserFormView extends FormView {
}
