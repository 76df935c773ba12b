/*
 * Builds a Tree from a table in which each row's parent column holds its parent's ID, using a JDBC
 * connection that is never closed here. getTree checks the configured column names against the
 * table's column labels, prepares a child query and optionally a node-text query, reads the root
 * row, then loads children level by level up to a depth limit. Node text comes either from joining
 * columns and quoted literals, or from a separate SQL expression bound with values from each row.
 * The prepared statements are fields shared by scanChildTree, getNodeText and getCascadeNodeText,
 * and they stay open only during one getTree call. The where, order, depth and expression setters
 * must be called before getTree, and the built tree stays in treeObject for getTreeObject, respMsg
 * and toRequest.
 */
package com.galdetia.slrad.data;

import com.google.gson.Gson;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.Tree;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.web.WebContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Treeset {

    private static Log logger = LogFactory.getLog(Dataset.class);

    private Connection conn;

    /** 树结构对象 */
    private Tree treeObject;

    /** 数据表 */
    private String table;

    /** ID字段 */
    private String idField;

    /** 父节点ID字段 */
    private String parentIdField;

    /** 节点显示文字字段 */
    private String[] nodeTextFields;

    /**
     * Raw SQL appended after ORDER BY in the child query whenever it is non-null; it is not
     * checked against the table.
     */
    private String orderByClause;

    /**
     * Raw SQL condition ANDed to the child query when non-empty, so it filters every level but not
     * the root lookup.
     */
    private String whereClause;

    /** 树节点显示文字是否使用复杂的AQL表达式，设置false即直接使用字段原值 */
    private boolean isCascadeNodeText = false;

    /**
     * Column names found in the node-text expression, in placeholder order; each is checked
     * against the table, and its value from the current tree row binds the matching parameter.
     */
    private ArrayList<String> nodeTextSqlVars;

    /** 由于是树状结构，SQL要使用到嵌套循环，SQL先编译好，再动态传参，可提高SQL效率 */
    private String sqlTree;
    /**
     * Prepared form of the node-text expression, set only by setNodeTextSQLExpression; getTree
     * refuses to run in expression mode while it is null.
     */
    private String sqlNodeText;
    /**
     * Opened at the start of each getTree call and closed in its finally block, so scanChildTree
     * and getCascadeNodeText may only use these during that call.
     */
    private PreparedStatement pstTree;
    private PreparedStatement pstNodeText;

    /**
     * Becomes true after the first getTree that completes and is never cleared, so respMsg reports
     * success after any earlier complete build.
     */
    private boolean isSuccess = false;

    /**
     * Public and mutable; used as the depth whenever treeDeepSize is below 1.
     */
    public static int MAX_TREE_DEEP_SIZE = 20;
    /**
     * Number of levels below the root to load; getTree replaces any value below 1 with
     * MAX_TREE_DEEP_SIZE and keeps that value.
     */
    private int treeDeepSize;
    /**
     * Level currently being read by scanChildTree, starting at 1 for the root's direct children.
     */
    private int currentTreeDeep;

    /**
     * 构造方法<br>
     * 本类必须传入数据库连接，该连接的有效性完全由外部控制
     * 
     * @param conn
     *            数据库链接
     * @param table
     *            数据表名
     * @param idField
     *            ID字段名
     * @param parentIdField
     *            父亲ID字段名
     * @param nodeTextFields
     *            树节点名称字段名，可以多个，使用逗号分隔
     */
    public Treeset(Connection conn, String table, String idField, String parentIdField, String nodeTextFields) {
        this.conn = conn;
        this.table = table;
        this.idField = idField;
        this.parentIdField = parentIdField;
        // Entries are split on commas, and the spaces around each are dropped.
        this.nodeTextFields = nodeTextFields.trim().split("\\s*,\\s*");
    }

    /**
     * 构造方法<br>
     * 本类必须传入数据库连接，该连接的有效性完全由外部控制
     * 
     * @param conn
     *            数据库链接
     * @param table
     *            数据表名
     * @param idField
     *            ID字段名
     * @param parentIdField
     *            父亲ID字段名
     */
    public Treeset(Connection conn, String table, String idField, String parentIdField) {
        this.conn = conn;
        this.table = table;
        this.idField = idField;
        this.parentIdField = parentIdField;
        // Without node-text fields this constructor selects expression mode, so
        // setNodeTextSQLExpression must be called before any getTree, or getTree throws
        // IllegalArgumentException.
        isCascadeNodeText = true;
    }

    /**
     * 设置树节点显示文字复杂的SQL表达式
     * 
     * @param nodeTextSQLExpression
     *            AQL语法的SQL表达式
     */
    public void setNodeTextSQLExpression(String nodeTextSQLExpression) {
        // Switches to expression mode even after the first constructor, so any nodeTextFields
        // given there are then ignored.
        isCascadeNodeText = true;
        SQLResolver resolver = new SQLResolver(nodeTextSQLExpression, null);
        nodeTextSqlVars = resolver.getVariables();
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Find variables from nodeTextSQLExpression:").append(new Gson().toJson(nodeTextSqlVars)).toString());
        }
        sqlNodeText = resolver.getPreparedSQL();
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Prepared nodeTextSQL:").append(sqlNodeText).toString());
        }
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    /**
     * 获取树结构对象
     * <ul>
     * <li>设置了{@link #setTreeDeepSize(int)}，会根据所设置的深度获取树的结构。</li>
     * </ul>
     * 
     * @throws IllegalArgumentException
     *             设置的字段并不存在于表中时抛出此异常
     * @return 树结构对象
     */
    public Tree getTree() {
        // Empty strings mean no root row: the root node gets an empty ID and no text, and its
        // children are rows whose parent column equals the empty string bound as a parameter.
        return getTree("", "");
    }

    /**
     * 以指定节点为根获取树结构对象，之后也可通过{@link #getTreeObject()}获取
     * <ul>
     * <li>设置了{@link #setTreeDeepSize(int)}，会根据所设置的深度获取树的结构。</li>
     * </ul>
     * 
     * @return 树结构对象
     */
    public Tree getTree(Object nodeId) {
        return getTree(nodeId, "");
    }

    /**
     * 批量获取树结构对象，每个节点的树作为结果的子节点，之后也可通过{@link #getTreeObject()}获取
     * <ul>
     * <li>设置了{@link #setTreeDeepSize(int)}，会根据所设置的深度获取树的结构。</li>
     * </ul>
     * 
     * @return 树结构对象
     */
    public Tree getTree(Object[] nodeIds, Object parentId) {
        if (nodeIds == null) {
            return getTree("", parentId);
        }
        // Each nested getTree call reassigns treeObject, so the wrapper is held in multTree and
        // restored at the end; each ID runs its own full validation and queries, and an empty
        // array yields a wrapper with no children.
        Tree multTree = treeObject = new Tree();
        for (Object nodeId : nodeIds) {
            multTree.addChild(getTree(nodeId, parentId));
        }
        treeObject = multTree;
        return treeObject;
    }

    /**
     * 以指定节点（及父节点）为根获取树结构对象，之后也可通过{@link #getTreeObject()}获取
     * <ul>
     * <li>设置了{@link #setTreeDeepSize(int)}，会根据所设置的深度获取树的结构。</li>
     * </ul>
     * 
     * @return 树结构对象
     */
    public Tree getTree(Object nodeId, Object parentId) {

        // Null IDs become empty strings, which the later isEmpty checks read as not given.
        if (nodeId == null) {
            nodeId = "";
        }
        if (parentId == null) {
            parentId = "";
        }

        if (isCascadeNodeText) {
            if (sqlNodeText == null) {
                throw new IllegalArgumentException("Please set NodeTextSQLExpression first!");
            }
        }

        /*
         * 判断 Treeset设置是否正确
         */
        String testSql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE 1<>1").toString();
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Checking setttings of Treeset ,testSql: ").append(testSql).toString());
        }

        // A query with an always-false condition returns no rows but still exposes column labels,
        // which are sorted so binarySearch can find configured names; the match is exact and
        // case-sensitive.
        String[] fields = null;
        try {
            PreparedStatement pst = null;
            ResultSet rs = null;
            try {
                pst = conn.prepareStatement(testSql);
                if (logger.isDebugEnabled()) {
                    logger.debug("pst.executeQuery ...");
                }
                rs = pst.executeQuery();
                if (logger.isDebugEnabled()) {
                    logger.debug("Reading ResultSetMetaData ...");
                }
                ResultSetMetaData rsmd = rs.getMetaData();
                int colsNum = rsmd.getColumnCount();
                fields = new String[colsNum];
                for (int i = 1; i <= colsNum; i++) {
                    fields[i - 1] = rsmd.getColumnLabel(i);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Columns Label :").append(Arrays.toString(fields)).toString());
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (pst != null) {
                    pst.close();
                }
            }
        } catch (SQLException ex) {
            logger.error(ex, ex);
            throw new RuntimeException("Failed to check setttings of Treeset.", ex);
        }
        Arrays.sort(fields);
        if (Arrays.binarySearch(fields, idField) < 0) {
            throw new IllegalArgumentException(new StringBuilder("Can't find idField '").append(idField).append("' from table '").append(table).append("'").toString());
        }
        if (Arrays.binarySearch(fields, parentIdField) < 0) {
            throw new IllegalArgumentException(new StringBuilder("Can't find parentIdField '").append(parentIdField).append("' from table '").append(table).append("'").toString());
        }
        if (!isCascadeNodeText) {
            for (String nodeTextField : nodeTextFields) {
                // A field wrapped in double quotes is literal text, so it is not looked up as a
                // column.
                if (nodeTextField.startsWith("\"") && nodeTextField.endsWith("\"")) {
                    continue;
                }
                if (Arrays.binarySearch(fields, nodeTextField) < 0) {
                    throw new IllegalArgumentException(new StringBuilder("Can't find nodeTextField '").append(nodeTextField).append("' from table '").append(table).append("'")
                            .toString());
                }
            }
        } else {
            for (String varField : nodeTextSqlVars) {
                if (Arrays.binarySearch(fields, varField) < 0) {
                    throw new IllegalArgumentException(new StringBuilder("Can't find field '").append(varField).append("' from table '").append(table)
                            .append("',(it's used for nodeTextSQLExpression)").toString());
                }
            }
        }

        // Must run after the checks and before pstTree is prepared, since it fills sqlTree from
        // the current table, parent field, where and order settings.
        generateTreeSQL();

        try {
            try {
                try {
                    pstTree = conn.prepareStatement(sqlTree);
                } catch (SQLException ex) {
                    logger.error(ex, ex);
                    throw new RuntimeException("Can't create tree PreparedStatement", ex);
                }

                if (isCascadeNodeText) {
                    try {
                        pstNodeText = conn.prepareStatement(sqlNodeText);
                    } catch (SQLException ex) {
                        logger.error(ex, ex);
                        throw new RuntimeException("Can't create tree PreparedStatement", ex);
                    }
                }

                /* 获得树的根节点，也就是本次查询的基点ID节点 */
                String rootNodeText = null;
                // A root row is read only when a node ID was given; if parentId is also given, the
                // row must match both, so a node under another parent yields no root text.
                if (!String.valueOf(nodeId).isEmpty()) {
                    ResultSet rs = null;
                    PreparedStatement rootNodePst = null;
                    try {
                        String rootNodeSql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(idField).append("=?").toString();
                        if (!String.valueOf(parentId).isEmpty()) {
                            rootNodeSql += " AND " + parentIdField + "=?";
                        }
                        rootNodePst = conn.prepareStatement(rootNodeSql);
                        rootNodePst.setObject(1, nodeId);
                        if (!String.valueOf(parentId).isEmpty()) {
                            rootNodePst.setObject(2, parentId);
                        }
                        rs = rootNodePst.executeQuery();
                        if (rs.next()) {
                            // Replaces the caller's ID with the database's own value, so children
                            // are matched using the column's type rather than, say, a String "7";
                            // if no row matches, the caller's ID and a null text are kept.
                            nodeId = rs.getObject(idField);
                            rootNodeText = getNodeText(rs);
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                        if (rootNodePst != null) {
                            rootNodePst.close();
                        }
                    }
                }

                treeObject = new Tree(String.valueOf(nodeId), rootNodeText, null);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Tree's root node:").append(new Gson().toJson(treeObject)).toString());
                }
                // Example: with treeDeepSize 2, depth 1 reads the root's children, depth 2 reads
                // the grandchildren, and recursion stops there; 0 or a negative value means 20
                // levels.
                if (treeDeepSize < 1) {
                    treeDeepSize = MAX_TREE_DEEP_SIZE;
                }
                currentTreeDeep = 1;
                scanChildTree(nodeId);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("Tree's datastruct:").append(new Gson().toJsonTree(treeObject)).toString());
                }
                isSuccess = true;
            } finally {
                // Both statements are closed after each build, so another getTree call prepares
                // them again.
                if (pstTree != null) {
                    pstTree.close();
                }
                if (pstNodeText != null) {
                    pstNodeText.close();
                }
            }
        } catch (SQLException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
        return treeObject;
    }

    /**
     * 根据parentId扩展树的下一层
     * 
     * @param parentId
     * @throws SQLException
     * 
     */
    private void scanChildTree(Object parentId) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Scanning children tree of '").append(parentId).append("'  ,current deep:").append(currentTreeDeep).toString());
        }
        // IDs are gathered first and the result set closed before recursing, because re-executing
        // the shared pstTree closes any result set it still has open; the LinkedHashSet keeps
        // query order and drops a repeated ID.
        Set<Object> childNodes = new LinkedHashSet<>();
        ResultSet rs = null;
        try {
            pstTree.setObject(1, parentId);
            rs = pstTree.executeQuery();
            while (rs.next()) {
                Object nodeId = rs.getObject(idField);
                String nodeText = getNodeText(rs);
                // Children are attached by the parent's string form, so the Tree must already hold
                // a node whose ID string equals String.valueOf(parentId).
                treeObject.addChildren(String.valueOf(parentId), String.valueOf(nodeId), nodeText, null);
                // The ID is kept as the database returns it, so deeper levels bind the column's type.
                childNodes.add(nodeId);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        // The current level's rows are always added; only deeper scans are cut off at the limit.
        if (currentTreeDeep >= treeDeepSize) {
            return;
        }
        currentTreeDeep++;
        for (Object nodeId : childNodes) {
            scanChildTree(nodeId);
        }
        // Restores the level so the next sibling at the caller's depth starts from the same count.
        currentTreeDeep--;

    }

    /**
     * 获取树节点的显示文字
     * 
     * @param treeRs
     * @return
     * @throws SQLException
     */
    private String getNodeText(ResultSet treeRs) throws SQLException {
        String nodeText = null;
        if (!isCascadeNodeText) {
            StringBuffer nodeTexts = new StringBuffer();
            for (String nodeTextField : nodeTextFields) {
                // Literal parts are copied without their quotes; for example, fields CODE, "-",
                // NAME with CODE A01 and NAME Root give A01-Root, and a SQL NULL column is
                // appended as the word null, as StringBuffer does.
                nodeTextField = nodeTextField.trim();
                if (nodeTextField.startsWith("\"") && nodeTextField.endsWith("\"")) {
                    nodeTexts.append(nodeTextField.substring(1, nodeTextField.length() - 1));
                } else {
                    nodeTexts.append(treeRs.getString(nodeTextField));
                }
            }
            nodeText = nodeTexts.toString();
        } else {
            nodeText = getCascadeNodeText(treeRs);
        }

        // Text from either mode goes through the database utility's charset conversion when that
        // utility reports the connection needs it.
        if (Configurator.getDbUtil().isNeedCharsetConvertSupport(conn)) {
            nodeText = Configurator.getDbUtil().fromDbChar(conn, nodeText);
        }

        // Null or empty text, such as an expression query that returns no row, is shown as the
        // placeholder label.
        nodeText = nodeText == null || nodeText.isEmpty() ? "(未命名)" : nodeText;
        return nodeText;
    }

    /**
     * 获取树结构节点文字
     * 
     * @param treeRs
     * @return
     * @throws SQLException
     */
    private String getCascadeNodeText(ResultSet treeRs) throws SQLException {
        String text = null;
        int idx = 0;
        // Parameters are numbered from 1 in the order of nodeTextSqlVars, each taking the
        // same-named column of the current tree row.
        for (String var : nodeTextSqlVars) {
            pstNodeText.setObject(++idx, treeRs.getObject(var));
        }
        ResultSet rs = null;
        try {
            rs = pstNodeText.executeQuery();
            // Only the first column of the first row is used; when there is no row, the text stays
            // null.
            if (rs.next()) {
                text = rs.getString(1);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return text;
    }

    /**
     * 取得生成树形结构所需SQL语句
     */
    private void generateTreeSQL() {
        // The single placeholder is the parent ID that scanChildTree binds at each level; table
        // and field names are inserted as given.
        sqlTree = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ").append(parentIdField).append("=?").toString();
        if (whereClause != null && !whereClause.isEmpty()) {
            sqlTree += " AND " + whereClause;
        }
        if (orderByClause != null) {
            sqlTree += " ORDER BY " + orderByClause;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("generateTreeSQL:").append(sqlTree).toString());
        }
    }

    /**
     * 获取树结构对象
     * 
     * @return 树结构对象
     */
    public Tree getTreeObject() {
        return treeObject;
    }

    public int getTreeDeepSize() {
        // Reports the effective depth for 0, but a negative value set here is returned as is until
        // getTree replaces it.
        return treeDeepSize == 0 ? MAX_TREE_DEEP_SIZE : treeDeepSize;
    }

    public void setTreeDeepSize(int treeDeepSize) {
        this.treeDeepSize = treeDeepSize;
    }

    /**
     * 响应对象
     */
    public void respMsg() {
        // Sends whatever tree the last getTree left, together with the success flag, as the web
        // response through WebContext.
        RespMsg resp = new RespMsg();
        resp.setSuccess(isSuccess);
        resp.setDataObject(treeObject);
        WebContext.setRespMsg(resp);
    }

    /**
     * 加入下一次请求的Attribute中
     * 
     * @param attrName
     *            Attribute名
     */
    public void toRequest(String attrName) {
        // Stores the last built tree under attrName on the current request, or null if getTree has
        // not been called.
        WebContext.getRequest().setAttribute(attrName, treeObject);
    }

}
