/*
 * Chooses a flow from the URI path, which is the part before the first '?'. Paths starting with
 * /fcs/fcreport or /fcs/fcdelete get report or delete flows, and any other path becomes a redirect
 * flow named by that path. Every flow stores the full URI, query included.
 */
package com.cyridex.fcs.business;

import com.cyridex.fcs.base.BusinessException;

import org.apache.log4j.Logger;

public class BusinessFlowFactory {
	private static Logger logger = Logger.getLogger(BusinessFlowFactory.class);

	public static BusinessFlow createBusinessFlow(String uri) throws BusinessException {

		BusinessFlow flow = null;
		String[] arr = uri.split("\\?");
		if (arr[0].startsWith("/fcs/fcreport")) {
			flow = new FcReportBusinessFlow();
		} else if (arr[0].startsWith("/fcs/fcdelete")) {
			flow = new FcDeleteBusinessFlow();
		} else {
			RedirectBusinessFlow businessFlow = new RedirectBusinessFlow();
			businessFlow.setFileName(arr[0]);
			flow = businessFlow;
		}
		flow.setUrl(uri);
		return flow;
	}
}
