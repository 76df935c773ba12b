/*
 * Services that exercise the broker itself: echoing a parameter, replying with the thread name,
 * running a sequence of steps, redirecting, and reporting an upload's parts back as JSON.
 */
package com.galdetia.slrad.test;

import com.galdetia.slrad.Params;
import com.galdetia.slrad.RespMsg;
import com.galdetia.slrad.web.WebContext;

import java.util.ArrayList;

import org.apache.commons.fileupload.FileItem;

/** Services for the broker's own behaviour. */
public class Web {
	public Params params;
	/**
	 * The steps reply "before,validate,steps,after" shows that all four step methods ran on this
	 * one instance within a request.
	 */
	private StringBuilder trace = new StringBuilder();

	public void echo() {
		WebContext.setRespMsg(true, params.getString("text"));
	}

	public void plain() {
	}

	public void thread() {
		WebContext.setRespMsg(true, Thread.currentThread().getName());
	}

	public void beforeSteps() {
		trace.append("before,");
	}

	public boolean validateSteps() {
		trace.append("validate,");
		// Any stop parameter fails validation, which stops the steps.
		return params.getString("stop") == null;
	}

	public void steps() {
		trace.append("steps,");
	}

	public void afterSteps() {
		WebContext.setRespMsg(true, trace.append("after").toString());
	}

	public void away() {
		WebContext.redirect("/app/elsewhere");
	}

	public void upload() throws Exception {
		FileItem doc = params.getFile("doc");
		RespMsg resp = new RespMsg(true, params.getString("title"));
		resp.setDataObject(doc.getName() + ":" + new String(doc.get(), "UTF-8"));
		ArrayList<String> files = new ArrayList<String>();
		params.getFileParamNames().forEachRemaining(files::add);
		resp.addProperty("files", files);
		resp.addProperty("blank", params.isBlankOrNull("doc"));
		// Reads the raw request parameter map to check that multipart fields are visible there as
		// well.
		String[] title = (String[]) WebContext.getRequest().getParameterMap().get("title");
		resp.addProperty("title", title == null ? null : title[0]);
		WebContext.setRespMsg(resp);
	}
}
