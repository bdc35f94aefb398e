/*
 * Routes each HTTP request to a public @Action method of the concrete servlet, picked by the
 * "method" request parameter, and writes that method's String or BaseView result as the response
 * body. Before the action runs, public @SaveState fields are loaded from the session and every
 * public @BeforeRender method is called. After the action, those fields are written back to the
 * session. These fields live on the one servlet instance, so invoke is synchronized and the load,
 * action and store phases of one request don't interleave with another's. Subclasses use the
 * helpers to get the DAO template, the thread-bound request and the token's user id.
 */
package com.lordevan.base.web;

import com.scp.dao.DaoIbatisTemplate;
import com.scp.util.StrUtils;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.annotation.BeforeRender;
import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.annotation.SaveState;
import com.lordevan.base.core.SessionManager;
import com.lordevan.base.exception.TokenException;
import com.lordevan.base.utils.AppUtil;
import com.lordevan.base.web.base.Token;
import com.lordevan.base.web.base.TokenUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Overriding service sends every HTTP verb through the same dispatch. The content type is set
	 * before invoke so a writer obtained later encodes as UTF-8.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=utf-8");
		invoke(request, response);

	}

	private synchronized void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Class<? extends BaseServlet> c = this.getClass();
		int nonActionCount = 0;
		boolean methodFlg = true;
		String methodName = request.getParameter("method");
		Vector<String> stateFields = new Vector<String>();
		// getFields sees only public fields, inherited ones included, so a non-public @SaveState
		// field is never restored or saved.
		for (Field f : c.getFields()) {
			if (f.isAnnotationPresent(SaveState.class)) {
				String key = f.getAnnotation(SaveState.class).key();
				// An empty key falls back to the @ManagedBean name plus the field name. For
				// example, name "token" and field "rows" give "token.rows". A class needs
				// @ManagedBean whenever one of its @SaveState keys is empty.
				if (StrUtils.isNull(key)) {
					ManagedBean managedBean = this.getClass().getAnnotation(ManagedBean.class);
					key = managedBean.name() + "." + f.getName();
				}
				stateFields.add(f.getName());
				Serializable r = SessionManager.getInstance().get(request, key);
				try {
					// The session value replaces whatever the field held after the previous
					// request. A failing set is only printed, and the field keeps its old value.
					f.set(this, r);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The same public-method array is scanned twice, first for @BeforeRender hooks and then
		// for the action. getMethods has no fixed order, so several hooks run in no guaranteed
		// order.
		Method[] methods = c.getMethods();
		for (Method method : methods) {
			if (method.isAnnotationPresent(BeforeRender.class)) {
				try {
					// Hooks are called with no arguments. A hook that declares parameters throws
					// here, and the error is only printed.
					method.invoke(this);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		for (Method method : methods) {
			if (method.isAnnotationPresent(Action.class)) {
				// An empty annotation value falls back to the Java method name. For example,
				// @Action on del answers method=del, while @Action(method = "save") on saveObject
				// answers method=save.
				String action = method.getAnnotation(Action.class).method();
				if (action == null || "".equals(action))
					action = method.getName();
				if (action.equals(methodName)) {
					try {
						Class<?>[] paramTypes = method.getParameterTypes();
						Object r = null;

						// Arguments bind by count: none, a lone request or response, or both in
						// request-then-response order. A single parameter of any other type leaves
						// the method uncalled and r null.
						if (paramTypes.length == 0) {
							r = method.invoke(this);
						} else if (paramTypes.length == 1) {
							if (paramTypes[0] == HttpServletRequest.class) {
								r = method.invoke(this, request);
							} else if (paramTypes[0] == HttpServletResponse.class) {
								r = method.invoke(this, response);
							}
						} else if (paramTypes.length == 2) {
							r = method.invoke(this, request, response);
						} else {
							System.out.println("wrong method parameter[empty][request|response][request&response]");
							throw new RuntimeException(
									"wrong method parameter[empty][request|response][request&response]");
						}

						// A String result is written only when non-empty. A void action writes its
						// own output, as queryComboCommon does.
						if (method.getReturnType() == String.class) {
							if (r != null && r instanceof String) {
								String ret = r.toString();
								if (!StrUtils.isNull(ret))
									response.getWriter().write(ret);
							}
						}
						if (method.getReturnType() == BaseView.class) {
							// A null BaseView throws here and falls into the generic error reply
							// below.
							String ret = ((BaseView) r).getRet();
							if (!StrUtils.isNull(ret))
								response.getWriter().write(ret);
						}
					} 
					catch (Exception e) {
						// Any failure, including an exception thrown inside the action, appends
						// {"success":false,...} after whatever the action already wrote.
						e.printStackTrace();
						System.out.println("error method************************************:" + c.getName() + '.' + methodName);
						//友好提示
						Map<String, Object> jsonobj = new HashMap<String, Object>();
						jsonobj.put("success", false);
						jsonobj.put("message", "ERROR Server error!");
						response.getWriter().write(AppUtil.map2Json(jsonobj));
					}
					// Because a match breaks out of the loop, methodFlg ends false only when
					// actions exist and none matched. For example, actions save, del and find with
					// method=list give "No method!".
					methodFlg = true;
					break;
				} else {
					methodFlg = false;
				}
			} else {
				// This counter equals methods.length only when the class has no @Action method at
				// all.
				nonActionCount++;
			}
		}

		// Write-back runs even after a failed or unmatched action, so field changes persist. A
		// field left null is skipped, so the earlier session value stays.
		for (String fieldName : stateFields) {
			try {
				Field f = c.getField(fieldName);
				String key = f.getAnnotation(SaveState.class).key();
				if (StrUtils.isNull(key)) {
					ManagedBean managedBean = this.getClass().getAnnotation(ManagedBean.class);
					key = managedBean.name() + "." + f.getName();
				}
				Object object = f.get(this);
				if (object != null) {
					SessionManager.getInstance().put(request, key, object);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// State is already saved by this point, so these checks only shape the reply.
		if (methodFlg == false) {
			Map<String, Object> jsonobj = new HashMap<String, Object>();
			jsonobj.put("success", false);
			jsonobj.put("message", "No method!");
			response.getWriter().write(AppUtil.map2Json(jsonobj));
			return;
		}

		if (nonActionCount == methods.length) {
			Map<String, Object> jsonobj = new HashMap<String, Object>();
			jsonobj.put("success", false);
			jsonobj.put("message", "No method!");
			response.getWriter().write(AppUtil.map2Json(jsonobj));
			return;
		}

	}

	protected DaoIbatisTemplate getDaoIbatisTemplate() {
		return (DaoIbatisTemplate) AppUtil.getBeanFromSpringIoc("daoIbatisTemplate");
	}

	public HttpServletRequest getRequest() {
		// This relies on Spring having bound request attributes to the current thread. Otherwise
		// getRequestAttributes returns null and the call throws.
		return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
	}
	
	/**
	 * 从请求的URL地址中，根据参数名取值
	 * */
	public String getUrlArgs(String arg) {
		return getRequest().getParameter(arg);
	}

	public Token getToken() {
		// The Authorization header is tried first, then the "token" URL parameter. If both are
		// empty, a TokenException is thrown. The log shows only a mask, never the token itself.
		HttpServletRequest request = getRequest();
		String tokerStr = request.getHeader("Authorization");
		System.out.println("toker:" + (StrUtils.isNull(tokerStr) ? "" : "******"));
		if (StrUtils.isNull(tokerStr)) {
			tokerStr = getUrlArgs("token");
		}
		if (StrUtils.isNull(tokerStr)) {
			throw new TokenException("token is null");
		}
		return TokenUtil.findByToker(tokerStr);
	}

	public String getUserId() {
		// A token that findByToker cannot resolve becomes a TokenException rather than a null user
		// id.
		Token token = getToken();
		if (token == null) {
			throw new TokenException("token is invalid");
		}
		return token.getUserid();
	}
}
