/*
 * Services that write and read the item table, which the broker calls by names such as
 * "Items.append". Each method builds a DataAccess or Dataset on one of the two connection fields,
 * named after the main and cvt pools, runs one operation, and leaves the reply for the request
 * through respMsg or WebContext. Values come from the request's params, from setArgs positions
 * read as ${0}, ${1} and so on, or from ${name} placeholders.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.data.DataAccess;
import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.web.WebContext;

import java.sql.Connection;

/** Services that write the table item(id, name, qty, pic) through DataAccess. */
public class Items {
	public Connection main;
	public Connection cvt;
	public Params params;
	/**
	 * pics() sets this field, and savePic and deletePic then reply through it.
	 */
	private DataAccess da;

	public void append() {
		da = new DataAccess(main, "item");
		da.append();
		da.respMsg();
	}

	/**
	 * Returning false rolls back the insert, as the broker test checks.
	 */
	public boolean appendThenFail() {
		new DataAccess(main, "item").append();
		return false;
	}

	public void appendArgs() {
		da = new DataAccess(main, "item");
		// The positional order is id, name, qty, pic.
		da.setArgs(params.getInt("id"), params.getString("name"), params.getInt("qty"), null);
		da.append();
		da.respMsg();
	}

	public void appendChecked() {
		da = new DataAccess(main, "item");
		// The write is refused with the rule's message when its query returns a row; rules are
		// checked in the order added.
		da.addRule("SELECT id FROM item WHERE id=${id}", false, "编号已存在");
		da.addRule("SELECT id FROM item WHERE qty>${qty}", false, "数量过小");
		da.append();
		da.respMsg();
	}

	public void update() {
		da = new DataAccess(main, "item");
		da.update();
		da.respMsg();
	}

	public void updateByQty() {
		da = new DataAccess(main, "item");
		da.updateByCondition("WHERE qty=${qty}");
		da.respMsg();
	}

	public void delete() {
		da = new DataAccess(main, "item");
		da.delete();
		da.respMsg();
	}

	public void deleteArgs() {
		da = new DataAccess(main, "item");
		da.setArgs(params.getInt("id"));
		da.delete();
		da.respMsg();
	}

	public void deleteFiltered() {
		da = new DataAccess(main, "item");
		da.deleteByCondition();
		da.respMsg();
	}

	public void deleteByArg() {
		da = new DataAccess(main, "item");
		da.setArgs(params.getInt("id"));
		// ${0} is the first value given to setArgs.
		da.deleteByCondition("id=${0}");
		da.respMsg();
	}

	public void addQty() {
		da = new DataAccess(main, "item");
		da.excuteUpdate("UPDATE item SET qty=qty+${add} WHERE id=${id}");
		da.respMsg();
	}

	/** item, or arch.doc(id, pic) when the request names the schema arch. */
	private DataAccess pics() {
		String schema = params.getString("schema");
		// Without a schema the table is item; with one it is doc in that schema.
		da = new DataAccess(main, schema, schema == null ? "item" : "doc");
		// Files are stored under the web root's pics directory, and the pic column holds each
		// file's name.
		da.setFileSavePath(WebContext.getRealPath("/pics"), "pic");
		return da;
	}

	public void savePic() {
		pics().append();
		da.respMsg();
	}

	public void deletePic() {
		pics().delete();
		da.respMsg();
	}

	public void clearPicArgs() {
		da = new DataAccess(main, "item");
		da.setFileSavePath(WebContext.getRealPath("/pics"), "pic");
		// The values are name, qty, pic and id, so ${3} in the condition is the id.
		da.setArgs("cleared", 0, "", params.getInt("row"));
		da.updateByCondition("id=${3}");
		da.respMsg();
	}

	public boolean deletePicThenFail() {
		deletePic();
		// Replaces the delete's reply with the thread name so the test can match it with a later
		// request.
		WebContext.setRespMsg(false, Thread.currentThread().getName());
		return false;
	}

	public void deletePicsByName() {
		da = new DataAccess(main, "item");
		da.setFileSavePath(WebContext.getRealPath("/pics"), "pic");
		da.deleteByCondition("name=${name}");
		da.respMsg();
	}

	public void appendConverted() {
		da = new DataAccess(cvt, "item");
		da.append();
		da.respMsg();
	}

	public void options() {
		Dataset ds = new Dataset(main);
		// Paging is off, so every matching row is listed.
		ds.setEnablePaging(false);
		ds.list("SELECT id,name FROM item WHERE id=${id}");
		ds.toOptionRespMsg();
	}

	public void find() {
		// A pool parameter switches the read to the cvt connection.
		Dataset ds = new Dataset(params.getString("pool") == null ? main : cvt);
		ds.get("SELECT * FROM item WHERE id=${id}");
		ds.respMsg();
	}
}
