/*
 * Read-only services on the node table, called as "Reads.method". Each builds a Dataset or Treeset
 * on the main connection and replies through it. List output is paged from the request's
 * sl.page_num and sl.page_size unless paging is turned off.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.data.Treeset;
import com.galdetia.slrad.web.WebContext;

import java.sql.Connection;

/** Services that read the tree table node(id, pid, name) through Dataset and Treeset. */
public class Reads {
	public Connection main;

	public void page() {
		Dataset ds = new Dataset(main);
		ds.list("SELECT id,name\nFROM node ORDER BY id");
		ds.respMsg();
	}

	public void get() {
		Dataset ds = new Dataset(main);
		ds.get("SELECT * FROM node WHERE id=${id}");
		ds.respMsg();
	}

	public void render() {
		Dataset ds = new Dataset(main);
		ds.setEnablePaging(false);
		ds.list("SELECT id,name FROM node WHERE pid=${pid} ORDER BY id");
		// ${rowid} in the template is the row's position; other placeholders are column names.
		ds.setTrTemplete("<li id=\"${rowid}\">${name}</li>");
		RespMsg resp = new RespMsg(true, ds.toJson());
		resp.setDataTable(ds.toHtmlTable());
		resp.setDataOption(ds.toHtmlOption());
		WebContext.setRespMsg(resp);
	}

	public void dataList() {
		Dataset ds = new Dataset(main);
		ds.setEnablePaging(false);
		ds.list("SELECT id,name FROM node WHERE pid='a' ORDER BY id");
		ds.toDataListRespMsg();
	}

	public void tree() {
		// The last argument lists the parts joined into each node's text.
		Treeset ts = new Treeset(main, "node", "id", "pid", "name, \"-\", id");
		// Nodes deeper than two levels are not loaded.
		ts.setTreeDeepSize(2);
		ts.getTree();
		ts.respMsg();
	}

	public void treeBySql() {
		Treeset ts = new Treeset(main, "node", "id", "pid");
		ts.setNodeTextSQLExpression("SELECT LOWER(name) || '!' FROM node WHERE id=${id}");
		ts.getTree("b");
		ts.respMsg();
	}
}
