/*
 * Turns a JSON description of one row change into the text of a single SQL INSERT or UPDATE
 * statement. build wraps a SqlObject's table name, op type and row object into the
 * table/op_type/data envelope that parseSQL reads, then rewrites the result. builds parses a JSON
 * array and calls build once per element. checkName tests an identifier against a fixed pattern,
 * and main prints sample output.
 */
package com.lordevan.base.db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class SqlUtil {
    /**
     * 主要方法
     */
    public static String parseSQL(String dataStr){
        String result = "";
        // The cast expects a JSON object, so array or primitive input throws ClassCastException.
        JsonObject dataObj = (JsonObject) new JsonParser().parse(dataStr);

        String tableName = dataObj.get("table").getAsString();
        // An op_type other than "I" or "U" leaves result empty, and the method returns just ";".
        String optType = dataObj.get("op_type").getAsString();

        //INSERT
        if("I".equals(optType)){
            result += "INSERT INTO "+tableName+" (";
            String valueStr = " values (";
            JsonObject columns = (JsonObject)dataObj.get("data");
            for (Map.Entry<String, JsonElement> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                // JsonElement.toString gives JSON text, so string values keep their quotes and
                // escapes while numbers and null come out bare.
                String values = entry.getValue().toString();

                result += columnName+", ";

                // Quoted values lose their quotes and have each single quote doubled, so "d'd"
                // becomes 'd''d'; other values go in unquoted.
                if(values.startsWith("\"") && values.endsWith("\"")) {
                    String tempValue = values.substring(1, values.length()-1).replace("'", "''");
                    valueStr += "'"+tempValue+"', ";
                }
                else {
                    valueStr += values+", ";
                }
            }
            // Drops the trailing comma of the loop, so "INSERT INTO t (a, b, " becomes "INSERT
            // INTO t (a, b" and the final text reads "INSERT INTO t (a, b)  values ('x', 1)".
            result = result.replaceAll(",\\s*$", "");
            valueStr = valueStr.replaceAll(",\\s*$", "");
            result = result+ ") "+valueStr+")";

        }else if("U".equals(optType)){//UPDATE
            result += "UPDATE "+tableName+" SET ";
            String whereStr = "";
            JsonObject columns = (JsonObject)dataObj.get("data");
            for (Map.Entry<String, JsonElement> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                String values = entry.getValue().toString();

                // The id entry feeds the WHERE clause, not SET; if data has no id key, whereStr
                // stays empty and the statement ends with "id =".
                if("id".equals(columnName)){
                    if(values.startsWith("\"") && values.endsWith("\"")) {
                        String tempValue = values.substring(1, values.length()-1).replace("'", "''");
                        whereStr = "'"+tempValue+"'";
                    }
                    else {
                        whereStr = values;
                    }
                }else{
                    if(values.startsWith("\"") && values.endsWith("\"")){
                        String tempValue = values.substring(1, values.length()-1).replace("'", "''");
                        result += columnName+"='"+tempValue+"', ";
                    }else {
                        result += columnName + "=" + values + ", ";
                    }
                }

            }
            result = result.replaceAll(",\\s*$", "");
            result = result+ " WHERE ";
            result += "id ="+whereStr;
            result= result.replaceAll("\\s*AND\\s*$", "");
        }
        // Turns the Java-style escape sequences left by toString, such as \" or \n, back into the
        // characters they stand for.
        result = StringEscapeUtils.unescapeJava(result);
        return result+";";
    }

    /**
     * single sql, with line breaks turned into CHR(10)
     */
    public static String build(SqlObject sqlObj) {
        String tableName = sqlObj.getTableName();
        JsonObject jDataTemp = sqlObj.getJsonObject();

        JsonObject jData = new JsonObject();
        jData.addProperty("table", tableName);
        jData.addProperty("op_type", sqlObj.getOpType());
        jData.add("data",jDataTemp);

        // The replacements unquote the literal 'getid()' so it runs as a call, and turn each
        // backslash-n or backslash-r pair into '||CHR(10)||', so 'a\nb' becomes 'a'||CHR(10)||'b'.
        String sql=parseSQL(jData.toString());
        sql = sql
                .replace("'getid()'","getid()")
                .replaceAll("\\\\n", "\'||CHR(10)||\'")
                .replaceAll("\\\\r", "\'||CHR(10)||\'");

        return sql;
    }

    /**
     * multi sqls
     */
    public static String builds(SqlObject sqlObj)  {
        String json = sqlObj.getJson();
        String tableName = sqlObj.getTableName();

        // The JSON must be an array of objects, or these casts throw ClassCastException.
        JsonArray jArr = (JsonArray) new JsonParser().parse(json);

        StringBuffer sbSql = new StringBuffer();
        for(int i=0;i<jArr.size();i++){
            JsonObject jData = (JsonObject)jArr.get(i);

            // Each child shares the parent's table name and op user, and the op type is copied
            // onto it separately.
            SqlObject sqlObjChild = new SqlObject(tableName,jData.toString(),sqlObj.getOpUser());
            sqlObjChild.setOpType(sqlObj.getOpType());

            String sql = build(sqlObjChild);
            // Each statement is placed on its own line, and an empty array gives an empty string.
            sbSql.append(sql+"\n");
        }

        return sbSql.toString();
    }

    /**
     * table or column name, as SQL takes it without quotes
     */
    public static void checkName(String name) {
        // A null name passes. Otherwise it must start with a letter or underscore and go on with
        // letters, digits, _, $ or dots, so "sys_log" passes while "1abc" and "a b" throw.
        if (name != null && !name.matches("[\\p{L}_][\\p{L}\\d_$.]*")) {
            throw new IllegalArgumentException("not a name: " + name);
        }
    }

    /**
     * Prints what build makes of a sample sys_log row, then prints a sample HTML string with its
     * backslashes removed, before and after unescapeJava.
     */
    public static void main(String[] args) {
        String logtable = "sys_log";
        String prop = "{\"id\":184465446,\"logtime\":\"2013-06-02 22:14:36.000000\",\"logdesc\":\"d''d'd\nd'dd\",\"refid\":1}";
        String optUser = "111";
        SqlObject sqlObj = new SqlObject(logtable,prop,optUser);

        String sqlAll = SqlUtil.build(sqlObj);
        System.out.println(sqlAll);

        String content = "<p><span>自古以来，</span><span>天地不仁，以万物为刍狗，天灾人祸是最让人无奈的，但相对天灾来说，人祸其实更可怕。</span></p><section class='' data-style-type='1' data-tools='新媒体排版' data-id='12974'><section class=''><section class=''><p><span><b>天灾：地表最强飓风导致多个重要港口瘫痪停摆！</b></span><strong></strong></p></section><section><br></section></section></section><p><span class=''></span></p><p><span>美国东南沿海一带港口将</span><span><strong>迎来了30年的最强飓风</strong></span><span><strong>--“</strong>多利安”，强度到5级，飓风袭击的一带聚集了美国最多的</span><span>转运中心自由港。</span></p><p>这个被称为“地表最强飓风”的多利安，从目前来看是自1935年以来美国所遭遇的最强地表飓风，已经被认定为五级飓风（最高就是五级）。还没正式登陆，就让整个东海岸瑟瑟发抖。</p><p><span><br></span></p><p><span>目前大西洋沿岸的佛罗里达港口、乔治亚州的布伦瑞克、萨凡纳港口都已经暂停了业务！</span>周日，迈阿密、埃弗格雷斯和棕榈滩港口都进入了交通管制。卡纳维拉尔港被控制，一切车辆和货船禁止入境。Jaxport、乔治亚州港口停止业务。</p><p><b>人祸：抢在关税加征前进货，美国港口堆积如山拥堵不堪</b></p><p>目前打破关税限制的船舶运输量都创下了洛杉矶港的记录。其结果是，集装箱开始堆积，可能会造成与该港口一年前第一轮关税期间一样的拥堵问题。</p><p><br></p><p>他表示，“异常的集装箱激增”比计划提前了一个月。尽管特朗普决定将电视关税推迟到12月，但据了解他是在大部分零售商下了订单、集装箱船出了海之后才做出这一决定。</p><p><br></p><p>从9月1日开始，许多其他产品被征收15%的关税。这份清单长达100多页，包括衣服、隐形眼镜，甚至还有“活骆驼”。</p><p><br></p><p>洛杉矶港的执行董事Gene Seroka说:“从9月1日开始，98%从这里进口到洛杉矶港的中国商品将受到关税的影响。这将影响大约1640亿美元的产品。”</p><p>中美之间的贸易已经大幅下降。今年上半年，美国对华出口同比下降18%，至550亿美元。中国对美国的进口下降12%，至2,350亿美元。<br></p><p><br></p><p>“在美国经济相对强劲的情况下，”Seroka说，“你和我还在商店里买东西，我们需要让那些集装箱继续运转。美国零售商目前无法立即结束对中国市场的需求”。<br></p><p><br></p><p>但就目前而言，商品还在源源不断地涌入，人们的预期是，无论关税与否，至少有一部分商品会源源不断地涌入。所以，塞港情况将会持续，甚至会恶化。各位外贸货代要留意了！</p>";
        content = content.replaceAll("\\\\","");
        System.out.println(content);
        String str =  StringEscapeUtils.unescapeJava(content);
        System.out.println(str);
    }
}
