/*
 * Imports a delimited text or spreadsheet file into a database table in two web requests.
 * dataPreview saves the upload as a temp file named after a new task id, counts its rows and
 * returns the ImportTask plus an HTML preview table. dataImport refills the task and Settings from
 * the request parameters, builds one INSERT over the task's fields that exist in the table, then
 * reads each data row, maps file columns to fields, runs the RowValidator and inserts or records
 * the row. Rows that fail go to an optional CSV under the web root, and progress is kept in the
 * HTTP session, where getTaskStatu reads it and clearTaskStatu removes it.
 */
package com.galdetia.slrad.plugin;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.config.Configurator;
import com.galdetia.slrad.data.Dataset;
import com.galdetia.slrad.data.TableStruct;
import com.galdetia.slrad.plugin.drw.DRW;
import com.galdetia.slrad.plugin.drw.DataReader;
import com.galdetia.slrad.plugin.drw.DataWriter;
import com.galdetia.slrad.web.WebContext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据导入插件<br>
 * 提供数据导入配置与相关API<br>
 */
public class DataImportPlugin{
	private static Log logger = LogFactory.getLog(DataImportPlugin.class);
	private static final String KEY_FIELD_FILE="file";//数据文件字段名称常量
	private static final String KEY_FIELD_SEPARATOR="separator";//分隔符字段名称常量
	private static final String KEY_FIELD_TASKID="taskid";//任务ID字段名称常量
	private static final String KEY_FIELD_RESULT="resultMsg";//结果消息字段名称常量
	/**
	 * Session attribute key for a task's progress: dataImport writes the current data-row offset
	 * under it, getTaskStatu reads it and clearTaskStatu removes it, each building the key from
	 * the taskid parameter in the same way.
	 */
	private static final String TASK_STATU = "sl.DataImportPlugin.taskstatu[taskid]";//存放任务状态的Key名称
	/**
	 * Web-relative folder for failed-record CSV files; it is resolved with WebContext.getRealPath
	 * and also stored in the task as failedFilePath so the client can locate the file.
	 */
	private static final String TASK_FAILED_FILE_PATH="/DataImportPlugin/";//记录未导入的数据记录的文件的存放根路径
	/**
	 * Request parameters captured at construction; the private getTaskByParams and
	 * getSettingsByParams read WebContext again instead of using this field.
	 */
	private Params params;
	/**数据库连接*/
	private Connection conn;
	/**表结构(用于判断字段数据类型)*/
	private TableStruct tableStruct;
	/**表所在数据库对象(用户/模式)*/
	private String schema;
	/**表名称*/
	private String table;
	/**表名称(含数据库对象前缀,如"schema.table")*/
	private String fullTableName;
	/**需要进行字符集(Charset)转换的字段列表,在条件允许的情况下对此变量赋值可提高效率,如果列表为Null,代表自动从表结构中取字符串字段*/
	private String[] charsetCvtFields;
	/**指定字段是否需要进行字符集(Charset)转换*/
	private boolean[] needCharsetCvtField;
	
	/**
	 * Filled from request parameters by getSettingsByParams in both dataPreview and dataImport, so
	 * a value set here in code can be replaced by a parameter of the same name.
	 */
	public Settings settings=new Settings();//导入配置信息
	/**
	 * Filled by dataPreview, returned to the client as JSON, then repopulated from the request in
	 * dataImport, so its fields must round-trip through the client.
	 */
	public ImportTask task=new ImportTask();//导入任务信息
	
	
	/**
	 * 构造一个“空”插件,用于获取插件配置信息
	 */
	public DataImportPlugin(){
		// No connection or table is set, so this instance suits settings output only; dataImport
		// needs conn, schema and table.
		this.params = WebContext.getParams();
	}
	
	/**
	 * 创建一个数据导入插件<br>
	 * 获取信息的参数通过当前Web服务上下文或显式传入
	 * @param conn 数据库连接
	 * @param table 表名称
	 */
	public DataImportPlugin(Connection conn,String table){
		if(conn==null)throw new IllegalArgumentException("Connection can't be null");
		this.conn=conn;
		this.table=table;
		this.initFullTableName();
		// Passes a null schema, so the table is looked up without a schema qualifier.
		this.tableStruct=Configurator.getDbUtil().getTableStruct(conn, null, table);
		this.params = WebContext.getParams();
	}
	
	/**
	 * 创建一个数据导入插件<br>
	 * 获取信息的参数通过当前Web服务上下文或显式传入
	 * @param conn 数据库连接
	 * @param schema 表所在数据库对象(用户)
	 * @param table 表名称
	 */
	public DataImportPlugin(Connection conn,String schema,String table){
		if(conn==null)throw new IllegalArgumentException("Connection can't be null");
		this.schema=schema;
		this.conn=conn;
		this.table=table;
		this.initFullTableName();
		this.tableStruct=Configurator.getDbUtil().getTableStruct(conn, schema, table);
		this.params = WebContext.getParams();
	}
	
	private void initFullTableName(){
		// For example, schema "app" and table "users" give "app.users"; a null schema gives just
		// "users".
		this.fullTableName=((schema==null)?"":(schema+"."))+this.table;
	}
	
	/**
	 * 数据文件上传和数据预览<br>
	 * <b>参数: </b>
	 * <ul>
	 * <li>file:上传的数据文件
	 * <li>separator:分隔符
	 * </ul>
	 * Web输出响应信息的Data属性是一个ImportTask对象的JSON实例化对象
	 */
	public void dataPreview(){
		FileItem fileItem=params.getFile(KEY_FIELD_FILE);
		if(fileItem==null||fileItem.getName()==null||fileItem.getName().isEmpty()){
			WebContext.setRespMsg(false, "请选择数据文件！");
			return;
		}
		if(fileItem.getSize()==0){
			WebContext.setRespMsg(false, "数据文件无内容，请重新选择！");
			return;
		}
		//获取DataImportSettings
		this.getSettingsByParams();
		try {
			String fileName = fileItem.getName();
			if (logger.isDebugEnabled())logger.debug("Find file '" + fileName + "',size "+ fileItem.getSize());
			String fileExtName = this.getFileExtName(fileName);
			int fileType=DRW.getFileTypeByExt(fileExtName);
			if(fileType==DRW.TYPE_FILE_UNSUPPORT){
				WebContext.setRespMsg(false, "文件格式不支持，请选择txt,csv,xls,xlsx文件上传！");
				return;
			}
			task.setFileType(fileType);
			// The random id becomes the temp file's name prefix, which resolveTaskFile later
			// requires before it will open the file again.
			String taskid = UUID.randomUUID().toString();
			task.setTaskid(taskid);
			File file = File.createTempFile(taskid, fileExtName);
			fileItem.write(file);
			// The file is removed at JVM exit at the latest; dataImport must run before then to
			// find it.
			file.deleteOnExit();
			task.setFilePath(file.getAbsolutePath());
			String separator = params.getString(KEY_FIELD_SEPARATOR);
			task.setSeparator(separator);
			DataReader dr = DRW.getDataReader(file, fileType, task.separator);
			int totalRow = dr.countTotalRow();
			if (totalRow < 1) {
				dr.close();
				WebContext.setRespMsg(false, "数据文件无内容，请重新选择！");
				return;
			}
			task.setTotalRow(totalRow);
			int previewRows=settings.previewRows;
			// Clamps the preview to the range 1..totalRow; e.g. previewRows 8 with a 3-row file
			// gives getRows(0, 2), and 0 becomes 1.
			if(previewRows <1){
				previewRows=1;
			}
			if(previewRows>totalRow){
				previewRows=totalRow;
			}
			ArrayList<Object[]> datas = dr.getRows(0, previewRows-1);
			dr.close();
			
			RespMsg resp=new RespMsg();
			// The task (taskid, filePath, fileType, separator, totalRow) goes back to the client,
			// which must send these values again to dataImport.
			resp.setDataObject(task);
			Dataset ds=new Dataset();
			ds.setDatas(datas);
			ds.useCheckbox(false);
			resp.setDataTable(ds.toHtmlTable());
			WebContext.setRespMsg(resp);
		} catch (Exception ex) {
			logger.error(ex);
			// Any parse or I/O failure is logged and rethrown unchecked, so no response message is
			// set on this path.
			throw new IllegalArgumentException("File parse failed.",ex);
		}
	}
	
	private String[] toStringArray(Object[] array){
		if(array==null)return null;
		String[] strs=new String[array.length];
		for(int i=0;i<array.length;i++){
			strs[i]=String.valueOf(array[i]);
		}
		return strs;
	}
	
	/**
	 * 获取数据导入任务任务状态,(用于监听任务进度)
	 */
	public void getTaskStatu(){
		String taskid = params.getString(KEY_FIELD_TASKID);
		RespMsg resp = new RespMsg();
		// Yields null when no progress has been stored, e.g. before dataImport starts or after
		// clearTaskStatu.
		Integer currentRow = (Integer)WebContext.getSession().getAttribute(TASK_STATU.replaceAll("[taskid]", "["+taskid+"]"));
		resp.addProperty("currentRow", currentRow);
		WebContext.setRespMsg(resp);
	}
	
	/**清除会话任务状态*/
	public void clearTaskStatu(){
		String taskid = params.getString(KEY_FIELD_TASKID);
		WebContext.getSession().removeAttribute(TASK_STATU.replaceAll("[taskid]", "["+taskid+"]"));
		WebContext.setRespMsg(true, null);
	}
	
	/**
	 * 设置任务执行需要进行字符集转换的字段列表,在条件允许的情况下对此变量赋值可提高效率<br>
	 * 此列表如果为Null,代表对所有字符串字段作字符集转换处理<br>
	 * 此列表字段需要以逗号分隔
	 */
	public void setCharsetCvtFields(String charsetCvtFieldList){
		// Names are not trimmed, so "a, b" yields " b"; a null argument throws. Sorting is
		// required because scanNeedCharsetCvtFields looks names up with Arrays.binarySearch, and a
		// single name is already sorted.
		this.charsetCvtFields=charsetCvtFieldList.split(",");
		if(this.charsetCvtFields.length>1){
			Arrays.sort(this.charsetCvtFields);
		}
	}
	
	private void pstSetObject(PreparedStatement pst,int index,Object obj) throws SQLException{
		if(logger.isDebugEnabled())logger.debug("pst.setObject("+index+", "+obj+")");
		if(Configurator.getDbUtil().isNeedCharsetConvertSupport(conn)&&obj!=null&&(obj instanceof String)){
			pst.setObject(index, Configurator.getDbUtil().toDbChar(conn, obj));
			return;
		}
		pst.setObject(index, obj);
	}
	
	/**
	 * 扫描需要进行字符集(Charset)转换的字段
	 * @param matchFields 插入数据字段列表
	 * @return 字符集转换标识数组
	 */
	private boolean[] scanNeedCharsetCvtFields(String[] matchFields){
		// Entries default to false; when the database needs no charset conversion the all-false
		// array is returned unchanged.
		boolean[] needCharsetCvtField=new boolean[matchFields.length];
		if(!Configurator.getDbUtil().isNeedCharsetConvertSupport(conn))return needCharsetCvtField;
		for(int i=0;i<matchFields.length;i++){
			String fld=matchFields[i];
			if(fld==null)continue;//表中没有的字段已置为null，不插入也不转换
			if(charsetCvtFields!=null){
				//根据指定的需要字符集转换的字段列表扫描
				needCharsetCvtField[i]=Arrays.binarySearch(charsetCvtFields, fld)>-1;
			}else{
				//所有字符型字段都进行字符集转换
				needCharsetCvtField[i]=tableStruct.getField(fld).isString();
			}
		}
		return needCharsetCvtField;
	}
	
	/**
	 * 数据导入<br>
	 * 使用不做任何验证的默认验证器
	 * @return 成功导入行数
	 */
	public int dataImport(){
		// The default validator returns a new RespMsg without inspecting the row, so each row's
		// fate depends only on that object's success flag.
		return this.dataImport(new RowValidator() {
			/**
			 * 默认验证器,不做任何验证
			 */
			@Override
			public RespMsg validate(Object[] rowData) {
				return new RespMsg();
			}
		});
	}
	
	/**
	 * 数据导入
	 * @param rowValidator 数据有效性验证器
	 * @return 成功导入行数
	 */
	public int dataImport(RowValidator rowValidator){
		// The task must be refilled from the request before anything else, since fields,
		// fileColumns, filePath and totalRow all come from it.
		this.getTaskByParams();
		this.getSettingsByParams();
		// Progress starts at 0 so a status poll made before the first row gets a number.
		if(settings.showProgressBar)WebContext.getSession().setAttribute(TASK_STATU.replaceAll("[taskid]", "["+task.taskid+"]"), 0);
		String[] fields=task.fields;
		StringBuffer sql=new StringBuffer();
		if(!settings.disableDefaultDataInsert){
			sql.append("INSERT INTO ");
			sql.append(this.fullTableName);
			sql.append(" (");
			// Fields absent from the table are set to null in task.fields itself, which excludes
			// them from the column list, from charset scanning and from parameter binding later.
			TableStruct tableStruct=Configurator.getDbUtil().getTableStruct(conn, schema, table);
			for(int i=0;i<fields.length;i++){
				String fld=fields[i];
				if(tableStruct.getField(fld)==null){
					fields[i]=null;
				}
			}
			for(int i=0;i<fields.length;i++){
				if(fields[i]!=null){
					sql.append(fields[i]);
					sql.append(",");
				}
			}
			// Removes the trailing comma; e.g. fields {id, foo, name} with foo not in the table
			// give "INSERT INTO app.users (id,name)VALUES(?,?)".
			sql.deleteCharAt(sql.length()-1);
			sql.append(")VALUES(");
			for(int i=0;i<fields.length;i++){
				if(fields[i]!=null){
					sql.append("?,");
				}
			}
			sql.deleteCharAt(sql.length()-1);
			sql.append(")");
			if (logger.isDebugEnabled())logger.debug("Data import sql:"+sql);
		}
		
		int successRow=0;
		File failedFile=null;
		try {
			DataWriter failedWriter=null;
			DataReader dataReader = null;
			PreparedStatement pst = null;
			try {
				// With default insert disabled no SQL is built and pst stays null.
				if(!settings.disableDefaultDataInsert)pst=conn.prepareStatement(sql.toString());//关闭缺省插入时没有插入语句
				if(settings.needFailFile){
					File path=WebContext.getRealPath(TASK_FAILED_FILE_PATH);
					path.mkdirs();
					String filename="FailedRecords_"+task.taskid+".csv";
					task.setFailedFile(filename);
					task.setFailedFilePath(TASK_FAILED_FILE_PATH);
					failedFile=new File(path, filename);
					// The task id comes from request parameters, so the resolved file must sit
					// directly in the failed-file folder or the import is refused.
					if(!path.getCanonicalFile().equals(failedFile.getCanonicalFile().getParentFile())){
						throw new IllegalArgumentException("Invalid task id.");
					}
					failedWriter =DRW.getDataWriter(failedFile, DRW.TYPE_FILE_CSV, ",");
				}
				// Reopens the temp file saved by dataPreview, only after checking its location and
				// name against the task id.
				File file = this.resolveTaskFile(task.filePath);
				dataReader = DRW.getDataReader(file, task.fileType, task.separator);
				// With a header row, headerRowIndex is the first data row; the default 1 means row
				// 0 is the header and rows 1..totalRow-1 are imported.
				int beginIndex = task.hasHeaderRow?task.headerRowIndex:0;//取实际数据开始行
				for (int rowIdx = beginIndex;rowIdx<task.totalRow;rowIdx++) {
					// Stores the zero-based offset of the current data row, not the absolute file
					// row.
					if(settings.showProgressBar)WebContext.getSession().setAttribute(TASK_STATU.replaceAll("[taskid]", "["+task.taskid+"]"), rowIdx-beginIndex);
					if(logger.isDebugEnabled()&&(rowIdx%100==0||rowIdx==task.totalRow-1))logger.debug("Data import progress:"+(rowIdx+1)+"/"+task.totalRow);
					boolean[] needCharsetCvtField=this.scanNeedCharsetCvtFields(fields);
					Object[] row=dataReader.getRow(rowIdx);
					boolean rowValide=true;//当前行数据是否有效
					String failedMsg="";//失败消息
					try {
						// newRow follows task.fields order; fileColumns[i] names the file column
						// for field i, and an index outside the row leaves that field null.
						Object[] newRow=new Object[fields.length];
						for(int i=0;i<fields.length;i++){
							int colIdx = task.fileColumns[i];//文件列索引值
							if(colIdx<0||colIdx>=row.length){
								if(colIdx<0&&settings.enableNullColumns){
									newRow[i]=null;
								}else{
									newRow[i]=null;
								}
								continue;
							}
							newRow[i]=row[colIdx];
						}
						try{
							if(rowValide){
								// The validator sees the mapped row, not the raw file row; an
								// exception it throws marks the row invalid with the exception
								// text.
								RespMsg valide = rowValidator.validate(newRow);
								if(!valide.isSuccess()){
									rowValide=false;
									failedMsg=valide.getMessage();
								}
							}
						}catch(Exception e){
							rowValide=false;
							failedMsg="当前行数据有效性验证失败:"+e;
						}
						if(!rowValide){
							if(settings.needFailFile){
								// The failed record keeps the original file row and appends the
								// message, e.g. 3 values become 4 columns.
								Object[] errorRow=Arrays.copyOf(row, row.length+1);
								errorRow[row.length]=failedMsg;
								failedWriter.writeRow(errorRow);
							}
							if(logger.isWarnEnabled())logger.warn("Invalid row:"+this.rowFailedMsg(row,failedMsg,task.separator));
							continue;
						}
						if(!settings.disableDefaultDataInsert){
							int fldIndex=0;
							// fldIndex counts only non-null fields so bindings match the
							// placeholders; with fields {id, null, name}, id binds to 1 and name
							// to 2.
							for(int col=0;col<newRow.length;col++){
								if(fields[col]!=null){
									Object value=newRow[col];
									// Conversion is decided per field by scanNeedCharsetCvtFields
									// above.
									if(needCharsetCvtField[col])value=Configurator.getDbUtil().toDbChar(conn, value);//自动处理缺省的字符集转换问题
									fldIndex++;
									pst.setObject(fldIndex, value);
								}
							}
							int updateRows=pst.executeUpdate();
							// Adds the driver's reported update count, so successRow counts
							// inserted rows rather than file rows.
							successRow+=updateRows;
							task.setSuccessRow(successRow);
						}else{//关闭缺省的数据插入,手动调用
							// With the default insert off, each row that passes validation counts
							// as a success; any saving is left to the validator or caller.
							successRow++;
							task.setSuccessRow(successRow);
						}
					} catch (Exception ex) {
						// A failure while mapping, binding or inserting one row is logged and
						// recorded, and the loop moves on to the next row.
						if(logger.isWarnEnabled())logger.warn("Exception row:"+this.rowFailedMsg(row,ex.toString(),task.separator));
						if(settings.needFailFile){
							Object[] errorRow=Arrays.copyOf(row, row.length+1);
							errorRow[row.length]="数据插入发生异常："+ex.toString();
							failedWriter.writeRow(errorRow);
						}
					}
				}
				file.deleteOnExit();
				
				// When every data row succeeded the failed-record file is dropped and failedFile
				// cleared, so the client sees no file to download.
				if(settings.needFailFile&&successRow==task.getTotalRow()-beginIndex){//全部成功时删除失败记录文件
					task.setFailedFile(null);
					// Closing before delete releases the file, and nulling the writer keeps the
					// finally block from closing it a second time.
					failedWriter.close();//先关闭文件再删除
					failedWriter=null;
					failedFile.delete();
				}
			} finally {
				// Statement, reader and writer are closed whether the loop ends normally or by
				// exception.
				if (pst != null)pst.close();
				if(dataReader!=null)dataReader.close();
				if(failedWriter!=null)failedWriter.close();
			}
		} catch (Exception ex) {
			logger.error(ex);
			// Setup errors (SQL preparation, file checks, opening files) end the whole import;
			// per-row errors never reach here.
			throw new IllegalStateException("Data import failed.",ex);
		}
		return successRow;
	}
	
	/**
	 * 直接输出Settings信息<br>
	 * Web输出响应信息的Data属性是一个Settings对象的JSON实例化对象
	 */
	public RespMsg toSettingRespMsg(){
		RespMsg resp=new RespMsg();
		resp.setDataObject(settings);
		WebContext.setRespMsg(resp);
		return resp;
	}
	
	/**输出任务成功消息*/
	public RespMsg respMsg(){
		RespMsg resp=new RespMsg();
		// Failures are the data rows not counted as successes; e.g. totalRow 11 with a header at
		// index 1 and 8 successes reports 2 failed.
		resp.addProperty(KEY_FIELD_RESULT,"数据导入完成，成功"+task.getSuccessRow()+"条，失败"+(task.getTotalRow()-task.getSuccessRow()-(task.hasHeaderRow?task.headerRowIndex:0))+"条");
		resp.setDataObject(task);
		WebContext.setRespMsg(resp);
		return resp;
	}
	
	/**
	 * 导入失败信息
	 * @param row 失败数据
	 * @param msg 失败信息
	 * @param separator 分隔符
	 * @return 格式化数据字符串
	 */
	private String rowFailedMsg(Object[] row,Object msg,String separator){
		// A missing separator falls back to a comma for the log line.
		if(separator==null||separator.isEmpty())separator=",";
		StringBuffer tmp=new StringBuffer();
		for(Object val:row){
			tmp.append(val);
			tmp.append(separator);
		}
		tmp.append(msg);
		return tmp.toString();
	}
	
	/**
	 * 从文件名获取扩展名
	 * @param fileName 文件名称
	 * @return 文件扩展名
	 */
	private String getFileExtName(String fileName){
		if(fileName==null){
			throw new NullPointerException("file name can't be null.");
		}
		// Lower-cases and keeps the dot, e.g. "Data.XLSX" gives ".xlsx"; a name with no dot or
		// only a leading dot, such as ".csv", gives "".
		fileName=fileName.toLowerCase();
		String fileExt="";
		int pos=fileName.lastIndexOf('.');
		if(pos>0){
			fileExt=fileName.substring(pos);
		}
		return fileExt;
	}
	
	/**
	 * 取任务的临时数据文件,文件须为数据预览时在临时目录中为该任务创建的文件
	 * @param filePath 临时数据文件路径
	 * @return 临时数据文件
	 */
	private File resolveTaskFile(String filePath) throws IOException{
		File base=new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File file=new File(filePath).getCanonicalFile();
		// The file must resolve directly inside java.io.tmpdir, the task needs a non-empty id and
		// the file name must begin with that id, as created in dataPreview.
		if(!base.equals(file.getParentFile())||task.taskid==null||task.taskid.isEmpty()||!file.getName().startsWith(task.taskid)){
			throw new IllegalArgumentException("Invalid data file path.");
		}
		return file;
	}
	
	private void getTaskByParams(){
		try {
			// Populate failures are only logged, so the task keeps whatever values it already
			// held.
			BeanUtils.populate(task, WebContext.getParams().getParameterMap());
		} catch (Exception e) {
			if(logger.isWarnEnabled())logger.warn("Get import task by params exception.");
		}
	}
	
	private void getSettingsByParams(){
		try {
			BeanUtils.populate(settings, WebContext.getParams().getParameterMap());
		} catch (Exception e) {
			if(logger.isWarnEnabled())logger.warn("Get settings by params exception.");
		}
	}
	
	/**
	 * 数据导入任务信息<br>
	 * 数据导入时由请求参数填充
	 */
	public class ImportTask{
		private String separator;
		private boolean hasHeaderRow;//是否有标题行
		/**
		 * Read only when hasHeaderRow is true, as the index of the first data row and the count of
		 * rows excluded from the failure total.
		 */
		private int headerRowIndex=1;//标题行索引(0为第一行,默认1)
		/**
		 * Parallel to fields: entry i is the file column for field i.
		 */
		private int[] fileColumns;//每个导入字段对应的文件列索引,负数表示无对应列
		/**
		 * dataImport replaces names of columns missing from the table with null in this same
		 * array.
		 */
		public String[] fields;//导入的实际字段(列)
		private int fileType;//文件类型
		private String filePath;//临时数据文件路径
		private String taskid;//导入任务ID
		/**
		 * Set by dataPreview from the file's row count, including any header row.
		 */
		private int totalRow;//总行数
		private int currentRow;//当前行数
		private String failedFilePath;//数据未导入成功的记录文件路径
		private String failedFile;//数据未导入成功的记录文件名
		/**
		 * Updated after each processed row, so respMsg can report the count after dataImport
		 * returns.
		 */
		private int successRow;//成功处理行数
		
		public String[] getFields() {
			return fields;
		}
		public void setFields(String[] fields) {
			this.fields = fields;
		}
		public boolean isHasHeaderRow() {
			return hasHeaderRow;
		}
		public void setHasHeaderRow(boolean hasHeaderRow) {
			this.hasHeaderRow = hasHeaderRow;
			
		}
		public int[] getFileColumns() {
			return fileColumns;
		}
		public void setFileColumns(int[] fileColumns) {
			this.fileColumns = fileColumns;
		}
		public String getSeparator() {
			return separator;
		}
		public void setSeparator(String separator) {
			this.separator = separator;
			
		}
		public int getFileType() {
			return fileType;
		}
		public void setFileType(int fileType) {
			this.fileType = fileType;
			
		}
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public void setSuccessRow(int successRow) {
			this.successRow = successRow;
		}
		public int getSuccessRow() {
			return successRow;
		}
		public String getTaskid() {
			return taskid;
		}
		public void setTaskid(String taskid) {
			this.taskid = taskid;
		}
		public int getTotalRow() {
			return totalRow;
		}
		public void setTotalRow(int totalRow) {
			this.totalRow = totalRow;
		}
		public int getCurrentRow() {
			return currentRow;
		}
		public void setCurrentRow(int currentRow) {
			this.currentRow = currentRow;
		}
		public String getFailedFile() {
			return failedFile;
		}
		public void setFailedFile(String failedFile) {
			this.failedFile = failedFile;
		}
		public String getFailedFilePath() {
			return failedFilePath;
		}
		public void setFailedFilePath(String failedFilePath) {
			this.failedFilePath = failedFilePath;
		}
		public int getHeaderRowIndex() {
			return headerRowIndex;
		}
		public void setHeaderRowIndex(int headerRowIndex) {
			this.headerRowIndex = headerRowIndex;
		}
	}
	
	/**
	 * 导入配置
	 */
	public class Settings {
		private String saveService;//保存服务名称
		/**
		 * dataPreview clamps this to between 1 and the file's row count.
		 */
		private int previewRows=8;//预览行数
		private boolean enableNullColumns=true;//允许不存在的表字段(空列),是否使用NULL填充该字段
		private boolean needFailFile;//是否需要生成记录失败记录的的文件
		private boolean showProgressBar;//是否显示任务进度条
		/**
		 * When true, dataImport builds no INSERT and counts every validated row as a success.
		 */
		private boolean disableDefaultDataInsert;//是否关闭缺省的数据插入
		/**
		 * Each entry is {field code, display name, Boolean isShow}.
		 */
		private ArrayList<Object[]> fields;//字段列表
		/**模板文件路径*/
		private String templetFile;//模板文件
		
		public void addField(String field,String name){
			this.addField(field, name, true);
		}
		
		public void addField(String field,String name,boolean isShow){
			// The list is created lazily, so getFields returns null until a field is added or set.
			if(this.fields==null){
				this.fields=new ArrayList<Object[]>();
			}
			this.fields.add(new Object[]{field,name,isShow});
		}
		
		/**
		 * 可以通过此方法统一设置所有字段标志<br>
		 * 字段名称定义：filed1:name1[:isShow],filed2:name2[:isShow]<br>
		 * 逗号间隔所有字段定义，单个字段通过“:”分隔字段编码、字段名称、是否显示标识，是否显示标识未指定时默认为true<br>
		 * 例如：id:标识,code:遗产编码,address:所在地址:false
		 * @param fieldsString 字段定义
		 */
		public void setFields(String fieldsString){
			// E.g. "id:标识,address:所在地址:false" gives {id, 标识, true} and {address, 所在地址, false}; a
			// lone "x" gives {x, x, true}.
			String[] fieldDefs=fieldsString.split(",");
			this.fields=new ArrayList<Object[]>();
			for(String fieldDef:fieldDefs){
				String[] parts=fieldDef.split(":");
				// A definition of only colons splits into no parts and is skipped.
				if(parts.length<1)continue;
				Object[] field=new Object[3];
				field[0]=parts[0];
				if(parts.length>=2){
					field[1]=parts[1];
				}else if(parts.length<2){
					field[1]=parts[0];
				}
				// With more than three parts neither branch runs, so the isShow entry stays null.
				if(parts.length==3){
					field[2]=Boolean.parseBoolean(parts[2]);
				}else if(parts.length<3){
					field[2]=true;
				}
				this.fields.add(field);
			}
		}
		
		public ArrayList<Object[]> getFields(){
			return this.fields;
		}
		
		public String getSaveService() {
			return saveService;
		}
		public void setSaveService(String saveService) {
			this.saveService = saveService;
		}
		public int getPreviewRows() {
			return previewRows;
		}
		public void setPreviewRows(int previewRows) {
			this.previewRows = previewRows;
		}
		public boolean isEnableNullColumns() {
			return enableNullColumns;
		}
		public void setEnableNullColumns(boolean enableNullColumns) {
			this.enableNullColumns = enableNullColumns;
		}
		public boolean isNeedFailFile() {
			return needFailFile;
		}
		public void setNeedFailFile(boolean needFailFile) {
			this.needFailFile = needFailFile;
		}
		public boolean isShowProgressBar() {
			return showProgressBar;
		}
		public void setShowProgressBar(boolean showProgressBar) {
			this.showProgressBar = showProgressBar;
		}
		public String getTempletFile() {
			return templetFile;
		}
		public void setTempletFile(String templetFile) {
			this.templetFile = templetFile;
		}
		public boolean isDisableDefaultDataInsert() {
			return disableDefaultDataInsert;
		}
		public void setDisableDefaultDataInsert(boolean disableDefaultDataInsert) {
			this.disableDefaultDataInsert = disableDefaultDataInsert;
		}
	}
	
	/**
	 * 行数据验证器<br>
	 * 由插件调用对请求对象进行验证处理
	 */
	public interface RowValidator {
		/**
		 * A successful RespMsg lets dataImport insert the row; otherwise its message is logged and
		 * written to the failed-record file when enabled.
		 */
		public RespMsg validate(Object[] rowData);
	}
}
