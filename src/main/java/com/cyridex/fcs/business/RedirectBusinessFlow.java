/*
 * Answers a media request with a 302 redirect. A request with no query, or one missing any of
 * doRate, groupId or deviceId, is redirected to FcCache.combineSgsAdd of the full URL. A complete
 * request builds a MediaFile and is redirected to FcCache.getRedirectUrl. No body is set, so
 * Content-Length is 0.
 */
package com.cyridex.fcs.business;

import com.cyridex.fcs.base.BusinessException;
import com.cyridex.fcs.base.FlowOperator;
import com.cyridex.fcs.cache.FcCache;
import com.cyridex.fcs.common.StringUtil;
import com.cyridex.fcs.pojo.MediaFile;

import org.apache.log4j.Logger;

public class RedirectBusinessFlow extends BusinessFlow {
	private static Logger logger = Logger.getLogger(RedirectBusinessFlow.class);
	
	String deviceId = null;
	String groupId = null;
	String doRate = null;
	String fileName = null;
	

	public RedirectBusinessFlow(){
		enableOperator(FlowOperator.PREPARE_REQUEST);
		enableOperator(FlowOperator.RESPONSE_OPERATOR);
	}
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public void prepareOperator() throws BusinessException{
		// url is the full URI the factory stored, so index 0 is the path and index 1 is the query.
		String[] params = url.split("\\?");
		// This is also true for a URL ending in a bare '?', because split drops the trailing empty
		// part.
		if(params.length==1){
			
			String result = FcCache.combineSgsAdd(url);
			response.setResponseCode(302);
			response.getHeaders().put("Location", result);
			logger.info("get redirectUrl success src=" + url + " redirectUrl=" + result);
			return;
		}
		
		fileName = params[0];
		String []arr = params[1].split("&");
		for(int i=0;i<arr.length;i++){
			// Example: doRate=2&groupId=g1&deviceId=d1&x gives 2, g1 and d1. "x" has no '=' and is
			// skipped, a repeated key keeps its last value, and a=b=c yields b.
			String[] temp = arr[i].split("=");
			if(temp.length < 2){
				continue;
			}
			if("doRate".equals(temp[0])){
				doRate = temp[1];
			}else if("groupId".equals(temp[0])){
				groupId = temp[1];
			}else if("deviceId".equals(temp[0])){
				deviceId = temp[1];
			}
		}		
		
		// Missing parameters fall back to the same redirect as a query-less request, not to an
		// error.
		if(doRate==null || groupId==null ||deviceId==null){
			String result = FcCache.combineSgsAdd(url);
			response.setResponseCode(302);
			response.getHeaders().put("Location", result);
			logger.info("get redirectUrl success src=" + url + " redirectUrl=" + result);
			return;
		}
		
		MediaFile mediaFile = new MediaFile(deviceId, fileName, groupId, StringUtil.parseInt(doRate));
		String result = FcCache.getRedirectUrl(mediaFile,url);
		logger.info("get redirectUrl success src=" + url + " redirectUrl=" + result);
		response.setResponseCode(302);
		response.getHeaders().put("Location", result);
	}
}
