/*
 * Serves a file to the browser in two requests. respMsg stores this plugin, with its path,
 * absolute flag, auto-delete flag and save name, in the session under a random UUID key and
 * returns the UUID as the response data. download then reads that entry back through the id
 * parameter, resolves the path on the file system or under the web root, and streams the bytes as
 * an attachment. The entry is removed after a successful send, so each id downloads once.
 */
package com.galdetia.slrad.plugin;

import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.util.FileUtil;
import com.galdetia.slrad.web.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件下载插件<br>
 * respMsg将下载信息存入会话并返回其ID,浏览器再以插件服务DownloadPlugin.download及参数id下载文件
 */
public class DownloadPlugin {
	private static final String KEY_DOWNLOAD = "sl.DownloadPlugin.";//会话中存放下载信息的Key前缀
	private static final String KEY_FIELD_ID = "id";//下载ID参数名称

	private String path;
	private boolean absolute;
	private boolean autoDelete;
	private String name;

	public DownloadPlugin() {
	}

	public DownloadPlugin(String path) {
		this.path = path;
	}

	/** 路径为文件系统路径,否则为Web根目录下的路径 */
	public void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	/** 发送后删除文件 */
	public void setAutoDelete(boolean autoDelete) {
		this.autoDelete = autoDelete;
	}

	/** 浏览器保存的文件名 */
	public void setName(String name) {
		this.name = name;
	}

	public RespMsg respMsg() {
		String id = UUID.randomUUID().toString();
		WebContext.getSession().setAttribute(KEY_DOWNLOAD + id, this);
		RespMsg resp = new RespMsg();
		resp.setDataObject(id);
		WebContext.setRespMsg(resp);
		return resp;
	}

	/**
	 * 下载服务,输出respMsg所存文件
	 */
	public boolean download() throws IOException {
		String key = KEY_DOWNLOAD + WebContext.getParams().getString(KEY_FIELD_ID);
		DownloadPlugin dp = (DownloadPlugin) WebContext.getSession().getAttribute(key);
		// An id that was never issued, such as "../../etc/passwd", only forms a session key with
		// no entry, so dp is null and the call fails before any path is built.
		File file = dp == null ? null : dp.absolute ? new File(dp.path) : WebContext.getRealPath(dp.path);
		if (file == null || !file.isFile()) {
			WebContext.setRespMsg(false, "下载文件不存在！");
			return false;
		}
		String fileName = dp.name == null ? file.getName() : dp.name;
		HttpServletResponse response = WebContext.getResponse();
		response.setContentType("application/octet-stream");
		// URLEncoder writes spaces as "+", so they become "%20"; "用户 list.xls" is sent as
		// "%E7%94%A8%E6%88%B7%20list.xls".
		response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));//RFC 5987
		OutputStream out = response.getOutputStream();
		out.write(FileUtil.getData(file));
		out.flush();
		WebContext.getSession().removeAttribute(key);
		if (dp.autoDelete) {
			file.delete();
		}
		return true;
	}
}
