/*
 * Serves grid data and per-user grid settings over HTTP, using the subclass's ManagedBean
 * annotation for the table name, the iBatis statement prefix and the default grid id. queryList
 * puts page, limit and order from the URL into the shared args map, parses the qry JSON into a
 * second map, and passes both to a GridDataProvider. That provider runs the templates from
 * getGridSql and getGridCountSql through processSqlArgs to get the rows and the total. dels flags
 * rows as deleted, and the three GridUserDef actions write, delete and read sys_griddef rows keyed
 * by user id and grid id. Text spliced into SQL goes through escapeSql.
 */
package com.lordevan.base.web;

import com.scp.util.StrUtils;
import com.lordevan.base.annotation.Action;
import com.lordevan.base.annotation.ManagedBean;
import com.lordevan.base.db.DaoUtil;
import com.lordevan.base.utils.AppUtil;
import com.lordevan.base.utils.ExceptionTipsUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * http请求处理<br/>
 * 处理Grid网格数据的请求<br/>
 */
public class GridView extends BaseServlet {

    /**
     * <br/>
     * 跟参数有关，比如分页，排序，查询条件等<br/>
     */
    protected Map<String, Object> args = new HashMap<String, Object>();

    public ManagedBean getManagedBean() {
        return this.getClass().getAnnotation(ManagedBean.class);
    }

    /**
     * 获取Grid的查询sql<br/>
     * 分页的sql模板必须包含$qry$、$limit$、$offset$<br/>
     * $qry$是查询sql的where条件的占位符<br/>
     * $order$是查询sql的order by排序的占位符<br/>
     * $limit$、$offset$是分页的占位符<br/>
     */
    public String getGridSql() {
        String sql = "";
        // With iBatis the statement id is the bean name plus ".grid.page", so bean name "user"
        // gives "user.grid.page".
        if (this.getManagedBean().isUseIbatis()) {
            sql = DaoUtil.getSqlFromIbatis(
                    this.getManagedBean().name() + ".grid.page");
        } else {
            String tableName = this.getManagedBean().tableName();
            // Without iBatis the SQL is built from the table name, so an empty name is rejected
            // before any SQL is built.
            if (StrUtils.isNull(tableName)) {
                throw new RuntimeException("table name is null!");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\n SELECT ");
            sb.append("\n\t*");
            sb.append("\nFROM " + tableName + " j");
            sb.append("\nWHERE $qry$");
            // Rows flagged by dels are excluded here, so a soft delete hides a row from the grid.
            sb.append("\nAND isdelete = FALSE");
            sb.append("\n$order$");
            // $limit$ and $offset$ must stay in the template because the provider's paging depends
            // on them.
            sb.append("\nLIMIT $limit$ OFFSET $offset$");
            sql = sb.toString();
        }

        return sql;
    }

    /**
     * 获取Grid的查询总记录数sql<br/>
     * 分页的sql模板必须包含$qry$<br/>
     * $qry$是查询sql的where条件的占位符<br/>
     */
    public String getGridCountSql() {
        String sql = "";
        // Same choice as getGridSql but with the ".grid.count" suffix; the WHERE part must match
        // the page query so the total agrees with the rows paged through.
        if (this.getManagedBean().isUseIbatis()) {
            sql = DaoUtil.getSqlFromIbatis(
                    this.getManagedBean().name() + ".grid.count");
        } else {
            String tableName = this.getManagedBean().tableName();
            if (StrUtils.isNull(tableName)) {
                throw new RuntimeException("table name is null!");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\n SELECT ");
            // The alias "count" is the key getTotalCount reads back with getMapVal.
            sb.append("\n\tcount(*) AS count");
            sb.append("\nFROM " + tableName + " j");
            sb.append("\nWHERE $qry$");
            sb.append("\nAND isdelete = FALSE");

            sql = sb.toString();
        }

        return sql;
    }

    /**
     * Anonymous provider that ties the generic paging to this view: getElements returns the page
     * rows as a JSON array string, and getTotalCount reads the single count row.
     */
    protected GridDataProvider getGridDataProvider(
            Map<String, Object> defaultArgs, Map<String, Object> queryArgs) {
        return new GridDataProvider(defaultArgs, queryArgs) {

            @Override
            public String getElements() {
                return DaoUtil
                        .queryForJsonArray(processSqlArgs(GridView.this.getGridSql()));
            }

            @Override
            public String getTotalCount() {
                String sql = processSqlArgs(GridView.this.getGridCountSql());
                Map m = daoIbatisTemplate.queryWithUserDefineSql4OnwRow(sql);
                return StrUtils.getMapVal(m, "count");
            }
        };
    }

    /**
     * 查询列表<br/>
     */
    @Action
    public String queryList() {
        // qry is a JSON object of filter values; when it is absent or empty an empty map is used,
        // so there are no filter conditions.
        String qryStr = this.getUrlArgs("qry");
        Map<String, Object> qry;
        if (!StrUtils.isNull(qryStr)) {
            qry = AppUtil.parseJSON2Map(qryStr);
        } else {
            qry = new HashMap<String, Object>();
        }
        // The URL values are stored as given, including null when a parameter is missing, and each
        // call overwrites the previous values in args.
        args.put("page", getUrlArgs("page"));
        args.put("limit", getUrlArgs("limit"));
        args.put("order", getUrlArgs("order"));
        return getGridDataProvider(args, qry).getGridJsonData();
    }

    @Action
    public BaseView dels(HttpServletRequest request) {
        BaseView result = new BaseView();
        result.setSuccess(true);
        try {
            // ids is a comma-separated list; toSqlInList quotes each entry, so "3, '7'" becomes
            // IN('3','7'), and a null list becomes IN(NULL), which matches no row.
            String ids = request.getParameter("ids");

            String sql = "UPDATE " + this.getManagedBean().tableName()
                    + " SET isdelete = TRUE " + "WHERE id IN(" + toSqlInList(ids) + ");";
            // Any failure is caught below and reported as success false with the exception message
            // instead of propagating.
            this.getDaoIbatisTemplate().updateWithUserDefineSql(sql);
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
            result.setMessage(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * 保存Grid配置信息<br/>
     * 注：Request数据格式为：<br/>
     * {<br/>
     * coldef:'字符串化的网格列配置信息',<br/>
     * }<br/>
     * 分页信息pagesize通过url参数传递
     */
    @Action
    public BaseView saveGridUserDef() {
        BaseView result = new BaseView();

        try {
            // The body must be a JSON object with a coldef string; a missing key makes getString
            // throw, which the catch turns into a tip message.
            String dataStr = IOUtils.toString(this.getRequest().getInputStream(), "utf-8");
            // An empty body returns before setSuccess(true) is called, with only the message set.
            if (StrUtils.isNull(dataStr)) {
                result.setMessage("接收数据为空！");
                return result;
            }
            JSONObject jsonObject = JSONObject.fromObject(dataStr);

            String coldef = jsonObject.getString("coldef");


            String userid = this.getToken().getUserid();
            String gridid = this.getUrlArgs("gridid");
            String pageStr = this.getUrlArgs("pagesize");
            // 如果客户端没有提供gridid，则取当前模型的grid对象
            if (StrUtils.isNull(gridid)) {
                gridid = this.getManagedBean().name() + ".grid";
            }

            StringBuilder sb = new StringBuilder();
            // Two statements in one call: first insert an empty row for this user and grid if none
            // exists, then update it, so the UPDATE always finds a row whether or not it is the
            // first save.
            sb.append("\nINSERT INTO sys_griddef(id,gridid,userid) SELECT getid_tmp(),'");
            // userid is appended without quotes, so it is used as a numeric literal, while gridid
            // is quoted and escaped.
            sb.append(escapeSql(gridid)).append("',").append(userid);
            sb.append(" FROM _virtual WHERE NOT EXISTS ");
            sb.append("(SELECT 1 FROM sys_griddef WHERE userid = ").append(userid);
            sb.append(" AND gridid = '").append(escapeSql(gridid)).append("');");
            sb.append("\nUPDATE sys_griddef SET coldef='").append(escapeSql(coldef));
            // A missing pagesize argument stores SQL NULL; otherwise the value is stored as a
            // quoted string, for example '20'.
            sb.append("' , pagesize = ").append(pageStr == null ? "NULL" : "'" + escapeSql(pageStr) + "'");
            sb.append(" WHERE userid = ").append(userid);
            sb.append(" AND gridid = '").append(escapeSql(gridid)).append("';");
            this.getDaoIbatisTemplate().updateWithUserDefineSql(sb.toString());

            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(ExceptionTipsUtil.getTips(e));
        }
        return result;
    }

    /**
     * 清空Grid配置信息<br/>
     */
    @Action
    public BaseView clearGridUserDef() {
        BaseView result = new BaseView();

        try {
            String gridid = this.getUrlArgs("gridid");
            String userid = this.getToken().getUserid();
            // 如果客户端没有提供gridid，则取当前模型的grid对象
            if (StrUtils.isNull(gridid)) {
                gridid = this.getManagedBean().name() + ".grid";
            }
            StringBuilder sb = new StringBuilder();
            // Deletes every row for this user and grid, so a following getGridUserDef finds
            // nothing.
            sb.append("DELETE FROM sys_griddef WHERE userid = ").append(userid);
            sb.append(" AND gridid = '").append(escapeSql(gridid)).append("'");
            this.getDaoIbatisTemplate().updateWithUserDefineSql(sb.toString());

            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage(ExceptionTipsUtil.getTips(e));
        }
        return result;
    }

    /**
     * 获取Grid配置信息<br/>
     * 获取当前用户的自定义配置信息<br/>
     */
    @Action
    public String getGridUserDef() {
        String userid = this.getToken().getUserid();

        // 获取当前用户自定义数据
        String gridid = this.getUrlArgs("gridid");
        // 如果客户端没有提供gridid，则取当前模型的grid对象
        if (StrUtils.isNull(gridid)) {
            gridid = this.getManagedBean().name() + ".grid";
        }
        // If several rows exist for the same user and grid, ORDER BY id DESC LIMIT 1 returns only
        // the one with the highest id.
        return DaoUtil.queryForJsons(String
                .format("SELECT coldef,pagesize FROM sys_griddef WHERE gridid='%s' AND userid=%s ORDER BY id DESC LIMIT 1",
                        escapeSql(gridid), userid));
    }

    // 转义sql字符串常量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a SQL string literal: O'Brien
        // becomes O''Brien; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // 将逗号分隔的id串转换为sql的IN列表，每个值作为字符串常量
    private static String toSqlInList(String values) {
        if (values == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        // Each entry is trimmed and one pair of surrounding quotes is removed before re-quoting,
        // so "1,'2'" becomes '1','2' and is not quoted twice.
        for (String v : values.split(",")) {
            String s = v.trim();
            if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
                s = s.substring(1, s.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(escapeSql(s)).append('\'');
        }
        return sb.toString();
    }

}
