/*
 * Wraps an HTTP request so that multipart form posts read like ordinary ones. The constructor
 * parses a multipart body once with commons-fileupload and collects every part into multiParams by
 * field name. Form fields are stored as decoded strings and file parts as FileItem objects. It
 * then builds Params from that map, or from the container's parameter map when the request is not
 * multipart. The overridden parameter getters answer from multiParams for multipart requests, the
 * file getters expose its FileItem entries, and nothing is parsed again after construction.
 */
package com.galdetia.slrad.web;

import com.galdetia.slrad.Params;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * support some parameter in request
 */
public class Request extends HttpServletRequestWrapper {
    private static Log logger = LogFactory.getLog(Request.class);
    /**
     * Set once in parserRequest; every getter uses it to choose between multiParams and the
     * wrapped request.
     */
    private boolean isMultipart;
    /**
     * Field name to its values in arrival order. Each element is either a String (form field) or a
     * FileItem (uploaded file), so one field can hold both.
     */
    private Map<String, Object[]> multiParams = new HashMap<String, Object[]>();
    /**
     * Used both for part header encoding and for decoding form field values; the constructor
     * always replaces this default with its argument.
     */
    private String charset = "UTF-8";
    private Params params;
    /**
     * Names of fields that carried at least one file part; being a Set, a field with several files
     * is listed once.
     */
    private Set<String> fileItemNames = new HashSet<String>();

    public Request(HttpServletRequest request, String charset) {
        super(request);
        this.charset = charset;
        // Parsing must come before Params is built, since Params is given multiParams and would
        // otherwise see an empty map.
        parserRequest();
        params = new Params(isMultipart ? multiParams : request
                .getParameterMap());
    }

    public Params getParams() {
        return params;
    }

    /**
     * parser request, if is multipart parameter will stored.
     */
    @SuppressWarnings("unchecked")
    private void parserRequest() {
        // isMultipartContent is true only for POST requests whose content type starts with
        // multipart/.
        isMultipart = ServletFileUpload.isMultipartContent(this);
        if (isMultipart) {
            if (logger.isDebugEnabled()) {
                logger.debug("Parsing Multipart Form ...");
            }

            // The disk factory keeps small parts in memory and writes larger ones to temporary
            // files.
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setHeaderEncoding(charset);
            List<FileItem> fileItems;
            try {
                fileItems = upload.parseRequest(this);
                for (FileItem item : fileItems) {
                    String field = item.getFieldName();

                    // Each part grows its field's array by one. Two parts named doc, for example,
                    // give a two-element array holding the first part and then the second.
                    Object[] values = multiParams.get(field);
                    if (values == null) {
                        values = new Object[1];
                    } else {
                        values = Arrays.copyOf(values, values.length + 1);
                    }
                    multiParams.put(field, values);

                    try {
                        // If the charset is unsupported the new slot is left null and the error is
                        // only logged.
                        values[values.length - 1] = item.isFormField() ? item
                                .getString(charset) : item;
                    } catch (UnsupportedEncodingException e) {
                        logger.error(e, e);
                    }
                    if (!item.isFormField()) {
                        fileItemNames.add(field);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(field
                                + "="
                                + (item.isFormField() ? values[values.length - 1]
                                        : item.getName()));
                    }
                }
            } catch (FileUploadException e) {
                // parseRequest throws before the loop starts, so multiParams stays empty while
                // isMultipart remains true.
                logger.error(e, e);
            }
        }
    }

    /**
     * get streamfile object
     */
    private FileItem getFileItem(String name) {
        FileItem fileItem = null;
        Object[] values = multiParams.get(name);
        // Only the first value is checked, so a field whose first part is a form field yields null
        // even if later parts are files.
        if (values != null && values.length > 0
                && values[0] instanceof FileItem) {
            fileItem = (FileItem) values[0];
        }
        return fileItem;
    }

    /**
     * get streamfile array
     */
    private FileItem[] getFileItemArray(String name) {
        FileItem[] array = null;
        Object[] values = multiParams.get(name);
        if (values != null && values.length > 0) {
            // stored values are Object[], so copy only when every entry is a file
            array = new FileItem[values.length];
            for (int i = 0; i < values.length; i++) {
                if (!(values[i] instanceof FileItem)) {
                    // For example, values holding a file and then a text field give null, not a
                    // one-element array.
                    array = null;
                    break;
                }
                array[i] = (FileItem) values[i];
            }
        }
        return array;
    }

    /**
     * get the streamfile object
     */
    public FileItem getFileItemParamenter(String name) {
        FileItem fileItem = null;
        // A non-multipart request has no parsed parts, so the file getters return null for it.
        if (isMultipart) {
            fileItem = getFileItem(name);
        }
        return fileItem;
    }

    /**
     * get the streamfile array
     * 
     * @see FileItem
     */
    public FileItem[] getFileItemParamenters(String name) {
        FileItem[] values = null;
        if (isMultipart) {
            values = getFileItemArray(name);
        }
        return values;
    }

    /**
     * get the fileupload iterator
     */
    public Iterator<String> getFileItemNames() {
        // Iterates the live set, which is only filled during construction.
        return fileItemNames.iterator();
    }

    @Override
    public String getParameter(String name) {
        // The container value is the fallback. A multipart field overrides it with its first
        // value, and a FileItem there becomes its toString text, not the file content.
        String value = super.getParameter(name);
        if (isMultipart) {
            Object[] values = multiParams.get(name);
            if (values != null && values.length > 0) {
                value = String.valueOf(values[0]);
            }
        }
        return value;
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    public Map getParameterMap() {
        Map paramMap = super.getParameterMap();
        if (isMultipart) {
            // String arrays, as getParameterValues gives them; the FileItems stay in getParams.
            paramMap = new HashMap<String, String[]>();
            for (String name : multiParams.keySet()) {
                // Each field goes through getParameterValues, so file parts show up in their
                // string form.
                paramMap.put(name, getParameterValues(name));
            }
        }
        return paramMap;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public Enumeration getParameterNames() {
        Enumeration paramNames = super.getParameterNames();
        if (isMultipart) {
            // For multipart requests the names come only from multiParams; the container's own
            // parameter names are not merged in.
            final Iterator<String> fieldNames = multiParams.keySet().iterator();
            paramNames = new Enumeration() {
                public boolean hasMoreElements() {
                    return fieldNames.hasNext();
                }

                public Object nextElement() {
                    return fieldNames.next();
                }
            };
        }
        return paramNames;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (isMultipart) {
            Object[] vs = multiParams.get(name);
            if (vs != null && vs.length > 0) {
                if (vs instanceof String[]) {
                    values = (String[]) vs;
                } else {
                    // A new array is built on each call, so callers can change it without touching
                    // multiParams.
                    values = new String[vs.length];
                    for (int i = 0; i < vs.length; i++) {
                        values[i] = String.valueOf(vs[i]);
                    }
                    return values;
                }
            }
        }
        return values;
    }
}
