/*
 * Handles a file report. It parses a JSON body holding deviceId, groupId, srcUrl and redirectUrl,
 * derives the file path from srcUrl and adds a MediaFile carrying the redirect target to FcCache.
 * The base flow then sends the reply.
 */
package com.cyridex.fcs.business;

import com.cyridex.fcs.base.BusinessException;
import com.cyridex.fcs.base.BusinessResponse;
import com.cyridex.fcs.base.FlowOperator;
import com.cyridex.fcs.cache.FcCache;
import com.cyridex.fcs.pojo.MediaFile;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class FcReportBusinessFlow extends BusinessFlow {
	private static Logger logger = Logger.getLogger(FcReportBusinessFlow.class);

	String deviceId = null;
	String groupId = null;
	String srcUrl = null;
	String redirectUrl = null;
	String fileName = null;

	public FcReportBusinessFlow() {
		enableOperator(FlowOperator.PREPARE_REQUEST);
		enableOperator(FlowOperator.RESPONSE_OPERATOR);
	}

	@Override
	public void prepareOperator() throws BusinessException {
		try {
			// A missing body adds nothing and leaves the default 200 reply.
			if(content !=null){
				byte[] arr = new byte[content.readableBytes()];
				content.readBytes(arr);
				String body = new String(arr);
				
				logger.info("file report :" + body);
				JSONObject jsonObject = new JSONObject(body);
				deviceId = jsonObject.getString("deviceId");
				groupId = jsonObject.getString("groupId");
				srcUrl = jsonObject.getString("srcUrl");
				// getString throws if any of the four keys is absent, which ends in the catch
				// below.
				redirectUrl = jsonObject.getString("redirectUrl");

				String temp = srcUrl.split("\\?")[0].replace("http://", "");
				int index = temp.indexOf("/");
				fileName = temp.substring(index);

				MediaFile mediaFile = new MediaFile(deviceId, fileName, redirectUrl, groupId);

				FcCache.addMediaFile(mediaFile);
			}
		} catch (Exception e) {
			response.setResponseCode(BusinessResponse.HTTP_RESPONSE_SERVER_ERROR);
			response.setKeepAlived(false);
			logger.error("FcReportBusinessFlow error", e);
		}
	}
}
