/*
 * Test services called through the broker. Each builds an import or export plugin on one of the
 * connection fields and then calls respMsg to put the result into the response.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.plugin.DataExportPlugin;
import com.galdetia.slrad.plugin.DataImportPlugin;

import java.sql.Connection;

/** Import into fruit(id, name), refusing rows named "bad", and export of the users. */
public class Transfers {
	public Connection main;
	public Connection cvt;

	public void importFruit() {
		DataImportPlugin plugin = new DataImportPlugin(main, "fruit");
		// Each row arrives as its mapped values, so row[1] is the name. A failing RespMsg refuses
		// that row, and its message becomes the reason in the failed-records file.
		plugin.dataImport(row -> "bad".equals(row[1]) ? new RespMsg(false, "名称无效") : new RespMsg());
		plugin.respMsg();
	}

	public void importConverted() {
		// Same table name, reached through the second connection cvt.
		DataImportPlugin plugin = new DataImportPlugin(cvt, "fruit");
		plugin.dataImport();
		plugin.respMsg();
	}

	/** Into arch.fruit(id), a table of another schema that lacks the name column. */
	public void importArch() {
		DataImportPlugin plugin = new DataImportPlugin(main, "arch", "fruit");
		plugin.dataImport();
		plugin.respMsg();
	}

	public void fruit() {
		Dataset ds = new Dataset(main);
		ds.setEnablePaging(false);
		ds.list("SELECT id,name FROM fruit ORDER BY id");
		ds.toOptionRespMsg();
	}

	public void exportUsers() {
		DataExportPlugin export = new DataExportPlugin(main);
		export.toXlsFile("SELECT user_id,username FROM tbl_slrad_user ORDER BY user_id");
		export.setFileName("用户 list.xls");
		export.respMsg();
	}

	public void exportOthers() {
		DataExportPlugin export = new DataExportPlugin(main);
		export.toCsvFile("SELECT user_id FROM tbl_slrad_user WHERE user_id<>'u1' ORDER BY user_id");
		export.respMsg();
	}
}
